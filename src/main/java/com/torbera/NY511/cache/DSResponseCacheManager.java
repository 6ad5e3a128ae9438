/*
 * Keeps data server responses for reuse: screen and login responses sit in per-id caches held in a
 * keyed registry, direct image responses share one image cache, and content-auth unlock times live
 * in a file-backed map. Callers reach the single instance through Instance(), whose constructor
 * builds the caches, starts a memory-pruning task every two seconds and sizes the image cache
 * through Init(). Reads go through getCachedResponse, which routes by request type and creates a
 * screen cache on first use; writes go through addCacheResponse, which first filters by the
 * request's cache policy. The login cache's id is kept in localAuthCacheKey so clearDataCache can
 * spare it and the local-auth clear methods can find it. The caches are static and are touched
 * both by callers and by the pruning task on the scheduled executor.
 */
package com.torbera.NY511.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;

import com.torbera.NY511.common.User;
import com.torbera.NY511.config.DBConfig;
import com.torbera.NY511.configobjects.AppProperty;
import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.constant.Enums.EClearDataPolicy;
import com.torbera.NY511.constant.Enums.ELocalAuthMode;
import com.torbera.NY511.constant.Enums.ERequestType;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.AsyncImageResponse;
import com.torbera.NY511.data.DataServerRequest;
import com.torbera.NY511.data.DataServerResponse;
import com.torbera.NY511.data.LoginResponse;
import com.torbera.NY511.data.MessageEnvelope;
import com.torbera.NY511.util.Profiler;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Singleton cache of data server responses.
 * Screen responses are kept in per screen caches, image responses in a
 * separate image cache, and a scheduled memory manager prunes the caches
 * when the process uses too much memory.
 */
public class DSResponseCacheManager {

	// Constants
	private static final String MAIN_CACHE = "#DSRCache#";

	private static final String IMAGE_CACHE = "#ImageCache#";
	/**
	 * Used by Init when the configured image cache depth is missing or below 1.
	 */
	private static final int IMAGE_CACHE_DEFAULT = 30;
	/**
	 * Any value above 0 enables image caching in addCacheResponse.
	 */
	private static final int IMAGE_MODE_DEFAULT = 1;

	static final String AUTHENSCREENS = "AUTHSCREENS";

	static final int SIZE_DEFAULT = 5;
	static final int LIFETIME_DEFAULT = 1;
	static final boolean PERSIST_DEFAULT = false;
	static final boolean ENCRYPT_DEFAULT = false;
	static final boolean AUTO_REFRESH_DEFAULT = false;
	/**
	 * Period in seconds between runs of MemoryManagerTask.
	 */
	private static final int MEMORY_MANAGER_TIMER = 2;

	// Member
	private static DSResponseCacheManager mySelf = null;

	private static ThreadSafeCache<CacheBase<DataServerResponse>> myCaches;
	private static ThreadSafeCache<DataServerResponse> myImageCache;

	// Map of authenticated content auth screens, keyed by screen id
	private static FileSystemCacheMap<String, ContentAuthScreen> myAuthenticatedScreens;

	private static Profiler myProfiler;

	/**
	 * Id of the login cache created by createCacheForLocalAuth; null until a login response is
	 * cached and again after either local-auth clear.
	 */
	private String localAuthCacheKey = null;

	/**
	 * Prunes caches when private dirty memory passes 90% of the padded heap class, aiming to free
	 * an estimate down to 60%. Example: a 64 MB memory class gives 64*1048576+4000000 = 71108864,
	 * so maxMemThreshold is 63997977 and minMemThreshold 42665318.
	 */
	public class MemoryManagerTask implements Runnable {

		private static final int KB_TO_B = 1025;
		private static final double MAX_THRESHOLD_PERC = 0.90;
		private static final double MIN_THRESHOLD_PERC = 0.60;
		private static final int MB_TO_B = 1024 * 1024;
		private static final int PADDING = 4000000;
		
		private int maxMemThreshold;
		private int minMemThreshold;
		private Debug.MemoryInfo memoryInfo;
		/**
		 * Memory reading from the last run that emptied everything without reaching the target;
		 * compared so GC is not forced again at an unchanged level.
		 */
		private int lastMemoryUsed;
		
		public MemoryManagerTask() {
			super();
			
			ActivityManager activityManager = (ActivityManager) AppController.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
			int heapSize = activityManager.getMemoryClass();
			maxMemThreshold = (int)((heapSize * MB_TO_B + PADDING) * MAX_THRESHOLD_PERC);			
			minMemThreshold = (int)((heapSize * MB_TO_B + PADDING) * MIN_THRESHOLD_PERC);
			
			memoryInfo = new Debug.MemoryInfo();
		}

		@Override
		public void run() {
			try {
				// Fills the reused memoryInfo object in place rather than allocating one per run.
				Debug.getMemoryInfo(memoryInfo);

				// takes kb to bytes and runs threshold check
				int memoryUsed = memoryInfo.getTotalPrivateDirty() * KB_TO_B;

				if (memoryUsed > maxMemThreshold) {

					// amount to free to get down to the minimum threshold
					int memToBeCleared = memoryUsed - minMemThreshold;

					int imageSize = myImageCache.size();
					// Images go first, oldest first, because they are dropped before any screen
					// cache is touched.
					String[] imageKeys = myImageCache.findOldestMembers(imageSize);
					
					for (int i = 0; i < imageSize; i++) {
						DataServerResponse dataServerResponse = myImageCache.remove(imageKeys[i]);

						// if removal was image, removes its pixel count
						if (dataServerResponse instanceof AsyncImageResponse) {
							Bitmap bitmap = ((AsyncImageResponse) dataServerResponse).getBitmap();

							if (bitmap != null) {
								// A bitmap is counted by its pixel count, e.g. 200x100 subtracts
								// 20000.
								memToBeCleared = memToBeCleared - (bitmap.getHeight() * bitmap.getWidth());
							}
						} else {
							// removes size of raw response
							byte[] rawResponse = dataServerResponse.getRawResponse();
							
							if (rawResponse != null) {
								// A raw response is counted at twice its byte length, e.g. 5000
								// bytes subtracts 10000.
								memToBeCleared = memToBeCleared - (rawResponse.length * 2);
							}
						}

						// when enough was freed,
						// prints message, forces GC and returns
						if (memToBeCleared <= 0) {
							PyxisLog.d("Pyxis", "Cache was pruned to free memory");
							
							System.gc();
							
							return;
						}
					}

					int cacheSize = myCaches.size();
					// Screen caches are dropped oldest first only after the image cache was fully
					// emptied without meeting the target.
					String[] keys = myCaches.findOldestMembers(cacheSize);
					
					for (int i = 0; i < cacheSize; i++) {
						// The cache leaves the registry before its entries are counted, so even a
						// partly emptied cache is gone and getOrCreateCache builds a fresh one on
						// its next use.
						CacheBase<DataServerResponse> cache = myCaches.remove(keys[i]);
								
						Set<String> keySet = cache.getKeySet();
						Iterator<String> keyIterator = keySet.iterator();

						while (keyIterator.hasNext()) {
							String key = keyIterator.next();
							DataServerResponse dataServerResponse =  cache.remove(key);

							// removes size of raw response
							byte[] rawResponse = dataServerResponse.getRawResponse();

							if (rawResponse != null) {
								memToBeCleared = memToBeCleared - (rawResponse.length * 2);
							}

							// when enough was freed,
							// prints message, forces GC and returns
							if (memToBeCleared <= 0) {
								PyxisLog.d("Pyxis", "Cache was pruned to free memory");
								
								System.gc();
								
								return;
							}
						}
					}
					
					// checks if memory used was same as previous run
					if (lastMemoryUsed != memoryUsed) {						
						PyxisLog.d("Pyxis", "Cache was pruned to free memory");
						
						lastMemoryUsed = memoryUsed;
						
						System.gc();
					}
				}
			} catch (Exception e) {
				// Exceptions are caught so one failed run does not stop the fixed-rate schedule.
				e.printStackTrace();
			}
		}
	}

	public static DSResponseCacheManager Instance() {
		if (mySelf == null)
			mySelf = new DSResponseCacheManager();
		
		return mySelf;
	}

	/**
	 * Constructor for the cache manager,
	 * we construct this as a singleton.
	 */
	private DSResponseCacheManager() {
		// Registry of per-screen and login caches keyed by cache id.
		myCaches = new ThreadSafeCache<CacheBase<DataServerResponse>>(MAIN_CACHE);
		myImageCache = new ThreadSafeCache<DataServerResponse>(IMAGE_CACHE);

		// Uses the same key string as AUTHENSCREENS for the file-backed map of unlocked screens.
		myAuthenticatedScreens = new FileSystemCacheMap<String, ContentAuthScreen>("AUTHSCREENS", false);

		// Profiler
		myProfiler = new Profiler();

		// Memory Manager Startup
		AppController.getPublicScheduledExecutor().scheduleAtFixedRate(new MemoryManagerTask(),0, MEMORY_MANAGER_TIMER, TimeUnit.SECONDS);

		// Runs after the image cache exists, because Init sets its maximum size.
		Init();
	}

	public boolean registerCache(CacheBase<DataServerResponse> cache) {
		boolean registered = false;

		if (cache != null && cache.getCacheKey() != null) {
			// Reports success only when the registry's put returns null for this key.
			registered = myCaches.put(cache) == null;
		} else {
			// Caches without a key are rejected and the method returns false.
			PyxisLog.e("Pyxis", "Register Cache called with null input.  Not adding");
		}

		return registered;
	}

	/**
	 * Returns the cache for the id, creating it if it does not exist yet.
	 * May return null if the cache can not be created.
	 */
	private ICache<DataServerResponse> getOrCreateCache(String cacheId,
			ERequestType type) {
		CacheBase<DataServerResponse> toReturn = myCaches.get(cacheId);
		// Missing caches are built and registered here, so even a read can register a new empty
		// cache.
		if (toReturn == null) {
			// we need to create it
			if (type == ERequestType.LOGIN) {
				toReturn = createCacheForLocalAuth(cacheId);
			} else {
				toReturn = createCacheForScreen(cacheId);
			}
		}

		return toReturn;
	}

	private CacheBase<DataServerResponse> createCacheForLocalAuth(String id) {
		// Remembering the id lets clearDataCache skip this cache and the local-auth clears remove
		// it.
		localAuthCacheKey = id;
		// Holds a single login response; its lifetime comes from app property 132 and it is always
		// encrypted and persisted.
		int maxSize = 1;
		int cacheItemLifetime = DBConfig.getInstance().getAppPropertyInt(132);
		boolean isAutoRefresh = AUTO_REFRESH_DEFAULT;

		boolean encrypt = true;

		CacheBase<DataServerResponse> toReturn = new PersistentCache<DataServerResponse>(
				id, maxSize, cacheItemLifetime, isAutoRefresh, encrypt);

		PyxisLog.d("Pyxis", "Registering Local Auth Persistant Cache.");

		registerCache(toReturn);

		return toReturn;
	}

	private CacheBase<DataServerResponse> createCacheForScreen(String id) {
		boolean isPersist = PERSIST_DEFAULT;

		int maxSize = SIZE_DEFAULT;
		int cacheItemLifetime = LIFETIME_DEFAULT;
		boolean isAutoRefresh = AUTO_REFRESH_DEFAULT;

		
		CacheBase<DataServerResponse> toReturn = null;
				
		// Only numeric ids map to a screen config; any other id gets no cache, so its responses
		// are neither served nor stored.
		if (Utilities.isInt(id)) {
			int intId = Utilities.IntValue(id);
			Screen screenConfig = null;
			
			// A missing or failing screen config leaves the defaults of 5 items, lifetime 1 and no
			// persistence.
			try {
				screenConfig = DBConfig.getInstance().getScreenConfig(intId);
			} catch (Exception e) {
				// Sometimes the screenConfig does not yet exist
			}
			
			// Is Encryption on   
			boolean encrypt = DBConfig.getInstance().getAppPropertyInt(AppProperty.ENCRYPT_DATA) > 0 ? true : false; 

			if (screenConfig != null) {
				maxSize = screenConfig.getCacheDepth();
				cacheItemLifetime = screenConfig.getCacheAge();
				isPersist = screenConfig.isPersistCache();
				isAutoRefresh = screenConfig.isCacheRefresh();
			}

			if (isPersist) {				
				// The screen's cache depth is passed as both size arguments of the hybrid cache.
				toReturn = new HybridPersistentCache<DataServerResponse>(id, maxSize, maxSize, cacheItemLifetime, isAutoRefresh, encrypt);

				PyxisLog.d("Pyxis", "Registering New Persistant Cache With id: " + toReturn.getCacheKey() + ", encryption = " + encrypt);
			} else {
				toReturn = new ThreadSafeCache<DataServerResponse>(id, maxSize, cacheItemLifetime, isAutoRefresh);

				PyxisLog.d("Pyxis", "Registering New Transient Cache With id: " + toReturn.getCacheKey());
			}
			
			registerCache(toReturn);

		} else {
			PyxisLog.w("Pyxis", "Tried to create a cache but don't know parameters: " + id);
			toReturn = null;
		}

		return toReturn;

	}

	/**
	 * Persists the cache if it supports it but leaves it registered; the result is always true.
	 */
	public boolean deregisterCache(String cacheId) {
		ICache<DataServerResponse> toRemove = getCache(cacheId);
		if (toRemove != null && toRemove instanceof IPersistableCache) {
			((IPersistableCache) toRemove).persist();
		}

		return true;
	}

	ICache<DataServerResponse> getCache(String cacheId) {
		ICache<DataServerResponse> cachedObj = null;

		// Unlike getOrCreateCache, this lookup never creates a cache.
		if (myCaches != null && myCaches.contains(cacheId)) {
			cachedObj = myCaches.get(cacheId);
		}

		return cachedObj;
	}

	/**
	 * Returns a cached response based on the input type and cache topic
	 * 
	 * @param cacheId
	 * @param type
	 * @param cacheKey
	 * @return a Cached DataServerResponse if there is one, else null
	 */
	public DataServerResponse getCachedResponse(String cacheId,
			ERequestType type, String cacheKey) {
		String operationId = "CacheGet:" + cacheKey;
		myProfiler.start(operationId);

		DataServerResponse toReturn = null;

		// DIRECT requests read the shared image cache by key and never create a screen cache.
		if (type == ERequestType.DIRECT) {
			toReturn = myImageCache.get(cacheKey);
		} else {

			ICache<DataServerResponse> screenCache = getOrCreateCache(cacheId,
					type);

			if (screenCache != null) {
				toReturn = screenCache.get(cacheKey);
			}
		}

		myProfiler.stop(operationId);
		// The profiler is stopped before logging, so the timing covers only the lookup and any
		// cache creation.
		PyxisLog.d("Pyxis", "Response was in Cache? - " + ((toReturn != null) ? true : false));
		myProfiler.logStats(operationId);

		return toReturn;
	}

	/**
	 * Looks up an async image by the hash of its URL
	 * 
	 * @param imageURL
	 * @return the cached response, or null
	 */
	public DataServerResponse getCachedAsyncImage(String imageURL) {
		// Finds an entry only if the image was stored under this same message hash.
		String hash = DataServerRequest.createMsgHash(imageURL);
		return myImageCache.get(hash);
	}

	/**
	 * Cache the response
	 * 
	 * @param envelope
	 */
	public void addCacheResponse(MessageEnvelope envelope) {
		DataServerResponse response = envelope.getDataServerResponse();
		DataServerRequest request = envelope.getDataServerRequest();

		// Profile Cache Put
		String operationId = "CachePut:" + request.getMessageDigest();
		myProfiler.start(operationId);

		// Core
		if (shouldKeepCachedData(request)) {
			// put in cache
			ERequestType type = request.getRequestType();
	
			if (type == ERequestType.DIRECT) {
				int imageCacheMode = IMAGE_MODE_DEFAULT;

				try {
					// A failed config read keeps the default mode 1, so images are still cached.
					imageCacheMode = DBConfig.getInstance().getAppPropertyInt(AppProperty.IMAGE_CACHING_MODE);
				} catch (Exception e) {
					PyxisLog.w("Pyxis", "Bad config, could not get image cache mode, defaulting to:" + IMAGE_MODE_DEFAULT);
				} 

				if (imageCacheMode > 0) {
					myImageCache.put(response);	
				}
			} else { 
				
				// Only MDM and LOGIN responses go to a screen cache; other non-DIRECT types pass
				// the filter but are not stored.
				if (type == ERequestType.MDM || type == ERequestType.LOGIN) {
					ICache<DataServerResponse> screenCache = getOrCreateCache(request
							.getScreenID(), request.getRequestType());
					if (screenCache != null)
						screenCache.put(response);
	
					if (type == ERequestType.LOGIN) {
						// Assumes every LOGIN response is a LoginResponse; a logout response is
						// stored without marking the user as cached for local auth.
						if (!((LoginResponse) response).isLogoutResponse())
							User.userIsCachedForLocalAuth(true);
					}
				}
			}
		}

		myProfiler.stop(operationId);
		PyxisLog.d("Pyxis", "Added response to Cache? - " + request.getMessageDigest() + ".");
		myProfiler.logStats(operationId);
	}

	/**
	 * Inspect the REQUEST to determine if we should store this response Filter
	 * out requests we can cache, do not care about
	 * 
	 * @param dsr
	 * @return
	 */
	private boolean shouldKeepCachedData(DataServerRequest dsr) {
		boolean keep = true;

		// Shared data requests are always kept, whatever their cache policy.
		if (!dsr.isSharedDataRequest()) {
			switch (dsr.getCachePolicy()) {

			case NO_CACHE:
				keep = false;
				break;

			default:
				break;
			}
		}

		return keep;
	}

	/**
	 * Remove all screen data held in the Cache
	 */
	public void clearDataCache() {
		// Every screen cache is emptied and unregistered except the login cache, and then the
		// image cache is emptied.
		for (CacheBase<DataServerResponse> cache : myCaches.getAll()) {
			String cacheKey = cache.getCacheKey();
			if (!isLocalAuthCache(cacheKey)) {
				cache.removeAll();
				myCaches.remove(cacheKey);
			}
		}
		myImageCache.removeAll();
	}

	/**
	 * Remove all Local Auth information from the cache, unless local auth is off.
	 */
	public void clearLocalAuthCache() {

		ELocalAuthMode localAuthMode = ELocalAuthMode.convert(DBConfig.getInstance().getAppPropertyString(AppProperty.LOCAL_AUTH_MODE));

		// When local auth is OFF nothing is removed and localAuthCacheKey is kept.
		if (localAuthMode != ELocalAuthMode.OFF) {
			if (localAuthCacheKey != null && myCaches.contains(localAuthCacheKey)) {
				CacheBase<DataServerResponse> localAuthCache = myCaches.remove(localAuthCacheKey);
				localAuthCache.removeAll();
			}

			// Also clears the stored auth preferences along with the cached login response.
			AppPreferences
					.getInstance("AuthPreference")
					.removeAllPreferences();

			localAuthCacheKey = null;			
		}		
	}

	/**
	 * Same removal as clearLocalAuthCache but without checking the local auth mode.
	 */
	public void forceResetLocalAuthCache() {
		if (localAuthCacheKey != null && myCaches.contains(localAuthCacheKey)) {
			CacheBase<DataServerResponse> localAuthCache = myCaches.remove(localAuthCacheKey);
			localAuthCache.removeAll();
		}

		AppPreferences.getInstance("AuthPreference").removeAllPreferences();

		localAuthCacheKey = null;
	}


	public void clearContentAuthScreens() {
		myAuthenticatedScreens.clear();
	}

	public void addAuthScreen(Integer protectingScreenID) {
		// Keys are the screen id as a string, and the entry starts its timeout at the current
		// time.
		myAuthenticatedScreens.put(Integer.toString(protectingScreenID), new ContentAuthScreen(protectingScreenID, new Date()));
	}

	/**
	 * Checks presence only; neither refreshes the timestamp nor checks the timeout.
	 */
	public boolean containsAuthScreenWithOutUpdate(int protectingScreen) {
		return myAuthenticatedScreens.containsKey(Integer.toString(protectingScreen));
	}

	/**
	 * 
	 * @param protectingScreenID
	 * @return true if the screen is authenticated and has not timed out
	 */
	public boolean containsAuthScreen(Integer protectingScreenID) {
		boolean contains = false;

		if (containsAuthScreenWithOutUpdate(protectingScreenID)) {
			// Timeout is sliding: every successful check moves the last-modified time to now.
			if (!hasAuthScreenTimedOut(protectingScreenID)) {
				// Update it in the cache
				ContentAuthScreen authScreen = myAuthenticatedScreens.get(Integer.toString(protectingScreenID));
				authScreen.setLastModifiedDate(new Date());
				// Put back after the change so the file-backed map stores the new time.
				myAuthenticatedScreens.put(Integer.toString(protectingScreenID), authScreen);

				contains = true;
			} else {
				// A timed-out screen clears the system cache with the CACHE policy instead of
				// removing just this entry, and false is returned.
				AppController.getInstance().clearSystemCache(EClearDataPolicy.CACHE);
			}
		}

		return contains;
	}

	public Integer removeAuthScreen(Integer protectingScreenID) {
		ContentAuthScreen authScreen = myAuthenticatedScreens
				.remove(Integer.toString(protectingScreenID));

		// Returns the id stored in the removed entry, or null when no entry existed.
		return authScreen != null ? Integer.valueOf(authScreen.getScreenID())
				: null;
	}

	public boolean isLocalAuthCache(String cacheKey) {
		return cacheKey != null && cacheKey.equals(localAuthCacheKey);
	}

	public String[] getAllCacheKeys() {
		return myCaches.getKeys();
	}

	public void Init() {
		int imageCacheSize = IMAGE_CACHE_DEFAULT;

		try {
			imageCacheSize = DBConfig.getInstance().getAppPropertyInt(AppProperty.IMAGE_CACHING_DEPTH);
		} catch (Exception e) {
			PyxisLog.w("Pyxis", "Bad config, could not set image cache size, defaulting to:" + IMAGE_CACHE_DEFAULT);
		}

		// Zero or negative depths fall back to 30.
		if (imageCacheSize < 1)
			imageCacheSize = IMAGE_CACHE_DEFAULT;

		myImageCache.setMaxSize(imageCacheSize);		
	}

	public boolean hasAuthScreenTimedOut(int protectingScreenID) {
		boolean timedOut = false;

		Screen screenConfig = DBConfig.getInstance().getScreenConfig(protectingScreenID);
		// Timeout is in minutes; 0 means an unlocked screen never times out.
		int timeout = screenConfig.getContentAuthTimeout();

		if (timeout != 0) {
			Calendar adjustedTime = new GregorianCalendar();
			// Cutoff is now minus the timeout, e.g. a 15 minute timeout and an entry last touched
			// 20 minutes ago lies before the cutoff, so it has timed out.
			adjustedTime.add(Calendar.MINUTE, timeout * -1);

			ContentAuthScreen authScreen = myAuthenticatedScreens.get(Integer.toString(protectingScreenID));
			// A screen with no entry is reported as not timed out.
			if (authScreen != null && authScreen.getLastModifiedDate().before(adjustedTime.getTime())) {
				timedOut = true;
			}
		}

		return timedOut;
	}
}
