package com.game.happypuzzlegirl.wxapi;

import android.widget.Toast;

import com.game.happypuzzlegirl.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat starts this activity with the outcome of a payment, which shows as a toast.
 */
public class WXPayEntryActivity extends WXEntryActivity {
	@Override
	public void onResp(BaseResp resp) {
		// Only payment answers toast; any other answer, login included, just closes, since this
		// replaces the login handling.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_OK
					? R.string.app_weixin_pay_success : R.string.app_weixin_pay_fail,
					Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
