/*
 * Background Android service that polls the loaded network plug-ins for changes to followed status
 * entries and runs queued uploads. On creation it loads each plug-in class by reflection, keeps
 * only those whose init succeeds and whose info the SocialNetwork provider registers, and starts
 * watching the upload table. A start intent's "period" extra starts a checker thread that calls
 * getUpdates and then waits on mMutex for that many milliseconds, until stopService sets mStopped
 * and wakes it; a period of 0 stops it. Each poll compares fetched data with the stored status
 * record, replaces the old content and broadcasts UPDATE_DONE. Bound clients can read the period,
 * force a poll, stop polling or query permissions.
 */
package com.galdador.android.sns.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.sns.ImageCache;
import com.galdador.android.sns.MediaItem;
import com.galdador.android.sns.SNSItem;
import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.SocialNetwork;
import com.galdador.android.sns.StatusItem;
import com.galdador.android.sns.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main service model of Social Network Service.
 */
public final class SNSService extends android.app.Service {
	static final String TAG = "SNSService";
	
	public static final String ACTION = "com.galdador.android.sns.SERVICE";
	static final long DEFAULT_CHECK_PERIOD = 0;
	
	/**
	 * Plug-in classes loaded by importServices; each needs a public no-argument constructor and
	 * must implement Service, and any class that fails to load is logged and left out.
	 */
	static final String[] sSupportedServices = {
		"com.galdador.android.sns.services.FlickrService",
		"com.galdador.android.sns.services.FacebookService",
		"com.galdador.android.sns.services.YouTubeService",
		"com.galdador.android.sns.services.PicasaService",
		"com.galdador.android.sns.services.TwitterService"
	};
	/**
	 * Sentinel written into a status record's user id when getUserID finds none; because it is
	 * non-empty, the lookup is not retried, and getUpdates skips that status.
	 */
	static final String INVALID_USER_ID = "!+invalid\\";
	
	/**
	 * Poll interval in milliseconds, taken from the last start intent; 0 means no polling.
	 */
	long mCheckPeriod;
	UploadHandler mUploadHandler;
	ArrayList<Service> mServices;
	Thread mChecker;
	/**
	 * Monitor the checker waits on between polls; stopService notifies it to cut the wait short.
	 */
	Object mMutex;
	boolean mStarted;
	boolean mHandling;
	/**
	 * Set by stopService; the checker loop exits after its current wait.
	 */
	boolean mStopped;
	
	/**
	 * Fixed notification ids, so a new notice of one kind replaces the previous one of that kind.
	 */
	private final static int NOTIFICATION_READ_PROBLEM    = 1;
	private final static int NOTIFICATION_PUBLISH_PROBLEM = 2;
	private final static int NOTIFICATION_UPLOADING       = 3;
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate()");
		super.onCreate();
		// create data structs
		mServices = new ArrayList<Service>();
		importServices();
		// Must follow importServices, since it registers the loaded plug-ins and drops the ones
		// that fail.
		initService();
		// register observer
		mUploadHandler = new UploadHandler(this);
		// Passing true also reports changes to descendant uris, so each change under the upload
		// table reaches UploadHandler.onChange.
		getContentResolver().registerContentObserver(SocialNetwork.Upload.CONTENT_URI, true, mUploadHandler);
	} // onCreate()
	
	/**
	 * Called before each checker start; clearing mStopped matters, because a value left true by an
	 * earlier stop would end the new loop after one pass.
	 */
	private void init() {
		// init flags
		mHandling = false;
		mStarted  = false;
		mStopped  = false;
		// create data structs
		mMutex = new Object();
	} // init()
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		// the checker ends with the service
		stopService();
		// unregister observer
		if (mUploadHandler != null) {
			getContentResolver().unregisterContentObserver(mUploadHandler);
		}
	} // onDestroy()
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The extra falls back to the current period, so an intent without it keeps polling at the
		// same rate.
		final long period = intent.getLongExtra("period", mCheckPeriod);
		mCheckPeriod = period;
		Log.d(TAG, "SNS period: " + period);
		// If the checker is already running, a non-zero period only replaces mCheckPeriod, which
		// takes effect at the checker's next wait.
		new Thread() {
			public void run() {
				// start service with non-zero period
				if (period != 0) {
					Log.d(TAG, "SNS service started");
					if (!mStarted) {
						init();
						startUpdateChecker();
						Utils.getAccount(SNSService.this);
					}
				} else { // stop service with zero period
					if (mStarted) {
						stopService();
					}
				}
			}
		}.start();
	} // onStart()
	
	/**
	 * Does nothing unless the checker has started; otherwise it flags the loop to end and notifies
	 * mMutex so that a pending wait returns at once.
	 */
	private void stopService() {
		if (mStarted) {
			Log.d(TAG, "stopService()");
			mStarted = false;
			mStopped = true;
			synchronized (mMutex) {
				mMutex.notify();
			}
		}
	} // stopService()
	
	/**
	 * Runs one poll on a new thread, so the binder call returns without waiting for it.
	 */
	private void forceRecheck() {
		new Thread() {
			public void run() {
				getUpdates();
			}
		}.start();
	} // forceRecheck()
	
	/**
	 * Finds the loaded plug-in whose registered name matches and asks it; returns false when no
	 * plug-in has that name.
	 */
	private boolean hasPermission(String serviceName, int permission) {
		boolean ret = false;
		final int size = mServices.size();
		for (int idx = 0; idx < size; idx++) {
			Service service = mServices.get(idx);
			if (service.getServiceInfo().mName.equals(serviceName)) {
				ret = service.hasPermission(permission);
				break;
			}
		}
		return ret;
	}

	private void startUpdateChecker() {
		// create 'checker' to check external service's update
		mChecker = new Thread(new Runnable() {
			public void run() {
				Log.i(TAG, "START LOOP");
				// mStarted is set here, inside the checker thread, so stopService only acts once
				// this loop is running.
				mStarted = true;
				do { // check service's update
					// mCheckPeriod is read again on every pass, so a new period from onStart
					// applies from the next wait onward.
					if (mCheckPeriod != 0) {
						getUpdates();
					} 
					try {
						if (!mStopped) {
							synchronized (mMutex) {
								// Waits up to mCheckPeriod ms, for example 900000 for 15 minutes;
								// a notify from stopService ends the wait early.
								mMutex.wait(mCheckPeriod);
							}
						}
					} catch (InterruptedException e) {
						Log.d(TAG, e.toString());
					}
				} while (!mStopped);
				Log.i(TAG, "LEAVE LOOP");
			}
		});
		mChecker.start();
	} // startUpdateChecker()
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public ArrayList<Service> getServiceList() {
		return mServices;
	}
	
	private void importServices() {
		for (int idx = 0; idx < sSupportedServices.length; idx++) {
			try {
				Class<?> cls = Class.forName(sSupportedServices[idx]);
				Service srv = (Service) cls.newInstance();
				mServices.add(srv);
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
	} // importServices()
	
	/**
	 * Keeps only plug-ins whose init succeeds and whose info the provider accepts, and returns
	 * true if at least one was registered. Removing at idx shifts the rest left, so idx and size
	 * both drop: with [A, B, C] and B failing at idx 1, idx goes back to 0, the loop moves it to
	 * 1, which now holds C, and size becomes 2.
	 */
	private boolean initService() {
		boolean ret = false;
		int size = mServices.size();
		for (int idx = 0; idx < size; idx++) {
			Uri uri = null;
			Service service = mServices.get(idx);
			if (service != null) {
				try {
					if (service.init(this)) {
						ServiceItem srvItem = service.getServiceInfo();
						uri = SocialNetwork.Services.addService(getContentResolver(), srvItem);
					}
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}
			}
			if (uri != null) {
				ret = true;
			} else {
				// the next service moves into this slot
				mServices.remove(idx);
				idx--;
				size--;
			}
		}
		return ret;
	} // initService()
	
	/**
	 * Returns true if at least one status got new content; an exception ends the pass with false,
	 * but UPDATE_DONE is still broadcast.
	 */
	private boolean getUpdates() {
		Log.d(TAG, "SNS updating");
		mHandling = true;
		boolean ret = false;
		ContentResolver resolver = getContentResolver();
		// Walks the provider's registered services and matches each one to a loaded plug-in by
		// name; rows with no matching plug-in are skipped.
		ArrayList<ServiceItem> srvList = SocialNetwork.Services.getServices(resolver);
		try {
			int srvSize = srvList.size();
			for (int sIdx = 0; sIdx < srvSize; sIdx++) {
				ServiceItem srv = srvList.get(sIdx);
				Service service = null;
				final int size = mServices.size();
				for (int idx = 0; idx < size; idx++) {
					if (mServices.get(idx).getServiceInfo().mName.equals(srv.mName)) {
						service = mServices.get(idx);
						break;
					}
				}
				if (service == null) {
					Log.i(TAG, "SERVICE NOT FOUND");
					continue;
				}
				ArrayList<StatusItem> statusList = SocialNetwork.Status.getStatusWithServiceId(resolver, srv.mId);
				// if there's no permission for reading, notify the user via status bar notification.
				if ((statusList.size() > 0) && !service.hasPermission(0)) {
					int icon = R.drawable.icon;
					String name = getString(R.string.app_name);
					long when = System.currentTimeMillis();
					String title = getString(R.string.notification_title_read);
					String description = getString(R.string.notification_permission_problem);
					// The notice is raised only for services with followed entries, and it opens
					// the activity whose action is the service's mPermissions value.
					Intent notificationIntent = new Intent(service.getServiceInfo().mPermissions);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
					Notification notification = new Notification(icon, name, when);
					notification.setLatestEventInfo(this, title, description, contentIntent);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(NOTIFICATION_READ_PROBLEM, notification);
					continue;
				}
				// the statement will be executed if has permission
				final int statusSize = statusList.size();
				for (int idx = 0; idx < statusSize; idx++) {
					StatusItem status = statusList.get(idx);
					// for some service, the status info doesn't provide the user id, so fetching it first.
					if (TextUtils.isEmpty(status.mUserId) && (!TextUtils.isEmpty(status.getUserName()))) {
						String id = service.getUserID(status.getUserName());
						if (!TextUtils.isEmpty(id)) {
							status.mUserId = id;
						} else {
							status.mUserId = INVALID_USER_ID;
						}
						SocialNetwork.Status.updateRecord(resolver, status);
					}
					if (TextUtils.isEmpty(status.getUserName()) || (INVALID_USER_ID.equals(status.mUserId))) {
						continue;
					}
					HashMap<String, Object> dataMap = service.getStatusInfo(status);
					// A null map, or a refresh that stored nothing new, leaves ret unchanged for
					// this status.
					if ((dataMap == null) || !refreshUpdates(status, dataMap)) {
						continue;
					}
					ret = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		mHandling = false;
		Log.d(TAG, "SNS updated");
		broadcastUpdateDone();
		return ret;
	} // getUpdates()
	
	private void broadcastUpdateDone() {
		Intent intent = new Intent("com.galdador.android.sns.UPDATE_DONE");
		sendBroadcast(intent);
	} // broadcastUpdateDone()
	
	/**
	 * Stores fetched data as new content only if it is newer than statusItem.mLastUpdate, points
	 * the status at that content and deletes the content it replaces; a "media" entry takes
	 * priority over "sns". Returns true only when new content was stored and the status update
	 * changed exactly one row; mLastCheck is stamped and the record is written either way.
	 */
	private boolean refreshUpdates(StatusItem statusItem, HashMap<String, Object> data) {
		boolean ret = false;
		long lastUpdate = 0;
		int id = -1;
		int type = -1;
		ContentResolver resolver = getContentResolver();
		if (data.containsKey("media")) {
			MediaItem media = (MediaItem) data.get("media");
			if (media.mUpdateDate > statusItem.mLastUpdate) {
				Uri uri = SocialNetwork.Media.addMediaItem(resolver, media);
				// The row id is the second path segment of the returned uri, so a path /x/42 gives
				// 42; type 1 marks media content and type 2 marks sns content.
				id = Integer.parseInt(uri.getPathSegments().get(1));
				type = 1;
				lastUpdate = media.mUpdateDate;
			}
		} else if (data.containsKey("sns")) {
			SNSItem sns = (SNSItem) data.get("sns");
			if ((sns.mProfileDate > statusItem.mLastUpdate) || (sns.mStatusDate > statusItem.mLastUpdate)) {
				Uri uri = SocialNetwork.SNSs.addSNSItem(resolver, sns);
				id = Integer.parseInt(uri.getPathSegments().get(1));
				type = 2;
				// The newer of the two dates becomes lastUpdate, so profile 500 and status 700
				// give 700, and the next poll accepts only data newer than both.
				if (sns.mProfileDate > sns.mStatusDate) {
					lastUpdate = sns.mProfileDate;
				} else {
					lastUpdate = sns.mStatusDate;
				}
			}
		}
		// All three values must have been set by one of the branches above; otherwise nothing new
		// was stored.
		if ((lastUpdate != 0) && (id != -1) && (type != -1)) {
			int oldCtnId = statusItem.mContentId;
			int oldType = statusItem.mType;
			statusItem.mLastUpdate = lastUpdate;
			statusItem.mContentId = id;
			statusItem.mType = type;
			statusItem.mHasUpdate = true;
			// A value of -1 means the status had no earlier content; otherwise the old row is
			// deleted from the table that matches its old type.
			if (oldCtnId != -1) {
				try {
					Uri uri = Uri.withAppendedPath(1 == oldType ? SocialNetwork.Media.CONTENT_URI : SocialNetwork.SNSs.CONTENT_URI, String.valueOf(oldCtnId));
					resolver.delete(uri, null, null);
					if (1 == oldType) {
						// Media rows also lose their cached image; only the first entry found for
						// that content id with type 2 is removed.
						ArrayList<ImageCache> cacheList = SocialNetwork.ImgCache.getImageCache(resolver, oldCtnId, 2);
						if (cacheList.size() != 0) {
							SocialNetwork.ImgCache.removeImageCache(resolver, cacheList.get(0));
						}
					}
				} catch (Exception e) {
					Log.d(TAG, e.toString());
				}
			}
			ret = true;
		}
		statusItem.mLastCheck = System.currentTimeMillis();
		int updateResult = SocialNetwork.Status.updateRecord(resolver, statusItem);
		ret &= (updateResult == 1);
		return ret;
	} // refreshUpdates()
	
	/**
	 * Watches the upload table. Each change starts a thread that processes the new upload tasks;
	 * the threads take turns, so a task that one has taken is no longer new to the next.
	 */
	private class UploadHandler extends ContentObserver implements Runnable {
		ArrayList<Service>     mServiceActList;
		ArrayList<ServiceItem> mServiceInfoList;
		
		/**
		 * Shares the service's own list rather than a copy, so it sees the plug-ins left after
		 * initService.
		 */
		public UploadHandler(SNSService service) {
			super(new Handler());
			mServiceActList = service.getServiceList();
		} // UploadHandler()
		
		@Override
		public void onChange(boolean selfChange) {
			// Upload work runs on a new thread, off the Handler's thread that delivers change
			// callbacks.
			new Thread(this).start();
		} // onChange()
		
		@Override
		public synchronized void run() {
			Log.i(TAG, "file uploading...");
			ContentResolver resolver = getContentResolver();
			if (mServiceInfoList == null) {
				mServiceInfoList = SocialNetwork.Services.getServices(resolver);
			}
			
			ArrayList<UploadTask> uploadList = SocialNetwork.Upload.getNewUploadTasks(resolver);
			int uploadSize = uploadList.size();
			for (int uIdx = 0; uIdx < uploadSize; uIdx++) {
				Service service = null;
				UploadTask uploadTask = uploadList.get(uIdx);
				// Maps the task's service id to its registered row, then finds the loaded plug-in
				// by name.
				ServiceItem item = SocialNetwork.Services.getServiceById(resolver, uploadTask.mServiceId);
				int size;
				if (item != null) {
					size = mServiceActList.size();
					for (int idx = 0; idx < size; idx++) {
						ServiceItem info = mServiceActList.get(idx).getServiceInfo();
						if (item.mName.equals(info.mName)) {
							service = mServiceActList.get(idx);
							break;
						}
					}
				}
				// Content type 1 needs permission 2 and type 3 needs permission 3; other content
				// types are uploaded without a check.
				if ((service == null)
					|| ((uploadTask.mContentType == 1) && !service.hasPermission(2))
					|| ((uploadTask.mContentType == 3) && !service.hasPermission(3))) {
					// if there's no permission for uploading photo or updating status,
					// notify the user via status bar notification.
					int icon = R.drawable.icon;
					String name = getString(R.string.app_name);
					long when = System.currentTimeMillis();
					String title = getString(R.string.notification_title_publish);
					String description = getString(R.string.notification_permission_problem);
					// An unknown service has no permission page to open.
					Intent notificationIntent = new Intent(service == null ? null : service.getServiceInfo().mPermissions);
					PendingIntent contentIntent = PendingIntent.getActivity(SNSService.this, 0, notificationIntent, 0);
					Notification notification = new Notification(icon, name, when);
					notification.setLatestEventInfo(SNSService.this, title, description, contentIntent);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(NOTIFICATION_PUBLISH_PROBLEM, notification);
					continue;
				}
				Log.i(TAG, "Uploading...");
				SocialNetwork.Upload.setTaskStatus(resolver, uploadTask.mId, 256);
				
				int icon = R.drawable.icon;
				String name = SNSService.this.getString(R.string.app_name);
				long when = System.currentTimeMillis();
				String title = SNSService.this.getString(R.string.notification_uploading);
				String description = SNSService.this.getString(R.string.notification_uploading_desc, uploadTask.mContentTitle);
				Intent notificationIntent = new Intent(service.getServiceInfo().mPermissions);
				PendingIntent contentIntent = PendingIntent.getActivity(SNSService.this, 0, notificationIntent, 0);
				Notification notification = new Notification(icon, name, when);
				// FLAG_NO_CLEAR keeps the progress notice on screen until it is cancelled after
				// handleUploadTask returns.
				notification.flags = Notification.FLAG_NO_CLEAR;
				notification.setLatestEventInfo(SNSService.this, title, description, contentIntent);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(NOTIFICATION_UPLOADING, notification);
				
				int taskResult = service.handleUploadTask(item, uploadTask);
				
				notificationManager.cancel(NOTIFICATION_UPLOADING);
				
				// The final status ORs 0x200 with the plug-in's result, so a result of 1 gives
				// 0x201, replacing the 256 that was set before the upload.
				SocialNetwork.Upload.setTaskStatus(resolver, uploadTask.mId, 0x200 | taskResult);
				Log.i(TAG, "Uploaded");
			}
		} // run()
	} // class UploadHandler
	
	/**
	 * Binder returned by onBind; each call forwards to the matching method of the enclosing
	 * service.
	 */
	private final IService.Stub mBinder = new IService.Stub() {
		@Override
		public long getMonitorPeriod() throws RemoteException {
			return mCheckPeriod;
		}

		@Override
		public void forceRecheck() throws RemoteException {
			SNSService.this.forceRecheck();
		}

		@Override
		public void stopService() throws RemoteException {
			SNSService.this.stopService();
		}

		@Override
		public boolean hasPermission(String serviceName, int permission) throws RemoteException {
			return SNSService.this.hasPermission(serviceName, permission);
		}
	};
	
} // SNSService
