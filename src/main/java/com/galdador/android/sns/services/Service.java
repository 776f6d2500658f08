/*
 * Contract for each network plug-in: SNSService creates implementations by reflection and calls
 * init before registering them, then polls getStatusInfo, resolves ids with getUserID and passes
 * uploads to handleUploadTask.
 */
package com.galdador.android.sns.services;

import android.content.Context;

import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.StatusItem;
import com.galdador.android.sns.UploadTask;

import java.util.HashMap;

public interface Service {
	public ServiceItem getServiceInfo();
	public boolean init(Context context);
	public HashMap<String, Object> getStatusInfo(StatusItem item);
	public int handleUploadTask(ServiceItem item, UploadTask task);
	public String getUserID(String account);
	public boolean hasPermission(int permission);
} // interface Service
