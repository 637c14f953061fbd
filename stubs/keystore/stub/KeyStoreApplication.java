/*
 * The application the tests and the start run under Robolectric (named in src/test/resources/
 * robolectric.properties): the app's own MobileBenefits, with the AndroidKeyStore stand-in beside it registered
 * first, because the app's start already opens encrypted preferences (RateTheAppManager) whose master key lives
 * in that key store.
 */
package stub;

import com.belsavik.mobilebenefits.MobileBenefits;

public class KeyStoreApplication extends MobileBenefits {

    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
