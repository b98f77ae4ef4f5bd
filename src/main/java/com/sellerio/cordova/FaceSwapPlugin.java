/*
 * Bridges a JavaScript "swap" call to FaceSwapActivity and reports that activity's outcome back to
 * the caller. execute stores the callback and starts the activity with the call's first argument
 * serialized as a string. onActivityResult then settles that stored callback with a file URL or an
 * error message and clears it.
 */
package com.sellerio.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceSwapPlugin extends CordovaPlugin {
    /**
     * Callback context from cordova API
     */
    private CallbackContext swapCallbackContext;

    /**
     * Activity request code to match the activity result with
     */
    private Integer ACTIVITY_CODE = 1;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean rv = false;
        if (action.equals("swap")) {
            // Only one pending call is held; a second "swap" before the activity returns
            // overwrites this reference.
            swapCallbackContext = callbackContext;
            // optJSONObject yields null when the first argument is missing or not an object, and
            // String.valueOf then passes the text "null" as the extra.
            JSONObject params = args.optJSONObject(0);

            Context context = cordova.getActivity().getApplicationContext();

            Intent intent = new Intent(context, FaceSwapActivity.class);
            intent.putExtra(FaceSwapActivity.EXTRA_PARAMS, String.valueOf(params));
            // Passing this plugin makes Cordova route the result to this plugin's onActivityResult
            // with the same request code.
            cordova.startActivityForResult(this, intent, ACTIVITY_CODE);
            rv = true;
        }

        // Returning false for any other action tells Cordova the action is not handled here.
        return rv;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == ACTIVITY_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    String fileUrl = intent.getStringExtra(FaceSwapActivity.EXTRA_FILE_URL);
                    swapCallbackContext.success(fileUrl);
                    break;
                case Activity.RESULT_CANCELED:
                    swapCallbackContext.error("cancelled");
                    break;
                case FaceSwapActivity.RESULT_ERROR:
                    String errMsg = intent.getStringExtra(FaceSwapActivity.EXTRA_ERROR);
                    // An absent or empty message falls back to a generic text, so the caller
                    // always receives a non-empty error.
                    errMsg = errMsg != null && errMsg.length() > 0 ? errMsg : "Failed due to an error";
                    swapCallbackContext.error(errMsg);
                    break;
                default:
                    swapCallbackContext.error("Unknown error");
                    break;
            }

            // Cleared only for this request code, so results for other codes leave the pending
            // callback untouched.
            swapCallbackContext = null;
        }
    }
}
