package com.belsavik.mobilebenefits.onclicklistener;

/**
 * Listener of a "Submit" action's row: the host validates and posts the screen's form.
 */
public abstract class ActionSubmitListener extends ActionOnClickListener {
}
