/*
 * Switches the layer type of a Cordova app's web view between software, hardware and none, on
 * request from JavaScript. The "init" action must run first: it finds the activity's web view
 * through reflection and stores it, and the three mode actions do nothing until that lookup has
 * succeeded. Each mode change runs on the UI thread and then reports success to its callback.
 */
package com.evnorix.webviewrenderer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class WebviewRenderer extends CordovaPlugin {
	private static final String TAG = "EvnorixWebRenderer";
	private static final String INIT = "init";
	private static final String NONE_MODE ="setModeNone";
	private static final String HW_MODE = "setModeHw";
	private static final String SW_MODE = "setModeSw";
	/**
	 * Set to true only by init, once a web view reference has been found; nothing resets it.
	 */
	private Boolean mIsApplicable = false;
	private CordovaWebView mWebView;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "execute " + action);
		// Action names match case-insensitively, so "SETMODEHW" selects hardware mode.
		if(action.equalsIgnoreCase(SW_MODE)){
			setModeSoftware(callbackContext);
		}else if(action.equalsIgnoreCase(NONE_MODE)){
			setModeNone(callbackContext);
		}else if(action.equalsIgnoreCase(HW_MODE)){
			setModeHardware(callbackContext);
		}else if(action.equalsIgnoreCase(INIT)){
			init(callbackContext);
		}
		// True is returned for every action, including unmatched ones, which then get no callback.
		return true;
	}

	@SuppressLint("NewApi")
	private void setModeSoftware(final CallbackContext callbackContext) {
		// Before a successful init this does nothing, and the callback is never answered.
		if(mIsApplicable){
			// The view's layer type is changed on the UI thread, and success is reported only
			// after that change.
			cordova.getActivity().runOnUiThread(new Runnable() { 
				public void run() {
					mWebView.getView()
							.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					callbackContext.success();
				}
			});
		}
	}

	@SuppressLint("NewApi")
	private void setModeNone(final CallbackContext callbackContext) {
		if(mIsApplicable){
			cordova.getActivity().runOnUiThread(new Runnable() { 
				public void run() {
					mWebView.getView()
					.setLayerType(View.LAYER_TYPE_NONE, null);
					callbackContext.success();
				}
			});
		}
	}
	@SuppressLint("NewApi")
	private void setModeHardware(final CallbackContext callbackContext) {
		if(mIsApplicable){
			cordova.getActivity().runOnUiThread(new Runnable() { 
				public void run() {
					mWebView.getView()
					.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					callbackContext.success();
				}
			});
		}
	}

	private void init(final CallbackContext callbackContext){
		// Only API level 11 and above get a lookup; at level 10 or below init reports an error.
		if (Build.VERSION.SDK_INT > 10) {
			// Read the activity's private web view field via reflection
			Class cordovaActivityClass = null;
			Field appViewField = null;
			try {
				cordovaActivityClass = Class.forName("org.apache.cordova.CordovaActivity");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			try {
				// getDeclaredField finds only a field declared by CordovaActivity itself, not by a
				// subclass; setAccessible allows reading it even if it is private.
				appViewField = cordovaActivityClass.getDeclaredField("appView");
				appViewField.setAccessible(true);
			} catch (NoSuchFieldException e) {}
			try {
				mWebView = (CordovaWebView) appViewField.get(cordova.getActivity());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if(mWebView != null){
				mIsApplicable = true;
			}
		}
		// Success is reported only when a non-null web view was read; otherwise the caller gets
		// "Web view not found".
		if(mIsApplicable){
			callbackContext.success();
		}else{
			callbackContext.error("Web view not found");
		}
	}

}
