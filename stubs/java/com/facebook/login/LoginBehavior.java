// Stand-in for the Facebook SDK's LoginBehavior (not served here): how the login request is made.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
