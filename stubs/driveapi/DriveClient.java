// Stand-in for the Google Drive Android API client: the app keeps it and calls nothing on it, so
// it holds nothing.
package driveapi;

public class DriveClient {
    DriveClient() {
    }
}
