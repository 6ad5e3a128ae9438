/*
 * Runs a single background thread that queues outgoing data-server requests and starts them within
 * a small number of in-flight slots. submitRequest sorts each envelope by request type and
 * direction into the direct, user or upload waiting caches, or sends it at once, then wakes the
 * thread. runWorkerThread loops: waitForCanGo blocks on this object's monitor,
 * removeCompletedRequests frees slots, and fillUpPendingWithRequests moves envelopes into the
 * shared pending cache and starts CommWorkers, uploads first, then user, then direct requests.
 * setUploadSucceeded and setUploadFailed move upload envelopes between the waiting, failed and
 * succeeded caches, which getUploads and uploadStatusRecordsToDataTable turn into a status table.
 */
package com.torbera.NY511.communications;

import com.torbera.NY511.cache.CacheBase;
import com.torbera.NY511.cache.ICacheChangedListener;
import com.torbera.NY511.cache.PersistentCache;
import com.torbera.NY511.cache.ThreadSafeCache;
import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.ErrorMessage;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.configobjects.ViewConfig;
import com.torbera.NY511.constant.Constants;
import com.torbera.NY511.constant.Enums;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.data.DataServerRequest;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.data.UploadStatusRecord;
import com.torbera.NY511.datatable.DataTable;
import com.torbera.NY511.datatable.DataTableColumn;
import com.torbera.NY511.datatable.DataTableRow;
import com.torbera.NY511.ui.ScreenFlowManager;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

/**
 * As a cache change listener it registers on the three upload caches and forwards their changes to
 * one IUploadCacheListener; the ICommunicable callbacks it implements only log.
 */
public class CommManager extends Thread implements ICommunicable, ICacheChangedListener {
	private IUploadCacheListener myListener = null;
	/**
	 * Base number of in-flight slots; upload and user priorities may go userPendingElastic above
	 * it, so with nothing pending up to 5 of them can start.
	 */
	private int maxPending = 3;
	private int userPendingElastic = 2;
	private int maxWaiting = 20;
	private int maxFailed = 500;
	private int maxSucceeded = 500;
	private PersistentCache<MessageEnvelope> uploadFailed;
	private PersistentCache<MessageEnvelope> uploadWaiting;
	/**
	 * Built with maxWaiting when the field is initialised; init never rebuilds this cache or
	 * directWaiting, so the config values do not change their size.
	 */
	private ThreadSafeCache<MessageEnvelope> userWaiting = new ThreadSafeCache<MessageEnvelope>("USERWAITING", maxWaiting);
	private ThreadSafeCache<MessageEnvelope> directWaiting = new ThreadSafeCache<MessageEnvelope>("DIRECTWAITING", maxWaiting);
	/**
	 * Replaced in init by a cache sized with the configured maxSucceeded, keeping its entries.
	 */
	private ThreadSafeCache<MessageEnvelope> uploadSucceeded = new ThreadSafeCache<MessageEnvelope>("UPLOADSUCCEEDED", maxSucceeded);
	/**
	 * Capacity 500 is far above maxPending; the slot limit comes from the counts in
	 * fillUpPendingWithRequests, not from this cache's size.
	 */
	private final ThreadSafeCache<MessageEnvelope> pending = new ThreadSafeCache<MessageEnvelope>("PENDING", 500);

	/**
	 * The caller still has to call start() for the dispatch loop to run.
	 */
	public CommManager() {
		setName("CommManagerThread");
		init();
	}

	/**
	 * Safe to call again after construction: an upload cache that already exists is only rebuilt
	 * when its encryption flag differs from the config, and its non-null entries are copied
	 * across.
	 */
	public void init() {
		// Any positive ENCRYPT_DATA value turns encryption on for the persistent caches.
		boolean encrypt = DBConfig.getInstance().getAppPropertyInt(AppProperty.ENCRYPT_DATA) > 0 ? true : false;
		int uploadFailedCacheSize = DBConfig.getInstance().getAppPropertyInt(AppProperty.UPLOAD_FAILED_CACHE_SIZE);
		int uploadSucceededCacheSize = DBConfig.getInstance().getAppPropertyInt(AppProperty.UPLOAD_SUCCEEDED_CACHE_SIZE);

		// A zero or negative configured size keeps the current value, 500 by default.
		if (uploadFailedCacheSize > 0)
			maxFailed = uploadFailedCacheSize;

		if (uploadSucceededCacheSize > 0)
			maxSucceeded = uploadSucceededCacheSize;

		if (uploadWaiting != null) {
			if (uploadWaiting.isEncrypted() != encrypt) {
				PersistentCache<MessageEnvelope> oldCache = uploadWaiting;

				// Capacity is maxWaiting (20) whatever the config says; only the failed and
				// succeeded caches take configured sizes.
				uploadWaiting = new PersistentCache<MessageEnvelope>("UPLOADWAITING", maxWaiting, -1, false, encrypt);

				for (String key : oldCache.getKeySet()) {
					MessageEnvelope env = oldCache.get(key);

					if (env != null) {
						uploadWaiting.put(env);
					}
				}

				// Listeners are detached before the old cache is emptied, and every non-null entry
				// is already in the new cache.
				oldCache.clearChangeListeners();
				oldCache.removeAll();
			}
		} else {
			uploadWaiting = new PersistentCache<MessageEnvelope>("UPLOADWAITING", maxWaiting, -1, false, encrypt);
		}

		uploadWaiting.addChangeListener(this);

		if (uploadFailed != null) {
			if (uploadFailed.isEncrypted() != encrypt) {
				PersistentCache<MessageEnvelope> oldCache = uploadFailed;

				uploadFailed = new PersistentCache<MessageEnvelope>("UPLOADFAILED", maxFailed, -1, false, encrypt);

				for (String key : oldCache.getKeySet()) {
					MessageEnvelope env = oldCache.get(key);

					if (env != null) {
						uploadFailed.put(env);
					}
				}

				oldCache.clearChangeListeners();
				oldCache.removeAll();
			}
		} else {
			uploadFailed = new PersistentCache<MessageEnvelope>("UPLOADFAILED", maxFailed, -1, false, encrypt);
		}

		uploadFailed.addChangeListener(this);

		// The succeeded cache is always rebuilt so that a changed maxSucceeded takes effect; its
		// entries are carried over.
		ThreadSafeCache<MessageEnvelope> oldSucceededCache = uploadSucceeded;

		uploadSucceeded = new ThreadSafeCache<MessageEnvelope>("UPLOADSUCCEEDED", maxSucceeded);

		if (oldSucceededCache != null) {
			for (String key : oldSucceededCache.getKeySet()) {
				MessageEnvelope env = oldSucceededCache.get(key);

				if (env != null) {
					uploadSucceeded.put(env);
				}
			}

			oldSucceededCache.clearChangeListeners();
			oldSucceededCache.removeAll();
		}

		uploadSucceeded.addChangeListener(this);
	}

	/**
	 * Every call ends with a wake-up of the worker thread, even when the upload was sent
	 * synchronously here.
	 */
	public void submitRequest(MessageEnvelope envelope) {
		Enums.ERequestType type = envelope.getDataServerRequest().getRequestType();

		if (type == Enums.ERequestType.DIRECT) {
			directWaiting.put(envelope);
		} else if (isUploadRequest(envelope)) {
			// An ASYNC_UPLOAD, or a BEST_EFFORT upload with no connection, is reported to its
			// requestor as a success straight away and then parked in uploadWaiting for the worker
			// to send later; a BEST_EFFORT upload while online is sent on the calling thread.
			if ((type == Enums.ERequestType.ASYNC_UPLOAD) || ((type == Enums.ERequestType.BEST_EFFORT) && !Device.getInstance().isCommAvailable())) {
				ICommunicable requestor = envelope.getDataServerRequest().getRequestor();

				if ((requestor != null) && (!requestor.isDisposed())) {
					requestor.onDataResponseSuccess(envelope);
				}

				uploadWaiting.put(envelope);
			} else {
				handleSynchronousUploadRequest(envelope, false);
			}
		} else {
			// Everything that is neither DIRECT nor an upload goes to the user queue.
			userWaiting.put(envelope);
		}

		notifyCommMgr();
	}

	/**
	 * The attempt count is raised before the send; isCommManagerPending is true only when the
	 * envelope was already placed in pending by the worker loop.
	 */
	private void handleSynchronousUploadRequest(MessageEnvelope envelope, boolean isCommManagerPending) {
		CommWorker syncWorker = new CommWorker(envelope, this);

		envelope.incrementAttempts();
		syncWorker.executeRequest(isCommManagerPending);
	}

	private boolean isUploadRequest(MessageEnvelope envelope) {
		return envelope.getDataServerRequest().getDirection() == Enums.EDataDirection.UP;
	}

	/**
	 * notify needs this object's monitor, hence synchronized; it wakes the worker if it is blocked
	 * in waitForCanGo.
	 */
	public synchronized void notifyCommMgr() {
		this.notify();
	}

	@Override
	public void run() {
		runWorkerThread();
	}

	/**
	 * Uploads stay in uploadWaiting while in flight, so only those not in pending count, whereas
	 * direct and user requests leave their caches when started and any entry counts.
	 */
	public boolean areRequestsAvailableToBeSent() {
		// Check upload cache and pending requests for requests that aren't in
		// progress
		boolean areRemaining = false;

		for (String cacheKey : uploadWaiting.getKeySet()) {
			if (!pending.contains(cacheKey)) {
				areRemaining = true;
				break;
			}
		}

		if (!areRemaining && ((directWaiting.size() != 0) || (userWaiting.size() != 0))) {
			areRemaining = true;
		}

		return areRemaining;
	}

	public boolean areFailedOrPendingUploads() {
		return (uploadFailed.size() > 0) || areRequestsAvailableToBeSent();
	}

	/**
	 * Pending can hold more than maxPending because of the elastic slots, e.g. 4 pending gives -1
	 * and reports no space.
	 */
	public boolean isSpaceToSendRequests() {
		int numPendingCanTake = maxPending - pending.size();
		return numPendingCanTake > 0;
	}

	public synchronized void waitForCanGo(int started) {

		// There is no loop around wait. runWorkerThread re-checks on every pass, so an early
		// wake-up only costs an extra pass. Requests that returned while the worker was not
		// waiting (their notify was lost) free their slots first, or it would wait with none free.
		removeCompletedRequests();
		// The worker sleeps when there is nothing new to send, no free base slot, or no
		// connection; a notify from submitRequest, a retry, a pause or a finished request wakes
		// it.
		if (!areRequestsAvailableToBeSent() || (isSpaceToSendRequests() == false) || (Device.getInstance().isCommAvailable() == false)) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				PyxisLog.d("Pyxis", "Comm Manager forced awake");
			}
		}
	}

	/**
	 * Never returns; the order of the three fill calls sets priority, since each call sees the
	 * slots the earlier ones used.
	 */
	public void runWorkerThread() {
		int started = 0;

		while (true) {
			// Wait for space, then add to pending
			waitForCanGo(started);

			// Look at pending requests, remove completed
			removeCompletedRequests();
			started = 0;

			// Execute remaining in pending

			// First, look in the local upload cache
			int increment;
			
		    // Uploads are only started while the device reports a connection, but user and direct
		    // requests are started either way.
		    if (Device.getInstance().isCommAvailable())
		    {
		        increment = fillUpPendingWithRequests(uploadWaiting, Enums.EMessagePriority.UPLOAD);
		        started += increment;

                if (increment > 0)
                    PyxisLog.d("Pyxis", "Started " + increment + " upload requests");
		    }

		    // Then the user requests
		    increment = fillUpPendingWithRequests(userWaiting, Enums.EMessagePriority.USER);
		    started += increment;

			if (increment > 0)
				PyxisLog.d("Pyxis", "Started " + increment + " user requests");

			// Then the image requests
			increment = fillUpPendingWithRequests(directWaiting, Enums.EMessagePriority.BATCH_LIST);
			started += increment;

			if (increment > 0)
				PyxisLog.d("Pyxis", "Started " + increment + " image requests");

		}
	}

	// Note that cache is of type MessageEnvelope
	private synchronized int fillUpPendingWithRequests(CacheBase<MessageEnvelope> cache, Enums.EMessagePriority priority) {
		int numStarted = 0;
		// Find how many pending has for new requests
		int numPendingCanTake = maxPending - pending.size();

		// Allow extra requests for user and upload priorities
		if ((priority == Enums.EMessagePriority.USER) || (priority == Enums.EMessagePriority.UPLOAD)) {
			numPendingCanTake += userPendingElastic;
		}

		// Find how many we have
		int numWeHave = cache.size();
		// For example 1 pending, USER priority and 7 waiting gives min(3 - 1 + 2, 7) = 4 to start.
		int numToAdd = Math.min(numPendingCanTake, numWeHave);

		if (numToAdd > 0) {
			String[] strArray;
			if (priority == Enums.EMessagePriority.USER) {
				// User requests are served newest first; uploads and direct requests oldest first.
				strArray = cache.findNewestMembers(numToAdd);
			} else {
				// Uploads in flight stay in their cache, so every upload is listed and those
				// already pending are skipped below.
				strArray = cache.findOldestMembers(priority == Enums.EMessagePriority.UPLOAD ? numWeHave : numToAdd);
			}

			if (strArray != null) {
				for (int i = 0; i < strArray.length; i++) {
					String toRequest = strArray[i];

					// For uploads all waiting keys are listed, so the loop skips keys already
					// pending and stops starting new ones once numToAdd have started, e.g. 8
					// listed, 5 allowed.
					if ((toRequest != null) && (priority == Enums.EMessagePriority.UPLOAD) && ((numStarted >= numToAdd) || pending.contains(toRequest))) {
						continue;
					}

					if (toRequest != null) {
						MessageEnvelope envelope = cache.get(toRequest);

						// Uploads stay in their cache until they succeed or fail
						if (envelope == null || !isUploadRequest(envelope)) {
							// Non-upload entries leave their waiting cache when picked, and keys
							// whose envelope is gone are cleaned out too.
							cache.remove(toRequest);
						}

						if (envelope != null) {
							// Pending is looked up by cache key, so a second request for the same
							// key while the first has not returned is answered with an error
							// instead of being sent.
							MessageEnvelope alreadyPendingMsg = pending.get(envelope.getCacheKey());

							DataServerRequest alreadyPendingRequest = null;
							if (alreadyPendingMsg != null) {
								alreadyPendingRequest = alreadyPendingMsg.getDataServerRequest();
							}
							if (alreadyPendingMsg != null && alreadyPendingRequest != null && !alreadyPendingRequest.isLiveRequestReturned()) {
								PyxisLog.d("Pyxis", "Dropping duplicate request; another copy is already pending for: " + alreadyPendingMsg.getDataServerRequest().getLegacyURL());

								// A request with the same cache key is still in progress,
								// so this one is answered with a duplicate-request error.
								ErrorMessage error = new ErrorMessage(-5, AppController.getAppContext().getString(R.string.dup_request));
								// The duplicate is neither put in pending nor counted as started.
								envelope.getDataServerResponse().setError(error);
								ICommunicable requestor = envelope.getDataServerRequest().getRequestor();

								if (requestor != null) {
									requestor.onDataResponseError(envelope);
								}
							} else {
								pending.put(envelope); // put next waiting in
														// pending

								if ((envelope.isLocalData()) && (priority == Enums.EMessagePriority.UPLOAD)) {
									PyxisLog.i("Pyxis", "Starting Sync Request: " + envelope.getDataServerRequest().getLegacyURL());
									handleSynchronousUploadRequest(envelope, true);
								} else {
									PyxisLog.i("Pyxis", "Starting Async Request: " + envelope.getDataServerRequest().getLegacyURL());
									envelope.incrementAttempts();
									startRequest(envelope);
								}

								numStarted++;
							}
						}
					}
				}
			}
		}

		return numStarted;
	}

	/**
	 * Each asynchronous request gets its own CommWorker thread; the worker passes this manager so
	 * results can come back to it.
	 */
	private synchronized void startRequest(MessageEnvelope request) {
		CommWorker worker = new CommWorker(request, this);
		worker.start();
	}

	/*
	 * Removes handled requests from the pending queue
	 */
	private synchronized void removeCompletedRequests() {
		if (pending != null) {
			// Iterate through collection to see if we should remove any
			// completed requests from pending
			Set<String> keys = pending.getKeySet();
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				String key = it.next();
				MessageEnvelope envelope = pending.get(key);
				if ((envelope == null) || (envelope.getDataServerRequest().isLiveRequestReturned())) {
					PyxisLog.d("Pyxis", String.format("Removing completed request from pending queue. CacheKey=%s", key));
					it.remove();
				}
			}
		}
	}

	// error reported while this ICommunicable is not associated with any active request
	@Override
	public void onDataResponseError(MessageEnvelope envelope) {
		PyxisLog.w("Pyxis", "Unhandled Orphaned Data Response Error");
	}

	// data is received and uncompressed successfully while this ICommunicable is not associated with any active request
	@Override
	public void onDataResponseSuccess(MessageEnvelope envelope) {
		PyxisLog.w("Pyxis", "Unhandled Orphaned Data Response Success");
	}

	/**
	 * The envelope leaves the waiting and succeeded caches; it is reset and kept in uploadFailed
	 * only when it allows a retry, otherwise it is dropped from all upload caches.
	 */
	public synchronized void setUploadFailed(MessageEnvelope envelope) {
		if (isUploadRequest(envelope)) {
			if (uploadWaiting.contains(envelope.getCacheKey())) {
				uploadWaiting.remove(envelope.getCacheKey());
			}

			if (uploadSucceeded.contains(envelope.getCacheKey()))
				uploadSucceeded.remove(envelope.getCacheKey());

			envelope.setUploadCacheStateFailed();

			if (envelope.isRetryAfterFailure()) {
				envelope.reInitialize();
				uploadFailed.put(envelope);
			}

			ErrorMessage error = envelope.getDataServerResponse().getError();
			String errorMessage = null;

			if (error != null)
				errorMessage = String.valueOf(error.getErrorMessage());

			// Runs after the failed cache is updated, so the count shown includes this envelope
			// when it was kept.
			notifyUploadFailed(errorMessage);
		}
	}

	/**
	 * Clearing the failed entry covers a retried upload that now succeeds; the pending entry is
	 * freed later by removeCompletedRequests.
	 */
	public synchronized void setUploadSucceeded(MessageEnvelope envelope) {
		if (isUploadRequest(envelope)) {
			PyxisLog.w("Pyxis", "Upload Success!");

			if (uploadWaiting.contains(envelope.getCacheKey())) {
				uploadWaiting.remove(envelope.getCacheKey());
			}

			if (uploadFailed.contains(envelope.getCacheKey()))
				uploadFailed.remove(envelope.getCacheKey());

			envelope.setUploadCacheStateSucceeded();
			uploadSucceeded.put(envelope);
		}
	}

	@Override
	public synchronized boolean isDisposed() {
		return false;
	}

	/**
	 * Only wakes the worker so it re-checks its conditions.
	 */
	public void onApplicationPaused() {
		notifyCommMgr();
	}

	/**
	 * Holds one listener; a second call replaces the first.
	 */
	public void addUploadChangeListener(IUploadCacheListener listener) {
		myListener = listener;
	}

	public void clearUploadListener() {
		myListener = null;
	}

	@Override
	public void onCacheChanged() {
		if (myListener != null) {
			myListener.onUploadCacheChanged();
		}
	}

	/**
	 * Empties the three upload caches without undoing local data changes and without touching
	 * pending, unlike deleteAllUploads.
	 */
	public void clearUploadWaitingCache() {
		if (uploadWaiting != null)
			uploadWaiting.removeAll();
		if (uploadFailed != null)
			uploadFailed.removeAll();
		if (uploadSucceeded != null)
			uploadSucceeded.removeAll();
	}

	public synchronized void removeUpload(String cacheKey) {
		deleteUpload(cacheKey, false);
	}

	/**
	 * Local data is undone only for an envelope taken from uploadFailed, or from uploadWaiting
	 * when forceLocal is true; an upload already in flight is only marked not to retry, not
	 * stopped.
	 */
	public synchronized void deleteUpload(String cacheKey, boolean forceLocal) {
		MessageEnvelope uploadToRemove = null;

		if (uploadFailed.contains(cacheKey)) {
			uploadToRemove = uploadFailed.get(cacheKey);
			uploadFailed.remove(cacheKey);
		}

		if (uploadWaiting.contains(cacheKey)) {
			if (forceLocal)
				uploadToRemove = uploadWaiting.get(cacheKey);

			uploadWaiting.remove(cacheKey);
		}

		if (uploadSucceeded.contains(cacheKey)) {
			uploadSucceeded.remove(cacheKey);
		}

		if (pending.contains(cacheKey)) {
			MessageEnvelope envelope = pending.get(cacheKey);

			if (envelope != null) {
				if (isUploadRequest(envelope)) {
					envelope.setDontRetry();
				}
			}
		}

		// if local, undo the change made to local data
		if ((uploadToRemove != null) && uploadToRemove.isLocalData()) {
			// Needs the screen and view named by the request to exist in the config, because they
			// are used without a null check.
			Screen screenConfig = DBConfig.getInstance().getScreenConfig(Utilities.IntValue(uploadToRemove.getDataServerRequest().getScreenID()));
			ViewConfig viewConfig = screenConfig.getView(Utilities.IntValue(uploadToRemove.getDataServerRequest().getViewId()));
			List<BasicNameValuePair> postParams = uploadToRemove.getDataServerRequest().getPostParmeters();
			HashMap<String, String> data = new HashMap<String, String>();
			HashMap<String, String> params = new HashMap<String, String>();
			boolean isAdd = uploadToRemove.isAdd();

			// copy control values into hashmap, and strip _old from edit keys (if edit)
			for (BasicNameValuePair item : postParams) {
				String paramName = item.getName();

				// For an edit the values are swapped back, e.g. control 12 with 12=new and
				// 12_old=old gives data {12: old} and params {12_old: new}; names that are not
				// controls pass into params unchanged.
				if (!isAdd) {
					if (paramName.endsWith("_old")) {
						String controlID = paramName.replace("_old", "");
						data.put(controlID, item.getValue());
					} else {
						if (viewConfig.getControls().getItem(Utilities.IntValue(paramName)) != null) {
							String oldControlID = paramName + "_old";
							params.put(oldControlID, item.getValue());
						} else {
							params.put(item.getName(), item.getValue());
						}
					}
				} else {
					// For an add, control values go to data so the inserted row can be identified,
					// and the rest go to params.
					if (viewConfig.getControls().getItem(Utilities.IntValue(paramName)) != null) {
						data.put(paramName, item.getValue());
					} else {
						params.put(item.getName(), item.getValue());
					}
				}
			}

			DataServer.Instance().undoInsertOrUpdate(screenConfig, viewConfig, data, params);
		}
	}

	/**
	 * Passes forceLocal so local changes of both failed and waiting uploads are undone; succeeded
	 * uploads only need their list cleared.
	 */
	public synchronized void deleteAllUploads() {

		for (String cacheKey : uploadFailed.getKeySet()) {
			deleteUpload(cacheKey, true);
		}

		for (String cacheKey : uploadWaiting.getKeySet()) {
			deleteUpload(cacheKey, true);
		}

		uploadSucceeded.removeAll();
	}

	/**
	 * Does nothing when the key is not in uploadFailed.
	 */
	public synchronized void retryFailedUpload(String cacheKey) {
		if (uploadFailed.contains(cacheKey)) {
			MessageEnvelope envelope = uploadFailed.get(cacheKey);
			if (envelope != null) {
				uploadFailed.remove(cacheKey);
				// The envelope is moved back to waiting, and the worker is woken to send it.
				envelope.setUploadCacheStatePending();
				uploadWaiting.put(envelope);
				notifyCommMgr();
			}
		}
	}

	public synchronized void retryAllFailedUploads() {
		for (String key : uploadFailed.getKeySet()) {
			retryFailedUpload(key);
		}
	}

	/**
	 * Any state other than FAILED, PENDING or SUCCEEDED, including null, returns all three caches
	 * in that order.
	 */
	public synchronized ArrayList<UploadStatusRecord> getUploads(Enums.EUploadCacheState state) {
		ArrayList<UploadStatusRecord> result;
		CacheBase<MessageEnvelope> cache = null;

		if (state == Enums.EUploadCacheState.FAILED) {
			cache = uploadFailed;
		} else if (state == Enums.EUploadCacheState.PENDING) {
			cache = uploadWaiting;
		} else if (state == Enums.EUploadCacheState.SUCCEEDED) {
			cache = uploadSucceeded;
		}

		if (cache != null) {
			result = new ArrayList<UploadStatusRecord>(cache.size());

			for (String key : cache.getKeySet()) {
				MessageEnvelope env = cache.get(key);

				if (env != null) {
					result.add(new UploadStatusRecord(env));
				}
			}
		} else {
			result = new ArrayList<UploadStatusRecord>(uploadFailed.size() + uploadWaiting.size() + uploadSucceeded.size());

			for (String key : uploadFailed.getKeySet()) {
				MessageEnvelope env = uploadFailed.get(key);

				if (env != null) {
					result.add(new UploadStatusRecord(env));
				}
			}

			for (String key : uploadWaiting.getKeySet()) {
				MessageEnvelope env = uploadWaiting.get(key);

				if (env != null) {
					result.add(new UploadStatusRecord(env));
				}
			}
			
			for (String key : uploadSucceeded.getKeySet()) {
				MessageEnvelope env = uploadSucceeded.get(key);

				if (env != null) {
					result.add(new UploadStatusRecord(env));
				}
			}
		}

		return result;
	}

	/**
	 * Columns come from Constants.UPLD_STAT_NAMES; US_Icon holds an image index and is typed
	 * Byte[], every other column is a String.
	 */
	public final static DataTable uploadStatusRecordsToDataTable(ArrayList<UploadStatusRecord> uploadStatusList) {
		DataTable result = new DataTable();

		for (String name : Constants.UPLD_STAT_NAMES) {
			DataTableColumn col = result.newColumn();
			col.setName(name);
			if (name.equals("US_Icon")) {
				col.setDataType("Byte[]");
			} else {
				col.setDataType("String");
			}
		}

		for (UploadStatusRecord record : uploadStatusList) {
			if (record != null) {
				appendMessage(record, result);
			}
		}
		
		// Rows are ordered by the tick value of their last attempt, then that order is reversed.
		result.addSortColumn("US_Date_sort");
		result.reverseSort();
			
		return result;
	}

	/**
	 * Expects the table to already have the US_ columns made by uploadStatusRecordsToDataTable;
	 * the icon is added to the table's image list and the row stores its index.
	 */
	public final static void appendMessage(UploadStatusRecord record, DataTable table) {
		DataTableRow row = table.newRow();

		row.cellAtColumn("US_Status").setValue(String.valueOf(record.getStatus()));
		row.cellAtColumn("US_Attempts").setValue(String.valueOf(record.getAttemptCount()));
		row.cellAtColumn("US_Date").setValue(record.getLastAttemptTime());
		row.cellAtColumn("US_Date_sort").setValue(String.valueOf(record.getLastAttemptTimeInTicks()));
		row.cellAtColumn("US_Error").setValue(record.getErrorMessage());
		row.cellAtColumn("US_MessageID").setValue(record.getMessageID());
		row.cellAtColumn("US_Title").setValue(record.getScreenTitle());

		int index = table.addImage(record.getScreenIcon());
		row.cellAtColumn("US_Icon").setImageIndex(index);
	}

	/**
	 * When no activity is current the failure is not shown anywhere.
	 */
	private void notifyUploadFailed(String errorMessage) {
		BaseActivity currentActivity = ScreenFlowManager.getInstance().getCurrentActivity();

		if (currentActivity != null) {
			currentActivity.notifyUploadFailed(uploadFailed.size(), errorMessage);
		}
	}
}
