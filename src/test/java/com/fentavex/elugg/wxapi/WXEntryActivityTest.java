/*
 * Checks how WXEntryActivity answers a WeChat response. Each response goes to a freshly started
 * activity, which must finish and may show a toast chosen by the response's error code. A cancel
 * on a pay response and a refusal on an auth response each give their own message. A response
 * whose error code is left at its default gives no toast.
 */
package com.fentavex.elugg.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** Plays WeChat's answer to a started WXEntryActivity; gives the toast it shows. */
    private String answer(BaseResp resp) {
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // Resets after setup, so a toast shown during startup is not mistaken for the answer; the
        // result is null when onResp shows none.
        ShadowToast.reset();
        activity.onResp(resp);
        assertTrue(activity.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tellsOfCancelOrRefusalAndFinishes() {
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertEquals("用户取消", answer(cancelled));

        SendAuth.Resp refused = new SendAuth.Resp();
        refused.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        assertEquals("用户拒绝授权", answer(refused));

        // A new PayResp keeps its default error code, and the activity still has to finish.
        assertNull(answer(new PayResp()));
    }
}
