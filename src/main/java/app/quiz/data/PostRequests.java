package app.quiz.data;

import a3.j_2;
import a3.k_2;

import android.content.Context;

import app.license.LicenseManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import z2.m_2;
import z2.n_2;
import z2.o_2;

public abstract class PostRequests {

    /**
     * params are read as name/value pairs: params[0] is a name, params[1] its value, and so on.
     */
    public static void sendPost(Context context, o_2.b_2 success, o_2.a_2 error, String ... params) {
        if(params != null)
            FirebaseCrashlytics.getInstance().log("PARAMS "+(params.length>0 ? Arrays.toString(params) :"0"));
        String url = LicenseManager.getServerUrl();
        n_2 queue = k_2.a(context);

        // Request with method 1 to the server URL; params are name/value pairs.
        m_2 sr = new j_2(1, url, success, error) {
            // request headers
            @Override
            public Map q() {
                Map params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded");

                return params;
            }

            // form fields
            @Override
            protected Map s() {
                Map map = new HashMap();
                String s = LicenseManager.getAndroidId(context);

                // A single parameter is ignored.
                if(params.length>1)
                    for (int i=0;i<params.length;i+=2)
                        map.put(params[i], params[i+1]);

                // d, i and v are set after the caller's pairs, so they overwrite any same-named
                // ones.
                map.put("d", "a");

                map.put("i", s);
                map.put("v", Integer.toString(LicenseManager.getVersionCode(context)));
                return map;
            }

        };
        sr.O(false);
        queue.a(sr);

    }
}
