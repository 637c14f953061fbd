package com.belsavik.mobilebenefits.onclicklistener;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;

/**
 * Listener of a "Navigate" action's row: the host opens the action's uri.
 */
public abstract class ActionNavigationListener extends ActionOnClickListener {

    public abstract void navigateToUri(Action action);
}
