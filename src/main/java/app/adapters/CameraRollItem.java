package app.adapters;

/**
 * One photo of the device's camera roll: its file and its type.
 */
public class CameraRollItem {
    private final String filePath;
    private final String mimeType;

    public CameraRollItem(String filePath, String mimeType) {
        this.filePath = filePath;
        this.mimeType = mimeType;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMimeType() {
        return mimeType;
    }
}
