/*
 * Stands in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging),
 * which needs a FirebaseApp set up from the google-services configuration and Google's messaging service to
 * issue a token; neither can be had here. The app compiles against the real one; the tests' class path puts this
 * file first (stubs/firebase is a test source root): it makes the device's token itself.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The device's registration with the messaging service: one token for this app on this device, made at the
 * first request, that a server uses to address its messages to the device.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The device's token, as a completed play-services Task (its listeners run on the main thread). */
    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(token);
    }
}
