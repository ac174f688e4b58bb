// Small working replacement for a Google Drive helper: the "Drive" of an account is a local folder
// (filesDir/drive/<e-mail>). Each file is <id>.data with its name and MIME type in <id>.meta.
// The calls run one after another on a background thread and return play-services Tasks.
package drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final File folder;

    public DriveServiceHelper(File driveFolder) {
        this.folder = driveFolder;
    }

    /** The account's Drive folder. */
    public static File buildDriveService(Context context, GoogleSignInAccount account, String appName) {
        return new File(new File(context.getFilesDir(), "drive"), account.getEmail());
    }

    /** Files with this name and MIME type, oldest first. */
    public Task<List<DriveFileInfo>> queryFiles(String name, String mimeType) {
        return Tasks.call(executor, () -> {
            List<DriveFileInfo> found = new ArrayList<>();
            File[] metas = folder.listFiles((dir, n) -> n.endsWith(".meta"));
            if (metas == null)
                return found;
            Arrays.sort(metas, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
            for (File meta : metas) {
                String[] lines = new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8).split("\n", 2);
                if (lines[0].equals(name) && lines[1].equals(mimeType))
                    found.add(new DriveFileInfo(meta.getName().replace(".meta", ""), lines[0], lines[1]));
            }
            return found;
        });
    }

    public Task<Void> downloadFile(File destination, String fileId) {
        return Tasks.call(executor, () -> {
            File data = new File(folder, fileId + ".data");
            if (!data.exists())
                throw new FileNotFoundException(fileId);
            Files.copy(data.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        });
    }

    public Task<Void> deleteFile(String fileId) {
        return Tasks.call(executor, () -> {
            // A missing id deletes nothing and the task still succeeds, whereas Drive's
            // files.delete answers 404 for an unknown file.
            new File(folder, fileId + ".data").delete();
            new File(folder, fileId + ".meta").delete();
            return null;
        });
    }

    /** Uploads the file under its own name; parentId null means the root folder. */
    public Task<DriveFileInfo> uploadFile(File localFile, String mimeType, String parentId) {
        return Tasks.call(executor, () -> {
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Cannot create " + folder);
            String id = UUID.randomUUID().toString();
            Files.copy(localFile.toPath(), new File(folder, id + ".data").toPath());
            Files.write(new File(folder, id + ".meta").toPath(),
                    (localFile.getName() + "\n" + mimeType).getBytes(StandardCharsets.UTF_8));
            return new DriveFileInfo(id, localFile.getName(), mimeType);
        });
    }
}
