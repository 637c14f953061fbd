/*
 * Fingerprint prompt that unlocks a Cipher through FingerprintManagerCompat. setListenerAndCipher
 * must be called before the dialog resumes. onResume starts authentication with a new
 * CancellationSignal, and onPause cancels it and dismisses. AuthStateCallback changes the title
 * and icon tint and pulses the icon's alpha with the shared animator. On success it swaps in
 * AuthSuccessListener, so the listener gets the cipher only after the animation ends. Errors other
 * than cancellation appear as a toast, and every error dismisses the dialog.
 */
package app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.rki.R;

import javax.crypto.Cipher;

public class FingerprintAuthDialog extends DialogFragment {

    public interface CipherCallback {
        void onSuccess(Cipher cipher);
    }

    /**
     * Sets the callback that receives the authenticated cipher, or null when no cipher is available.
     * @param listener callback that receives the authenticated cipher
     */
    public void setListener(CipherCallback listener) {
        this.listener = listener;
    }

    /**
     * Non-null only while authentication runs, so stopAuthentication cancels only when needed.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Wrapped in the CryptoObject given to authenticate; it stays null if setListenerAndCipher was
     * never called.
     */
    private Cipher cipher;
    private CipherCallback listener;
    private ImageView icon;
    /**
     * Shared by the failure pulse and the success animation. The listener added in onCreateDialog
     * resets the tint to neutral after a failure pulse.
     */
    private ObjectAnimator animator;

    /**
     * Success listener attached just before the final pulse. It marks success when the pulse
     * starts and hands over the cipher when it ends.
     */
    private class AuthSuccessListener extends AnimatorListenerAdapter {
        private final FingerprintManagerCompat.AuthenticationResult callback;
        AuthSuccessListener(FingerprintManagerCompat.AuthenticationResult authResult) {
            callback = authResult;
        }
        @Override
        public void onAnimationStart(Animator animation) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setTitle(R.string.fingerprintauthentication_confirmed);
                setTintColor(R.color.fingerprintauthentication_success);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Dismisses before calling the listener. The cipher comes from the result's
            // CryptoObject and is null if the result or its CryptoObject is missing.
            clearCancellation();
            if (listener != null) {
                Cipher authenticatedCipher = null;
                if (callback != null) {
                    FingerprintManagerCompat.CryptoObject cryptoObject = callback.getCryptoObject();
                    if (cryptoObject != null) {
                        authenticatedCipher = cryptoObject.getCipher();
                    }
                }
                listener.onSuccess(authenticatedCipher);
            }
        }
    }

    private class AuthStateCallback extends FingerprintManagerCompat.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int i8, CharSequence charSequence) { // error
            // An error ends authentication, so the signal is dropped without cancel() and the
            // dialog dismisses. The canceled error code gets no toast.
            clearCancellation();
            if (i8 != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                showToast(charSequence);
            }
        }

        @Override
        public void onAuthenticationFailed() { // auth failed
            // A failed match only shows the failed title and tint and starts a pulse; the signal
            // is kept, and the neutral-reset listener restores the tint when the pulse ends.
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setTitle(R.string.fingerprintauthentication_failed);
                setTintColor(R.color.fingerprintauthentication_failed);
                animator.start();
            }
        }

        @Override
        public void onAuthenticationHelp(int i8, CharSequence charSequence) { // help
            showToast(charSequence);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult authResult) { // success
            // Removing all listeners also drops the neutral-reset listener, so the success tint
            // stays until the dialog closes.
            animator.removeAllListeners();
            animator.addListener(new AuthSuccessListener(authResult));
            animator.start();
        }
    }

    /**
     * Runs from the Cancel button and from onPause. It does nothing when no authentication is
     * running, which avoids cancelling the same signal twice.
     */
    private void stopAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            dismiss();
        }
    }

    /**
     * Used once authentication has ended by itself, so there is nothing to cancel.
     */
    private void clearCancellation() {
        cancellationSignal = null;
        dismiss();
    }

    private void setTintColor(int colorResId) {
        // getContext() must be non-null here, which is why the reset listener checks it first.
        icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorResId)));
    }

    private void showToast(CharSequence message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the callback and the cipher that the fingerprint authentication unlocks.
     * @param successListener the callback that receives the unlocked cipher
     * @param verification the initialized cipher to be unlocked
     */
    public void setListenerAndCipher(CipherCallback successListener, Cipher verification) {
        listener = successListener;
        cipher = verification;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so only the Cancel button or an authentication outcome closes it.
        setCancelable(false);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialogfragment_fingerprintauthentication, null);
        icon = view.findViewById(R.id.imageview_fingerprintauthentication_icon);
        icon.setAlpha(0.2f);
        // Alpha goes 0.2 to 1 to 0.2 over twice the platform's medium animation time, so each
        // pulse fades in and back out.
        animator = ObjectAnimator.ofFloat(icon, "alpha", 0.2f, 1, 0.2f)
                .setDuration(2 * getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animator.setInterpolator(new androidx.interpolator.view.animation.LinearOutSlowInInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // The dialog may already be gone by the time the animation ends.
                if (getContext() != null) {
                    setTintColor(R.color.fingerprintauthentication_neutral);
                }
            }
        });
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.fingerprintauthentication_message)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopAuthentication();
                    }
                })
                .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Backgrounding cancels the scan and dismisses the dialog instead of leaving the sensor
        // active.
        stopAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new signal for each resume; stopAuthentication cancels the current one and clears the
        // field.
        cancellationSignal = new CancellationSignal();
        FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new AuthStateCallback();

        // The flags are 0 and the handler is null, so the callbacks use the library's default
        // handler.
        FingerprintManagerCompat.from(getContext())
                .authenticate(new FingerprintManagerCompat.CryptoObject(cipher), 0, cancellationSignal, authenticationCallback, null);
    }
}
