/*
 * Registers the device with GCM, then reports its registration id to a push server by HTTP POST,
 * retrying with exponential backoff. registerGCMService starts the GCM side and stores the
 * context. register sends the id with device language, country and project, and on HTTP 200 marks
 * the device as registered on the server; unregister sends a removal request and clears that mark.
 * Both server calls go through request, which builds a form body with makeBody. purge cancels the
 * pending task, if any, and releases GCM with the stored context.
 */
package com.minelor.spartanwar.google.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class GCMUtils {

    private static final boolean DEBUG = true;
    private static final boolean DEBUG_CHECK_MANIFEST = false;
    private static final String TAG = "GCMUtils";

    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public final static String PROJECT_ID = "spartanwar";

    /**
     * Give up after MAX_ATTEMPTS
     */
    private static final int MAX_ATTEMPTS = 10;

    /**
     * Base wait before the first retry, doubled after each failed retry
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    private static final Random random = new Random();

    private static AsyncTask<Void, Void, Void> mRegisterTask = null;

    private static final String SERVER_URL = "https://push.gateway.game.example";
    private static final String REGISTER_SUB = "/gcm/register.json";
    private static final String UNREGISTER_SUB = "/gcm/unregister.json";

    /**
     * Set by registerGCMService and handed to GCMRegistrar.onDestroy in purge, then cleared, so
     * purge relies on an earlier registerGCMService call.
     */
    private static Context mContext = null;

    public static void registerGCMService(Context context) {

        if (DEBUG) {
            DebugUtil.LogInfo(TAG, "start to registerGCMService");
        }

        mContext = context;

        // Any exception from the device check or the registration is logged and swallowed, so
        // callers get no failure signal.
        try {
            GCMRegistrar.checkDevice(context);
            final String currRegId = GCMRegistrar.getRegistrationId(context);
            // An empty id means GCM holds no registration, and only then is one requested; this
            // method never contacts the push server itself.
            if (currRegId.equals("")) {
                if (DEBUG) {
                    DebugUtil.LogDebug(TAG, "GCM Service not registered, start to register");
                }
                GCMRegistrar.register(context, SENDER_ID);
            } else {
                if (DEBUG) {
                    DebugUtil.LogDebug(TAG, "GCM Service already registered, regId: "
                            + currRegId);
                }
            }
        } catch (Exception ex) {
            DebugUtil.LogException(TAG, ex);
        }

    }

    public static boolean register(final Context context, final String regId) {
        if (DEBUG) {
            DebugUtil.LogInfo(TAG, "registering device (regId = " + regId + ")");
        }

        String serverUrl = SERVER_URL + REGISTER_SUB;
        Map<String, String> params = new HashMap<String, String>();
        params.put("register_id", regId);
        params.put("language", DeviceInfo.getLanguage());
        params.put("locale", DeviceInfo.getCountry());
        params.put("project", PROJECT_ID);

        // The first wait is 2000 ms plus 0 to 999 ms of jitter and doubles after each failure;
        // starting at 2500 ms the sleeps are 2500, 5000, 10000 ms and so on, nine sleeps at most,
        // about 21 minutes in total before giving up.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Once GCM returns a registration id, we need to register it in our
        // server. As the server might be down, we will retry it a couple
        // times.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            if (DEBUG) {
                DebugUtil.LogDebug(TAG, "Attempt #" + i + " to register");
            }

            // Stays 0 when request throws IOException, so that attempt counts as a failure and is
            // retried.
            int status = 0;
            try {
                status = request(serverUrl, params);
            } catch (IOException e) {
                // Any I/O error is simply retried.
                DebugUtil.LogErr(TAG, "Failed to register on attempt " + i);
                DebugUtil.LogException(TAG, e);

            }

            if (status == HttpURLConnection.HTTP_OK) {
                if (DEBUG) {
                    DebugUtil.LogDebug(TAG, "Register on server successfully");
                }
                // Here we store the flag that the device is registered in the
                // server.
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            }

            DebugUtil.LogErr(TAG, String.format("Failed to register on attemp %d, statusCode: %d",
                    i, status));

            // There is no sleep after the last attempt; the loop ends and false is returned.
            if (i == MAX_ATTEMPTS) {
                break;
            }

            try {
                if (DEBUG) {
                    DebugUtil.LogDebug(TAG, "Sleeping for " + backoff + " ms before retry");
                }
                Thread.sleep(backoff);
            } catch (InterruptedException e1) {
                // Interrupted while waiting - exit.
                if (DEBUG) {
                    DebugUtil.LogDebug(TAG,
                            "Thread interrupted: abort remaining retries!");
                }
                // Restores the interrupt flag so the caller still sees it, and skips the remaining
                // attempts.
                Thread.currentThread().interrupt();
                return false;
            }
            // increase backoff exponentially
            backoff *= 2;
        }

        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static void unregister(final Context context, final String regId) {
        // Makes a single attempt without retries; the server flag is cleared whenever any status
        // comes back, whatever its value, and stays unchanged only on IOException.
        if (DEBUG) {
            DebugUtil.LogInfo(TAG, "unregistering device (regId = " + regId + ")");
        }

        String serverUrl = SERVER_URL + UNREGISTER_SUB;
        Map<String, String> params = new HashMap<String, String>();
        params.put("register_id", regId);
        params.put("project", PROJECT_ID);
        try {
            int status = request(serverUrl, params);
            if (status == HttpURLConnection.HTTP_OK) {
                if (DEBUG) {
                    DebugUtil.LogDebug(TAG, "unregister on our server successfully");
                }
            }
            GCMRegistrar.setRegisteredOnServer(context, false);
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * Issue a POST (if params is not null) or DELETE request
     */
    private static int request(String endpoint, Map<String, String> params)
            throws IOException {
        // A malformed endpoint becomes an unchecked IllegalArgumentException, which the retry loop
        // in register does not catch.
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();

            // Every request sends the device udid as a header as well as the form body.
            conn.addRequestProperty("udid", DeviceInfo.getUdid());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Both callers pass a map, so every request from this class is a POST.
            if (params != null) {
                byte[] bytes = makeBody(params);
                // send this post request
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Fixed-length streaming needs the body length in advance, which is why makeBody
                // runs before this.
                conn.setFixedLengthStreamingMode(bytes.length);

                // post method
                conn.setRequestMethod("POST");
                // write parameters
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            } else {
                // delete method
                conn.setRequestMethod("DELETE");
            }

            // Handle the response
            int status = conn.getResponseCode();

            DebugUtil.LogDebug(TAG,
                    String.format("connect to url: %s, return statusCode: %d", endpoint, status));

            return status;

        } finally {
            // Runs on success and on exception, so the connection is released even when
            // getResponseCode throws.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Joins entries as key=value pairs separated by '&', for example
     * register_id=abc&project=spartanwar; order follows HashMap iteration, not insertion, and keys
     * and values are appended as given.
     */
    private static byte[] makeBody(Map<String, String> params) {
        final StringBuilder bodyBuilder = new StringBuilder();
        final Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            final Map.Entry<String, String> param = iterator.next();

            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        if (DEBUG) {
            DebugUtil.LogVerbose(TAG, "Posting: " + body);
        }
        // Encodes with the platform default charset.
        return body.getBytes();
    }

    public static void purge() {

        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
            mRegisterTask = null;
        }

        // Uses the context saved by registerGCMService.
        GCMRegistrar.onDestroy(mContext);

        mContext = null;
    }
}
