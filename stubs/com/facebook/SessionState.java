package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 session states (a sign-in service, not rebuilt).
 */
public enum SessionState {
	/**
	 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
