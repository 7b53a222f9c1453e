/*
 * Collects static helpers that an Android app uses for app and device facts, dates, JSON, bitmaps,
 * keyboard and dialog windows, and files or streams. Dates move between text and Date through a
 * new SimpleDateFormat per call, in the default time zone. Several methods then turn elapsed time
 * into labels built from string resources. The only shared state is the per-thread timestamp
 * formatter. Many failures are caught and mapped to null, "", 0, "0" or the current time, while
 * copyFile lets IOException propagate. The methods at the end of the class are other names that
 * forward to helpers declared earlier.
 */
package com.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.calberio.ai.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class CommonUtils {

	// Reads versionName from the app's own package info. If the lookup throws
	// NameNotFoundException, the stack trace is printed and null is returned.
	public static String getVersionName(Context context) {
		String packName = context.getPackageName();
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(packName, PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	// Does the same lookup as getVersionName but reads versionCode, and falls back to 0 when the
	// package cannot be found.
	public static int getVersionCode(Context context) {
		String packName = context.getPackageName();
		int version = 0;
		try {
			version = context.getPackageManager().getPackageInfo(packName, PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	// The month argument is 1-based, and Calendar months are 0-based, hence month - 1. DAY_OF_WEEK
	// runs from 1 for Sunday to 7 for Saturday, so the result is 0 for Sunday through 6 for
	// Saturday.
	public static int getDayOfWeek(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day);
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	// Expects three numeric parts separated by '-', in year, month, day order. Fewer parts or
	// non-numeric parts throw ArrayIndexOutOfBoundsException or NumberFormatException, and neither
	// is caught here.
	public static int getDayOfWeekFromString(String date) {
		String[] ds = date.split("-");
		Calendar cal = Calendar.getInstance();
		cal.set(Integer.parseInt(ds[0]), Integer.parseInt(ds[1]) - 1, Integer.parseInt(ds[2]));
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	// Empty or null names give false. Otherwise any exception from getPackageInfo, such as
	// NameNotFoundException, also gives false.
	public static boolean isPackageInstalled(Context context, String PackageName) {
		if (TextUtils.isEmpty(PackageName)) {
			return false;
		} else {
			try {
				PackageManager packageManager = context.getPackageManager();
				packageManager.getPackageInfo(PackageName, 0);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	public static boolean isPhoneNumber(String s) {
		if (TextUtils.isEmpty(s)) {
			return false;
		} else {
			// The whole string must match: a '1', then one of 3, 5 or 8, then nine more digits,
			// eleven in all. A leading '+', spaces or dashes make it fail.
			return s.matches("[1][358]\\d{9}");
		}
	}

	/**
	 * 空串判断
	 */
	public static boolean isBlank(String text) {
		// Only plain space characters are removed before the length check, so text made of tabs or
		// newlines does not count as blank.
		if (TextUtils.isEmpty(text) || text.replaceAll(" ", "").length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	// Both null gives null, and one null returns the other array itself. Otherwise each element's
	// toString is joined with commas, wrapped in brackets and reparsed into a new array, leaving
	// both inputs untouched. Every element must be a JSONObject; a ClassCastException, a parse
	// error or OutOfMemoryError ends in null.
	public static JSONArray mergeJsonArrays(JSONArray array1, JSONArray array2) {
		if (array1 == null && array2 == null)
			return null;
		if (array1 == null)
			return array2;
		if (array2 == null)
			return array1;
		StringBuffer content = new StringBuffer();
		try {
			int n = array1.length();
			for (int i = 0; i < n; i++) {
				JSONObject obj = (JSONObject) array1.get(i);
				if (i == n - 1)
					content.append(obj.toString());
				else
					content.append(obj.toString()).append(",");
			}
			n = array2.length();
			// A separating comma is added only when both sides contribute text. For an empty first
			// array and a one-element second array, the content stays "" before the loop, so no
			// leading comma appears.
			if (n > 0 && content.length() > 0)
				content.append(",");
			for (int i = 0; i < n; i++) {
				JSONObject obj = (JSONObject) array2.get(i);
				if (i == n - 1)
					content.append(obj.toString());
				else
					content.append(obj.toString()).append(",");
			}
			// The brackets are added last, so two empty arrays produce "[]", which parses to an
			// empty array.
			content.insert(0, "[").append("]");
			array2 = new JSONArray(content.toString());
			return array2;
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject updateJsonObject(JSONObject oldObject, JSONObject newObject) {
		// Walks the keys of newObject but overwrites only keys that already exist in oldObject, so
		// new keys are dropped. oldObject is changed in place and is also the return value.
		Iterator<String> it = newObject.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				if (oldObject.has(key)) {
					oldObject.put(key, newObject.opt(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return oldObject;

	}

	public static int scaleToScreenWidth(Context context, int width) {
		// Maps a width on a 640-wide layout to screen pixels, computed as widthPixels / (640 /
		// width). A 1080-pixel screen with width 320 gives 1080 / 2 = 540. A width of 0 gives
		// 640.0 / 0 = Infinity, and the result is 0.
		return (int) (context.getResources().getDisplayMetrics().widthPixels / (640.0 / width));
	}

	@SuppressWarnings("unchecked")
	public static void removeJsonArrayItem(JSONArray array, int index) {
		// Negative indexes are ignored. For other indexes, reflection reads JSONArray's declared
		// field named "values", casts it to a List and removes the element in place. An index past
		// the end leaves the array unchanged, and any reflection failure is swallowed.
		if (index >= 0) {
			Field field;
			try {
				field = JSONArray.class.getDeclaredField("values");
				field.setAccessible(true);
				List list = (List) field.get(array);
				if (index < list.size())
					list.remove(index);
			} catch (Exception e) {
			}
		}
	}

	public static void hideKeyboard(Activity context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the focused view, so nothing is hidden when no view in the
		// activity has focus.
		if (context.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
	}

	// Returns a bitmap whose JPEG encoding at quality 85 is at most 2,048,000 bytes. The input
	// bitmap is not recycled, and the result may be a different object.
	public static Bitmap compressBitmapSize(Bitmap newBitmap) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		newBitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteOut);
		// 3000 * 2048 / 3 = 2,048,000 bytes, which is the same limit the loop below checks.
		int targetSize = 3000 * 2048 / 3;
		// Scaling both sides by r scales the pixel count by r squared, hence the square root. An
		// 8,192,000-byte encoding gives sqrt(0.25) = 0.5, which halves width and height. The ratio
		// is capped at 1, so small images are never enlarged.
		float ratio = Math.min(1f, (float) Math.sqrt((float) targetSize / byteOut.toByteArray().length));
		Matrix matrix = new Matrix();
		matrix.setScale(ratio, ratio);
		Bitmap bitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(), matrix, true);
		byteOut.reset();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteOut);
		// setScale resets the matrix each time, but it is applied to the already shrunk bitmap.
		// Each pass therefore cuts the sides to 0.9, 0.81, 0.729 and so on of the first result,
		// until the JPEG fits.
		while (byteOut.toByteArray().length > 2048000) {
			System.out.println(byteOut.toByteArray().length);
			matrix.setScale(0.9f, 0.9f);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			byteOut.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteOut);
		}
		return bitmap;
	}

	// Decodes the image file at the given path in two passes. The first pass reads only the
	// dimensions. The second decodes with a power-of-two sample size chosen so that both sides fit
	// within 2000 pixels. Returns null if the file cannot be opened for the first pass.
	public static Bitmap loadScaledBitmap(String url) {
		BitmapFactory.Options options = null;
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(new File(url)));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (bis == null)
			return null;
		options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decoding fills outWidth and outHeight without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(bis, null, options);
		try {
			bis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int n = 0;
		// Finds the smallest n for which both sides shifted right by n are at most 2000. For
		// 4500x3000, n = 1 still leaves 2250, and n = 2 gives 1125x750, so inSampleSize becomes 4.
		while ((options.outWidth >> n > 2000 || options.outHeight >> n > 2000)) {
			n++;
		}
		try {
			// The stream is opened again because the bounds pass has already consumed the first
			// one.
			bis = new BufferedInputStream(new FileInputStream(new File(url)));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		options.inSampleSize = (int) Math.pow(2.0D, (double) n);
		options.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeStream(bis, null, options);
		if (bis != null) {
			try {
				bis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		Matrix matrix = new Matrix();
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return bmp;
	}

	// Makes the dialog window span the full width by passing MATCH_PARENT as the width to
	// setDialogWindow.
	public static void setDialogFullWidth(Dialog dialog, Context context, int gravity, int leftPadding, int rightPadding) {
		setDialogWindow(dialog, context, WindowManager.LayoutParams.MATCH_PARENT, gravity, leftPadding, rightPadding);
	}

	// Applies horizontal padding to the decor view, then sets gravity, the given width and a
	// WRAP_CONTENT height on the window attributes. dialog.getWindow() must not be null.
	public static void setDialogWindow(Dialog dialog, Context context, int width, int gravity, int leftPadding, int rightPadding) {
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getDecorView().setPadding(leftPadding, 0, rightPadding, 0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = gravity;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = width;
		dialog.getWindow().setAttributes(lp);
	}

	public static void toggleKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the soft keyboard if it is hidden and hides it if it is shown. HIDE_NOT_ALWAYS is
		// passed as the hide flag.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// On a ParseException this returns the current time rather than null, so callers cannot tell a
	// bad input from "now". Text after the seconds field is ignored by SimpleDateFormat.parse.
	public static Date parseDateTime(String dateTime) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new Date();
	}

	// Only hours and minutes are parsed, so the date part of the result falls on the epoch day in
	// the default time zone. Falls back to now on failure.
	public static Date parseTime(String time) {
		try {
			return new SimpleDateFormat("HH:mm").parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new Date();
	}

	// The time of day is local midnight, and a ParseException gives the current time.
	public static Date parseDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new Date();
	}

	// Unlike parseDateTime, parseTime and parseDate, this returns null when parsing fails.
	public static Date parseDateMinute(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将yyyy-MM-dd HH:mm:ss格式的时间字符串转为yyyy-MM-dd HH:mm格式
	 */
	public static String normalizeDateTime(String dateTime) {
		String date = "";
		try {
			// An unparsable string does not end in "": parseDateTime substitutes the current time,
			// which is then formatted. Only exceptions escaping the parse, such as one for a null
			// input, leave the result as "".
			date = formatDateTime(parseDateTime(dateTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 将yyyy-MM-dd HH:mm:ss格式的时间字符串转为yyyy-MM-dd格式
	 */
	public static String normalizeDate(String dateTime) {
		String date = "";
		try {
			// As in normalizeDateTime, bad input yields today's date rather than "".
			date = formatDate(parseDateTime(dateTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public static String formatYearMonth(Date date) {
		return new SimpleDateFormat("yyyy-MM").format(date);
	}

	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	public static String formatTime(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	// SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance for the
	// 17-digit timestamp pattern.
	private static final ThreadLocal<SimpleDateFormat> timestampFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMddHHmmssSSS");
		}
	};

	public static Date parseTimestamp(String timestamp) {
		try {
			// Returns null when the text does not match yyyyMMddHHmmssSSS.
			return timestampFormat.get().parse(timestamp);
		} catch (ParseException e) {

		}
		return null;
	}

	public static long getCurrentTimestamp() {
		// The local date and time digits are read as one decimal number, not as epoch
		// milliseconds. These 17-digit values fit in a long and sort in time order while the year
		// has four digits. Long.toString of the value parses back through parseTimestamp.
		return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
	}

	public static void recycleBitmap(Bitmap bitmap) {
		// Guards against null and against recycling the same bitmap twice.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	// The source is parsed in the default locale, but the output is formatted with Locale.ENGLISH,
	// so month and day names come out in English. Any failure returns "".
	public static String reformatDate(String date, String srcPattern, String distPattern) {
		java.text.DateFormat format1 = new java.text.SimpleDateFormat(srcPattern);
		Date dDate = null;
		String fp = "";
		try {
			dDate = format1.parse(date);
			fp = new SimpleDateFormat(distPattern, Locale.ENGLISH).format(dDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fp;
	}

	public static String urlEncode(String str) {
		// Null or empty input gives "". Otherwise the text is form-encoded as UTF-8, so spaces
		// become '+'.
		if (str == null || str.length() == 0)
			return "";
		try {
			return URLEncoder.encode(str, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// Returns a relative label only when the parsed time is in the current year and month. Same
	// day and hour gives minutes, or time_now when the minutes difference is 0 or negative. Same
	// day gives the hour difference, then come the yesterday and day-before branches. Everything
	// else uses the time_mdhm pattern, and failures give "".
	public static String formatRelativeTime(Context context, String dateTime) {
		if (dateTime == null || dateTime.equalsIgnoreCase(""))
			return "";
		try {
			int year2 = Calendar.getInstance().get(Calendar.YEAR);
			int month2 = Calendar.getInstance().get(Calendar.MONTH);
			int date2 = Calendar.getInstance().get(Calendar.DATE);
			int hour2 = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int minute2 = Calendar.getInstance().get(Calendar.MINUTE);
			Date date = null;
			SimpleDateFormat formatter = null;
			try {
				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				date = formatter.parse(dateTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (date == null)
				return "";
			// Date's getters work in local time. getYear counts from 1900, and getMonth is 0-based
			// like Calendar.MONTH, so the fields compare directly with the current ones.
			int year1 = date.getYear() + 1900;
			int month1 = date.getMonth();
			if (year2 == year1 && month2 == month1) {
				int date1 = date.getDate();
				if (date2 == date1) {
					int hour1 = date.getHours();
					if (hour2 == hour1) {
						int minute1 = date.getMinutes();
						if (minute2 == minute1)
							return context.getString(R.string.time_now);
						int m = minute2 - minute1;
						if (m > 0)
							return m + context.getString(R.string.time_minute);
						else
							return context.getString(R.string.time_now);
					} else
						return hour2 - hour1 + context.getString(R.string.time_hour);
				} else if (date2 - 1 == date1) {
					// hour1 now holds the hours left in the earlier day, so the sum is the hours
					// elapsed. 22:xx yesterday against 05:xx now gives 2 + 5 = 7 hours. 03:xx
					// yesterday gives 21 + 5 = 26, which is not under 24, so the yesterday label
					// is used.
					int hour1 = 24 - date.getHours();
					if (hour1 + hour2 < 24)
						return hour2 + hour1 + context.getString(R.string.time_hour);
					return context.getString(R.string.time_yestoday);
				} else if (date2 - 2 == date1) {
					return context.getString(R.string.time_beforeyestoday);
				}
			}
			return new SimpleDateFormat(context.getString(R.string.time_mdhm)).format(date);
		} catch (Exception e) {
		}
		return "";

	}

	// Compares calendar days: 0 maps to today, 1 to yesterday, 2 to the day before, 3 to 5 to the
	// count plus time_day. Any other value, including future dates that give a negative
	// difference, is shown as yyyy-MM-dd. Unparsable input returns "".
	public static String formatRelativeDay(Context context, String dateTime) {
		if (dateTime == null || dateTime.equalsIgnoreCase(""))
			return "";
		SimpleDateFormat formatter = null;
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = formatter.parse(dateTime);
			// Today's date is formatted and then parsed back, so time2 is today's local midnight,
			// matching the midnight of date1.
			String dateTime2 = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			date2 = formatter.parse(dateTime2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (date1 == null)
			return "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(date1);
		long time1 = cal.getTimeInMillis();// 传入日期的毫秒数
		cal.setTime(date2);
		long time2 = cal.getTimeInMillis();// 当前日期的毫秒数
		// Both dates are at local midnight, so the difference is close to a count of whole days;
		// rounding absorbs a daylight-saving hour.
		long between_days = Math.round((time2 - time1) / (1000.0 * 3600 * 24));
		String day = "" + between_days;
		// The day count is switched on as a string. For example, three days back gives "3", which
		// falls to the default case and returns "3" plus time_day.
		switch (day) {
		case "0":
			return context.getString(R.string.time_today);
		case "1":
			return context.getString(R.string.time_yestoday);
		case "2":
			return context.getString(R.string.time_beforeyestoday);
		default:
			if (between_days > 0 && between_days <= 5)
				return between_days + context.getString(R.string.time_day);
			return new SimpleDateFormat("yyyy-MM-dd").format(date1);
		}
	}

	// Takes epoch milliseconds, and 0 means no value, which gives "". Differences under 60
	// seconds, including times in the future, give time_now.
	public static String formatRelativeTimeMillis(Context context, long millis) {
		if (millis == 0)
			return "";
		final Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		int s = (int) (now / 1000 - millis / 1000);
		if (s < 60)
			return context.getResources().getString(R.string.time_now);
		// 1000 * 60 * 60 * 24 = 86,400,000 fits in an int. Dividing epoch millis by it counts UTC
		// days, so d counts UTC midnights crossed, not local ones.
		int d = (int) (now / (1000 * 60 * 60 * 24) - millis / (1000 * 60 * 60 * 24));
		if (d == 0) { // same day
			long diff = now - millis;
			int hour = (int) (diff / (1000 * 60 * 60));
			if (hour == 0) {// minute
				// Within the same day, hours are floored. 90 minutes ago gives 1 plus time_hour.
				// Under an hour, the minute count is at least 1.
				int minute = (int) Math.max(diff / (1000 * 60), 1);
				return minute + context.getResources().getString(R.string.time_minute);
			} else {
				return hour + context.getResources().getString(R.string.time_hour);
			}
		} else if (d == 1)
			return context.getResources().getString(R.string.time_yestoday);
		else if (d == 2)
			return context.getResources().getString(R.string.time_beforeyestoday);
		else {
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
		}
	}

	/***
	 * 获取设备信息
	 */
	public static String getDeviceInfo(Context context) {
		// Produces model|android|OS release|versionName|versionCode|width*height|densityDpi. The
		// size is given in pixels for the current display metrics.
		return android.os.Build.MODEL + "|android|" + android.os.Build.VERSION.RELEASE + "|" + getVersionName(context) + "|" + getVersionCode(context) + "|"
				+ context.getResources().getDisplayMetrics().widthPixels + "*" + context.getResources().getDisplayMetrics().heightPixels + "|"
				+ context.getResources().getDisplayMetrics().densityDpi;
	}

	// Encodes the bitmap as JPEG at quality 100, then as Base64, then URL-encodes the text.
	// Base64.DEFAULT inserts line breaks, and these are percent-escaped together with '+', '/' and
	// '='. A null bitmap or any failure gives null.
	public static String encodeBitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream baos = null;
		String encoded = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] bitmapBytes = baos.toByteArray();
				encoded = urlEncode(Base64.encodeToString(bitmapBytes, Base64.DEFAULT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.flush();
					baos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return encoded;
	}

	// Lowers JPEG quality by 10 from 100 until size / 1024 is at most kiloByte, or quality reaches
	// 0. Because of integer division, up to kiloByte * 1024 + 1023 bytes pass the check.
	public static Bitmap compressBitmapToKb(Bitmap bitmap, int kiloByte) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
		System.out.println("------图片压缩前大小：" + baos.toByteArray().length + "byte");
		boolean hitCompress = false;
		while (baos.toByteArray().length / 1024 > kiloByte && options > 0) { // 循环判断如果压缩后图片是否大于kb,大于继续压缩
			options -= 10;// 每次都减少10
			baos.reset();// 重置baos即清空baos
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			System.out.println("-----质量压缩到原来的" + options + "%时大小为：" + baos.toByteArray().length + "byte");
			hitCompress = true;
		}
		System.out.println("----图片压缩后大小：" + baos.toByteArray().length + "byte");
		// When compression happened, a new bitmap is decoded from the JPEG bytes and the input is
		// recycled, so callers must not use the bitmap they passed in. Otherwise the same instance
		// comes back.
		if (hitCompress) {
			Bitmap newBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);// 把压缩后的数据生成图片
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
				System.gc();
			}
			return newBitmap;
		} else {
			return bitmap;
		}
	}

	public static String[] toStringArray(Object[] values) {
		// Every element must be non-null, since toString is called on each one.
		String[] strs = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strs[i] = values[i].toString();
		}
		return strs;
	}

	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * 复制并保持文件
	 */
	public static void copyFile(File srcFile, File destFile) throws IOException {
		// Copies in 5 KB chunks and overwrites destFile. Output streams close first, and the
		// nested finally still closes the inputs if closing an output throws. Any IOException
		// reaches the caller.
		FileInputStream input = new FileInputStream(srcFile);
		BufferedInputStream inBuff = new BufferedInputStream(input);
		FileOutputStream output = null;
		BufferedOutputStream outBuff = null;
		try {
			output = new FileOutputStream(destFile);
			outBuff = new BufferedOutputStream(output);

			// 缓冲数组
			byte[] b = new byte[1024 * 5];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			outBuff.flush();
		} finally {
			try {
				if (outBuff != null)
					outBuff.close();
				if (output != null)
					output.close();
			} finally {
				inBuff.close();
				input.close();
			}
		}
	}

	public static String formatTimeAgo(Context context, String dateTime) {
		Date date = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = formatter.parse(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		long millis = date.getTime();
		if (millis == 0)
			return "";
		final Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		int s = (int) (now / 1000 - millis / 1000);
		if (s < 60)
			return context.getResources().getString(R.string.time_now);
		long d = TimeUnit.DAYS.convert(now - millis, TimeUnit.MILLISECONDS);
		if (d == 0) { // same day
			long diff = now - millis;
			int hour = (int) (diff / (1000 * 60 * 60));
			if (hour == 0) {// minute
				long minute = Math.max(diff / (1000 * 60), 1);
				return minute + context.getResources().getString(R.string.time_minute);
			} else {
				return hour + context.getResources().getString(R.string.time_hour);
			}
		} else if (d == 1)
			return context.getResources().getString(R.string.time_yestoday);
		else if (d == 2)
			return context.getResources().getString(R.string.time_beforeyestoday);
		else if (d > 2 && d <= 5)
			return d + context.getResources().getString(R.string.time_day);
		else {
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
		}
	}

	public static String readAssetFile(Context context, String fileName) {
		BufferedReader bufReader = null;
		try {
			// Lines are joined without separators, so line breaks are dropped. The reader uses the
			// platform default charset. Any failure returns "".
			InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
			bufReader = new BufferedReader(inputReader);
			String line = "";
			String Result = "";
			while ((line = bufReader.readLine()) != null)
				Result += line;
			return Result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	// Reads the whole stream as UTF-8 and joins lines without breaks, which JSON tolerates between
	// tokens. Any read or parse failure returns null. The stream is not closed here.
	public static JSONArray readJsonArray(InputStream is) {
		StringBuffer buf = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str = "";
			while ((str = reader.readLine()) != null) {
				buf.append(str);
			}
			return new JSONArray(buf.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Works like readJsonArray but expects a JSON object at the top level.
	public static JSONObject readJsonObject(InputStream is) {
		StringBuffer buf = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str = "";
			while ((str = reader.readLine()) != null) {
				buf.append(str);
			}
			return new JSONObject(buf.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 格式化时间为小时分钟
	 */
	public static String formatHourMinute(String dateTime) {
		// Keeps only hours and minutes of a yyyy-MM-dd HH:mm:ss value, and returns "" if parsing
		// fails.
		try {
			java.text.DateFormat format1 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dt = format1.parse(dateTime);
			return new SimpleDateFormat("HH:mm").format(dt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 格式化数字，去掉小数点0变为整数
	 */
	public static String normalizeNumber(String string) {
		// Drops a zero fraction and keeps any other fraction: "3.0" gives "3", "3.50" gives "3.5"
		// and "1e3" gives "1000". Blank, null or non-numeric text gives "0".
		if (string == null || string.trim().isEmpty()) {
			return "0";
		}
		try {
			double d = Double.parseDouble(string.trim());
			if (d % 1 == 0) {
				return String.valueOf((long) d);
			}
			return String.valueOf(d);
		} catch (NumberFormatException e) {
			return "0";
		}
	}
	
	/**
	 * 格式化JSON里为数字，去掉小数点0变为整数
	 */
	public static String optNumberString(JSONObject json, String key) {
		if(json == null || key == null){
			return "0";
		}
		// A missing key makes opt return null, which gives "0". Numbers are normalized as in
		// normalizeNumber. Other values are parsed from their toString, so the string "12.0"
		// becomes "12", while JSONObject.NULL or true fail parsing and give "0".
		Object obj = json.opt(key);
		if (obj == null) {
			return "0";
		}
		if (obj instanceof String && ((String) obj).trim().isEmpty()) {
			return "0";
		}
		if (obj instanceof Number) {
			double d = ((Number) obj).doubleValue();
			if (d % 1 == 0) {
				return String.valueOf((long) d);
			}
			return String.valueOf(d);
		}

		try {
			double d = Double.parseDouble(obj.toString());
			if (d % 1 == 0) {
				return String.valueOf((long) d);
			}
			return String.valueOf(d);
		} catch (NumberFormatException e) {
			return "0";
		}
	}
	
	public static String extractUrlParam(String url,String key){
	    // The key is placed into the regex as it stands. The value must be letters or digits
	    // followed by '&'. A trailing '&' is appended to the url so the last parameter can match
	    // too.
	    String patternString= "(\\?|&){1}#{0,1}"+ key +"=[a-zA-Z0-9]*(&{1})";
	    String targetStr=url+"&";
		// 创建Pattern对象  
	    Pattern  pattern = Pattern.compile(patternString);  
		// 创建matcher对象  
	    Matcher  matcher = pattern.matcher(targetStr);  
	    if(matcher.find()){  
	    	System.out.println(matcher.group(0));
	    	// For "a?id=42&x=1" with key "id", the match is "?id=42&", split on '=' gives "42&",
	    	// and "42" is returned. An empty value such as "?id=&" gives "". Values with other
	    	// characters fail the match and give null.
	    	return matcher.group(0).split("=")[1].replace("&", "");
	    }else{  
		     return null;  
	    }  
	}
	
	public static String[] parseImageSizeSuffix(String url) {
		// Reads the text between the last '_' and the following '.', then splits it on 'x'.
		// "pic_640x480.jpg" gives ["640", "480"]. The parts are not checked to be numeric.
		if (url == null || url.length() == 0 || !url.contains("_") || !url.contains(".") || !url.contains("x"))
			return null;
		try {
			int i = url.lastIndexOf("_");
			String imgSizes = url.substring(i + 1).split("\\.")[0];
			if (imgSizes != null) {
				return imgSizes.split("x");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int getStatusBarHeight(Activity activity) {
		Rect frame = new Rect();
		// Uses the top of the visible display frame. When that is 0, it reads the
		// status_bar_height resource id through reflection on com.android.internal.R$dimen. If
		// reflection fails, the method returns 0.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				statusBarHeight = activity.getResources().getDimensionPixelSize(Integer.parseInt(field.get(obj).toString()));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}

		}
		return statusBarHeight;
	}

	// The screens call these helpers under other names as well.

	public static String formatNumber(String string) {
		// Another name for normalizeNumber.
		return normalizeNumber(string);
	}

	public static boolean isEmpty(String text) {
		// Unlike isBlank, text of spaces such as " " is not empty here.
		return TextUtils.isEmpty(text);
	}

	/**
	 * The date part, as yyyy-MM-dd, of a "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" text. Other text is
	 * returned as it is.
	 */
	public static String formatDate(String dateTime) {
		// Also accepts single-digit month or day, and the output is zero-padded. Null or text not
		// starting with a date is returned unchanged.
		if (dateTime == null || !dateTime.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) {
			return dateTime;
		}
		// Only the text before the first space is parsed, so a time part is dropped.
		return formatDate(parseDate(dateTime.split(" ")[0]));
	}

	public static String formatDate(String date, String srcPattern, String distPattern) {
		// Another name for reformatDate, with the same English output locale and "" on failure.
		return reformatDate(date, srcPattern, distPattern);
	}

	public static String formatMinuteDate(Date date) {
		return formatDateTime(date);
	}

	public static Date parseMinuteDate(String date) {
		return parseDateMinute(date);
	}

	// "yyyy-MM-dd HH:mm:ss" to "HH:mm".
	public static String formatTime(String dateTime) {
		return formatHourMinute(dateTime);
	}

	// Both this method and formatTimeText forward to formatTimeAgo with the same arguments.
	public static String formatTime(Context context, String dateTime) {
		return formatTimeAgo(context, dateTime);
	}

	public static String formatTimeText(Context context, String dateTime) {
		return formatTimeAgo(context, dateTime);
	}

	// Another name for hideKeyboard.
	public static void hideSoftKeyboard(Activity activity) {
		hideKeyboard(activity);
	}

	public static String getUrlParameter(String url, String key) {
		return extractUrlParam(url, key);
	}

	// This and the four methods below all forward to mergeJsonArrays, so null handling and the
	// JSONObject-element rule are the same.
	public static JSONArray mergeJSONArray(JSONArray array1, JSONArray array2) {
		return mergeJsonArrays(array1, array2);
	}

	public static JSONArray mergeJSONArrays(JSONArray array1, JSONArray array2) {
		return mergeJsonArrays(array1, array2);
	}

	public static JSONArray mergeArray(JSONArray array1, JSONArray array2) {
		return mergeJsonArrays(array1, array2);
	}

	public static JSONArray mergeArrays(JSONArray array1, JSONArray array2) {
		return mergeJsonArrays(array1, array2);
	}

	public static JSONArray joinArrays(JSONArray array1, JSONArray array2) {
		return mergeJsonArrays(array1, array2);
	}
}
