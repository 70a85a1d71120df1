// Stand-in for the Facebook SDK's AccessToken (not served here): the token a login gave, kept as the current one until logOut.
package com.facebook;

public class AccessToken {
    // Lifetime of a long-lived Facebook user token: 60 days.
    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final long expires;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
        this.expires = System.currentTimeMillis() + LIFETIME_MS;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
