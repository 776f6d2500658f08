/*
 * Plain record of one photo or video that addMediaItem writes to the provider's media table; each
 * field maps to one column, and mId -1 marks an item that holds no row id.
 */
package com.galdador.android.sns;

/**
 * Newest photo or video of an account.
 */
public class MediaItem {
	public int mId = -1;
	public int mMediaType;
	public String mTitle;
	public String mDescription;
	public long mUpdateDate;
	public String mThumbnailUrl;
	public String mUrl;
	public int mDuration;
	public int mRating;

	public MediaItem(int mediaType, String title, String description, long updateDate,
			String thumbnailUrl, String url, int duration, int rating) {
		mMediaType = mediaType;
		mTitle = title;
		mDescription = description;
		mUpdateDate = updateDate;
		mThumbnailUrl = thumbnailUrl;
		mUrl = url;
		mDuration = duration;
		mRating = rating;
	}
}
