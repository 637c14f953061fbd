/*
 * Checks the header values that AuthHeaders builds: the Basic value encodes the credentials in
 * Base64, the Bearer value prefixes the token, and requestHeaders carries a user agent that stays
 * the same across calls along with the product instance id.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.belsavik.mobilebenefits.MobileBenefits;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthHeadersTest {

    @Test
    public void basicAndBearerValuesCarryTheCredentials() {
        // Decoding skips the six characters of "Basic " and uses NO_WRAP, matching a value with no
        // line breaks.
        String basic = AuthHeaders.basicAuth("demo", "secret");
        assertTrue(basic.startsWith("Basic "));
        // the user goes in with an empty domain before it
        assertEquals("\\demo:secret", new String(Base64.decode(basic.substring(6), Base64.NO_WRAP)));
        assertEquals("Bearer abc.def", AuthHeaders.bearerAuth("abc.def"));
    }

    @Test
    public void requestHeadersNameTheAppAndTheDevice() {
        MobileBenefits app = (MobileBenefits) RuntimeEnvironment.getApplication();
        Map<String, String> headers = AuthHeaders.requestHeaders(app);
        // The agent string goes into the assertion message, so a failure shows the actual value.
        String agent = headers.get("lh1-user-agent");
        assertTrue(agent, agent.startsWith("Lighthouse1Mobile/1.0 (Make:"));
        // one device id per installation, the same on every request
        assertEquals(agent, AuthHeaders.requestHeaders(app).get("lh1-user-agent"));
        // The product instance id is fixed at "rki" for this build.
        assertEquals("rki", headers.get("product-instance-id"));
    }
}
