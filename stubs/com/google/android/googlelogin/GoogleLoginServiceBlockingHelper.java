/*
 * Stand-in for Google's sign-in service (com.google.android.googlelogin), which only a phone with
 * Google's apps has. It signs nothing in: getAccount answers the phone's first Google account
 * (AccountManager, type com.google), or null.
 */
package com.google.android.googlelogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleLoginServiceBlockingHelper {
	private static final String ACCOUNT_TYPE = "com.google";

	private AccountManager mAccountManager;

	public GoogleLoginServiceBlockingHelper(Context context) throws GoogleLoginServiceNotFoundException {
		mAccountManager = AccountManager.get(context);
		if (mAccountManager == null) {
			throw new GoogleLoginServiceNotFoundException("no account service");
		}
	}

	/** The first Google account's name, or null; requireGoogle is not needed to find it. */
	public String getAccount(boolean requireGoogle) {
		Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0].name : null;
	}

	public void close() {
		mAccountManager = null;
	}
}
