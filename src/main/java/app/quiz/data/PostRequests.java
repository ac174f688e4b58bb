/*
 * Sends a form-encoded POST to the URL from LicenseManager.getServerUrl() and hands the response
 * string to the given listeners. Caller fields come from params taken as name/value pairs.
 * getParams then adds the fields d, i and v after them. A new Volley queue is created on each
 * call, and caching is turned off.
 */
package app.quiz.data;

import android.content.Context;

import app.license.LicenseManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class PostRequests {

    public static void sendPost(Context context, Response.Listener success, Response.ErrorListener error, String ... params) {
        // The parameters are logged to Crashlytics before sending, and an empty array is logged as
        // 0.
        if(params != null)
            FirebaseCrashlytics.getInstance().log("PARAMS "+(params.length>0 ? Arrays.toString(params) :"0"));
        String url = LicenseManager.getServerUrl();
        RequestQueue queue = Volley.newRequestQueue(context);

        // POST to the server URL; params are name/value pairs.
        Request sr = new StringRequest(Request.Method.POST, url, success, error) {
            // request headers
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                return headers;
            }

            // form fields
            @Override
            protected Map getParams() {
                Map map = new HashMap();
                String androidId = LicenseManager.getAndroidId(context);

                // Pairs are read as params[0] for a name and params[1] for its value, and so on,
                // so ("a","1","b","2") yields a=1 and b=2; with fewer than two params no caller
                // field is added.
                if(params.length>1)
                    for (int i=0;i<params.length;i+=2)
                        map.put(params[i], params[i+1]);

                // These are put after the caller pairs, so they replace any caller value stored
                // under d, i or v.
                map.put("d", "a");

                map.put("i", androidId);
                map.put("v", Integer.toString(LicenseManager.getVersionCode(context)));
                return map;
            }

        };
        // With caching off, every call goes to the server instead of reusing an earlier response.
        sr.setShouldCache(false);
        queue.add(sr);

    }
}
