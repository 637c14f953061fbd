package handlers;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

import javax.crypto.Cipher;

import app.dialogs.FingerprintAuthDialog;
import app.intents.FragmentHelper;
import app.login.LoginResultHandler;
import fingerprint.LoginFlow;
import utils.CredentialsHelper;

/**
 * Turns fingerprint login on once the logged-in user has confirmed a fingerprint (the dialog runs
 * without a cipher here): the service issues an idp fingerprint token for this device, LoginFlow
 * keeps it, and LoginResultHandler shows the service's message, or the error.
 */
public class FingerprintLoginListener implements FingerprintAuthDialog.CipherCallback {

    /** Issues a fingerprint token to the session's user (POST, the session's credentials). */
    private static final String TOKEN_URI = "/fingerprint/token";

    private final BaseActivity activity;

    public FingerprintLoginListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Cipher cipher) {
        CredentialsHelper.requestWithCredentials(activity, FragmentHelper.forActivity(activity), TOKEN_URI,
                (credentials, remoteHost, failed) -> {
                    if (failed) {
                        keepToken(new WebServiceResult<ConsumerLoginResult>().markError());
                    } else {
                        WebServiceClient.post(TOKEN_URI, null, ConsumerLoginResult.class, false, false, this::keepToken, remoteHost, credentials);
                    }
                });
    }

    /** A failed request issues no token, which LoginTask reports as its error. */
    private void keepToken(WebServiceResult<ConsumerLoginResult> result) {
        LoginFlow.LoginParams params = new LoginFlow.LoginParams();
        params.activity = activity;
        params.token = result.hasError() ? null : result.loginResult.idpFingerprintToken;
        new LoginFlow.LoginTask(params, new LoginResultHandler(result.loginResult, activity)).execute();
    }
}
