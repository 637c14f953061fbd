package com.belsavik.mobilebenefits.fragment;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

/**
 * The host of a fragment that shows a screen's action as its own button (ResourceDetailFragment):
 * a tap runs the action's row.
 */
public interface IOnActionButtonClickListener {

    void onActionButtonClick(ListItem listItem);
}
