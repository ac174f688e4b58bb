package quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cachedFileIsKeptAndPathOutsideCacheIsRefused() throws Exception {
        File cached = new File(context.getCacheDir(), "img/q1.png");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "immagine".getBytes(StandardCharsets.UTF_8));
        File outside = new File(context.getCacheDir().getParentFile(), "fuori.png");

        // nothing listens on port 9: a download attempt would empty or create the target file
        FileDownloadTask task = new FileDownloadTask() {
            @Override
            protected void onPreExecute() {
                this.context = FileDownloadTaskTest.this.context;
                super.onPreExecute();
            }
        };
        URL[] urls = {new URL("https://127.0.0.1:9/img/q1.png"), new URL("https://127.0.0.1:9/../fuori.png")};
        task.execute(urls);

        assertEquals(0L, task.get());
        assertEquals("immagine", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
        assertFalse(outside.exists());
    }
}
