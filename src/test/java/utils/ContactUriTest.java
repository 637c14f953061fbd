package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.MailTo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The contact buttons' addresses (pre-login information, profile): a phone number dials, a link or
 * service path opens as it is, an e-mail address becomes a mailto: URL that MailTo reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactUriTest {

    @Test
    public void phoneNumbersDialAndLinksStayLinks() {
        assertEquals("tel:1-800-555-0100", BarcodeUtils.toUri("1-800-555-0100").toString());
        assertEquals("tel", BarcodeUtils.toUri("+1 (800) 555.0199").getScheme());
        assertEquals("/screens/contact-us", BarcodeUtils.toUri("/screens/contact-us").toString());
        assertEquals("https", BarcodeUtils.toUri("https://127.0.0.1:8443/portal/help").getScheme());
        assertNull(BarcodeUtils.toUri(null));
    }

    @Test
    public void emailAddressBecomesMailToUrl() {
        assertEquals("help@example.com", MailTo.parse(BarcodeUtils.toMailToUrl("help@example.com")).getTo());
    }
}
