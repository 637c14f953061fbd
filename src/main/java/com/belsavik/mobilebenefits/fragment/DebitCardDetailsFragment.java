/*
 * Shows the details of one debit card whose id arrives in the host activity's Intent extras under
 * "debit_card_id". onCreateView looks up and styles the views and shows a loading state;
 * getDebitCard then resolves the card URL and credentials and sends a web request with this
 * fragment as the callback. onCallback fills the fields from the returned DebitCardDto, or shows a
 * no-card state, and opens an error dialog when the result carries an error. The stored cardId is
 * used again when the lost/stolen button opens the report screen.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.DebitCardDto;

import java.util.HashMap;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.AndroidEntryPoint;
import javax.inject.Inject;

import auth.Credentials;

import app.dialogs.ErrorDialogFragment;
import app.screenloader.ScreenLoader;
import utils.CredentialsHelper;
import app.intents.AnalyticsTracker;
import app.intents.ColorManager;
import app.intents.FragmentHelper;

/**
 * Hilt injects colorManager when the fragment attaches, so it is ready before onCreateView styles
 * the views.
 */
@AndroidEntryPoint(Fragment.class)
public class DebitCardDetailsFragment extends Hilt_DebitCardDetailsFragment implements WebServiceCallback
{
    // Color manager
    @Inject
    protected ColorManager colorManager;

    // Text fields
    private TextView textSelectedCardLabel;
    private TextView textStatusLabel;
    private TextView textMailDateLabel;
    private TextView textEffDateLabel;
    private TextView textExpDateLabel;
    private TextView textNoActionsLabel;
    private TextView textCardNameValue;
    private TextView textCardNumberValue;
    private TextView textStatusValue;
    private TextView textMailDateValue;
    private TextView textEffDateValue;
    private TextView textExpDateValue;
    private MaterialButton lostStolenButton;

    /**
     * Set in onCreateView from the Intent extras; while it is null the lost/stolen button does
     * nothing.
     */
    private String cardId;

    /**
     * Only text is reset here, so a label or value that bindDebitCardFields set to GONE stays
     * hidden; the action button and the no-actions label are the only views whose visibility
     * changes.
     */
    private void bindClearAllCardFields()
    {
        textSelectedCardLabel.setText("");
        textStatusLabel.setText("");
        textMailDateLabel.setText("");
        textEffDateLabel.setText("");
        textExpDateLabel.setText("");
        textCardNameValue.setText("");
        textCardNumberValue.setText("");
        textStatusValue.setText("");
        textMailDateValue.setText("");
        textEffDateValue.setText("");
        textExpDateValue.setText("");
        lostStolenButton.setVisibility(View.GONE);
        textNoActionsLabel.setVisibility(View.GONE);
    }

    private void bindDebitCardFields(DebitCardDto debitCard)
    {
        // Set some Analytics info when debit card is found
        AnalyticsTracker.getInstance().trackScreen(debitCard.analyticsScreenName);

        // Keeps only the last four characters, so "1234567890123456" becomes "x3456"; cardNumber
        // must be non-null and at least four characters long.
        String maskedCardNumber = String.format("x%s", debitCard.cardNumber.substring(debitCard.cardNumber.length() - 4));
        textSelectedCardLabel.setText(getString(R.string.debitcarddetails_selectedcardlabel));
        textCardNameValue.setText(debitCard.cardholderName);
        textCardNumberValue.setText(maskedCardNumber);
        // Each optional field that is null hides both its label and its value instead of showing
        // an empty row.
        if (debitCard.cardStatus == null)
        {
            textStatusLabel.setVisibility(View.GONE);
            textStatusValue.setVisibility(View.GONE);
        }
        else
        {
            textStatusLabel.setText(getString(R.string.debitcarddetails_statuslabel));
            textStatusValue.setText(debitCard.cardStatus);
        }
        if (debitCard.mailDate == null)
        {
            textMailDateLabel.setVisibility(View.GONE);
            textMailDateValue.setVisibility(View.GONE);
        }
        else
        {
            textMailDateLabel.setText(getString(R.string.debitcarddetails_maildatelabel));
            textMailDateValue.setText(debitCard.mailDate);
        }
        if (debitCard.effectiveDate == null)
        {
            textEffDateLabel.setVisibility(View.GONE);
            textEffDateValue.setVisibility(View.GONE);
        }
        else
        {
            textEffDateLabel.setText(getString(R.string.debitcarddetails_effectivedatelabel));
            textEffDateValue.setText(debitCard.effectiveDate);
        }
        if (debitCard.expirationDate == null)
        {
            textExpDateLabel.setVisibility(View.GONE);
            textExpDateValue.setVisibility(View.GONE);
        }
        else
        {
            textExpDateLabel.setText(getString(R.string.debitcarddetails_expirationdatelabel));
            textExpDateValue.setText(debitCard.expirationDate);
        }

        // Exactly one of the report button and the "no actions" label is shown.
        if (debitCard.canReportLostStolen)
        {
            lostStolenButton.setVisibility(View.VISIBLE);
            textNoActionsLabel.setVisibility(View.GONE);
        }
        else
        {
            lostStolenButton.setVisibility(View.GONE);
            textNoActionsLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears everything first, so that only the loading text is shown until onCallback replaces
     * it.
     */
    private void bindLoadingDebitCardFields()
    {
        bindClearAllCardFields();
        textSelectedCardLabel.setText(R.string.all_loading);
    }

    private void bindNoDebitCardFields()
    {
        bindClearAllCardFields();
        textSelectedCardLabel.setText(R.string.debitcarddetails_none);
    }

    /**
     * The dialog is built before the activity check; if the fragment is no longer attached, it is
     * dropped without being shown. The host must be a BaseActivity for the cast to succeed.
     */
    private void displayErrorDialog(ConsumerLoginResult clResult)
    {
        ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        errorDialog.setLoginResult(clResult);
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity == null) { return; }
        activity.showDialogFragment(errorDialog);
    }

    private void getDebitCard(String cardId)
    {
        // A detached fragment has no context, so no request is made and the loading state stays.
        if (getContext() == null)
            return;

        ScreenLoader.load(getContext(),sl -> {
            // Uri.withAppendedPath adds the id as an encoded path segment; a base path ending in
            // debitcards with id 42 becomes that path followed by /42.
            String fullUrl = Uri.withAppendedPath(sl.getSettings().getDebitCardUri(), cardId).toString();

            CredentialsHelper.requestWithCredentials(getContext(), FragmentHelper.forFragment(this), fullUrl, (Credentials applicationId, String token, boolean tokenIsExpired) -> {
                // An expired token ends the attempt with a generic error dialog and no request, so
                // the fields keep showing the loading text.
                if (tokenIsExpired)
                {
                    displayErrorDialog(ConsumerLoginResult.getConsumerLoginResultGenericError());
                }
                else
                {
                    // Passing this as the callback sends the response to onCallback.
                    WebServiceClient.get(fullUrl, DebitCardDto.class, false, this, token, applicationId);
                }
            });
        });
    }

    private void onActionLostStolenClick()
    {
        // The report screen is only opened once a card id has been read from the Intent.
        if (cardId == null)
            return;

        HashMap<String,String> params = new HashMap<>();
        // Passed under the same key that onCreateView reads, so the id travels to the lost/stolen
        // screen in the same form.
        params.put("debit_card_id", cardId);

        ((ScreenActivity)getActivity()).startScreenWithParams(null, getString(R.string.all_debitcardloststolentitle), ScreenType.DebitCardLostStolen, params, BaseActivity.NavigationLevel.Other);
    }

    @Override
    public void onCallback(WebServiceResult result)
    {
        // Data and error are checked separately, so a result can both fill the fields and show an
        // error dialog; the fields are bound before the dialog opens.
        if (result.data != null)
            bindDebitCardFields((DebitCardDto)result.data);
        else
            bindNoDebitCardFields();
        if (result.hasError())
            displayErrorDialog(result.loginResult);
    }

    // LIFECYCLE

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every field is looked up before any bind method runs, since those methods write to these
        // views directly.
        View view = inflater.inflate(R.layout.fragment_debitcarddetails, container, false);

        textSelectedCardLabel = view.findViewById(R.id.textview_debitcarddetails_selectedcardlabel);
        textStatusLabel = view.findViewById(R.id.textview_debitcarddetails_statuslabel);
        textMailDateLabel = view.findViewById(R.id.textview_debitcarddetails_maildatelabel);
        textEffDateLabel = view.findViewById(R.id.textview_debitcarddetails_effectivedatelabel);
        textExpDateLabel = view.findViewById(R.id.textview_debitcarddetails_expirationdatelabel);
        textNoActionsLabel = view.findViewById(R.id.textview_debitcarddetails_noactionsavailable);
        textCardNameValue = view.findViewById(R.id.textview_debitcarddetails_selectedcardname);
        textCardNumberValue = view.findViewById(R.id.textview_debitcarddetails_selectedcardnumber);
        textStatusValue = view.findViewById(R.id.textview_debitcarddetails_statusvalue);
        textMailDateValue = view.findViewById(R.id.textview_debitcarddetails_maildatevalue);
        textEffDateValue = view.findViewById(R.id.textview_debitcarddetails_effectivedatevalue);
        textExpDateValue = view.findViewById(R.id.textview_debitcarddetails_expirationdatevalue);
        TextView actionsLabel = view.findViewById(R.id.textview_debitcarddetails_actions);
        // Only the actions heading gets the card-title style; all the other labels and values get
        // the body color.
        colorManager.styleCardTitle(actionsLabel);
        colorManager.applyBodyColor(textSelectedCardLabel);
        colorManager.applyBodyColor(textStatusLabel);
        colorManager.applyBodyColor(textMailDateLabel);
        colorManager.applyBodyColor(textEffDateLabel);
        colorManager.applyBodyColor(textExpDateLabel);
        colorManager.applyBodyColor(textNoActionsLabel);
        colorManager.applyBodyColor(textCardNameValue);
        colorManager.applyBodyColor(textCardNumberValue);
        colorManager.applyBodyColor(textStatusValue);
        colorManager.applyBodyColor(textMailDateValue);
        colorManager.applyBodyColor(textEffDateValue);
        colorManager.applyBodyColor(textExpDateValue);

        lostStolenButton = view.findViewById(R.id.button_debitcarddetails_reportloststolen);
        colorManager.styleButton(lostStolenButton);
        // The click is forwarded to onActionLostStolenClick, which does nothing until cardId has
        // been set.
        lostStolenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onActionLostStolenClick();
            }
        });

        // Bind debit card fields in LOADING mode
        bindLoadingDebitCardFields();

        // Fetch debit card using id passed through the Intent
        Activity activity = getActivity();
        // If there is no activity, no extras or no id, no request is sent and the view stays in
        // the loading state.
        if (activity != null)
        {
            // Get debit card id from Intent
            Intent intent = activity.getIntent();
            // The id is read from the host activity's Intent, not from fragment arguments.
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                // Handle debit card id parameter
                cardId = extras.getString("debit_card_id");
                if (cardId != null)
                    getDebitCard(cardId);
            }
        }

        // The request runs asynchronously, so the view is returned still showing the loading
        // state.
        return view;
    }

}
