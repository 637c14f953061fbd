package app.screenloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.squareup.moshi.Moshi;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.intents.AdvancedOptionsPrefs;
import stub.StubServer;
import testsupport.DemoSession;

@RunWith(RobolectricTestRunner.class)
public class ScreenLoaderTest {

    private static StubServer server;
    private Context context;

    /**
     * The server starts in the first test, not in a @BeforeClass: there, when this is the JVM's
     * first Robolectric class, the app's TLS handshake with it is reset.
     */
    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        context = RuntimeEnvironment.getApplication();
        AdvancedOptionsPrefs.getInstance(context).setServiceUrl(server.url());
        ScreenLoader.clear();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * After login, one fetch of the settings screen answers every listener queued while it runs,
     * and a later load answers at once from what was loaded.
     */
    @Test
    public void loadHandsTheListenersTheServersSettings() {
        DemoSession.logIn(context, server);
        List<ScreenLoader> loaded = new ArrayList<>();
        ScreenLoader.load(context, loaded::add);
        ScreenLoader.load(context, loaded::add);
        long end = System.currentTimeMillis() + 20000;
        while (loaded.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, loaded.size());

        AppSettings settings = loaded.get(0).getSettings();
        assertTrue(settings.isCameraRollEnabled);
        assertTrue(settings.hasReceiptOrganizerLabels);
        assertEquals(30, settings.receiptOrganizerLabelMaxLength);
        assertEquals("/screens/bank-accounts", settings.bankAccountsUri);
        assertEquals("Bank accounts", settings.bankAccountsTitle);
        assertEquals(Uri.parse("/screens/documents"), settings.getDocumentsUri());
        assertEquals("/screens/help", settings.getHelpUri());
        assertEquals(Uri.parse("market://details?id=com.belsavik.mobilebenefits.rki"), settings.getRateTheAppUri());

        ScreenLoader.load(context, loaded::add);
        assertEquals(3, loaded.size());
        assertSame(settings, loaded.get(2).getSettings());
    }

    /**
     * A value missing a part it needs stays unset; the HSA investment portal comes from the line
     * value, not the item's uri; a screen without its Documents item fails and leaves the settings
     * built before.
     */
    @Test
    public void buildSettingsKeepsOnlyCompleteValues() throws Exception {
        ScreenLoader.applyScreen(context, screen("{\"content\":\"RateTheAppURLAndroid\",\"uri\":\"market://details\"},"
                + "{\"content\":\"BankAccounts\",\"uri\":\"/screens/bank-accounts\"},"
                + "{\"content\":\"HsaInvestmentUrl\",\"uri\":\"/ignored\",\"lines\":[{\"name\":\"Portal\",\"value\":\"https://invest.example/portal\"}]},"
                + "{\"content\":\"Documents\",\"uri\":\"/screens/documents\"}"));
        List<ScreenLoader> loaded = new ArrayList<>();
        ScreenLoader.load(context, loaded::add);
        AppSettings built = loaded.get(0).getSettings();
        assertNull(built.getRateTheAppUri());
        assertNull(built.bankAccountsUri);
        assertEquals(Uri.parse("https://invest.example/portal"), built.getHsaInvestmentUri());

        Screen noDocuments = screen("{\"content\":\"IsRateTheAppEnabled\"},{\"content\":\"RateTheAppURLAndroid\",\"uri\":\"market://details\"}");
        assertThrows(NullPointerException.class, () -> ScreenLoader.applyScreen(context, noDocuments));
        assertSame(built, loaded.get(0).getSettings());
    }

    private static Screen screen(String items) throws Exception {
        return new Moshi.Builder().build().adapter(Screen.class)
                .fromJson("{\"uri\":\"/\",\"lists\":[{\"content\":\"AppSettings\",\"listItems\":[" + items + "]}]}");
    }
}
