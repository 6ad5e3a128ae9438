package com.torbera.NY511.cache;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.User;
import com.torbera.NY511.communications.ICommunicable;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.ImageResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.util.Profiler;
import com.torbera.NY511.util.PyxisLog;

import java.util.Vector;

public class CacheMaintenanceService extends Service {
	
	private static final String TASK_NAME = "CacheServiceTask";
	/**
	 * Milliseconds per hour: 60 × 60 × 1000.
	 */
	private static final int HRS_TO_MS = 3600000;
	
	private Profiler myProfiler;

	@Override
	public IBinder onBind(Intent intent) {
		// This is a started service only; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate() {
		myProfiler = new Profiler();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Clear the caches on a separate thread; the service is not restarted if killed.
		ClearCaches runnable = new ClearCaches();
		Thread thread = new Thread(runnable, "CacheClearThread");
		
		thread.start();
		return START_NOT_STICKY;
	}

	private class ClearCaches implements Runnable {
		@Override
		public void run() {			
			
			boolean stopBackgroundServicesAfterRun = false;

			myProfiler.start(TASK_NAME);
			try {
				// Only run when communication is available, the user is authenticated
				// and background communication is allowed.
				if (Device.getInstance().isCommAvailable() &&
					User.Current().isAuthenticated() &&
					Device.getInstance().isBackgroundCommAllowed()) {

					// If services are not running now, stop them again after the update.
					if (! AppController.getInstance().areServicesRunning()) {
						stopBackgroundServicesAfterRun = true;
					}

					// Ticks at which a screen was last started
					long lastStartTicks = ScreenFlowManager.getInstance().getLastStartTicks();

					updateCaches(stopBackgroundServicesAfterRun);

					// Stop services in the background if they were not running before clearing the cache.
					if (stopBackgroundServicesAfterRun) {
						AppController.getInstance().stopServicesConditionally(lastStartTicks);
					}

				}
			} catch (Exception e) {
				PyxisLog.e("Pyxis", "Error in Cache Service!\n" + e);
			} finally {
				// Runs even when the checks fail or an error is thrown, so the service always
				// stops itself after one pass.
				finishSevice();
			}
		}
				
		protected void updateCaches(boolean isInBackground) {
			int cachesLookedAt = 0;
			int itemsRemoved = 0;
			int itemsRequested = 0;
			DSResponseCacheManager cacheMgr = DSResponseCacheManager.Instance();
			ICommunicable listener = new BackgroundResponseListener();
			mainloop: for (String screen : cacheMgr.getAllCacheKeys()) {
				ICache<DataServerResponse> cache = cacheMgr.getCache(screen);
				if (cache == null) { // skip caches that could not be loaded
					continue mainloop;
				}
				cachesLookedAt++;
				int cacheAge = cache.getMaxAge();
				if (cacheAge > 0) {
					// The cast makes the multiply long. 24 hours is 86,400,000 ms, and an int
					// product would overflow past about 596 hours.
					long deleteOlderThanAge = System.currentTimeMillis() - (HRS_TO_MS * (long) cacheAge);
					int startSize = cache.size();
					Vector<DataServerResponse> responses = cache.deleteOlderThan(deleteOlderThanAge);
					// This is counted by the change in size, so removals in either refresh mode
					// are included. The total accumulates across all caches.
					itemsRemoved += (startSize - cache.size());
					if (itemsRemoved > 0) {
						if (cacheMgr.isLocalAuthCache(screen)) {
							cacheMgr.forceResetLocalAuthCache();
						}
					}
					if (responses != null && responses.size() > 0) {
						PyxisLog.d("Pyxis", "Re-requesting: " + responses.size() + " requests.");
						itemsRequested += responses.size();
					}
					for (DataServerResponse response : responses) {
						if (response != null) {
							// Each re-request reuses the original service, parameters and headers,
							// and images are flagged by response type. The shared listener
							// deregisters the screen's cache on success.
							DataServer.Instance().requestDataForCache(Enums.ECacheType.AUTO_REFRESH, true, response.getRequestService(), response.getRequestParams(), response.getRequestHeaders(), response.isSharedDataRequest(), (response instanceof ImageResponse), listener);
						}
					}
				} /* else do not check, cache stays forever */
			}// end for each response
			String msg = String.format("Service Complete: Inspected %1$d caches, deleted %2$d entries, re-requested %3$d items",cachesLookedAt, itemsRemoved, itemsRequested);
			PyxisLog.d("Pyxis", msg);
		}
	}
	
	/**
	 * This class is needed to be able to deregister the responses once they have
	 * been received.
	 */
	static class BackgroundResponseListener implements ICommunicable {
		@Override public synchronized boolean isDisposed() { return false; }
		
		@Override
		public void onDataResponseError(MessageEnvelope envelope) {
			// keep old response in the background cache
		}

		@Override
		public void onDataResponseSuccess(MessageEnvelope envelope) {
			// On success the cache for the request's screen ID is deregistered.
			DSResponseCacheManager.Instance().deregisterCache(envelope.getDataServerRequest().getScreenID());
		}		
	}
	
	
	private void finishSevice() {
		myProfiler.stop(TASK_NAME);
		myProfiler.logAllStats();
		stopSelf();
	}
}
