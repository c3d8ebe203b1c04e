package com.valnetia.lagunatalpopuler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the cache's worker services: each handles its requests one after another on its worker
 * thread and replies with local broadcasts named <class name>.broadcast.<event>. One that is
 * started as a foreground service shows a notification while it runs.
 */
abstract class CacheFileService extends IntentService {

	private final boolean foreground;

	CacheFileService(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(foreground) {
			startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
					.setContentTitle(getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOnlyAlertOnce(true)
					.build());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if(foreground) {
			stopForeground(true);
		}
		super.onDestroy();
	}

	/** Replies with the request's extras. */
	final void reply(String event, Intent request) {
		Intent intent = new Intent(getClass().getName() + ".broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
