/*
 * Stand-in for the Gmail app's provider (android.provider.Gmail), which only the phone's Gmail app
 * has. It sends nothing: sendOrSaveNewMessage logs the message it would send, with each
 * attachment, under the tag "Gmail", and returns a new message id.
 */
package android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class Gmail {
	private static final String TAG = "Gmail";
	private static final AtomicLong sLastMessageId = new AtomicLong();

	private Gmail() {
	}

	public enum AttachmentOrigin {
		LOCAL_FILE, SERVER_ATTACHMENT
	}

	public static final class Attachment {
		public String name;
		public String contentType;
		public int size;
		public AttachmentOrigin origin;
		public String originExtras;

		@Override
		public String toString() {
			return name + " (" + contentType + ", " + size + " bytes, " + origin + " " + originExtras + ")";
		}
	}

	public static final class MessageModification {
		private static final String SUBJECT = "subject";
		private static final String TO = "toAddresses";
		private static final String BODY = "body";
		private static final String ATTACHMENTS = "attachments";

		private MessageModification() {
		}

		public static void putSubject(ContentValues values, String subject) {
			values.put(SUBJECT, subject);
		}

		public static void putToAddresses(ContentValues values, String[] toAddresses) {
			values.put(TO, String.join(", ", toAddresses));
		}

		public static void putBody(ContentValues values, String body) {
			values.put(BODY, body);
		}

		public static void putAttachments(ContentValues values, List<Attachment> attachments) {
			StringBuilder joined = new StringBuilder();
			for (Attachment attachment : attachments) {
				joined.append(attachment).append('\n');
			}
			values.put(ATTACHMENTS, joined.toString());
		}

		/** Logs the message and returns its new id. */
		public static long sendOrSaveNewMessage(ContentResolver resolver, String account,
				ContentValues values, long refMessageId, boolean save) {
			long id = sLastMessageId.incrementAndGet();
			Log.i(TAG, "message " + id + (save ? " saved" : " sent") + " from " + account
					+ " to " + values.getAsString(TO) + ", subject: " + values.getAsString(SUBJECT)
					+ ", body: " + values.getAsString(BODY));
			String attachments = values.getAsString(ATTACHMENTS);
			if (attachments != null) {
				for (String attachment : attachments.split("\n")) {
					Log.i(TAG, "message " + id + " attachment: " + attachment);
				}
			}
			return id;
		}
	}
}
