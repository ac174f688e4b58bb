// Stand-in for the Google Drive Android API client: holds the signed-in account.
package driveapi;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class DriveClient {
    private final GoogleSignInAccount account;

    DriveClient(GoogleSignInAccount account) {
        this.account = account;
    }
}
