/*
 * A static helper that checks, in this order, for fingerprint hardware, a secure lock screen and
 * enrolled fingerprints, and then starts an authentication. It forwards each system callback to a
 * FingerprintCallback. The first check that fails reports through its matching callback method and
 * stops the flow. The CancellationSignal of the running authentication is held in a static field
 * that authenticate and cancelAuthentication share.
 */
package com.calberio.ai.Payment.finger;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.calberio.ai.widget.dialog.MsgDialog;
import com.utils.ToastUtils;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class FingerprintHelper {
    public static CancellationSignal cancellationSignal;

    /**
     * Checks the hardware only, so a true result does not mean authenticate will go ahead; the
     * lock screen and enrollment are checked there.
     */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat fingerprintCompat = FingerprintManagerCompat.from(context);
        if (!fingerprintCompat.isHardwareDetected()) {
            return false;
        }
        return true;
    }

    /**
     * The callback may be null, because every report in doAuthenticate checks it first.
     */
    public static void authenticate(Context context, FingerprintCallback callback, FingerprintManagerCompat.CryptoObject cryptoObject) {
        doAuthenticate(context, callback, cryptoObject);
    }

    public static void cancelAuthentication() {
        // The field is cleared after cancelling, so a second call does nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private static void doAuthenticate(Context context, FingerprintCallback callback, FingerprintManagerCompat.CryptoObject cryptoObject) {
        FingerprintManagerCompat fingerprintCompat = FingerprintManagerCompat.from(context);

        if (!fingerprintCompat.isHardwareDetected()) {
            if (callback != null) {
                callback.onHardwareUnsupported();
            }
            return;
        }

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A device with hardware but no secure lock screen stops here, before enrollment is
        // checked.
        if (!keyguardManager.isKeyguardSecure()) {
            // No secure lock screen is set up.
            if (callback != null) {
                callback.onNoPasscode();
            }
            return;
        }

        if (fingerprintCompat.hasEnrolledFingerprints()) {
            if (callback != null) {
                callback.onStart();
            }
            // Each start replaces the stored signal, so cancelAuthentication reaches only the most
            // recent session.
            cancellationSignal = new CancellationSignal();

            try {
                // Called with flags 0 and a null handler; errors, help hints, a match and a
                // non-match are each forwarded one to one to the callback.
                fingerprintCompat.authenticate(cryptoObject, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int error, CharSequence errString) {
                        if (callback != null) {
                            callback.onError(error, errString);
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        if (callback != null) {
                            callback.onHelp(helpCode, helpString);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        if (callback != null) {
                            callback.onSucceeded(result);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                }, null);
            } catch (Exception e) {
                // If the authentication fails to start, the exception message is shown as a toast
                // and no callback method is called, even though onStart has already run.
                ToastUtils.show(e.getMessage());
                e.printStackTrace();
            }


        } else {
            // Reached when the hardware and a secure lock screen are present but no fingerprint is
            // enrolled.
            if (callback != null) {
                callback.onUnavailable();
            }
        }
    }

    public interface FingerprintCallback {
        void onStart();

        void onCancel();

        void onNoPasscode();

        void onError(int error, CharSequence errString);

        void onHelp(int helpCode, CharSequence helpString);

        void onSucceeded(FingerprintManagerCompat.AuthenticationResult result);

        void onFailed();

        void onHardwareUnsupported();

        void onUnavailable();

    }

    /**
     * Shows a centered message with optional listeners; any failure is printed and dropped.
     */
    protected static void showMsgDialog(Context context, String message, MsgDialog.ConfirmListener confirmListener, MsgDialog.CancelListener cancelListener) {
        try {
            MsgDialog dialog = new MsgDialog(context, null, null, message);
            if (confirmListener != null) {
                dialog.setConfirmListener(confirmListener);
            }
            if (cancelListener != null) {
                dialog.setCancelListener(cancelListener);
            }
            dialog.showCentered();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
