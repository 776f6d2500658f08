package com.galdador.android.sns;

/**
 * Links a contact to an account on a service, and to the newest content found for it.
 */
public class StatusItem {
	public int mId = -1;
	public int mContactId;
	public int mServiceId;
	public String mUserId;
	/** Row id of the newest content, -1 while there is none. */
	public int mContentId = -1;
	/** 1 = media, 2 = sns. */
	public int mType;
	public long mLastUpdate;
	public boolean mHasUpdate;
	public long mLastCheck;
	private String mUserName;

	public StatusItem(int contactId, int serviceId) {
		mContactId = contactId;
		mServiceId = serviceId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}
}
