/*
 * Receives WeChat's callbacks: each intent, whether at creation or on reuse, goes to an API object
 * built with the manifest's WX_APP_ID, which calls back onReq or onResp. A successful login answer
 * starts a background thread that exchanges the code for an access token over HTTP and passes the
 * token fields to GameUtilJni. The activity finishes in both callbacks without waiting for that
 * thread.
 */
package com.game.happypuzzlegirl.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.util.GameUtilJni;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * WeChat starts this activity with its answers; a login code is exchanged for the token, which
 * goes to the engine.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent, so a later getIntent() returns it rather than the one that
		// created the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		WXAPIFactory.createWXAPI(this, AppActivity.getMetaData(this, "WX_APP_ID"), false)
				.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	/**
	 * A denied or cancelled login sends nothing to the engine.
	 */
	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			// The application context, not the activity, goes to the thread, because the activity
			// finishes before the request is likely to complete.
			final Context context = getApplicationContext();
			final String code = ((SendAuth.Resp) resp).code;
			new Thread(() -> requestToken(context, code)).start();
		}
		finish();
	}

	// 用登录code换取access_token（微信 sns/oauth2/access_token）
	private static void requestToken(Context context, String code) {
		try {
			String url = AppActivity.getMetaData(context, "WX_API_URL")
					+ "sns/oauth2/access_token?appid=" + AppActivity.getMetaData(context, "WX_APP_ID")
					+ "&secret=" + AppActivity.getMetaData(context, "WX_APP_SECRET")
					+ "&code=" + URLEncoder.encode(code, "UTF-8")
					+ "&grant_type=authorization_code";
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			JSONObject token = new JSONObject(
					new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
			conn.disconnect();
			// Without access_token the reply is an error object; it is logged and the engine hears
			// nothing. unionid may be absent, so optString gives an empty string for it.
			if (token.has("access_token")) {
				GameUtilJni.WeiXinGetTokenSuccess(token.getString("access_token"),
						token.getString("openid"), token.optString("unionid"),
						token.getInt("expires_in"), token.getString("refresh_token"));
			} else {
				Log.w("weixin", "access_token refused: " + token);
			}
		} catch (Exception e) {
			Log.w("weixin", "access_token request failed", e);
		}
	}
}
