/*
 * Keeps an ordered list of live activities, oldest first, which the app uses as its own back
 * stack. push appends a new activity; when the activity is already present, it drops that entry
 * and everything above it, then re-adds the activity at the top. prune walks down from the top,
 * dropping null, finishing or disposed entries and trimming screens beyond maxSize, while keeping
 * startup screens. Pruning calls finishFromBackstack on each dropped activity except the resumed
 * one, whereas pop and remove only unlink.
 */
package com.torbera.NY511.controller;

import android.content.Intent;

import com.torbera.NY511.configobjects.Screen;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.LoginActivity;
import com.torbera.NY511.util.PyxisLog;

import java.util.ArrayList;

public class ScreenBackstack {

	private static final int DEFAULT_INIT_SIZE = 6;

	/**
	 * Returned by both contains overloads when nothing matches.
	 */
	public static final int INVALID = -1;

	private final ArrayList<BaseActivity> myList;

	/**
	 * Soft limit applied by prune. It also sets the list's initial capacity, but add is not
	 * bounded by it.
	 */
	private int maxSize;

	public ScreenBackstack() {
		this(DEFAULT_INIT_SIZE);
	}

	public ScreenBackstack(int size) {
		myList = new ArrayList<BaseActivity>(size);
		maxSize = size;
	}

	public synchronized void push(BaseActivity ba) {
		String msg = "null";
		if (ba != null) {
			msg = ba.toString();
		}
		// A null or finishing activity is never added. If it is already in the list, it and
		// everything above it are cut through prune(BaseActivity), which returns at once for null.
		if (ba == null || ba.isPyxisFinishing() || ba.isFinishing()) {
			PyxisLog.d("PyxisBackstack", "Not adding finished activity " + msg
					+ " to backstack");
			prune(ba);
		}
		else {
			final int pos = contains(ba);
			if (pos == INVALID) {
				PyxisLog.d("PyxisBackstack",
						"Pushing onto Backstack: " + ba.toString());
				myList.add(ba);
				prune();
			}
			else {
				PyxisLog.d("PyxisBackstack", "Push replaced "
						+ ba.hashCode() + " with " + ba.hashCode());
				// replacingActivity true also removes startup screens from pos upward. ba is
				// passed as the resumed activity, so it is unlinked without being finished before
				// being re-added.
				pruneFromPosition(pos, ba, true);
				myList.add(ba);
			}
			ba.resetAllAsyncImageControls();
			logSelf();
		}
	}

	/**
	 * Unlike peek, pop does not prune first, and it never finishes the removed activity.
	 */
	public synchronized BaseActivity pop() {
		BaseActivity ba = null;
		final int last = myList.size() - 1;
		if (last >= 0) {
			ba = myList.remove(last);
			PyxisLog.d("PyxisBackstack",
					"Popping Screen From Backstack: "
							+ (ba == null ? "null" : ba.toString()));
		}
		return ba;
	}

	public synchronized BaseActivity peek() {
		prune();
		BaseActivity ba = null;
		final int last = myList.size() - 1;
		if (last >= 0) {
			ba = myList.get(last);
		}
		return ba;
	}

	public void setMaxSize(int newSize) {
		maxSize = newSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Searches from the top, so the highest matching index is returned; matching uses equals.
	 */
	public synchronized int contains(BaseActivity ba) {
		int position = INVALID;
		for (int i = myList.size() - 1; i >= 0; i--) {
			BaseActivity temp = myList.get(i);
			if (temp != null && temp.equals(ba)) {
				position = i;
				break;
			}
		}
		return position;
	}

	public synchronized int contains(String tag) {
		int position = INVALID;
		for (int i = myList.size() - 1; i >= 0; i--) {
			BaseActivity temp = myList.get(i);
			// getActivityTag is dereferenced for every non-null entry, so it must not return null.
			if (temp != null && temp.getActivityTag().equals(tag)) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Finishes entries from the top down, then empties the list in all cases.
	 */
	public synchronized void clearAndFinish() {
		for (int i = myList.size() - 1; i >= 0; i--) {
			BaseActivity temp = myList.get(i);
			if (temp != null) {
				temp.finishFromBackstack();
			}
		}
		myList.clear();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (BaseActivity ba : myList) {
			sb.append("{");
			if (ba == null) {
				sb.append("null");
			}
			else {
				sb.append(ba.toString()).append(":");
				sb.append(ba.getBackstackDisplayInfo());
			}
			sb.append("}, ");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Walks from the top and removes every entry except a LoginActivity at index 0. For example,
	 * [Login, A, B] becomes [Login] with B and then A finished, while [A, Login] becomes empty.
	 */
	public void resetBackstackToLoginScreen() {
		for (int i = myList.size() - 1; myList.size() > 0 && i >= 0; i--) {
			BaseActivity ba = myList.get(i);
			if (i != 0 || !(ba instanceof LoginActivity)) {
				ba = myList.remove(i);
				PyxisLog.d("PyxisBackstack",
						"Removing Screen due to Backstack Reset: "
								+ ba.toString());
				if (ba != null) {
					PyxisLog.d("PyxisBackstack", "Finishing Pruned Screen: "
							+ ba.toString());
					ba.finishFromBackstack();
				}
			}
		}
	}

	public void logSelf() {
		PyxisLog.d("PyxisBackstack", "Backstack=" + toString());
	}

	/**
	 * The lowest match is used, so everything from the oldest activity with this tag upward is
	 * pruned and finished. Startup screens in that range survive unless restartActivities is true.
	 */
	public synchronized void pruneFromScreenTag(final String tag,
			final boolean restartActivities) {
		if (null == tag || 0 == tag.length()) {
			return;
		}
		boolean atLeastOne = false;
		int resIndex = 0;
		final int size = myList.size();
		for (int i = 0; i < size; i++) {
			BaseActivity ba = myList.get(i);
			if (null != ba && ba.getActivityTag().equals(tag)) {
				atLeastOne = true;
				resIndex = i;
				break;
			}
		}
		if (atLeastOne) {
			pruneFromPosition(resIndex, null, restartActivities);
		}
	}

	/**
	 * Finds the lowest activity whose screen names authScreenID as its authentication screen,
	 * flags its intent to clear UI data on resume, then prunes from it upward while keeping
	 * startup screens.
	 */
	public synchronized void pruneProtectedScreens(final int authScreenID) {
		String startScreenTag = null;
		for (int i = 0; i < myList.size(); i++) {
			BaseActivity ba = myList.get(i);
			if (null != ba) {
				Screen screen = ba.getScreenConfig();
				if (null != screen
						&& screen.getAuthenticationScreenID() == authScreenID) {
					startScreenTag = ba.getActivityTag();
					Intent intent = ba.getIntent();
					if (null != intent) {
						intent.putExtra("CLEAR_UI_DATA_ON_RESUME", true);
					}
					break;
				}
			}
		}
		if (null != startScreenTag) {
			pruneFromScreenTag(startScreenTag, false);
		}
	}

	/**
	 * Drops everything above the resumed activity, and the resumed activity too unless it is a
	 * startup screen. Activities above it are finished, but the resumed one is only unlinked.
	 */
	public synchronized void prune(BaseActivity resumed) {
		if (resumed == null) {
			return;
		}
		boolean atLeastOne = false;
		int resIndex = 0;
		final int size = myList.size();
		for (int i = 0; i < size; i++) {
			if (resumed.equals(myList.get(i))) {
				atLeastOne = true;
				resIndex = i;
				break;
			}
		}
		if (atLeastOne) {
			pruneFromPosition(resIndex, resumed, false);
		}
	}

	/**
	 * Works from the top down to resIndex. With replacingActivity false, startup screens in that
	 * range stay and null entries are removed. It ends with prune() so the size limit is applied.
	 */
	private synchronized void pruneFromPosition(final int resIndex,
			BaseActivity resumed, final boolean replacingActivity) {
		final int size = myList.size();
		if (resIndex < size) {
			for (int i = size - 1; i >= 0 && i >= resIndex; i--) {
				BaseActivity ba = myList.get(i);
				if (ba == null || !ba.isStartupScreen() || replacingActivity) {
					ba = myList.remove(i);
					PyxisLog.d("PyxisBackstack",
							"Popping Screen due to Backstack pruning: "
									+ ba.toString());
					if (ba != null && ba != resumed) {
						PyxisLog.d("PyxisBackstack",
								"Finishing Pruned Screen: " + ba.toString());
						ba.finishFromBackstack();
					}
				}
			}
		}
		prune();
	}

	/**
	 * count is the number of entries checked from the top, less those trimmed. Marked-for-death
	 * screens and screens not meant for the back stack are removed, but startup screens are always
	 * kept. A screen is trimmed for size only when count exceeds maxSize and i > 1. Example with
	 * maxSize 6 and ten plain screens: indexes 9 to 4 reach counts 1 to 6 and stay; indexes 3 and
	 * 2 each reach 7 and are finished and removed; indexes 1 and 0 stay, leaving eight.
	 */
	private synchronized void prune() {
		int count = 0;
		for (int i = myList.size() - 1; i >= 0; i--) {
			count++;
			BaseActivity ba = myList.get(i);
			if (ba == null || ba.isPyxisFinishing() || ba.isDisposed()) {
				PyxisLog.w("PyxisBackstack",
						"Removing null or finished reference: "
								+ (ba == null ? "null" : ba.toString())
								+ " from Backstack");
				myList.remove(i);
			}
			else {
				boolean removeThis = ba.isMarkedForDeath();
				final Screen config = ba.getScreenConfig();
				if (config != null) {
					// screens not meant for the backstack are removed
					removeThis |= !config.isAddToBackStack();
				}
				if (config == null) {
					removeThis |= i > 1 && count > maxSize ? true : false;
				}
				else if (config.isStartupScreen()) {
					removeThis = false;
				}
				else {
					removeThis |= i > 1 && count > maxSize ? true : false;
				}
				if (removeThis) {
					PyxisLog.d("PyxisBackstack",
							"Removing Screen From Backstack: " + ba.toString());
					ba.finishFromBackstack();
					myList.remove(i);
					count--;
				}
			}
		}
	}

	/**
	 * Only unlinks the activity; it is not finished.
	 */
	public synchronized void remove(BaseActivity baseActivity) {
		int pos = contains(baseActivity);
		if (pos != INVALID) {
			PyxisLog.d("PyxisBackstack",
					"Removing Backstack item in remove: "
							+ baseActivity.toString());
			myList.remove(pos);
		}
	}

	public synchronized int getSize() {
		return myList.size();
	}

	/**
	 * Returns the entry just below the given activity, or the top entry when the activity is not
	 * in the list.
	 */
	public BaseActivity getActivityBefore(BaseActivity activity) {
		BaseActivity ba;
		int pos = contains(activity);
		if (pos != INVALID) {
			ba = myList.get(pos - 1);
		}
		else {
			ba = myList.get(myList.size() - 1);
		}
		return ba;
	}
}
