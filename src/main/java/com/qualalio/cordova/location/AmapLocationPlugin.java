/*
 * Bridges Cordova JavaScript calls to an AMap location client set up for one fix per start.
 * execute stores the latest callback and args in shared fields, then dispatches to init,
 * getCurrentPosition or destroy. The listener built in init reports each fix or error through
 * whichever callback was stored last, keeps that callback open, and stops the client after each
 * report. getCurrentPosition creates the client lazily if init was never called, and destroy
 * releases it so that a later call rebuilds it.
 */
package com.qualalio.cordova.location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmapLocationPlugin extends CordovaPlugin {
    public AMapLocationClient mLocationClient;
    /**
     * Overwritten on every execute call, and the listener reads it when a fix arrives, so a result
     * goes to the most recent caller rather than necessarily the one that started locating.
     */
    public CallbackContext cb;
    public JSONArray _args;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            this.cb = callbackContext;
            this._args = args;
            if (action.equals("getCurrentPosition")) {
                getCurrentPosition();
            } else if (action.equals("destroy")) {
                destroy();
            } else if (action.equals("init")) {
                init();
            }
        } catch (Exception e) {
            this.cb.error(e.toString());
        }
        // Returns true even for an unknown action, which then gets no callback response at all.
        return true;
    }


    private void init() {
        // Releases any existing client first, so calling init twice does not leave an earlier
        // client running.
        destroy();
        mLocationClient = new AMapLocationClient(this.webView.getContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        // One-shot mode with the cache disabled means each startLocation yields a single fresh
        // fix, bounded by an 8000 ms network timeout.
        option.setOnceLocation(true);
        option.setHttpTimeOut(8000);
        option.setLocationCacheEnable(false);
        mLocationClient.setLocationOption(option);
        AMapLocationListener listener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (amapLocation != null) {
                    try {
                        // Error code 0 is success; any other code is sent back as an ERROR result
                        // carrying the SDK's error info and code.
                        if (amapLocation.getErrorCode() == 0) {
                            JSONObject json = new JSONObject();
                            json.put("latitude", amapLocation.getLatitude());
                            json.put("longitude", amapLocation.getLongitude());
                            json.put("address", amapLocation.getAddress());
                            json.put("poi", amapLocation.getPoiName());
                            json.put("locationType", amapLocation.getLocationType());
                            json.put("locationDetail", amapLocation.getLocationDetail());
                            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                            result.setKeepCallback(true);
                            cb.sendPluginResult(result);
                        } else {
                            JSONObject json = new JSONObject();
                            json.put("errorInfo", amapLocation.getErrorInfo());
                            json.put("errorCode", amapLocation.getErrorCode());
                            json.put("locationDetail", amapLocation.getLocationDetail());
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, json);
                            result.setKeepCallback(true);
                            cb.sendPluginResult(result);
                        }
                    } catch (JSONException e) {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                        result.setKeepCallback(true);
                        cb.sendPluginResult(result);
                    } finally {
                        // Runs after a success or a JSON failure and stops the client without
                        // destroying it, so getCurrentPosition can start it again.
                        mLocationClient.stopLocation();
                    }

                } else {
                    // error does not set keepCallback, so this closes the JavaScript callback.
                    cb.error("amapLocation is null");
                }
            }
        };
        mLocationClient.setLocationListener(listener);
    }

    private void getCurrentPosition() {
        // NO_RESULT with keepCallback holds the callback open until the listener answers
        // asynchronously.
        PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
        pr.setKeepCallback(true);
        cb.sendPluginResult(pr);
        if (mLocationClient == null) {
            init();
        }
        mLocationClient.startLocation();
    }

    private void destroy() {
        if (null != mLocationClient) {
            mLocationClient.stopAssistantLocation();
            mLocationClient.stopLocation();
            // The reference is cleared after onDestroy so that getCurrentPosition will call init
            // again.
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    private void getCurrentPositionByGps() {
        PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
        pr.setKeepCallback(true);
        cb.sendPluginResult(pr);
    }

}
