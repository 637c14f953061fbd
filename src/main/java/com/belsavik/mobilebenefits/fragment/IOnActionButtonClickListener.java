package com.belsavik.mobilebenefits.fragment;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

/**
 * The host of a fragment with an action button (ResourceDetailFragment): it runs the action row the
 * button stands for.
 */
public interface IOnActionButtonClickListener {
    void onActionButtonClick(ListItem listItem);
}
