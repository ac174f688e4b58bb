// Stand-in for the Google Drive Android API entry point: the Drive scope that sign-in requests and
// a client for the signed-in account (the app keeps it and calls nothing on it).
package driveapi;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class DriveAccess {
    public static final Scope DRIVE_SCOPE = new Scope("https://www.googleapis.com/auth/drive.file");

    private DriveAccess() {
    }

    public static DriveClient getClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }
}
