/*
 * Hosts the document-acceptance fragment and passes it, through its argument bundle, the document
 * URI, a title and, for disclaimer screens, the form of the previous screen, all read from the
 * launching intent via IntentFactory. The view type chosen by the caller decides which arguments
 * are set and which toolbar title is shown. Investment disclaimers also get two flags telling the
 * fragment to expect an agreement result and to go to the investments success screen when
 * finished.
 */
package com.belsavik.mobilebenefits.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.fragment.AcceptDocumentFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;

import app.intents.IntentFactory;

public class AcceptDocumentActivity extends FragmentContainerActivity
{
    @Override
    protected Fragment createFragment()
    {
        // Each branch below fills the keys the fragment reads; a key left unset, such as
        // PreviousScreenAsForm in the final else, is simply absent from the bundle.
        Fragment fragment = new AcceptDocumentFragment();
        Form previousScreenAsForm = IntentFactory.getPreviousForm(this);
        ScreenType viewType = IntentFactory.getViewType(this);

        Bundle bundle = new Bundle();
        // The two HSA disclaimers pass an empty title rather than a resource string, matching the
        // empty toolbar title set in onCreate.
        if (viewType == ScreenType.HsaContributionDisclaimer)
        {
            bundle.putString("TitleId", "");
            bundle.putString("DocumentUri", IntentFactory.getDataUri(this).toString());
            bundle.putSerializable("PreviousScreenAsForm", previousScreenAsForm);
        }
        else if (viewType == ScreenType.HsaDistributionDisclaimer)
        {
            bundle.putString("TitleId", "");
            bundle.putString("DocumentUri", IntentFactory.getDataUri(this).toString());
            bundle.putSerializable("PreviousScreenAsForm", previousScreenAsForm);
        }
        else if (viewType == ScreenType.RepaymentDisclaimer)
        {
            bundle.putString("TitleId", getString(R.string.acceptdocument_repaymentdisclaimerrtitle));
            bundle.putString("DocumentUri", IntentFactory.getDataUri(this).toString());
            bundle.putSerializable("PreviousScreenAsForm", previousScreenAsForm);
        }
        // Transfer data and boolean to fragment to help determine
        // whether
        // investments elections should be set after accepting
        // document.
        else if (viewType == ScreenType.InvestmentsRealignDisclaimer
                || viewType == ScreenType.InvestmentsRealignAndUpdateDisclaimer
                || viewType == ScreenType.InvestmentsTransferDollarToDollarDisclaimer
                || viewType == ScreenType.InvestmentsTransferDollarToPercentDisclaimer
                || viewType == ScreenType.InvestmentsTransferPercentToPercentDisclaimer
                || viewType == ScreenType.InvestmentsOneTimeTransferSellCurrentElectionsDisclaimer
                || viewType == ScreenType.InvestmentsOneTimeTransferBuyCurrentElectionsDisclaimer
                || viewType == ScreenType.InvestmentsOneTimeTransferSellCustomDisclaimer
                || viewType == ScreenType.InvestmentsOneTimeTransferBuyCustomDisclaimer)
        {
            bundle.putString("TitleId", IntentFactory.getScreenTitle(this));
            bundle.putString("DocumentUri", IntentFactory.getDataUri(this).toString());
            bundle.putSerializable("PreviousScreenAsForm", previousScreenAsForm);
            // Both flags are set only for the nine investment disclaimer types listed above.
            bundle.putBoolean("ArgumentKey_IsExpectedReturnTypeAgreementDto", true);
            bundle.putBoolean("ArgumentKey_ShouldGoToInvestmentsSuccessWhenFinished",
                    true);
        }
        else
        {
            // Any other view type gets just the screen title and document URI, with no previous
            // form.
            bundle.putString("TitleId", IntentFactory.getScreenTitle(this));
            bundle.putString("DocumentUri", IntentFactory.getDataUri(this).toString());
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        ScreenType viewType = IntentFactory.getViewType(this);
        // Toolbar title is empty for the two HSA disclaimers and is the generic accept-document
        // title for every other view type, including the investment ones whose fragment title
        // comes from the intent.
        String title = "";
        if (viewType == ScreenType.HsaContributionDisclaimer)
        {
            title = "";
        }
        else if (viewType == ScreenType.HsaDistributionDisclaimer)
        {
            title = "";
        }
        else
        {
            title = getString(R.string.acceptdocument_title);
        }

        setToolbarTitle(title);

        initLayout(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Called on each resume, including returns from other screens, not just after onCreate.
        navigateHome();
    }
}
