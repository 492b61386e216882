/*
 * Cordova plugin whose only action, "close", reports success to the JavaScript caller and then
 * finishes the hosting activity. Any other action returns false, which Cordova treats as an
 * unknown action.
 */
package edu.selnotro.cordova.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TaskCenter extends CordovaPlugin{

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("close")) {
            // Success is sent before finish() so the caller is answered while the activity still
            // exists.
            callbackContext.success();
            cordova.getActivity().finish();
            return true;
        } else {
            return false;
        }
    }
}
