package com.dranorix.unit.bjut;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import android.support.v4.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Cordova host activity: Cordova's PluginManager creates the plugins that
 * res/xml/config.xml registers and runs their actions, CordovaInterfaceImpl gets the activity and
 * permission results, and every PluginResult sent back to the page is printed and kept.
 */
public class Host extends AppCompatActivity {

    public final List<PluginResult> results = new CopyOnWriteArrayList<>();
    public CordovaInterfaceImpl cordova;
    public PluginManager pluginManager;
    private ShadowActivity.PermissionsRequest answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each test's app gets new folders, while FileProvider keeps the first ones in a static cache.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final ConfigXmlParser config = new ConfigXmlParser();
        config.parse(this);
        // The page side of the web view: only what the plugins reach through CallbackContext.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClassLoader(),
                new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        System.out.println("PluginResult " + PluginResult.StatusMessages[result.getStatus()]
                                + " " + result.getMessage() + " keepCallback=" + result.getKeepCallback());
                        results.add(result);
                    }
                    return method.getName().equals("getPreferences") ? config.getPreferences() : null;
                });
        cordova = new CordovaInterfaceImpl(this);
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
        cordova.onCordovaInit(pluginManager);
    }

    /** cordova.exec(ok, fail, service, action, args) from the page. */
    public void exec(String service, String action, String rawArgs) {
        pluginManager.exec(service, action, "cb" + results.size(), rawArgs);
    }

    /** The user answers the permission request that is still open: Allow or Deny. */
    public boolean answerPermissions(boolean allow) throws JSONException {
        ShadowActivity.PermissionsRequest request = shadowOf(this).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        int[] grants = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
        }
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grants);
        return true;
    }

    public PluginResult lastResult() {
        return results.get(results.size() - 1);
    }

    /** Waits up to 5 s for the count-th answer, which a plugin's own thread may send; null if none came. */
    public PluginResult await(int count) throws InterruptedException {
        for (int i = 0; i < 100 && results.size() < count; i++) {
            Thread.sleep(50);
        }
        return results.size() >= count ? results.get(count - 1) : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordova.onActivityResult(requestCode, resultCode, intent);
    }
}
