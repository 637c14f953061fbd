package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import android.net.Uri;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Finds lists, items and lines of a screen by their content name. Item and single-list lookups
 * match the name exactly (an item named "FundText_1" must not be found for "FundText_12");
 * getLists also takes a repeated list (one per fund), which carries "_" and an id after the name.
 * Every lookup takes null inputs and answers null (or an empty list) when nothing matches, so
 * the Kotlin callers may treat the results as nullable.
 */
public final class ResourceQuery {
    /** Item whose presence makes back navigation log out. */
    static final String LOGOUT_ON_BACK_PRESSED = "ShouldLogoutOnBackPressed";
    /** Item whose presence makes a completed screen go home instead of finishing. */
    static final String NAVIGATE_TO_HOME = "ShouldNavigateToHome";

    private ResourceQuery() {
    }

    public static ListItem getFirstListItem(String content, Screen screen) {
        return screen == null ? null : findItem(Collections.singletonList(content), allItems(screen.lists));
    }

    public static ListItem getFirstListItem(String content, ScreenList list) {
        return list == null ? null : getFirstListItemByContent(content, list.listItems);
    }

    public static ListItem getFirstListItemByContent(List<String> contents, Screen screen) {
        return screen == null ? null : findItem(contents, allItems(screen.lists));
    }

    public static ListItem getFirstListItemByContent(String content, List<ListItem> items) {
        return findItem(Collections.singletonList(content), items);
    }

    /** Every item of the screen named exactly content, in screen order. */
    public static List<ListItem> getListItems(String content, Screen screen) {
        List<ListItem> found = new ArrayList<>();
        for (ListItem item : screen == null ? Collections.<ListItem>emptyList() : allItems(screen.lists)) {
            if (item != null && content != null && content.equals(item.content)) {
                found.add(item);
            }
        }
        return found;
    }

    public static ScreenList getFirstList(String content, Screen screen) {
        return screen == null ? null : getFirstList(Collections.singletonList(content), screen.lists);
    }

    public static ScreenList getFirstList(String content, List<ScreenList> lists) {
        return getFirstList(Collections.singletonList(content), lists);
    }

    /** The first list named exactly one of contents. */
    public static ScreenList getFirstList(List<String> contents, List<ScreenList> lists) {
        if (contents != null && lists != null) {
            for (ScreenList list : lists) {
                if (list != null && list.content != null && contents.contains(list.content)) {
                    return list;
                }
            }
        }
        return null;
    }

    public static List<ScreenList> getLists(String contentPrefix, Screen screen) {
        return screen == null ? new ArrayList<>() : getLists(Collections.singletonList(contentPrefix), screen.lists);
    }

    public static List<ScreenList> getLists(String contentPrefix, List<ScreenList> lists) {
        return getLists(Collections.singletonList(contentPrefix), lists);
    }

    /**
     * Every list named one of the names, or a name, "_" and an id (a fund's list), in screen order;
     * never null. "BankAccounts" does not take "BankAccountsActions": that list shows as a button.
     */
    public static List<ScreenList> getLists(List<String> contentPrefixes, List<ScreenList> lists) {
        List<ScreenList> found = new ArrayList<>();
        if (contentPrefixes != null && lists != null) {
            for (ScreenList list : lists) {
                if (list != null && list.content != null && isNamedAny(list.content, contentPrefixes)) {
                    found.add(list);
                }
            }
        }
        return found;
    }

    public static ScreenList getFirstListContainingListItem(String content, List<ScreenList> lists) {
        if (lists != null) {
            for (ScreenList list : lists) {
                if (getFirstListItem(content, list) != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Removes every item named content from items. */
    public static void removeListItem(String content, List<ListItem> items) {
        if (items == null || content == null) {
            return;
        }
        for (Iterator<ListItem> it = items.iterator(); it.hasNext(); ) {
            ListItem item = it.next();
            if (item != null && content.equals(item.content)) {
                it.remove();
            }
        }
    }

    public static String getFirstLineName(ListItem item) {
        Line line = getFirstLine(item);
        return line == null ? null : line.name;
    }

    public static String getFirstLineValue(ListItem item) {
        Line line = getFirstLine(item);
        return line == null ? null : line.value;
    }

    /** The first line of the item whose name is exactly name. */
    public static Line getFirstLineByName(ListItem item, String name) {
        if (item != null && item.lines != null && name != null) {
            for (Line line : item.lines) {
                if (line != null && name.equals(line.name)) {
                    return line;
                }
            }
        }
        return null;
    }

    public static String getFirstListItemFirstLineName(String content, Screen screen) {
        return getFirstLineName(getFirstListItem(content, screen));
    }

    public static String getFirstListItemFirstLineName(String content, ScreenList list) {
        return getFirstLineName(getFirstListItem(content, list));
    }

    public static String getFirstListItemFirstLineValue(String content, Screen screen) {
        return getFirstLineValue(getFirstListItem(content, screen));
    }

    public static String getFirstListItemFirstLineValue(String content, ScreenList list) {
        return getFirstLineValue(getFirstListItem(content, list));
    }

    /**
     * The uri text of the screen's menu item named name (such as "Help"), or null; text, because
     * its reader (the profile's contact-us button) turns it into a Uri itself.
     */
    public static String getMenuItemUri(Screen screen, String name) {
        ListItem item = getFirstListItem(name, screen);
        return item == null ? null : item.uri;
    }

    public static boolean getShouldScreenLogoutOnBackPressed(Screen screen) {
        return getFirstListItem(LOGOUT_ON_BACK_PRESSED, screen) != null;
    }

    public static boolean getShouldScreenNavigateToHome(Screen screen) {
        return getFirstListItem(NAVIGATE_TO_HOME, screen) != null;
    }

    private static ListItem findItem(List<String> contents, List<ListItem> items) {
        if (contents != null && items != null) {
            for (ListItem item : items) {
                if (item != null && item.content != null && contents.contains(item.content)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static Line getFirstLine(ListItem item) {
        return item == null || item.lines == null || item.lines.isEmpty() ? null : item.lines.get(0);
    }

    private static List<ListItem> allItems(List<ScreenList> lists) {
        List<ListItem> items = new ArrayList<>();
        if (lists != null) {
            for (ScreenList list : lists) {
                if (list != null && list.listItems != null) {
                    items.addAll(list.listItems);
                }
            }
        }
        return items;
    }

    private static boolean isNamedAny(String text, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (prefix != null && (text.equals(prefix) || text.startsWith(prefix + "_"))) {
                return true;
            }
        }
        return false;
    }
}
