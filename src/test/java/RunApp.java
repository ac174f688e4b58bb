/*
 * Robolectric test that starts the app's launcher activity against the test server, saves a
 * screenshot of it and prints the texts it shows. The ServerRule runs around the test; the
 * activity is found from the package's launch intent, set up, and the main looper is drained for
 * about two seconds so that network results can arrive. The window is then drawn into
 * target/home.png, its visible texts are printed, and the latest dialog's texts are printed too if
 * it is showing.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import contentserver.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's run: starts the content-server stand-in, launches the app's launcher activity
 * under Robolectric, saves target/home.png and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the launch intent, so the test follows whichever activity
        // the manifest marks as the launcher.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and the first layout, so the
        // decor view has a size before it is drawn.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, launch).setup();
        for (int i = 0; i < 100; i++) { // the catalogue arrives over HTTP
            // idle runs everything posted to the main looper, and the sleep lets background
            // threads deliver their results; 100 rounds of 20 ms come to about two seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View screen = controller.get().getWindow().getDecorView();
        // The bitmap is the decor view's full measured size; NATIVE graphics mode makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        // Creates the target folder when it is missing, so the file can be opened.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Schermata: " + png.getAbsolutePath());
        printTexts(screen);
        // Only the latest dialog is checked, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Finestra di dialogo:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped along with all of its children.
        if (!view.isShown())
            return;
        // getGlobalVisibleRect is false for a view that is fully clipped or off screen, so only
        // texts that can actually be seen are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect()))
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
