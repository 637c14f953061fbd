package app.dialogs;

/**
 * The texts of the popup that asks before the bottom navigation leaves a screen mid-task (SmartScan):
 * title, message and the labels of its cancel and exit buttons; all but the title may be null.
 */
public class BottomNavigationPopupData {
    public final String title;
    public final String message;
    public final String cancelLabel;
    public final String exitLabel;

    public BottomNavigationPopupData(String title, String message, String cancelLabel, String exitLabel) {
        this.title = title;
        this.message = message;
        this.cancelLabel = cancelLabel;
        this.exitLabel = exitLabel;
    }
}
