package com.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.calberio.ai.R;

/**
 * Checks of what a user types on the login and register pages. A phone check that fails shows
 * the format expected for the chosen area code as a toast.
 */
public class InputValidator {

    private InputValidator() {
    }

    /**
     * Hong Kong (852) and Macau (853) numbers have 8 digits, mainland China (86) numbers 11 digits
     * starting with 1, other areas 5 to 15 digits.
     */
    public static boolean checkPhone(Activity activity, String areaCode, String phone) {
        String code = areaCode == null ? "" : areaCode.replace("+", "").trim();
        boolean shortArea = code.equals("852") || code.equals("853");
        boolean valid;
        if (TextUtils.isEmpty(phone)) {
            valid = false;
        } else if (shortArea) {
            valid = phone.matches("\\d{8}");
        } else if (code.equals("86")) {
            valid = phone.matches("1\\d{10}");
        } else {
            valid = phone.matches("\\d{5,15}");
        }
        if (!valid && activity != null) {
            Toast.makeText(activity, activity.getString(shortArea ? R.string.login_hk_phone_hit : R.string.login_phone_hit),
                    Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    public static boolean validate(Activity activity, String areaCode, String phone) {
        return checkPhone(activity, areaCode, phone);
    }

    public static boolean isValidPhone(Activity activity, String areaCode, String phone) {
        return checkPhone(activity, areaCode, phone);
    }

    public static boolean validatePhone(Activity activity, String areaCode, String phone) {
        return checkPhone(activity, areaCode, phone);
    }

    /**
     * 0 for an empty password or one shorter than 6 characters, otherwise the number of kinds of
     * characters it mixes (letters, digits, other characters): 1 weak, 2 medium, 3 strong.
     */
    public static int getPasswordStrength(String password) {
        if (password == null || password.length() < 6) {
            return 0;
        }
        int kinds = 0;
        if (password.matches(".*[A-Za-z].*")) {
            kinds++;
        }
        if (password.matches(".*\\d.*")) {
            kinds++;
        }
        if (password.matches(".*[^A-Za-z\\d].*")) {
            kinds++;
        }
        return kinds;
    }

    public static int passwordStrength(String password) {
        return getPasswordStrength(password);
    }
}
