/*
 * Stand-in for the cocos2d-x engine: a Robolectric shadow of GameUtilJni's native methods, the
 * engine's C++ side. It prints each call with its values and keeps them for tests to read.
 */
package stubs;

import org.cocos2dx.util.GameUtilJni;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(GameUtilJni.class)
public class ShadowGameUtilJni {
	/** Each call as its name followed by its values, e.g. "updatePowerInfo[50]". */
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	private static void call(String name, Object... values) {
		String text = name + Arrays.asList(values);
		System.out.println("engine <- " + text);
		calls.add(text);
	}

	@Implementation
	protected static void WeiXinGetTokenSuccess(String access_token, String openid, String unionid,
			int expires_in, String refresh_token) {
		call("WeiXinGetTokenSuccess", access_token, openid, unionid, expires_in, refresh_token);
	}

	@Implementation
	protected static void getGPRSLocationResult(int result, double latitude, double longitude,
			String address) {
		call("getGPRSLocationResult", result, latitude, longitude, address);
	}

	@Implementation
	protected static void getPasteBoardResult(String result) {
		call("getPasteBoardResult", result);
	}

	@Implementation
	protected static void googlePayResult(int nPayId, int result) {
		call("googlePayResult", nPayId, result);
	}

	@Implementation
	protected static void updatePowerInfo(int percent) {
		call("updatePowerInfo", percent);
	}
}
