package com.belsavik.mobilebenefits.onclicklistener;

import android.content.DialogInterface;
import android.view.View;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;

/**
 * Click listener of a screen action's row, for the row's button and for a dialog button alike.
 * ResourceHelper.addActionsAsListItems hands each listener the action of its row.
 */
public abstract class ActionOnClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    private Action action;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
