package com.galdador.android.sns;

/**
 * Content that the user shares to a service. A new task has status 0.
 */
public class UploadTask {
	public int mId = -1;
	public int mServiceId;
	/** 1 = photo, anything else = video. */
	public int mContentType;
	public String mContentTitle;
	public String mContentDescription;
	public String mContentUrl;
	public int mStatus;
}
