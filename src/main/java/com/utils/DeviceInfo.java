/*
 * Static helpers that read device and app facts from the Android platform: SDK level, OS release,
 * a prefixed Android ID, a local IP address, package and process names, and app version. The
 * methods share no state and can be called in any order. Each one catches its expected failure and
 * returns a fallback (0, an empty string or null) instead of throwing.
 */
package com.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceInfo {

	/**
	 * 获得SDK版本
	 */
	public static int getSdkVersion() {
		// Build.VERSION.SDK is a string, so it is parsed; if parsing fails, 0 is returned.
		int sdkVersion = 0;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return sdkVersion;
	}
	
	
	public static String getReleaseVersion() {
		String release = "";
		try {
			release = android.os.Build.VERSION.RELEASE;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return release;
	}
	
	public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // A missing setting comes back as null. Only ids longer than 8 characters get the "a.ai"
        // prefix: a 16-character id becomes 20 characters, and an 8-character id is returned
        // unchanged.
        if (androidId != null && androidId.length()>8) {
        	return "a.ai"+androidId;
        } else {
        	return androidId;
        }
    }
	
	/**
	 * Get local ipaddress 获取本地IP地址
	 * @return <code>String</code> the last non-loopback address;<br>
	 * Empty string for failed<br/>
	 */
	public static String getIpAddress() {
		String strIpaddress = "";
		try {
			Enumeration<NetworkInterface> enNetI = NetworkInterface
					.getNetworkInterfaces();
			while (enNetI.hasMoreElements()) {
				NetworkInterface netI = enNetI.nextElement();
				Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						strIpaddress += ";"
								+ inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
		}

		if (strIpaddress != null) {
			int iPrecolon = strIpaddress.lastIndexOf(";");
			if (iPrecolon != -1 && iPrecolon >= 0) {
				strIpaddress = strIpaddress.substring(iPrecolon + 1);
			}
		}

		return strIpaddress;
	}
	
	/**
	 * Get app package name
	 */
	public static String getAppPackageName(Context ctx) {
		// Any exception from the context, including one from a null ctx, yields an empty string.
		String strRet = "";
		try {
			strRet = ctx.getPackageName();
		} catch (Exception ex) {
		}

		return strRet;
	}
	
	public static String getProcessName(Context context) {
		if (context == null) { return null; }

		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		if (manager.getRunningAppProcesses() == null)
			return null;

		// Finds this process by matching its pid against the running app processes. Returns null
		// when there is no match, no list or no context.
		for (ActivityManager.RunningAppProcessInfo process : manager
				.getRunningAppProcesses()) {
			if (process.pid == android.os.Process.myPid()) { return process.processName; }
		}

		return null;
	}
	
	
	public static String getVersionName(Context context) {
		String pkName = context.getPackageName();
		String versionName = null;
		try {
			// Looks up this app's own package. If the package is not found, getVersionName returns
			// null and getVersionCode returns 0.
			versionName = context.getPackageManager().getPackageInfo(pkName,
					PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	
	public static int getVersionCode(Context context) {
		String pkName = context.getPackageName();
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(pkName,
					PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}


}
