package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of a screen; content is the name lookups find it by.
 */
public class ScreenList implements Serializable {
    public String title;
    public String content;
    public String uri;
    public List<ListItem> listItems = new ArrayList<>();

    public ScreenList() {
    }

    /** Copies the list and its items (see Screen.getClonedLists). */
    ScreenList(ScreenList other) {
        title = other.title;
        content = other.content;
        uri = other.uri;
        if (other.listItems != null) {
            for (ListItem item : other.listItems) {
                listItems.add(item == null ? null : new ListItem(item));
            }
        }
    }
}
