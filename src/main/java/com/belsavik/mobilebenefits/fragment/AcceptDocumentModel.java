/*
 * Turns one of three document DTO types into the texts, image data and submit target that an
 * accept-document screen needs. The constructor picks a branch by the DTO's exact runtime class,
 * copies the values the DTO supplies and fills the remaining labels from string resources. A null
 * or unmatched DTO leaves every field null and both flags false. The document body is wrapped by
 * bindHtmlWebView into a one-entry list, and after construction the getters return the fields
 * unchanged.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Context;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.agreement.AgreementDto;
import com.belsavik.mobilebenefits.webservice.datacontract.agreement.RepaymentDisclaimerDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaTransactionDisclaimersDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaTransactionDisclaimersImageDto;

import java.util.ArrayList;
import java.util.HashMap;

class AcceptDocumentModel<T>
{
    /**
     * Compared with AgreementDto.header to choose the disclaimer reminder instead of the agreement
     * reminder for this one agreement.
     */
    private static final String SIGIS_EULA_HEADER = "SIGIS End User License Agreement";
    private String analyticsScreenName;
    private String customScreenTitle;
    private String customToolbarTitle;
    private ArrayList<HashMap<String, CharSequence>> documentDataSource;
    private String documentAsImageAsBase64String;
    private String documentImageCannotBeSavedMessage;
    private String invalidFormMessage;
    private String saveImageLabelText;
    private String submitButtonText;
    private String submitUrl;

    /**
     * Set only in the HSA branch, together with shouldMonitorTransactionOnSubmit; repayment and
     * agreement documents leave both false.
     */
    boolean isHsaTransaction = false;
    boolean shouldMonitorTransactionOnSubmit = false;

    public AcceptDocumentModel(T documentDto, String helpingHandServerUrl, Context context)
    {
        // Class equality rather than instanceof, so a subclass of any of these DTOs matches no
        // branch; the checks are separate ifs, but a class can equal at most one of them.
        if(documentDto != null && documentDto.getClass() == HsaTransactionDisclaimersDto.class)
        {
            HsaTransactionDisclaimersDto hsaTransactionDto = (HsaTransactionDisclaimersDto)documentDto;
            analyticsScreenName = hsaTransactionDto.analyticsScreenName;
            shouldMonitorTransactionOnSubmit = hsaTransactionDto.monitorTransaction;
            bindHtmlWebView(hsaTransactionDto.disclaimersHtml);

            // The image DTO is optional; without it documentAsImageAsBase64String stays null,
            // whereas the other two branches copy a top-level field directly.
            if(hsaTransactionDto.hsaTransactionDisclaimersImageDto != null)
                documentAsImageAsBase64String = hsaTransactionDto.hsaTransactionDisclaimersImageDto.disclaimerItemsAsImageAsBase64String;

            submitUrl = hsaTransactionDto.submitUrl;
            // Only the HSA branch takes its image-save error, screen title and toolbar title from
            // the DTO; the other branches use a resource string and leave customToolbarTitle null.
            documentImageCannotBeSavedMessage = hsaTransactionDto.imageCouldNotBeSavedErrorMessage;
            customScreenTitle = hsaTransactionDto.screenTitle;
            customToolbarTitle = hsaTransactionDto.toolbarTitle;
            saveImageLabelText = context.getString(R.string.acceptdocument_saveimagehsa);
            submitButtonText = context.getString(R.string.acceptdocument_buttonsubmit);
            invalidFormMessage = context.getString(R.string.acceptdocument_reminderviewentiredisclaimer);
            isHsaTransaction = true;
        }

        // Repayment disclaimers set no custom screen or toolbar title, so both getters return null
        // for them.
        if(documentDto != null && documentDto.getClass() == RepaymentDisclaimerDto.class)
        {
            RepaymentDisclaimerDto repaymentDisclaimerDto = (RepaymentDisclaimerDto)documentDto;
            analyticsScreenName = repaymentDisclaimerDto.analyticsScreenName;
            bindHtmlWebView(repaymentDisclaimerDto.text);
            documentAsImageAsBase64String = repaymentDisclaimerDto.disclaimerAsImageAsBase64String;
            submitUrl = repaymentDisclaimerDto.submitUri;
            documentImageCannotBeSavedMessage = context.getString(R.string.acceptdocument_cannotsaveimage);
            saveImageLabelText = context.getString(R.string.acceptdocument_saveimage);
            submitButtonText = context.getString(R.string.acceptdocument_buttonagree);
            invalidFormMessage = context.getString(R.string.acceptdocument_reminderviewentireagreement);
        }

        if(documentDto != null && documentDto.getClass() == AgreementDto.class)
        {
            AgreementDto agreementDto = (AgreementDto)documentDto;
            analyticsScreenName = agreementDto.analyticsScreenName;
            bindHtmlWebView(agreementDto.text);
            documentAsImageAsBase64String = agreementDto.agreementAsImageAsBase64String;
            submitUrl = agreementDto.submitUri;
            customScreenTitle = agreementDto.header;
            documentImageCannotBeSavedMessage = context.getString(R.string.acceptdocument_cannotsaveimage);
            saveImageLabelText = context.getString(R.string.acceptdocument_saveimage);
            submitButtonText = context.getString(R.string.acceptdocument_buttonagree);

            // Example: header "SIGIS End User License Agreement" selects
            // acceptdocument_reminderviewentiredisclaimer; any other header, including null,
            // selects acceptdocument_reminderviewentireagreement, since equals is called on the
            // constant.
            invalidFormMessage = (SIGIS_EULA_HEADER.equals(agreementDto.header))
                ? context.getString(R.string.acceptdocument_reminderviewentiredisclaimer)
                : context.getString(R.string.acceptdocument_reminderviewentireagreement);
        }
    }

    /**
     * Replaces documentDataSource with a new list holding a single map whose "Text" key maps to
     * the source, which may itself be null.
     */
    private void bindHtmlWebView(String source)
    {
        documentDataSource = new ArrayList();
        HashMap<String, CharSequence> hashMap = new HashMap();
        hashMap.put("Text", source);
        documentDataSource.add(hashMap);
    }

    public String getAnalyticsScreenName() { return analyticsScreenName; }

    public String getCustomScreenTitle() { return customScreenTitle; }

    public String getCustomToolbarTitle() { return customToolbarTitle; }

    public String getDocumentAsImageAsBase64String() { return documentAsImageAsBase64String; }

    public ArrayList<HashMap<String, CharSequence>> getDocumentDataSource() { return documentDataSource; }

    public String getDocumentImageCannotBeSavedMessage() { return documentImageCannotBeSavedMessage; }

    public String getInvalidFormMessage() { return invalidFormMessage; }

    public String getSaveImageLabelText() { return saveImageLabelText; }

    public String getSubmitButtonText() { return submitButtonText; }

    public String getSubmitUrl() { return submitUrl; }

}
