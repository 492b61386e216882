/*
 * Checks that answers from WeChat reach the Cordova call that is still waiting for them, for both
 * login and payment. The test installs a package that the SDK accepts as WeChat and starts each
 * action through Host. It then has the SDK's message channel start the matching entry activity
 * with a response, and checks the newest PluginResult. Each respond follows its exec, so the
 * answer checked is the one to that call.
 */
package com.dranorix.unit.bjut.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dranorix.unit.bjut.Host;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** WeChat installed, signed with the certificate that the SDK checks, with its pay entry. */
    private void installWeChat() throws Exception {
        // The SDK's own expected signature, read by reflection, so the fake package passes its
        // signature check.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] { new Signature((String) certificate.get(null)) };
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        // Robolectric's package manager now reports this package as installed.
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** WeChat sends its response through the SDK's channel, which starts the entry activity; it answers and finishes. */
    private void respond(Class<? extends Activity> entry, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        // The response writes its fields into the bundle, and the SDK's message token is added
        // beside them.
        resp.toBundle(args.bundle);
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.send(app, args);
        Intent started;
        // Started activities are recorded in order, and the loop skips others until it reaches the
        // entry's intent; if none matches, started becomes null and the test fails with a
        // NullPointerException.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!entry.getName().equals(started.getComponent().getClassName()));
        // create runs onCreate with the delivered intent; the entry must handle the response and
        // finish there, before the test reads the result.
        assertTrue(Robolectric.buildActivity(entry, started).create().get().isFinishing());
    }

    @Test
    public void weChatResponsesReachThePendingCall() throws Exception {
        installWeChat();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.exec("Wechat", "sendAuthRequest", "[\"snsapi_userinfo\",\"login\"]");
        // NO_RESULT is the first answer; the real one comes only after the response.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), host.lastResult().getStatus());
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "0a1b2c";
        auth.state = "login";
        respond(WXEntryActivity.class, auth);
        JSONObject answer = new JSONObject(host.lastResult().getMessage());
        assertEquals("0a1b2c", answer.getString("code"));
        assertEquals("login", answer.getString("state"));

        // One order object in a JSON array, used for both payment calls.
        String order = "[{\"partnerid\":\"p1\",\"prepayid\":\"wx1\",\"noncestr\":\"n1\",\"timestamp\":\"1765000000\",\"sign\":\"s1\"}]";
        host.exec("Wechat", "sendPaymentRequest", order);
        // A default PayResp has errCode 0, the success code, which must answer OK.
        respond(WXPayEntryActivity.class, new PayResp());
        assertEquals(PluginResult.Status.OK.ordinal(), host.lastResult().getStatus());

        host.exec("Wechat", "sendPaymentRequest", order);
        PayResp cancelled = new PayResp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        respond(WXPayEntryActivity.class, cancelled);
        // The cancel code must answer a message; it is JSON-encoded, so the expected text carries
        // its quotes.
        assertEquals("\"用户点击取消并返回\"", host.lastResult().getMessage());
    }
}
