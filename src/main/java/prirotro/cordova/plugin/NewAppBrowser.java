/*
 * Cordova plugin that opens a URL in a separate NewBrowserActivity and passes its page-load events
 * back to JavaScript. "newBrowser" copies seven required options from the first argument into the
 * intent extras. It also registers a receiver for "nab.event" broadcasts, which the activity sends
 * on each page start and finish. "close" broadcasts "nab.event.close", which the activity answers
 * by finishing. Every broadcast carries EVENT_TOKEN, and both receivers drop any intent without
 * it.
 */
package prirotro.cordova.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class NewAppBrowser extends CordovaPlugin {

    private static final String ACTION_NEWBROWSER = "newBrowser";
    /**
     * Random per class load, so only broadcasts built by this app's plugin and browser activity
     * carry a matching token.
     */
    static final String EVENT_TOKEN = UUID.randomUUID().toString();
    private MyInfoBroadcastReceiver myInfoBroadcastReceiver;

    /**
     * Replaced on every "newBrowser" call; page events from the browser are sent to the most
     * recent caller.
     */
    public CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_NEWBROWSER.equals(action)) {
            this.callbackContext = callbackContext;
            // All seven keys are required; getString and getBoolean throw JSONException if one is
            // missing or of the wrong type.
            JSONObject jsonObject = args.getJSONObject(0);
            String url = jsonObject.getString("url");
            String title = jsonObject.getString("title");
            boolean back = jsonObject.getBoolean("back");
            boolean forward = jsonObject.getBoolean("next");
            boolean reload = jsonObject.getBoolean("refresh");
            boolean isFullscreen = jsonObject.getBoolean("fullscreen");
            boolean isHideTitle = jsonObject.getBoolean("hideTitleBar");
            Intent newbrowserIntent = new Intent(cordova.getActivity(), NewBrowserActivity.class);
            newbrowserIntent.putExtra("url", url);
            newbrowserIntent.putExtra("title", title);
            newbrowserIntent.putExtra("back", back);
            newbrowserIntent.putExtra("next", forward);
            newbrowserIntent.putExtra("refresh", reload);
            newbrowserIntent.putExtra("fullscreen", isFullscreen);
            newbrowserIntent.putExtra("hideTitleBar", isHideTitle);
            IntentFilter filter = new IntentFilter();
            filter.addAction("nab.event");
            // Only the first "newBrowser" call creates and registers the receiver; later calls
            // reuse it with the updated callback context.
            if (myInfoBroadcastReceiver == null) {
                myInfoBroadcastReceiver = new MyInfoBroadcastReceiver();
                // Registered once, before the activity starts, so its first loadstart event has a receiver.
                cordova.getActivity().registerReceiver(myInfoBroadcastReceiver, filter);
            }
            cordova.getActivity().startActivity(newbrowserIntent);
            return true;
        } else if (action.equals("close")) {
            Intent intent = new Intent();
            intent.setAction("nab.event.close");
            // Limited to this app's package, and the browser activity also checks the token before
            // closing.
            intent.setPackage(cordova.getActivity().getPackageName());
            intent.putExtra("token", EVENT_TOKEN);
            cordova.getActivity().sendBroadcast(intent);
            return true;
        } else {
            // CordovaPlugin's default execute returns false for unknown actions.
            return super.execute(action, args, callbackContext);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only if "newBrowser" was called at least once.
        if (myInfoBroadcastReceiver != null) {
            cordova.getActivity().unregisterReceiver(myInfoBroadcastReceiver);
        }
    }

    class MyInfoBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with a missing or different token are ignored.
            if (!EVENT_TOKEN.equals(intent.getStringExtra("token"))) {
                return;
            }
            String jsondata = intent.getStringExtra("jsondata");
            try {
                JSONObject jsonObject = new JSONObject(jsondata);
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
                // Keeping the callback lets every later loadstart and loadstop event reach the
                // same JavaScript callback instead of only the first.
                result.setKeepCallback(true);// 保持该回调
                callbackContext.sendPluginResult(result);
            } catch (JSONException e) {
                // A body that is not valid JSON is logged and no result is sent.
                e.printStackTrace();
            }
        }
    }
}
