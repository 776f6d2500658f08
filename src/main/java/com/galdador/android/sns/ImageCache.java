package com.galdador.android.sns;

/**
 * Image bytes cached under a serial and a tag (1 = small icon, 2 = thumbnail, 3 = original,
 * 4 = friend picture).
 */
public class ImageCache {
	public int mId = -1;
	public long mSerial;
	public int mTag;
	public byte[] mData;

	public ImageCache(long serial, int tag, byte[] data) {
		mSerial = serial;
		mTag = tag;
		mData = data;
	}
}
