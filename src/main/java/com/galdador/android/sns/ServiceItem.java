package com.galdador.android.sns;

/**
 * One social network service as registered in the provider's services table.
 */
public class ServiceItem {
	public int mId = -1;
	public String mName;
	/** Address that uploads are mailed to, for services that publish by mail. */
	public String mPublishEmail;
	public String mUrl;
	public boolean mPublishByEmail;
	public int mSerial;
	/** Action of the page that grants the service's permissions. */
	public String mPermissions;
	/** Action of the page that picks a contact's account on the service. */
	public String mAccountSetup;

	public ServiceItem(String name, String publishEmail, String url, boolean publishByEmail, int serial) {
		mName = name;
		mPublishEmail = publishEmail;
		mUrl = url;
		mPublishByEmail = publishByEmail;
		mSerial = serial;
	}
}
