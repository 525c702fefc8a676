/*
 * Hosts the game and carries out the engine's requests: WeChat login, share and pay go through the
 * shared api object, while location, battery, clipboard and the update dialog use Android
 * services. The static methods reach the activity through instance, which onCreate sets, so they
 * need an activity created first. Results go back through GameUtilJni native calls rather than
 * return values, and UI work is posted to the UI thread.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fm.openinstall.stats.StatsCollector;
import com.game.happypuzzlegirl.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.util.GameUtilJni;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * The game's activity. GameUtilJni reaches it through instance; the engine calls in from its own
 * thread, so UI work goes to the UI thread, and answers go back through GameUtilJni's natives.
 */
public class AppActivity extends Activity {
	// googlePayResult: 1 paid, 0 not paid
	public static final int PAY_PAID = 1;
	public static final int PAY_NOT_PAID = 0;
	// getGPRSLocationResult: 1 a location was found, 0 none (no permission, no provider, no fix)
	public static final int LOCATION_FOUND = 1;
	public static final int LOCATION_NONE = 0;

	/**
	 * Set to the most recently created activity in onCreate; the static helpers read it.
	 */
	public static AppActivity instance;
	/**
	 * Built and registered with WX_APP_ID in each onCreate; every WeChat request goes through it.
	 */
	public static IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 首次创建时启动统计；Thread只能启动一次
		if (instance == null) {
			StatsCollector.getInstance(getApplicationContext()).start();
		}
		// Assigned after the check, so the null test above holds only for the first activity in
		// the process; a recreated activity does not start the collector a second time.
		instance = this;
		String appId = getMetaData(this, "WX_APP_ID");
		api = WXAPIFactory.createWXAPI(this, appId, false);
		api.registerApp(appId);
	}

	/**
	 * A <meta-data> value of the manifest's application.
	 */
	public static String getMetaData(Context context, String name) {
		// A missing key yields null from the bundle, and an unknown package yields null through
		// the catch.
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static void getToken() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "login";
		api.sendReq(req);
	}

	public static void weiXinShare(String title, String description, String weburl, int sharemode) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = weburl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		// The thumbnail is always the bundled share_paohuzi drawable, whatever page is shared.
		msg.setThumbImage(BitmapFactory.decodeResource(instance.getResources(), R.drawable.share_paohuzi));
		sendToWeiXin(msg, "webpage", sharemode);
	}

	public static void weiXinImageShare(String imagePath, int sharemode, int scaleImageType,
			String scaleImagePath) {
		WXImageObject image = new WXImageObject();
		image.setImagePath(imagePath);
		WXMediaMessage msg = new WXMediaMessage(image);
		msg.setThumbImage(BitmapFactory.decodeFile(scaleImagePath));
		sendToWeiXin(msg, "img", sharemode);
	}

	private static void sendToWeiXin(WXMediaMessage msg, String type, int scene) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is the type followed by the current milliseconds, for example "img" plus
		// the digits of currentTimeMillis, so sends in different milliseconds get distinct ids.
		req.transaction = type + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}

	/**
	 * payId is the order that the game's server prepared with WeChat's app-pay API.
	 */
	public static void weiXinPay(String payId) {
		try {
			// A missing key, or input that is not JSON, throws JSONException; the engine then
			// hears nothing and only the failure toast shows, posted to the UI thread because
			// engine calls arrive on another thread.
			JSONObject order = new JSONObject(payId);
			PayReq req = new PayReq();
			req.appId = order.getString("appid");
			req.partnerId = order.getString("partnerid");
			req.prepayId = order.getString("prepayid");
			req.nonceStr = order.getString("noncestr");
			req.timeStamp = order.getString("timestamp");
			req.packageValue = order.getString("package");
			req.sign = order.getString("sign");
			api.sendReq(req);
		} catch (JSONException e) {
			instance.runOnUiThread(() -> Toast.makeText(instance, R.string.app_weixin_pay_fail,
					Toast.LENGTH_SHORT).show());
		}
	}

	public static void googlePay(int payId) {
		// The outcome maps to PAY_PAID or PAY_NOT_PAID and goes to the engine with the same payId.
		boolean paid = PlayBilling.purchase(String.valueOf(payId));
		GameUtilJni.googlePayResult(payId, paid ? PAY_PAID : PAY_NOT_PAID);
	}

	public static void getGPRSLocation() {
		LocationManager manager = (LocationManager) instance.getSystemService(LOCATION_SERVICE);
		Location location = null;
		// Without fine-location permission no provider is asked, and the engine gets LOCATION_NONE
		// with zero coordinates.
		if (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			try {
				// GPS is tried first, and the network provider only when GPS has no last fix; only
				// cached fixes are used and no new one is requested.
				location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (IllegalArgumentException e) {
				// no such provider
			}
		}
		if (location == null) {
			GameUtilJni.getGPRSLocationResult(LOCATION_NONE, 0, 0, "");
			return;
		}
		String address = "";
		try {
			// At most one address is requested; its first line becomes the address, and a geocoder
			// failure leaves it empty while the fix is still reported.
			List<Address> addresses = new Geocoder(instance).getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				address = addresses.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			// no address; the location still stands
		}
		GameUtilJni.getGPRSLocationResult(LOCATION_FOUND, location.getLatitude(),
				location.getLongitude(), address);
	}

	public void getPowerInfo() {
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// The percentage uses integer division, so 90 of 200 gives 90*100/200 = 45, and 7 of 8
		// gives 87 rather than 87.5.
		GameUtilJni.updatePowerInfo(level * 100 / scale);
	}

	public void copyText(final String str) {
		runOnUiThread(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("text", str)));
	}

	public void getTextFromPasteBoard() {
		runOnUiThread(() -> {
			ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
			// An empty clipboard, or a first item without text, gives the engine an empty string.
			CharSequence text = clip == null ? null : clip.getItemAt(0).getText();
			GameUtilJni.getPasteBoardResult(text == null ? "" : text.toString());
		});
	}

	public void setNewVersion(int versions, final String versionName, final String apkSize,
			final String updateContent) {
		runOnUiThread(() -> {
			// The dialog shows the version name as its title, the size and change text in its
			// body, and an OK button that only closes it.
			View view = getLayoutInflater().inflate(R.layout.progress, null);
			((TextView) view.findViewById(R.id.apksizelabel)).setText(apkSize);
			((TextView) view.findViewById(R.id.apkneironglabel)).setText(updateContent);
			new AlertDialog.Builder(this).setTitle(versionName).setView(view)
					.setPositiveButton(android.R.string.ok, null).show();
		});
	}
}
