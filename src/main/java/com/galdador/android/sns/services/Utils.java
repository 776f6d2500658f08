/*
 * Holds static helpers for the service classes. uploadByMail sends a message through the Gmail
 * provider from the device's Google account, which it finds with getAccount. It attaches an image
 * when the given URI matches a MediaStore row. addImageCache reads a bundled icon asset chosen by
 * tag and inserts it into the app's image cache provider under a service serial.
 */
package com.galdador.android.sns.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Gmail;
import android.provider.MediaStore;
import android.util.Log;

import com.galdador.android.sns.ImageCache;
import com.galdador.android.sns.SocialNetwork;
import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {
	
	public static boolean uploadByMail(Context context, String address, String title, String body,
			String type, String uri) {
		Log.i("TEST", "uploadByMail");
		boolean rc = false;
		// With no Google account found, nothing is sent and the method returns false.
		String fromAcct = getAccount(context);
		if (fromAcct != null) {
                    ContentValues values = new ContentValues();
                	Gmail.MessageModification.putSubject(values, title);
                	Gmail.MessageModification.putToAddresses(values, new String[] {address});
                	Gmail.MessageModification.putBody(values, body);
                	Uri fileUri = Uri.parse(uri);
                	ContentResolver cr = context.getContentResolver();
                	// The projection order matters: size, MIME type and file path are read back
                	// below by indexes 0, 1 and 2.
                	Cursor c = MediaStore.Images.Media.query(cr, fileUri, new String[] {
                			MediaStore.Images.ImageColumns.SIZE,
                			MediaStore.Images.ImageColumns.MIME_TYPE,
                			MediaStore.Images.ImageColumns.DATA });
                	// If no row matches, the message still goes out, just without an attachment;
                	// the cursor is closed on both branches.
                	if (c != null && c.moveToFirst()) {
                		int fileSize = c.getInt(0);
                		String mimeType = c.getString(1);
                		String path = c.getString(2);
                		Gmail.Attachment att = new Gmail.Attachment();
                		att.name = title;
                		att.contentType = mimeType;
                		att.size = fileSize;
                		att.origin = Gmail.AttachmentOrigin.LOCAL_FILE;
                		// The attachment refers to the file on disk through a file URI built from
                		// the DATA column.
                		att.originExtras = "file://" + path;
                		List<Gmail.Attachment> attList = new ArrayList<Gmail.Attachment>(1);
                		attList.add(att);
                		Gmail.MessageModification.putAttachments(values, attList);
                		c.close();
                	} else if (c != null) {
                		c.close();
                	}
                	// A result of -1 from the provider counts as failure; any other value counts
                	// as sent.
                	rc = Gmail.MessageModification.sendOrSaveNewMessage(context.getContentResolver(), fromAcct, values, -1L, false) != -1L;
		}
		return rc;
	}
	
	
	
	/**
	 * Returns null when the Google login service is absent, and the finally block closes the
	 * helper whenever it was created.
	 */
	public static String getAccount(Context context) {
		String rc = null;
		GoogleLoginServiceBlockingHelper helper = null;
		try {
			helper = new GoogleLoginServiceBlockingHelper(context);
			
			rc = helper.getAccount(false);
			
		} catch (GoogleLoginServiceNotFoundException e) {
			e.printStackTrace();
		}
		finally
		{
			if (helper != null)
				helper.close();
		}
		return rc;
	}
	
	// tag: 1 = small icon, 2 = thumbnail, 3 = original
	public static boolean addImageCache(Context cxt, String name, int serial, int tag)
	{
		boolean rc = false;
		// A null context or name skips all work and returns false.
		if(cxt != null && name != null)
		{
			String assetName = null;
			// For example, name "YouTube" with tag 3 gives "icons/YouTube/orig.png"; any tag other
			// than 1, 2 or 3 leaves assetName null and returns false.
			if(1 == tag)
			{
				assetName = String.format("icons/%s/small.png", name);
			}
			else if(2 == tag)
			{
				assetName = String.format("icons/%s/thumb.png", name);
			}
			else if(3 == tag)
			{
				assetName = String.format("icons/%s/orig.png", name);
			}
			if(assetName != null)
			{
				try {
					AssetManager mgr = cxt.getAssets();
					InputStream iStream = mgr.open(assetName);
					int length = iStream.available();
					byte[] buf = new byte[length];
					iStream.read(buf);
					iStream.close();

					ImageCache cache = new ImageCache(serial, tag, buf);
					// Success means the provider insert returned a non-null result; an
					// IOException, such as a missing asset, leaves rc false.
					rc = SocialNetwork.ImgCache.addImageCache(cxt.getContentResolver(), cache) != null;

				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return rc;
	}
	
}
