/*
 * Shows one debit card's lost or stolen report screen and submits the report. onCreateView binds a
 * loading state, reads the card id from the host activity's intent extras and requests the card's
 * details; onCallback binds them, which also stores the confirmation text and the monitoring flag
 * that a later submit needs. The submit button opens a confirmation dialog whose yes action calls
 * submitLostStolen, which posts to the report URI with the card id appended. The post reply goes
 * to PostResponse rather than onCallback, and PostResponse routes monitoring challenges, logout,
 * block, errors or success. Each request first loads screen settings through ScreenLoader and
 * obtains credentials before WebServiceClient is called.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.AddressDto;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.LostStolenDetailsDto;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.AndroidEntryPoint;
import javax.inject.Inject;

import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ErrorDialogFragment;
import app.intents.AnalyticsTracker;
import app.intents.ColorManager;
import app.intents.FragmentHelper;
import app.screenloader.ScreenLoader;
import utils.CredentialsHelper;

@AndroidEntryPoint(Fragment.class)
public class DebitCardLostStolenFragment extends Hilt_DebitCardLostStolenFragment implements WebServiceCallback {
    /**
     * Set only in bindDetails and shown as the confirmation dialog's body; the submit button stays
     * hidden until that same method runs, so the button cannot be tapped before this is assigned.
     */
    private String _confirmationMessage;
    private MaterialButton submitButton;
    /**
     * Read from the activity's intent extras in onCreateView and reused by the details request,
     * the submit request and the monitoring screen's URL, so all three target the same card.
     */
    private String cardId;
    private TextView shippingAddressLabel;
    private TextView shippingAddressValue;
    private TextView issuanceFeeLabel;
    private TextView issuanceFeeValue;
    private TextView fraudMessage;
    private TextView cardNumberValue;
    private TextView cardNameValue;
    private TextView statusLabel;
    private TextView statusValue;
    private TextView newStatusLabel;
    private TextView selectedCardLabel;
    private TextView newStatusValue;
    private TextView addessMessage;
    private RelativeLayout layoutFraudMesg;
    private RelativeLayout layoutShipAddy;
    private RelativeLayout layoutAddyMesg;
    private RelativeLayout layoutIssFee;

    @Inject protected ColorManager colorManager;

    /**
     * Fills the screen from a details response: records the analytics screen, shows card name,
     * masked number and status, shows or hides each optional section, then reveals the submit
     * button and keeps the values the submit step reads later.
     */
    private void bindDetails(LostStolenDetailsDto lostStolenDetails) {
        AnalyticsTracker.getInstance().trackScreen(lostStolenDetails.analyticsScreenName);
        // Keeps only the last four characters behind an "x", e.g. "4111222233334444" becomes
        // "x4444"; this needs a card number of at least four characters.
        String maskedCardNumber = String.format("x%s", lostStolenDetails.debitCard.cardNumber.substring(lostStolenDetails.debitCard.cardNumber.length()-4));
        selectedCardLabel.setText(getString(R.string.debitcardloststolen_selectedcardlabel));
        cardNameValue.setVisibility(View.VISIBLE);
        cardNameValue.setText(lostStolenDetails.debitCard.cardholderName);
        cardNumberValue.setVisibility(View.VISIBLE);
        cardNumberValue.setText(maskedCardNumber);
        statusLabel.setVisibility(View.VISIBLE);
        statusLabel.setText(getString(R.string.debitcardloststolen_statuslabel));
        statusValue.setVisibility(View.VISIBLE);
        statusValue.setText(lostStolenDetails.debitCard.cardStatus);
        newStatusLabel.setVisibility(View.VISIBLE);
        newStatusValue.setVisibility(View.VISIBLE);

        // parseAddress returns an empty string for a missing address, which hides the whole
        // shipping row below.
        String shipAddy = parseAddress(lostStolenDetails.shippingAddress);

        if (!TextUtils.isEmpty(shipAddy)) {
            layoutShipAddy.setVisibility(View.VISIBLE);
            shippingAddressLabel.setVisibility(View.VISIBLE);
            shippingAddressValue.setVisibility(View.VISIBLE);
            shippingAddressValue.setText(shipAddy);
        } else {
            layoutShipAddy.setVisibility(View.GONE);
            shippingAddressLabel.setVisibility(View.GONE);
            shippingAddressValue.setVisibility(View.GONE);
        }

        // Like the shipping address, each optional section hides or shows its wrapping layout
        // together with its children, so an empty or null value leaves no blank row.
        if (!TextUtils.isEmpty(lostStolenDetails.issuanceFee)) {
            layoutIssFee.setVisibility(View.VISIBLE);
            issuanceFeeLabel.setVisibility(View.VISIBLE);
            issuanceFeeValue.setVisibility(View.VISIBLE);
            issuanceFeeValue.setText(lostStolenDetails.issuanceFee);
        } else {
            layoutIssFee.setVisibility(View.GONE);
            issuanceFeeLabel.setVisibility(View.GONE);
            issuanceFeeValue.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(lostStolenDetails.fraudMessage)) {
            layoutFraudMesg.setVisibility(View.VISIBLE);
            fraudMessage.setVisibility(View.VISIBLE);
            fraudMessage.setText(lostStolenDetails.fraudMessage);
        } else {
            layoutFraudMesg.setVisibility(View.GONE);
            fraudMessage.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(lostStolenDetails.addressMessage)) {
            layoutAddyMesg.setVisibility(View.VISIBLE);
            addessMessage.setVisibility(View.VISIBLE);
            addessMessage.setText(lostStolenDetails.addressMessage);
        } else {
            layoutAddyMesg.setVisibility(View.GONE);
            addessMessage.setVisibility(View.GONE);
        }

        // The submit button is made visible only here, after a details response has been bound.
        submitButton.setVisibility(View.VISIBLE);
        _confirmationMessage = lostStolenDetails.confirmationMessage;
        // Later passed as the monitoring argument of the post in submitLostStolen; it stays false
        // if no details response has been bound.
        shouldMonitorTransactionOnSubmit = lostStolenDetails.monitorTransaction;
    }

    /**
     * Replaces the card label with loading text and hides every value and the submit button; the
     * wrapping RelativeLayouts are not touched here, only their children.
     */
    private void bindLoading() {
        selectedCardLabel.setText(R.string.all_loading);
        cardNameValue.setVisibility(View.GONE);
        cardNumberValue.setVisibility(View.GONE);
        statusLabel.setVisibility(View.GONE);
        statusValue.setVisibility(View.GONE);
        newStatusLabel.setVisibility(View.GONE);
        newStatusValue.setVisibility(View.GONE);
        shippingAddressLabel.setVisibility(View.GONE);
        shippingAddressValue.setVisibility(View.GONE);
        issuanceFeeLabel.setVisibility(View.GONE);
        issuanceFeeValue.setVisibility(View.GONE);
        fraudMessage.setVisibility(View.GONE);
        addessMessage.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
    }

    /**
     * Appends the card id as one path segment, e.g. base ".../reportloststolen" and id "123" give
     * ".../reportloststolen/123". Used by both submitLostStolen and PostResponse so they build the
     * same URL.
     */
    private String buildReportLostStolenUriWithCardId(Uri reportLostStolenUri, String cardId) {
        return Uri.withAppendedPath(reportLostStolenUri, cardId).toString();
    }

    /**
     * If the fragment is no longer attached to an activity the dialog is dropped without being
     * shown.
     */
    private void displayErrorDialog(ConsumerLoginResult loginResult) {
        ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        errorDialog.setLoginResult(loginResult);
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity == null) { return; }
        activity.showDialogFragment(errorDialog);
    }

    /**
     * Returns early when detached. Otherwise builds the details URL by appending the card id,
     * obtains credentials and, unless that fails with a generic error dialog, issues a GET whose
     * result comes back to onCallback.
     */
    private void getLostStolenDetails(String cardId) {
        if (getContext() == null) { return; }

        ScreenLoader.load(getContext(), loader -> {
            Uri uri = loader.getSettings().getLostStolenDetailsUri();
            String serviceUri = Uri.withAppendedPath(uri, cardId).toString();

            CredentialsHelper.requestWithCredentials(getContext(), FragmentHelper.forFragment(this), serviceUri, (consumerAppId, webServiceSessionId, errorOccurred) -> {
                if (errorOccurred) {
                    displayErrorDialog(ConsumerLoginResult.getConsumerLoginResultGenericError());
                } else {
                    WebServiceClient.get(serviceUri, LostStolenDetailsDto.class, false, DebitCardLostStolenFragment.this, webServiceSessionId, consumerAppId);
                }
            });
        });
    }

    /**
     * Runs only after the user confirms. The submitting loading view is shown before the
     * asynchronous settings load, so feedback appears at once.
     */
    private void submitLostStolen() {
        if (getContext() == null) { return; }

        ((ScreenActivity)getActivity()).displayLoadingView(LoadingViewType.SubmittingLostStolen);
        ScreenLoader.load(getContext(), loader -> {
            Uri submitUri = loader.getSettings().getReportLostStolenUri();
            String urlWithCardId = buildReportLostStolenUriWithCardId(submitUri, cardId);
            CredentialsHelper.requestWithCredentials(getContext(), FragmentHelper.forFragment(this), urlWithCardId, (consumerAppId, webServiceSessionId, errorOccurred) -> {
                if (errorOccurred) {
                    displayErrorDialog(ConsumerLoginResult.getConsumerLoginResultGenericError());
                } else {
                    // The body is null because the card id is carried in the URL. The reply goes
                    // to _postResponseCallback instead of this fragment, since onCallback casts
                    // its data to the details type.
                    WebServiceClient.post(urlWithCardId, null, ConsumerLoginResult.class, false, shouldMonitorTransactionOnSubmit, _postResponseCallback, webServiceSessionId, consumerAppId);
                }
            });
        });
    }

    /**
     * Each non-empty address line is followed by a newline, then the city line is appended unless
     * city, state and zip are all empty. A missing address gives an empty string.
     * E.g. line1 "1 Main St", line2 empty, city "Springfield", state "IL", zip "62701" gives "1
     * Main St\nSpringfield,  IL 62701". Note the two spaces after the comma.
     */
    private String parseAddress(AddressDto addressDto) {
        StringBuilder sb = new StringBuilder();
        if (addressDto == null) { return ""; }

        if (!TextUtils.isEmpty(addressDto.addressLine1)) {
            sb.append(addressDto.addressLine1);
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(addressDto.addressLine2)) {
            sb.append(addressDto.addressLine2);
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(addressDto.addressLine3)) {
            sb.append(addressDto.addressLine3);
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(addressDto.addressLine4)) {
            sb.append(addressDto.addressLine4);
            sb.append("\n");
        }

        // With no city, state or zip, trim drops the trailing newline of the last address line,
        // e.g. "1 Main St\n" becomes "1 Main St".
        if (TextUtils.isEmpty(addressDto.city) && TextUtils.isEmpty(addressDto.stateCode) && TextUtils.isEmpty(addressDto.zipCode)) {
            return sb.toString().trim();
        }
        sb.append(String.format("%s,  %s %s", addressDto.city, addressDto.stateCode, addressDto.zipCode));

        return sb.toString();
    }

    @Override
    public void onCallback(WebServiceResult webServiceResult) {
        // Handles only the details GET. Any returned data is bound before the error check, so a
        // response with both data and an error shows the details and then the error dialog.
        LostStolenDetailsDto lostStolenDetails = (LostStolenDetailsDto)webServiceResult.data;
        if (lostStolenDetails != null)
            bindDetails(lostStolenDetails);

        if (webServiceResult.hasError()) {
            displayErrorDialog(webServiceResult.loginResult);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, binds every widget and styles it, wires the submit confirmation, then
        // starts loading; the request is made only when a card id is present.
        View view = inflater.inflate(R.layout.fragment_debitcardloststolen, container, false);

        selectedCardLabel = view.findViewById(R.id.textview_debitcardloststolen_selectedcardlabel);
        cardNameValue = view.findViewById(R.id.textview_debitcardloststolen_selectedcardname);
        cardNumberValue = view.findViewById(R.id.textview_debitcardloststolen_selectedcardnumber);
        statusLabel = view.findViewById(R.id.textview_debitcardloststolen_statuslabel);
        statusValue = view.findViewById(R.id.textview_debitcardloststolen_statusvalue);
        newStatusLabel = view.findViewById(R.id.textview_debitcardloststolen_newstatuslabel);
        newStatusValue = view.findViewById(R.id.textview_debitcardloststolen_newstatusvalue);
        addessMessage = view.findViewById(R.id.textview_debitcardloststolen_addressmessage);
        shippingAddressLabel = view.findViewById(R.id.textview_debitcardloststolen_shippingaddresslabel);
        shippingAddressValue = view.findViewById(R.id.textview_debitcardloststolen_shippingaddressvalue);
        issuanceFeeLabel = view.findViewById(R.id.textview_debitcardloststolen_issuancefeelabel);
        issuanceFeeValue = view.findViewById(R.id.textview_debitcardloststolen_issuancefeevalue);
        fraudMessage = view.findViewById(R.id.textview_debitcardloststolen_fraudmessagelabel);
        TextView updateCardStatusTitle = view.findViewById(R.id.textview_debitcardloststolen_updatecardstatustitle);
        // The section title uses card-title styling rather than the body colour applied to the
        // other text views below.
        colorManager.styleCardTitle(updateCardStatusTitle);
        layoutAddyMesg = view.findViewById(R.id.relativelayout_debitcardloststolen_addressmessage);
        layoutShipAddy = view.findViewById(R.id.relativelayout_debitcardloststolen_shippingaddress);
        layoutIssFee = view.findViewById(R.id.relativelayout_debitcardloststolen_issuancefee);
        layoutFraudMesg = view.findViewById(R.id.relativelayout_debitcardloststolen_fraudmessage);

        colorManager.applyBodyColor(selectedCardLabel);
        colorManager.applyBodyColor(cardNameValue);
        colorManager.applyBodyColor(cardNumberValue);
        colorManager.applyBodyColor(statusLabel);
        colorManager.applyBodyColor(statusValue);
        colorManager.applyBodyColor(newStatusLabel);
        colorManager.applyBodyColor(newStatusValue);
        colorManager.applyBodyColor(addessMessage);
        colorManager.applyBodyColor(shippingAddressLabel);
        colorManager.applyBodyColor(shippingAddressValue);
        colorManager.applyBodyColor(issuanceFeeLabel);
        colorManager.applyBodyColor(issuanceFeeValue);
        // The fraud message is the one text view given the error colour.
        colorManager.applyErrorColor(fraudMessage);

        submitButton = view.findViewById(R.id.button_debitcardloststolen_submit);
        colorManager.styleButton(submitButton);
        // The yes action dismisses the dialog before calling submitLostStolen, so the confirmation
        // closes while the submitting loading view appears.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ConfirmDialogFragment dialogConfirm = new ConfirmDialogFragment();

                dialogConfirm.setup(
                        getActivity().getString(R.string.debitcardloststolen_dialogtitle),
                        _confirmationMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogConfirm.dismiss();
                                submitLostStolen();
                            }
                        },
                        getActivity().getString(R.string.all_dialogyes),
                        getActivity().getString(R.string.all_dialogno)
                );
                ((BaseActivity)getActivity()).showDialogFragment(dialogConfirm);
            }
        });

        // Shown before any request starts, so the layout's values stay hidden until onCallback
        // binds real details.
        bindLoading();

        Activity activity = getActivity();

        if (activity != null) {
            // The card id comes from the activity's intent extras under
            // DebitCardsFragment.DEBIT_CARD_ID. With no extras or no id, no request is made and
            // the screen stays in its loading state.
            Bundle bundle = activity.getIntent().getExtras();

            if (bundle != null) {
                cardId = bundle.getString(DebitCardsFragment.DEBIT_CARD_ID);

                if (cardId != null) {
                    getLostStolenDetails(cardId);
                }
            }
        }

        return view;
    }

    // transaction monitoring members

    private final PostResponse _postResponseCallback = new PostResponse();
    /**
     * False until bindDetails copies the flag from the details response.
     */
    private boolean shouldMonitorTransactionOnSubmit;

    // transaction monitoring code

    class PostResponse implements WebServiceCallback<ConsumerLoginResult> {
        /**
         * A null result or a null loginResult is ignored entirely. Otherwise the status strings
         * are checked before hasError, so the three monitoring statuses take precedence over a
         * generic error dialog.
         */
        @Override
        public void onCallback(WebServiceResult<ConsumerLoginResult> result) {
            if (result != null && result.loginResult != null) {
                ScreenLoader.load(
                        getContext(),
                        loader -> {
                            // A monitoring challenge opens the linked screen with its title, an
                            // empty Form and the report URL for this card.
                            if ("TransactionMonitoringChallenge".equals(result.loginResult.getStatus())) {
                                Uri submitUri = loader.getSettings().getReportLostStolenUri();

                                ((BaseActivity)requireActivity()).startScreenWithMonitoring(
                                        Uri.parse(result.loginResult.link.uri),
                                        result.loginResult.link.screenTitle,
                                        ScreenType.Generic,
                                        new Form(),
                                        buildReportLostStolenUriWithCardId(submitUri, cardId),
                                        false,
                                        BaseActivity.NavigationLevel.Other,
                                        "DebitCardLostStolen"
                                );
                            } else if ("TransactionMonitoringLogOut".equals(result.loginResult.getStatus())) {
                                // This status shows the server message and logs the user out.
                                BaseActivity.showMessageAndLogout(getContext(), result.loginResult.getMessage());
                            } else if ("TransactionMonitoringBlock".equals(result.loginResult.getStatus())) {
                                // A block shows the server message in an error dialog and leaves
                                // the report unsubmitted.
                                ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                                errorDialog.setMessage(null, result.loginResult.getMessage(), true, false);
                                ((BaseActivity)requireActivity()).showDialogFragment(errorDialog);
                            } else if (result.hasError()) {
                                displayErrorDialog(result.loginResult);
                            } else {
                                // Any other status without an error is treated as success.
                                processResult(result.loginResult);
                            }
                        }
                );
            }
        }

        /**
         * Strips only the exact lowercase tags "<b>" and "</b>" from the message, e.g. "Card
         * <b>x4444</b> reported" becomes "Card x4444 reported", then shows it as a toast and
         * finishes the activity as successful.
         */
        private void processResult(ConsumerLoginResult loginResult) {
            String messageValue = loginResult.getMessage();
            messageValue = messageValue.replace("<b>", "");
            messageValue = messageValue.replace("</b>", "");
            ScreenActivity activity = (ScreenActivity)getActivity();
            activity.showToastMessage(messageValue);
            activity.finishSuccessfully();
        }
    }
}
