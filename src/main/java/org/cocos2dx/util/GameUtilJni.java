/*
 * Static bridge between the native game layer and Android: each method either answers at once from
 * system services and package metadata, or hands the request to AppActivity. Requests whose
 * answers come later, such as login, location, pasteboard, payment and battery level, return
 * nothing here; the native methods declared below are the route for handing such results to native
 * code. Almost every method reads AppActivity.instance, so that activity must exist before the
 * native side calls in, or those calls throw NullPointerException.
 */
package org.cocos2dx.util;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.cocos2dx.lua.AppActivity;

public class GameUtilJni {
	public static void weiXinLogin() {
		AppActivity.getToken();
	}

	/**
	 * The log lines before and after the call bracket it, so if only the first appears in the log,
	 * the share call threw or never returned.
	 */
	public static void shareToWeiXin(String title, String description,
			String weburl, int sharemode) {
		Log.i("weixin", "shareToWeiXin--------->1");
		AppActivity.weiXinShare(title, description, weburl, sharemode);
		Log.i("weixin", "shareToWeiXin--------->2");
	}
	public static void shareToWeiXinImage(String imagePath, int sharemode,
			int scaleImageType, String scaleImagePath) {
		Log.i("weixin", "shareToWeiXinImage--------->1");
		AppActivity.weiXinImageShare(imagePath, sharemode, scaleImageType, scaleImagePath);
		Log.i("weixin", "shareToWeiXinImage--------->2");
	}
	public static void googlePay(int payId) {
		AppActivity.googlePay(payId);
	}
	public static void weiXinPay(String payId) {
		AppActivity.weiXinPay(payId);
	}
	/**
	 * These are implemented in native code, so calling any of them from Java passes values into
	 * the native layer, for example the token fields of a completed login or the coordinates and
	 * address of a location request.
	 */
	public static native void WeiXinGetTokenSuccess(String access_token,
			String openid, String unionid, int expires_in, String refresh_token);

	public static native void getGPRSLocationResult(int result,
			double latitude, double longitude, String address);
	public static native void getPasteBoardResult(
			String result);
	public static native void googlePayResult(int nPayId,int result);
	public static native void updatePowerInfo(int percent);
	
	/**
	 * Returns the first non-empty identifier in a fixed order: Android ID, telephony device ID,
	 * SIM serial, then Wi-Fi MAC, with empty strings treated like null. Any exception in that
	 * chain, such as a SecurityException without phone permission or a null system service,
	 * abandons the remaining sources and falls through to the build serial.
	 */
	public static String getimsi() {
		StringBuilder deviceId = new StringBuilder();
		String imei = "";
		
		try {
			String androidId = Settings.System.getString(
					AppActivity.instance.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidId != null && !androidId.equals("")) {
				deviceId.append("ANDROID_ID");
				deviceId.append(androidId);
				imei = androidId;
				return imei;
			}

			TelephonyManager telephonyManager = (TelephonyManager) AppActivity.instance
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
			if (imei != null && !imei.equals("")) {
				deviceId.append("imei");
				deviceId.append(imei);
				return imei;
			}
			String sn = telephonyManager.getSimSerialNumber();
			if (sn != null && !sn.equals("")) {
				deviceId.append("sn");
				deviceId.append(sn);
				imei = sn;
				return imei;
			}
			WifiManager wifi = (WifiManager) AppActivity.instance
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String wifiMac = info.getMacAddress();
			if (wifiMac != null && !wifiMac.equals("")) {
				deviceId.append("wifi");
				deviceId.append(wifiMac);
				imei = wifiMac;
				return imei;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		imei = "";
		
		// Build.SERIAL is read by reflection, so a missing field or a failed read leaves the
		// result as "" instead of propagating an error.
		try {
			imei = Build.class.getField("SERIAL").get(null)
					.toString();
		} catch (Exception e) {
		}
		return imei;
	}

	public static String getmodel() {
		return Build.MODEL;
	}

	public static void getGPRSLocation() {
		AppActivity.getGPRSLocation();
	}
	public static void getPowerInfo() {
		AppActivity.instance.getPowerInfo();
	}
	public static int getLocalPlatfromID() {
		return 1;
	}

	public static int getLocalChannelID() {
		return 0;
	}

	/**
	 * Looks up this app's own package; on NameNotFoundException the stack trace is printed and
	 * null is returned.
	 */
	public static String getPackageName() {
		PackageManager pm = AppActivity.instance.getPackageManager();
		PackageInfo packageInfo;
		String packageName = null;
		try {
			packageInfo = pm.getPackageInfo(
					AppActivity.instance.getPackageName(), 0);
			packageName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageName;

	}

	/**
	 * Same lookup as getPackageName; a failed lookup returns null rather than a version string.
	 */
	public static String getVersionName() {
		PackageManager pm = AppActivity.instance.getPackageManager();
		PackageInfo packageInfo;
		String versionName = null;
		try {
			packageInfo = pm.getPackageInfo(
					AppActivity.instance.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * A failed lookup returns 0, which callers cannot tell apart from a real version code of 0.
	 */
	public static int getVersionCode() {
		int version = 0;
		PackageManager pm = AppActivity.instance.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(
					AppActivity.instance.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static void copyText(String str) {
		AppActivity.instance.copyText(str);

	}
	// The pasteboard text is delivered asynchronously through getPasteBoardResult
	public static String getTextFromPasteBoard(){
		AppActivity.instance.getTextFromPasteBoard();
		return "";
	}

	public static void setNewVersion(int versions, String versionName, String apkSize,
			String updateContent) {
		Log.i("NewVersion", "setNewVersion--------->1");
		AppActivity.instance.setNewVersion(versions, versionName, apkSize, updateContent);
		Log.i("NewVersion", "setNewVersion--------->2");
	}

	/**
	 * Returns false when there is no active network at all; otherwise it returns whatever
	 * isAvailable reports for the active one.
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) AppActivity.instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}
		return false;
	}

	// 0 不可用，1 wifi，2 UMTS 且未漫游，3 其他移动网络
	public static int getAPNType() {
		int netType = 0;
		ConnectivityManager connMgr = (ConnectivityManager) AppActivity.instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = 1;
		} else if (nType == ConnectivityManager.TYPE_MOBILE) {
			// The subtype only matters for mobile networks. For example, Wi-Fi gives 1, UMTS while
			// not roaming gives 2, and LTE or roaming UMTS gives 3. Any other connected type, such
			// as Ethernet, keeps 0.
			int nSubType = networkInfo.getSubtype();
			TelephonyManager mTelephony = (TelephonyManager) AppActivity.instance
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
					&& !mTelephony.isNetworkRoaming()) {
				netType = 2;
			} else {
				netType = 3;
			}
		}
		return netType;
	}

	/**
	 * The URL is parsed without any checking, and if no installed activity handles the view
	 * intent, startActivity throws ActivityNotFoundException.
	 */
	public static void openUrl(String url) {
		Log.i("openUrl", "openUrl--------->1");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		AppActivity.instance.startActivity(intent);
	}

	/**
	 * The steps run in this order: finish the activity, start the launch intent with CLEAR_TOP,
	 * then kill the current process. The relaunched activity therefore runs in a new process with
	 * static and native state rebuilt. The start must come before the kill, because nothing runs
	 * after killProcess.
	 */
	public static void restartAndroidApp() {
		AppActivity.instance.finish();
		Intent i = AppActivity.instance.getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(
						AppActivity.instance.getBaseContext()
								.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AppActivity.instance.startActivity(i);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Only checks whether write access to external storage is currently granted; it never asks the
	 * user for it.
	 */
	public static boolean checkWritePermission() {
		int writePermission = ContextCompat.checkSelfPermission(
				AppActivity.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return writePermission == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isAndroidEmulator() {
		return false;
	}
	
	/**
	 * Asks the package manager whether any installed activity can handle a view intent for the
	 * fixed URI, and returns true if one resolves; nothing is launched.
	 */
	public static boolean checkAliPayInstalled(String czUrl){
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		ComponentName componentName = intent.resolveActivity(AppActivity.instance.getPackageManager());
		return componentName != null;
	}
}
