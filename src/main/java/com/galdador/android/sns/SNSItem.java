package com.galdador.android.sns;

/**
 * Newest status message or profile change of an account.
 */
public class SNSItem {
	public int mId = -1;
	public long mProfileDate;
	public long mStatusDate;
	public String mStatusMessage;

	public SNSItem(long profileDate, long statusDate, String statusMessage) {
		mProfileDate = profileDate;
		mStatusDate = statusDate;
		mStatusMessage = statusMessage;
	}
}
