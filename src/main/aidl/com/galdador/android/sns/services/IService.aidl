package com.galdador.android.sns.services;

/**
 * Binder interface of SNSService.
 */
interface IService {
	long getMonitorPeriod();
	void forceRecheck();
	void stopService();
	boolean hasPermission(String serviceName, int permission);
}
