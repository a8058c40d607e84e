/*
 * Sends device-user set, get and delete requests as form-encoded POST bodies through JsonPostTask
 * and reports the outcome to a DeviceUserListener. Each request method builds a parameter map and
 * encodes it with buildQuery. It stores the listener and the request's DeviceUserInfo in fields,
 * then executes a new task wired to the shared callback. The callback reads those fields when a
 * response arrives, so a later request replaces the listener and comparison object used for an
 * earlier one. When the resource is staging and the VM manager reports VM mode, each request
 * method skips the network and passes the caller's object straight to onFinish.
 */
package com.solrodex.sgp;

import app.http.JsonPostTask;
import com.solrodex.sgp.common.VmManager;
import debuglog.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUserClient {
    static final String TAG = "DeviceUserClient";

    private SgpApplication app = null;
    private VmManager vmManager = null;
    private com.solrodex.sgp.common.GsUrlBuilder urlProvider = null;
    private String url = null;
    /**
     * Replaced by each networked request and read by callback; the staging VM shortcut leaves it
     * untouched.
     */
    private DeviceUserListener listener = null;
    /**
     * Request object kept so callback can check the response's androidId and appId against it, and
     * can fall back to it when no entry comes back.
     */
    private DeviceUserInfo deviceUser = null;

    /**
     * Errors carry either the response status or a local code: 999 for an androidId or appId
     * mismatch, 600 for a JSONException, 900 for any other exception.
     */
    public interface DeviceUserListener {
        void onFinish(DeviceUserInfo deviceUser);

        void onError(int errCode);
    }

    public DeviceUserClient(SgpApplication app) {
        this.app = app;
        this.vmManager = app.getVMManager();
        urlProvider = new com.solrodex.sgp.common.GsUrlBuilder(app.getResource(), vmManager);
    }

    /**
     * Posts every identifier of deviceUser; in the staging VM case onFinish runs synchronously
     * with the same object before this method returns.
     */
    public void setDeviceUser(DeviceUserListener listener, DeviceUserInfo deviceUser) {
        if (app.getResource().isStaging() == true && vmManager.isVmMode() == true) {
            listener.onFinish(deviceUser);
        } else {
            try {
                this.listener = listener;

                JsonPostTask task = new JsonPostTask(SgpUtility.getUserAgent(app));
                task.setListener(callback);

                url = urlProvider.getDeviceUserUrl() + "set";
                HashMap<String, String> postParamMap = new HashMap<String, String>();
                postParamMap.put("warningDevice", app.getWarningDevice());
                // marketType is the same constant in all three requests.
                postParamMap.put("marketType", "2");
                postParamMap.put("androidId", deviceUser.getAndroidId());
                postParamMap.put("termId", deviceUser.getTermId());
                postParamMap.put("authCode", deviceUser.getAuthCode());
                postParamMap.put("googleId", deviceUser.getGoogleId());
                postParamMap.put("facebookId", deviceUser.getFacebookId());

                // Parameter order follows HashMap iteration, not the put order above.
                String param = buildQuery(postParamMap);

                Logger.debug(TAG, "/deviceuser/set mUrl = " + url);
                // Set before execute so the object is in place when callback compares the response
                // against it.
                this.deviceUser = deviceUser;

                task.execute(url, param);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends only warningDevice, marketType and androidId; on status 200 the listener gets the
     * server's entry parsed into a new DeviceUserInfo.
     */
    public void getDeviceUser(DeviceUserListener listener, DeviceUserInfo deviceUser) {
        if (app.getResource().isStaging() == true && vmManager.isVmMode() == true) {
            listener.onFinish(deviceUser);
        } else {
            try {
                this.listener = listener;

                JsonPostTask task = new JsonPostTask(SgpUtility.getUserAgent(app));
                task.setListener(callback);

                url = urlProvider.getDeviceUserUrl() + "get";
                HashMap<String, String> postParamMap = new HashMap<String, String>();
                postParamMap.put("warningDevice", app.getWarningDevice());
                postParamMap.put("marketType", "2");
                postParamMap.put("androidId", deviceUser.getAndroidId());

                String param = buildQuery(postParamMap);

                Logger.debug(TAG, "/deviceuser/get mUrl = " + url + " param " + param);
                this.deviceUser = deviceUser;

                task.execute(url, param);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same parameters as getDeviceUser, posted to the delete path; a 201 or 202 reply hands back
     * the caller's object unchanged.
     */
    public void deleteDeviceUser(DeviceUserListener listener, DeviceUserInfo deviceUser) {
        if (app.getResource().isStaging() == true && vmManager.isVmMode() == true) {
            listener.onFinish(deviceUser);
        } else {
            try {
                this.listener = listener;

                JsonPostTask task = new JsonPostTask(SgpUtility.getUserAgent(app));
                task.setListener(callback);

                url = urlProvider.getDeviceUserUrl() + "delete";
                HashMap<String, String> postParamMap = new HashMap<String, String>();
                postParamMap.put("warningDevice", app.getWarningDevice());
                postParamMap.put("marketType", "2");
                postParamMap.put("androidId", deviceUser.getAndroidId());

                String param = buildQuery(postParamMap);

                Logger.debug(TAG, "/deviceuser/delete mUrl = " + url + " param " + param);
                this.deviceUser = deviceUser;

                task.execute(url, param);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    JsonPostTask.JsonPostListener callback = new JsonPostTask.JsonPostListener() {
        @Override
        public void onPostJsonFinished(JSONObject jObject) {
            // Starts as the request object, so a 200 without entry, and any 201 or 202, reports
            // that object back.
            DeviceUserInfo deviceUser = DeviceUserClient.this.deviceUser;
            try {
                // A null response or one without status leaves 0, which reaches default and yields
                // onError(0).
                int status = 0;
                if (jObject != null && jObject.has("status")) {
                    // The cast needs an Integer; any other type throws ClassCastException and ends
                    // in onError(900).
                    status = (Integer) jObject.get("status");
                }
                switch (status) {
                    case 200:
                        if (jObject.has("entry")) {
                            JSONObject jDeviceUser = (JSONObject) jObject.get("entry");
                            if (jDeviceUser != null) {
                                // The constructor throws JSONException when androidId is missing
                                // or empty, which becomes onError(600).
                                deviceUser = new DeviceUserInfo(jDeviceUser, status);

                                // Both IDs must match the request, e.g. a request with androidId X
                                // and appId Y against a reply with androidId X and appId Z gives
                                // onError(999).
                                if (deviceUser.getAndroidId().equals(DeviceUserClient.this.deviceUser.getAndroidId()) && deviceUser.getAppId().equals(DeviceUserClient.this.deviceUser.getAppId()) == true) {
                                    // 問題なし
                                } else {
                                    //端末ユーザー情報のandroidIdまたはAppIdが不正
                                    Logger.error(TAG, "Q:" + DeviceUserClient.this.deviceUser.getAndroidId() + "," + DeviceUserClient.this.deviceUser.getAppId() + " " + "A:" + deviceUser.getAndroidId() + "," + deviceUser.getAppId());
                                    listener.onError(999);
                                    return;
                                }
                            }
                        }
                    // Case 200 has no break, so a verified entry falls through to onFinish with
                    // the parsed object.
                    case 201:
                    case 202:
                        listener.onFinish(deviceUser);
                        break;
                    default:
                        // Other statuses pass through unchanged, e.g. 404 becomes onError(404).
                        listener.onError(status);
                        break;
                }
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
                if (listener != null) {
                    listener.onError(600);
                }
                return;
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                if (listener != null) {
                    listener.onError(900);
                }
                return;
            }
        }
    };

    /**
     * Joins name=value pairs with &, each part URL-encoded as UTF-8, e.g. a map {a: "x y"} gives
     * a=x+y; an empty map gives an empty string.
     */
    public String buildQuery(HashMap<String, String> params) {
        StringBuilder rb = new StringBuilder();
        try {
            boolean first = true;
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next();
                if (first) {
                    first = false;
                } else {
                    rb.append("&");
                }
                rb.append(URLEncoder.encode(name, "UTF-8"));
                // A null value emits the bare name with no equals sign.
                if (params.get(name) != null) {
                    rb.append("=");
                    rb.append(URLEncoder.encode(params.get(name), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // On this exception the pairs appended so far are still returned.
            Logger.error(TAG, "makeQuery UnsupportedEncodingException");
        }
        return rb.toString();
    }
}
