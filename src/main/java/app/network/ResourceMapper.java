package app.network;

/**
 * Maps the icon number that the server sends with a link to a drawable the app has. An unknown
 * number gets a transparent color, so the link shows no icon.
 */
public class ResourceMapper {

    private static final int[] ICONS = {
            android.R.drawable.ic_menu_info_details,
            android.R.drawable.ic_menu_help,
            android.R.drawable.ic_menu_agenda,
            android.R.drawable.ic_menu_call,
    };

    public static int mapResource(int iconNumber) {
        return iconNumber >= 0 && iconNumber < ICONS.length ? ICONS[iconNumber] : android.R.color.transparent;
    }
}
