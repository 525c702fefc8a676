/*
 * Drives the WeChat paths end to end under Robolectric. Engine calls go in through GameUtilJni,
 * and each request is read back from the activity intent the SDK starts. Answers are built as the
 * WeChat app would send them and delivered to WXEntryActivity or WXPayEntryActivity. A local HTTP
 * server answers the token exchange, and ShadowGameUtilJni records the native calls.
 */
package com.game.happypuzzlegirl.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.game.happypuzzlegirl.R;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.util.GameUtilJni;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.ShadowGameUtilJni;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
	private static HttpServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(StandInServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void startAppWithWeChat() {
		// An installed com.tencent.mm package with a pay entry class in its meta-data gives the
		// SDK a WeChat to send requests to as activity starts.
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.applicationInfo = new ApplicationInfo();
		weChat.applicationInfo.packageName = "com.tencent.mm";
		weChat.applicationInfo.metaData = new Bundle();
		weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				"com.tencent.mm.PayEntry");
		shadowOf(app.getPackageManager()).installPackage(weChat);
		// Creating AppActivity sets instance and registers api, which the GameUtilJni calls in the
		// tests need.
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	/** The request as WeChat receives it: the bundle of the activity that the SDK starts. */
	private Bundle sentToWeChat() {
		// Takes the next started activity and checks that it targets WeChat's package; its extras
		// hold the request in the SDK's bundle form.
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		return sent.getExtras();
	}

	/** WeChat's answer, sent as the WeChat app sends it, delivered to the wxapi activity. */
	private Activity answer(Class<? extends Activity> entry, BaseResp resp) {
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		// The answer is marked as coming from com.tencent.mm by this token key and by the wrapped
		// context's package name.
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = entry.getName();
		args.content = "weixin://sendresp";
		args.bundle = bundle;
		MMessageActV2.send(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.tencent.mm";
			}
		}, args);
		// send starts the entry activity; building and creating it from that intent runs
		// handleIntent and then onResp.
		return Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).create().get();
	}

	@Test
	public void loginExchangesCodeForTokenAndDenialSendsNothing() throws Exception {
		ShadowGameUtilJni.calls.clear();
		GameUtilJni.weiXinLogin();
		SendAuth.Req req = new SendAuth.Req(sentToWeChat());
		assertEquals("snsapi_userinfo", req.scope);

		SendAuth.Resp denied = new SendAuth.Resp();
		denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		// A denied login only finishes the activity; the single-call check below shows it reached
		// no engine call.
		assertTrue(answer(WXEntryActivity.class, denied).isFinishing());

		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = "0a1b2c";
		assertTrue(answer(WXEntryActivity.class, resp).isFinishing());
		// The token request runs on its own thread, so the test polls for up to about five seconds
		// for the engine call.
		for (int i = 0; i < 100 && ShadowGameUtilJni.calls.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, ShadowGameUtilJni.calls.size());
		// The server's reply is expected to carry 36-character hex-and-dash values, with openid
		// and unionid prefixed by o and u, and expires_in 7200.
		assertTrue(ShadowGameUtilJni.calls.get(0).matches(
				"WeiXinGetTokenSuccess\\[[-0-9a-f]{36}, o[-0-9a-f]{36}, u[-0-9a-f]{36}, 7200, [-0-9a-f]{36}\\]"));
	}

	@Test
	public void sharesLinkWithThumbnail() {
		GameUtilJni.shareToWeiXin("Join my room", "Room 42", "https://example.com/room/42",
				SendMessageToWX.Req.WXSceneTimeline);
		SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("Join my room", req.message.title);
		assertEquals("Room 42", req.message.description);
		assertEquals("https://example.com/room/42", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		// A set thumbData shows that the bundled drawable was decoded and attached.
		assertNotNull(req.message.thumbData);
	}

	@Test
	public void sharesImageWithScaledThumbnail() throws Exception {
		File image = new File(app.getCacheDir(), "shot.png");
		File thumb = new File(app.getCacheDir(), "shot_small.png");
		for (File file : new File[] {image, thumb}) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				// Both files are real 20x20 PNGs, so BitmapFactory can decode the thumbnail.
				Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// Session scene, scale type 1 and a separate thumbnail path, in the order weiXinImageShare
		// takes them.
		GameUtilJni.shareToWeiXinImage(image.getPath(), SendMessageToWX.Req.WXSceneSession, 1, thumb.getPath());
		SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals(image.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
		assertNotNull(req.message.thumbData);
	}

	@Test
	public void payRequestAndItsOutcomeToasts() {
		GameUtilJni.weiXinPay("{\"appid\":\"wx_app_id_placeholder\",\"partnerid\":\"1900000109\","
				+ "\"prepayid\":\"wx201410272009395522657a690389285100\",\"noncestr\":\"5K8264ILTKCH16CQ\","
				+ "\"timestamp\":1412000000,\"package\":\"Sign=WXPay\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}");
		PayReq req = new PayReq();
		req.fromBundle(sentToWeChat());
		assertEquals("wx201410272009395522657a690389285100", req.prepayId);
		// timestamp is a JSON number, but getString returns it as text, so the request carries the
		// string form.
		assertEquals("1412000000", req.timeStamp);
		assertEquals("Sign=WXPay", req.packageValue);

		PayResp paid = new PayResp();
		paid.errCode = BaseResp.ErrCode.ERR_OK;
		// A successful pay answer shows the success toast; a communication error afterwards shows
		// the failure toast.
		assertTrue(answer(WXPayEntryActivity.class, paid).isFinishing());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.app_weixin_pay_success)));
		PayResp failed = new PayResp();
		failed.errCode = BaseResp.ErrCode.ERR_COMM;
		answer(WXPayEntryActivity.class, failed);
		assertEquals(app.getString(R.string.app_weixin_pay_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadableOrderFailsThePayment() {
		// Text that is not JSON fails in the JSONObject constructor, and only the failure toast
		// appears.
		GameUtilJni.weiXinPay("not an order");
		assertEquals(app.getString(R.string.app_weixin_pay_fail), ShadowToast.getTextOfLatestToast());
	}
}
