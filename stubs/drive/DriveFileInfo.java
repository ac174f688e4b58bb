// Stand-in for a Google Drive file's metadata (the Drive REST File): id, name and MIME type of a
// file kept by the local-folder DriveServiceHelper.
package drive;

/**
 * Unlike Drive's File, this keeps the MIME type but gives it no getter.
 */
public class DriveFileInfo {
    private final String id;
    private final String name;
    private final String mimeType;

    public DriveFileInfo(String id, String name, String mimeType) {
        this.id = id;
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
