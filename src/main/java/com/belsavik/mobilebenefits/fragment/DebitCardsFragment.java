/*
 * Lists the consumer's debit cards and opens a details screen for the tapped card. onCreateView
 * shows loading text and calls getDebitCards, which loads settings through ScreenLoader, obtains
 * credentials and issues a GET with this fragment as callback. onCallback then replaces the
 * loading text with either the card list or a no-cards message, and shows an error dialog when the
 * result has an error. A row tap passes the card's id to the details screen under DEBIT_CARD_ID.
 */
package com.belsavik.mobilebenefits.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.DebitCardCollectionDto;
import com.belsavik.mobilebenefits.webservice.datacontract.debitcard.DebitCardDto;

import app.adapters.DebitCardAdapter;
import app.dialogs.ErrorDialogFragment;
import app.intents.AnalyticsTracker;
import app.intents.ColorManager;
import app.intents.FragmentHelper;
import app.screenloader.ScreenLoader;
import utils.CredentialsHelper;

import java.util.HashMap;
import java.util.List;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.AndroidEntryPoint;
import javax.inject.Inject;

@AndroidEntryPoint(Fragment.class)
public class DebitCardsFragment extends Hilt_DebitCardsFragment implements WebServiceCallback {
    private ListView cardsList;
    private TextView loadingText;
    private TextView noCardsText;

    private DebitCardAdapter _adapter;

    /**
     * Extra key for the selected card id. DebitCardLostStolenFragment reads the id back from its
     * activity's intent extras under this same key.
     */
    public static final String DEBIT_CARD_ID = "debit_card_id";

    @Inject protected ColorManager colorManager;

    private void displayErrorDialog(ConsumerLoginResult loginResult) {
        ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        errorDialog.setLoginResult(loginResult);

        BaseActivity activity = (BaseActivity)getActivity();
        if (activity == null) { return; }
        activity.showDialogFragment(errorDialog);
    }

    /**
     * Returns early when detached. If the settings hold no debit card URI no request is made, and
     * the loading text stays on screen.
     */
    private void getDebitCards() {
        if (getContext() == null) { return; }

        ScreenLoader.load(getContext(), loader -> {
            Uri debitCardsUri = loader.getSettings().getDebitCardUri();

            if (debitCardsUri == null) {
                return;
            }

            String servicePath = debitCardsUri.toString();
            CredentialsHelper.requestWithCredentials(getContext(), FragmentHelper.forFragment(this), servicePath, (consumerAppId, webServiceSessionId, errorOccurred) -> {
                if (errorOccurred) {
                    displayErrorDialog(ConsumerLoginResult.getConsumerLoginResultGenericError());
                } else {
                    WebServiceClient.get(servicePath, DebitCardCollectionDto.class, false, DebitCardsFragment.this, webServiceSessionId, consumerAppId);
                }
            });
        });
    }

    /**
     * Taps are ignored until a non-empty response has created the adapter. The details screen is
     * started with a null URI, so only the title, screen type and card id parameter describe it.
     */
    private void onDebitCardClick(int position) {
        if(this._adapter != null) {
            DebitCardDto debitCard = (DebitCardDto) this._adapter.getItem(position);

            HashMap<String, String> screenParams = new HashMap<String, String>();
            screenParams.put(DEBIT_CARD_ID, debitCard.cardId);

            ScreenActivity activity = (ScreenActivity)this.getActivity();
            activity.startScreenWithParams(
                null,
                this.getString(R.string.all_debitcarddetailstitle),
                ScreenType.DebitCardDetails,
                screenParams,
                BaseActivity.NavigationLevel.Other
            );
        }
    }

    /**
     * Builds a new adapter from an array copy of the list on every non-empty response, then shows
     * the list in place of the loading and no-cards texts.
     */
    private void updateDisplayDebitCards(List<DebitCardDto> debitCards) {
        DebitCardDto[] debitCardsArray = debitCards.toArray(new DebitCardDto[debitCards.size()]);
        this._adapter = new DebitCardAdapter(this.getActivity(), debitCardsArray, colorManager);
        loadingText.setVisibility(View.GONE);
        noCardsText.setVisibility(View.GONE);
        cardsList.setVisibility(View.VISIBLE);
        this.cardsList.setAdapter(this._adapter);
    }

    private void updateDisplayNoDebitCards() {
        loadingText.setVisibility(View.GONE);
        cardsList.setVisibility(View.GONE);
        noCardsText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallback(WebServiceResult webServiceResult) {
        // Analytics is recorded whenever data is present, even when the card list is empty.
        if (webServiceResult.data != null) {
            AnalyticsTracker.getInstance().trackScreen(((DebitCardCollectionDto)webServiceResult.data).analyticsScreenName);
        }

        // Null data, a null list and an empty list all show the no-cards text. Any error dialog is
        // shown after that, on top of the chosen state.
        if (webServiceResult.data != null && ((DebitCardCollectionDto)webServiceResult.data).debitCards != null && ((DebitCardCollectionDto)webServiceResult.data).debitCards.size() > 0) {
            updateDisplayDebitCards(((DebitCardCollectionDto)webServiceResult.data).debitCards);
        } else {
            updateDisplayNoDebitCards();
        }

        if (webServiceResult.hasError()) {
            displayErrorDialog(webServiceResult.loginResult);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debitcards, container, false);

        cardsList = view.findViewById(R.id.listview_debitcards);
        loadingText = view.findViewById(R.id.textview_debitcards_loading);
        noCardsText = view.findViewById(R.id.textview_debitcards_none);
        // Starts in the loading state: only the loading text is visible until onCallback picks the
        // list or the no-cards message.
        cardsList.setVisibility(View.GONE);
        noCardsText.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        colorManager.applyBodyColor(loadingText);
        colorManager.applyBodyColor(noCardsText);
        cardsList.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                onDebitCardClick(position);
            }
        });

        getDebitCards();

        return view;
    }
}
