package com.belsavik.mobilebenefits;

/**
 * The access token the service issues for an idp session token.
 */
public class AccessTokenResult {

    public String token;

    public String getToken() {
        return token;
    }
}
