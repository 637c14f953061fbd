package com.belsavik.mobilebenefits.webservice;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * A callback that hands the result to one of two handlers, with its owner (an activity or a
 * fragment). The owner is held weakly and skipped once it is gone or finishing, so a late answer
 * does not touch a closed screen.
 */
public abstract class RequestCallback<T, A> implements WebServiceCallback<T> {

    private final WeakReference<A> owner;

    public RequestCallback(A owner) {
        this.owner = new WeakReference<>(owner);
    }

    public abstract void handleGetDataIsSuccessful(WebServiceResult<T> result, A owner);

    public abstract void handleGetDataIsUnsuccessful(WebServiceResult<T> result, A owner);

    @Override
    public void onCallback(WebServiceResult<T> result) {
        A current = owner.get();
        if (isGone(current)) {
            return;
        }
        if (result.hasError()) {
            handleGetDataIsUnsuccessful(result, current);
        } else {
            handleGetDataIsSuccessful(result, current);
        }
    }

    private static boolean isGone(Object owner) {
        if (owner instanceof Activity) {
            Activity activity = (Activity) owner;
            return activity.isFinishing() || activity.isDestroyed();
        }
        if (owner instanceof Fragment) {
            return !((Fragment) owner).isAdded();
        }
        return owner == null;
    }
}
