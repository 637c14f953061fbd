package app.pushregistration

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import auth.Credentials
import app.intents.FragmentHelper
import app.json.JsonAdapterFactory
import utils.CredentialsHelper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.belsavik.mobilebenefits.AppLogger
import com.belsavik.mobilebenefits.rki.R
import com.belsavik.mobilebenefits.webservice.WebServiceClient
import com.belsavik.mobilebenefits.webservice.WebServiceResult
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery
import com.belsavik.mobilebenefits.webservice.datacontract.pushnotification.DeviceTokenDtoJ
import com.squareup.moshi.Moshi

/**
 * class for registering the device to the FCM service
 */
object FcmRegistrar {

    /**
     * test if push-notification should be enabled according to the configuration
     */
    @JvmStatic
    fun isPushEnabled(context: Context, screen: Screen): Boolean {
        // toBoolean is true only for "true", ignoring case. Any other configured value disables
        // push.
        val isEnabledInConfiguration = context.getString(R.string.PushNotificationIsEnabled).toBoolean()
        // The server must also offer the PushNotificationRegisterDevice resource on this screen.
        val registerDeviceAvailableOnServer =
            ResourceQuery.getFirstListItem("PushNotificationRegisterDevice", screen) != null
        return isEnabledInConfiguration && registerDeviceAvailableOnServer;
    }

    // --------------------------------------------
    // private methods
    // --------------------------------------------

    /**
     * check that the play-services are available
     */
    private fun isPlayServicesAvailable(context: Context): Boolean {
        val googleApiInstance = GoogleApiAvailability.getInstance()
        val resultCode = googleApiInstance.isGooglePlayServicesAvailable(context)
        // Any other result code, such as missing, outdated or disabled services, means no
        // registration is attempted.
        return resultCode == ConnectionResult.SUCCESS
    }

    /**
     * send the device-token to the backend-server
     */
    private fun sendToken(context: Context, registerDeviceUri: Uri, deviceTokenDto: DeviceTokenDtoJ, distilProtectionManager: FragmentHelper) {
        // The DTO is serialized with the app's adapter factory and posted as UTF-8 JSON bytes.
        val jsonAdapter = Moshi.Builder().add(JsonAdapterFactory()).build().adapter(DeviceTokenDtoJ::class.java)
        val postData = jsonAdapter.toJson(deviceTokenDto).toByteArray(Charsets.UTF_8)
        // Credentials and the remote host are resolved asynchronously for this URI. The post
        // happens only in the callback.
        CredentialsHelper.requestWithCredentials(context, distilProtectionManager,
            registerDeviceUri.toString()
        ) { credentials, remoteHostUri, credentialError ->
                postDeviceToken(
                    registerDeviceUri, postData, credentials, remoteHostUri, credentialError
                )
            }
    }

    /**
     * fetch the current device-token
     */
    private fun fetchTokenAndRegister(context: Context, registerDeviceUri: Uri, distilProtectionManager: FragmentHelper) {
        // fetch the current push-token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
            onTokenFetched(
                context, registerDeviceUri, distilProtectionManager, task
            )
        }
    }

    /**
     * handle the result of the device-token fetching
     */
    private fun onTokenFetched(context: Context, registerDeviceUri: Uri, distilProtectionManager: FragmentHelper, task: Task<String>) {
        // On a failed fetch the error is logged and nothing is sent. No retry happens here.
        if (!task.isSuccessful) {
            AppLogger.exception("Firebase Cloud Messaging", "Fetching FCM registration token failed", task.exception)
            return
        }
        // The result is read only after the success check, since Task.getResult throws on a failed
        // task.
        val token = task.result

        AppLogger.debug("Firebase Cloud Messaging", token)

        val deviceTokenDto = DeviceTokenDtoJ()
        deviceTokenDto.DeviceToken = token
        sendToken(context, registerDeviceUri, deviceTokenDto, distilProtectionManager)
    }

    /**
     * post device-token to the backend-server
     */
    private fun postDeviceToken(registerDeviceUri: Uri, content: ByteArray, credentials: Credentials?, remoteHostUri: String?, credentialError: Boolean) {
        // With a credential error nothing is posted.
        if (credentialError) {
            AppLogger.error("Firebase Cloud Messaging", "failed to Send Token to Server with Credential Error")
            return
        }
        WebServiceClient.post(
            registerDeviceUri.toString(),
            content,
            ConsumerLoginResult::class.java,
            false,
            false,
            this::onRegisterResponse,
            remoteHostUri,
            credentials
        )
    }

    /**
     * handle the Server's response on a device registration
     */
    private fun onRegisterResponse(webServiceResult: WebServiceResult) {
        // The outcome is only logged, and nothing else reacts to a failed registration.
        if (webServiceResult.loginResult.isSuccessful) {
            AppLogger.debug("Firebase Cloud Messaging", "Successfully sent token to server")
        }
        else {
            AppLogger.error("Firebase Cloud Messaging", "failed to sent token to server ${webServiceResult.loginResult.message}")
        }
    }

    /**
     * Create the notification channel.
     */
    private fun createNotificationChannel2(context: Context) {
        val channelId: String = context.getString(R.string.default_notification_channel_id)
        val channelName: String = context.getString(R.string.default_notification_channel_name)
        // This id must match the channel id CustomFirebaseMessagingService passes to its builder.
        // On Android 8 and later, notifications posted to a channel that does not exist are not
        // shown. Creating a channel again with the same id does not duplicate it.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
        AppLogger.debug("Firebase Cloud Messaging", "Notification channel created")
    }

    /**
     * Register the device with Firebase.
     */
    @JvmStatic
    fun registerDevice(context: Context, screen: Screen, distilProtectionManager: FragmentHelper) {
        // only initiate if it is configured and FCM is available
        if (!this.isPushEnabled(context, screen)) return

        // Without Play services no token can be fetched, so registration stops here.
        if (!this.isPlayServicesAvailable(context)) return

        val registerDeviceResource = ResourceQuery.getFirstListItem("PushNotificationRegisterDevice", screen)
        // The resource is non-null because isPushEnabled checked it above. A null uri would still
        // throw here.
        val registerDeviceUri = registerDeviceResource!!.uri!!
        // The token fetch completes asynchronously, so the channel below is created without
        // waiting for it.
        this.fetchTokenAndRegister(context, registerDeviceUri, distilProtectionManager)
        createNotificationChannel2(context)
        // see CustomFirebaseMessagingService for push-notification handling
    }
}
