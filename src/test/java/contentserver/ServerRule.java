/*
 * Wraps each test with setup and teardown. before() clears SharedDatabaseHelper's static instance
 * by reflection, starts the server, publishes its URL through the system property LicenseManager
 * names, and sets an ANDROID_ID. after() drains the main looper, signs out of Firebase, stops the
 * server and clears the property. waitForServer is the shared wait used after any request, with
 * the progress dialog serving as the signal.
 */
package contentserver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;

import app.db.SharedDatabaseHelper;
import app.license.LicenseManager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Runs the content-server stand-in on a free port for each test and points the app at it. Robolectric keeps
 * one class loader across test classes, so the app's static state is also reset here: the per-contest
 * database helper of an earlier test's files folder, and a signed-in user.
 */
public class ServerRule extends ExternalResource {

    private ContentServer server;

    @Override
    protected void before() throws Exception {
        Field helper = SharedDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        // A null target is passed because the field is static; the next access then builds a new
        // helper for the current files folder.
        helper.set(null, null);
        start();
        // a device always has one; Robolectric's has none, and Volley refuses a null field "i"
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @Override
    protected void after() {
        // Posted callbacks are run while the server is still up, before sign-out and shutdown.
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseAuth.getInstance().signOut();
        server.stop();
        System.clearProperty(LicenseManager.SERVER_URL_PROPERTY);
    }

    /** Starts the stand-in (again, after a test stopped it) and sets the app's server address to it. */
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which getUrl then reports.
        server = ContentServer.start(new File("stubs/contentserver/data"), 0);
        System.setProperty(LicenseManager.SERVER_URL_PROPERTY, server.getUrl());
    }

    public ContentServer get() {
        return server;
    }

    /** Idles the main looper until no dialog is showing: the server has answered. */
    public static void waitForServer() throws InterruptedException {
        // Up to 500 passes of 10 ms, about 5 seconds; no dialog at all also counts as answered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing())
                return;
            Thread.sleep(10);
        }
        fail("no reply from the server");
    }
}
