package com.belsavik.mobilebenefits.webservice.datacontract.pushnotification;

/**
 * The device's push token as FcmRegistrar registers it with the service: {"DeviceToken": "..."}.
 */
public class DeviceTokenDtoJ {

    /** Named as the service reads it (and as the Kotlin caller writes it). */
    public String DeviceToken;
}
