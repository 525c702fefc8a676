/*
 * Checks the bridge between the game engine and Android by running AppActivity under Robolectric
 * and calling the static GameUtilJni entry points the engine would call. Each test sets device
 * state through Robolectric shadows, such as battery, location, permissions, connectivity and
 * packages. It then checks either the value the call returns or the newest callback recorded by
 * ShadowGameUtilJni as a name followed by its bracketed values. A fresh activity is set up before
 * every test, and the static billing answer is switched on only inside a try block.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.game.happypuzzlegirl.R;

import org.cocos2dx.util.GameUtilJni;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import stubs.ShadowGameUtilJni;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * The application whose permissions, sticky broadcasts and system services the code under test
	 * reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AppActivity activity;

	@Before
	public void startApp() {
		// setup() runs create, start and resume, so the activity is live before any entry point is
		// called.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * Callbacks pile up in a static list, so only the newest entry is compared. With no call
	 * recorded, the index is -1 and get throws.
	 */
	private static String lastEngineCall() {
		List<String> calls = ShadowGameUtilJni.calls;
		return calls.get(calls.size() - 1);
	}

	@Test
	public void startsThroughLaunchIntentAndAnswersManifestValues() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		AppActivity launched = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
		assertSame(launched, AppActivity.instance);
		assertEquals("com.game.happypuzzlegirl", GameUtilJni.getPackageName());
		assertEquals("1.0", GameUtilJni.getVersionName());
		assertEquals(1, GameUtilJni.getVersionCode());
		assertEquals(Build.MODEL, GameUtilJni.getmodel());
		assertEquals(1, GameUtilJni.getLocalPlatfromID());
		assertEquals(0, GameUtilJni.getLocalChannelID());
		assertFalse(GameUtilJni.isAndroidEmulator());
	}

	@Test
	public void batteryLevelInPercent() {
		// A level of 30 on a scale of 60 must come back as 30 * 100 / 60 = 50. That shows the
		// value is scaled, not passed through.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
		GameUtilJni.getPowerInfo();
		assertEquals("updatePowerInfo[50]", lastEngineCall());
	}

	@Test
	public void clipboardEmptyThenCopied() {
		// With nothing copied yet, both the return value and the callback carry an empty string.
		assertEquals("", GameUtilJni.getTextFromPasteBoard());
		assertEquals("getPasteBoardResult[]", lastEngineCall());
		GameUtilJni.copyText("room 42");
		GameUtilJni.getTextFromPasteBoard();
		assertEquals("getPasteBoardResult[room 42]", lastEngineCall());
	}

	@Test
	public void locationNeedsPermissionThenFallsBackToNetwork() {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// ACCESS_FINE_LOCATION is not granted yet, so even with a network fix present the callback
		// gives result 0, zero coordinates and an empty address.
		GameUtilJni.getGPRSLocation();
		assertEquals("getGPRSLocationResult[0, 0.0, 0.0, ]", lastEngineCall());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// After the grant, the network fix set above comes back with result 1 at 30.5, 114.25.
		GameUtilJni.getGPRSLocation();
		assertEquals("getGPRSLocationResult[1, 30.5, 114.25, ]", lastEngineCall());
	}

	@Test
	public void newVersionDialogShowsSizeAndNotesAndCloses() {
		GameUtilJni.setNewVersion(2, "1.1", "20MB", "new levels");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1.1", shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.app_size_title),
				((TextView) dialog.findViewById(R.id.apksizetitle)).getText().toString());
		assertEquals("20MB", ((TextView) dialog.findViewById(R.id.apksizelabel)).getText().toString());
		assertEquals(app.getString(R.string.app_neirong_title),
				((TextView) dialog.findViewById(R.id.apkneirongtitle)).getText().toString());
		assertEquals("new levels", ((TextView) dialog.findViewById(R.id.apkneironglabel)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's dismiss goes through the main looper, so the looper must be idled before
		// the dialog reports not showing.
		shadowOf(app.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void googlePayIsNotPaidUnlessBillingAnswersPaid() {
		// Billing answers not paid by default, so pay id 7 comes back with result 0. It comes back
		// as 1 only after setAnswerPaid(true).
		GameUtilJni.googlePay(7);
		assertEquals("googlePayResult[7, 0]", lastEngineCall());
		PlayBilling.setAnswerPaid(true);
		try {
			GameUtilJni.googlePay(7);
			assertEquals("googlePayResult[7, 1]", lastEngineCall());
		} finally {
			// The answer is static, so it is reset in finally; otherwise a failed assertion would
			// leave it on for later tests.
			PlayBilling.setAnswerPaid(false);
		}
	}

	@Test
	public void imsiFallsBackFromAndroidIdToDeviceIdToWifiMac() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// With no phone permission and no Android ID, the Wi-Fi MAC is returned. Each later step
		// adds a source that takes priority: first the device ID, once READ_PHONE_STATE is
		// granted, then a stored Android ID.
		assertEquals(wifi.getConnectionInfo().getMacAddress(), GameUtilJni.getimsi());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		assertEquals("860000000000001", GameUtilJni.getimsi());
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", GameUtilJni.getimsi());
	}

	@Test
	public void networkTypes() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as not connected and type 0. Wi-Fi gives 1, a mobile UMTS
		// connection gives 2, and the same connection while roaming gives 3.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(GameUtilJni.isNetworkConnected());
		assertEquals(0, GameUtilJni.getAPNType());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(GameUtilJni.isNetworkConnected());
		assertEquals(1, GameUtilJni.getAPNType());
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, GameUtilJni.getAPNType());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		assertEquals(3, GameUtilJni.getAPNType());
	}

	@Test
	public void openUrlViewsIt() {
		GameUtilJni.openUrl("https://example.com/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/news"), view.getData());
	}

	@Test
	public void restartFinishesRelaunchesAndKills() {
		// Under Robolectric, the kill only records the pid in ShadowProcess, so the test keeps
		// running after this call.
		GameUtilJni.restartAndroidApp();
		assertTrue(activity.isFinishing());
		Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void writePermissionAndAliPay() {
		// The answer follows the granted permissions: false until WRITE_EXTERNAL_STORAGE is
		// granted.
		assertFalse(GameUtilJni.checkWritePermission());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(GameUtilJni.checkWritePermission());

		// The same argument gives false and then true. What changes the answer is the resolve info
		// registered below, which lets a VIEW intent for the alipays URI resolve.
		assertFalse(GameUtilJni.checkAliPayInstalled("unused"));
		ResolveInfo alipay = new ResolveInfo();
		alipay.activityInfo = new ActivityInfo();
		alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
		alipay.activityInfo.name = "com.eg.android.AlipayGphone.AlipayLogin";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
		assertTrue(GameUtilJni.checkAliPayInstalled("unused"));
	}
}
