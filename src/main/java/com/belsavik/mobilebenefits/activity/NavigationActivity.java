package com.belsavik.mobilebenefits.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity.NavigationLevel;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;
import java.util.Map;

import app.dialogs.BottomNavigationPopupData;
import app.dialogs.ConfirmDialogFragment;
import app.intents.ContentUtil;
import app.intents.IntentFactory;
import utils.BarcodeUtils;

/**
 * How one screen leads to another, for every screen and every fragment's host: starting a screen of
 * a kind (ContentUtil names the activity that shows it), home, and the bottom navigation with its
 * Home and Profile items. BaseActivity stands on it as its Hilt base, so the screens' callers reach
 * these members on BaseActivity. It builds its intents with IntentFactory, and so joins the build
 * with it; BaseActivity's @AndroidEntryPoint base becomes this class then.
 */
public abstract class NavigationActivity extends AppCompatActivity {

    /** The code screens are started under: on return a form screen is drawn again, another fetched again. */
    static final int REQUEST_CODE_SCREEN = 124;

    /** The bottom navigation's Home item as intents carry it (Profile is 2); 0 hides the bottom navigation. */
    private static final int BOTTOM_NAVIGATION_HOME = 1;

    private int bottomNavigationItem;
    private BottomNavigationPopupData bottomNavigationPopupData;

    /** The toolbar's home button (BaseActivity). */
    public abstract void navigateHome();

    /** Shows the app's one dialog (BaseActivity). */
    public abstract void showDialogFragment(DialogFragment dialog);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomNavigationItem = IntentFactory.getBottomNavigationSelectedItemId(this);
    }

    /*
     * starting screens
     */

    /**
     * Starts the activity that shows the kind of screen (Generic when none is given) for result
     * under requestCode. The intent carries the uri, the title, the kind, the form the screen is
     * posted with, each parameter as a string extra and the content of the screen it came from. A
     * top-level screen keeps the bottom navigation's item, a screen within one has none.
     */
    public void launchScreenIntent(Uri uri, String title, ScreenType viewType, Form previousScreenAsForm,
                                   HashMap<String, String> parameters, int requestCode,
                                   NavigationLevel navigationLevel, String previousContent) {
        if (viewType == null && BarcodeUtils.getHomeUri(this).equals(uri)) {
            // a link of no kind to the home uri (a saved expense's) leads to Home itself
            goHome();
            return;
        }
        ScreenType type = viewType != null ? viewType : ScreenType.Generic;
        int item = navigationLevel == NavigationLevel.TopLevel ? bottomNavigationItem : 0;
        Intent intent = IntentFactory.createScreenIntent(this, uri, title, ContentUtil.getActivityClass(type),
                previousScreenAsForm, item, previousContent);
        intent.putExtra("extras:viewType", type.name());
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                intent.putExtra(parameter.getKey(), parameter.getValue());
            }
        }
        startActivityForResult(intent, requestCode);
    }

    public void startScreen(Uri uri, String title, ScreenType viewType, NavigationLevel navigationLevel) {
        launchScreenIntent(uri, title, viewType, null, null, REQUEST_CODE_SCREEN, navigationLevel, null);
    }

    /** The started screen is fetched by posting the form (a disclaimer after its options form). */
    public void startScreenWithForm(Uri uri, String title, ScreenType viewType, Form previousScreenAsForm,
                                    NavigationLevel navigationLevel) {
        launchScreenIntent(uri, title, viewType, previousScreenAsForm, null, REQUEST_CODE_SCREEN, navigationLevel, null);
    }

    /** The started screen reads each parameter as a string extra (a debit card's id). */
    public void startScreenWithParams(Uri uri, String title, ScreenType viewType, HashMap<String, String> parameters,
                                      NavigationLevel navigationLevel) {
        launchScreenIntent(uri, title, viewType, null, parameters, REQUEST_CODE_SCREEN, navigationLevel, null);
    }

    /**
     * The transaction monitoring challenge: once answered, the started screen posts the form to
     * the monitoring uri, and logs out after that when needLogout says so.
     */
    public void startScreenWithMonitoring(Uri uri, String title, ScreenType viewType, Form previousScreenAsForm,
                                          String transactionMonitoringUrl, boolean needLogout,
                                          NavigationLevel navigationLevel, String previousContent) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("extras:transactionMonitoringUrl", transactionMonitoringUrl);
        parameters.put("extras:transactionMonitoringNeedLogout", String.valueOf(needLogout));
        launchScreenIntent(uri, title, viewType, previousScreenAsForm, parameters, REQUEST_CODE_SCREEN,
                navigationLevel, previousContent);
    }

    /** Opens the screen an item links to, of the kind its content names. */
    public void startListItem(ListItem listItem, NavigationLevel navigationLevel) {
        startScreen(listItem.getUri(), listItem.screenTitle, ContentUtil.getForm(listItem.content), navigationLevel);
    }

    public void startUriStringScreen(String uri, String title, String content, NavigationLevel navigationLevel) {
        startScreen(ResourceHelper.parseUri(uri), title, ContentUtil.getForm(content), navigationLevel);
    }

    /** Opens the screen a service result links to. */
    public void startLinkActivity(Link link) {
        startScreen(Uri.parse(link.uri), link.screenTitle, ContentUtil.getForm(link.content), NavigationLevel.Other);
    }

    /** Opens the receipts an item links to in the receipt organizer. */
    public void openLinkedReceiptFromItem(ListItem listItem, NavigationLevel navigationLevel) {
        startScreen(listItem.getUri(), listItem.screenTitle, ScreenType.ReceiptOrganizer, navigationLevel);
    }

    /** Opens the SmartScan claims of an uploaded explanation of benefits. */
    public void startUriWithTitle(Uri uri, String title) {
        startActivity(IntentFactory.createSmartScanIntent(this, uri, title));
    }

    /** Opens the screen the uri names: Home for the home uri, the investments dashboard at any other. */
    public void startUriScreen(Uri uri) {
        startActivity(BarcodeUtils.getHomeUri(this).equals(uri) ? IntentFactory.createHomeIntent(this)
                : IntentFactory.createInvestmentsDashboardIntent(this, uri));
    }

    /** Opens the profile's bank accounts. */
    public void startProfileScreen(Uri uri, String title) {
        startActivity(IntentFactory.createBankAccountsIntent(this, uri, title, bottomNavigationItem));
    }

    public void goHome() {
        startActivity(IntentFactory.createHomeIntent(this));
    }

    /*
     * bottom navigation: shown under every screen that has an item selected
     */

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_navigation, null);
        root.addView(view, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(root);
        BottomNavigationView bottomNavigation = root.findViewById(R.id.bottomnavigation);
        bottomNavigation.setOnItemSelectedListener(item -> onBottomNavigationItemSelected(item.getItemId()));
        showBottomNavigation();
    }

    /** Shows the bottom navigation with the item selected (1 home, 2 profile). */
    public void navigateTo(int bottomNavigationItem) {
        this.bottomNavigationItem = bottomNavigationItem;
        showBottomNavigation();
    }

    public void hideBottomNavigation() {
        navigateTo(0);
    }

    /** The toolbar's home button; the bottom navigation's Home asks with the popup before it leaves. */
    public void navigateHome(BottomNavigationPopupData bottomNavigationPopupData) {
        navigateHome();
        this.bottomNavigationPopupData = bottomNavigationPopupData;
    }

    private void showBottomNavigation() {
        BottomNavigationView bottomNavigation = findViewById(R.id.bottomnavigation);
        if (bottomNavigation != null) {
            bottomNavigation.setVisibility(bottomNavigationItem == 0 ? View.GONE : View.VISIBLE);
            if (bottomNavigationItem != 0) {
                bottomNavigation.getMenu().findItem(bottomNavigationItem == BOTTOM_NAVIGATION_HOME
                        ? R.id.bottomnavigation_home : R.id.bottomnavigation_profile).setChecked(true);
            }
        }
    }

    /** Home or Profile; the screen that opens selects its item itself. */
    private boolean onBottomNavigationItemSelected(int itemId) {
        if (itemId == R.id.bottomnavigation_profile) {
            startScreen(null, null, ScreenType.Profile, NavigationLevel.TopLevel);
        } else if (bottomNavigationPopupData == null) {
            goHome();
        } else {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setup(bottomNavigationPopupData.title, bottomNavigationPopupData.message,
                    (dialogInterface, which) -> goHome(),
                    bottomNavigationPopupData.exitLabel, bottomNavigationPopupData.cancelLabel);
            showDialogFragment(dialog);
        }
        return false;
    }
}
