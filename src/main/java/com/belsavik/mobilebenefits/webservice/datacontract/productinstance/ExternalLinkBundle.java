package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * An extra link on the login screen: the button label and the address it opens.
 */
public class ExternalLinkBundle implements Serializable {
    public String label;
    public String url;

    /** True when the bundle is there with both a label and an address; the button shows only then. */
    public static boolean IsExternalLinkBundleValid(ExternalLinkBundle bundle) {
        return bundle != null && bundle.label != null && !bundle.label.isEmpty()
                && bundle.url != null && !bundle.url.isEmpty();
    }
}
