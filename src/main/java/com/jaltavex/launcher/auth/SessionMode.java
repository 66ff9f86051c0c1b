/*
 * The two states a session can be in: guest, or signed into an account.
 */
package com.jaltavex.launcher.auth;

public enum SessionMode {
    GUEST,
    ACCOUNT,
}
