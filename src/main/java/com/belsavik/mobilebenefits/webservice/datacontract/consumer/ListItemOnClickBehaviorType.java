package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * The kinds of tap behaviour a list item can have.
 */
public enum ListItemOnClickBehaviorType {
    NextPage,
    MailTo,
    Tel,
    ContainsMediaType,
    NewReceipt,
    DownloadFile,
    ShowMessage,
    InputDatePicker,
    InputChooser,
    AddLinkedResource,
    ShowLocalImageFile,
    PostToUri,
    PostToUriWithConfirm,
    ExternalLink,
    UrlControl
}
