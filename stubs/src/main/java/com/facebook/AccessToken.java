/* Stand-in, not the real Facebook SDK: the access token of a logged-in user (only the user id). */
package com.facebook;

public final class AccessToken {

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + "}";
    }
}
