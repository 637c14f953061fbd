package com.belsavik.mobilebenefits.adapter;

import android.content.Context;

import com.belsavik.mobilebenefits.rki.R;

import app.intents.ColorManager;

/**
 * Shows a screen's single untitled list, such as its contact details: each line's value (a
 * phone number, an address) under its name.
 */
public class ContactInfoAdapter extends ScreenListAdapter {

    public ContactInfoAdapter(Context context, ColorManager colorManager) {
        super(context, colorManager);
    }

    @Override
    protected int getLineLayout() {
        return R.layout.item_contactinfo_line;
    }
}
