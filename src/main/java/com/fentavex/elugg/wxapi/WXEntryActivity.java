/*
 * Receives callbacks from the external app through the intent that launched this activity.
 * onCreate creates and registers an IWXAPI with the shared app ID and passes getIntent() to
 * handleIntent, which dispatches to onReq or onResp with this activity as handler. onResp logs the
 * response, shows a toast for denied or cancelled results, and always finishes, so the activity
 * leaves no lasting screen.
 */
package com.fentavex.elugg.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.fentavex.elugg.utils.Contants;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The false third argument turns off signature checking for this API instance.
        api = WXAPIFactory.createWXAPI(this, Contants.WX_APP_ID, false);

        api.registerApp(Contants.WX_APP_ID);

        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        SendAuth.Req rr = ((SendAuth.Req)baseReq);
        Log.i("ssss", "----onReq------>");
        Log.i("ssss", "-----返回结果【errCode:"+rr+"】---->"+baseReq.toString());
        Log.i("ssss", "-----返回结果【transaction:"+rr.transaction+"】---->");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("onResp", "" + baseResp.errStr);
        Log.e("onResp", baseResp.errCode + "");
        Log.e("onResp", baseResp.getType() + "");
        Log.e("onResp", baseResp.toString());
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Log.d("onResp", "onPayFinish,errCode=" + baseResp.errCode);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
        }


        Log.i("ssss", "-----返回结果【errStr:"+baseResp.errStr+"】---->");
        Log.i("ssss", "-----返回结果【transaction:"+baseResp.transaction+"】---->");

        // Only the denied and cancelled codes produce a toast; any other code, such as success
        // (0), closes silently. The application context lets the toast outlive the finish() below.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED://拒绝授权
                Toast.makeText(getApplicationContext(), "用户拒绝授权",Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                Toast.makeText(getApplicationContext(), "用户取消",
                        Toast.LENGTH_SHORT).show();
                break;
        }
        // Reached for every response type and code, so each callback closes this activity.
        finish();
    }
}
