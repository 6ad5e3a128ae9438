/*
 * Times named tasks and, when memory tracking is configured, counts the bytes the current thread
 * allocated between start and stop, then reports through PyxisLog. For each name, callers run
 * start, then stop, then logStats. Every method returns at once unless
 * PyxisLog.isPerformanceLoggable is true. A static counter shared by all instances turns
 * process-wide allocation counting on when the first profiler is built and off when the last one
 * is finalized.
 */
package com.torbera.NY511.util;

import android.os.Debug;
import android.os.SystemClock;

import com.torbera.NY511.config.BaseConfig;

import java.util.HashMap;

public class Profiler {
	public static final String LOG_TAG = "Profiler";
	private static final Object lock = new Object();
	/**
	 * Counts live profilers and is guarded by lock; it decides which instance starts and which
	 * stops the allocation counter.
	 */
	private static int profilerCount = 0;
	private boolean MEMORY_ENABLED;
	
	private HashMap<Integer, Task> map;
	
	public Profiler() {
		map = new HashMap<Integer, Task>(2);
		MEMORY_ENABLED = BaseConfig.isMemoryTrackingEnabled();
		synchronized (lock) {
			if(profilerCount == 0) {
				if(MEMORY_ENABLED)
					Debug.startAllocCounting();
			}
			profilerCount++;
		}
	}
	
	public void start(String task) {
		if(!PyxisLog.isPerformanceLoggable())
			return;
		
		// Tasks are keyed by the hashCode of their name, so calling start again on a name reuses
		// its entry and restarts its clock.
		Task t = map.get(task.hashCode());
		if(t == null) {
			t = new Task(task);
			map.put(task.hashCode(), t);
		}
		
		if(MEMORY_ENABLED)
			t.startMem = Debug.getThreadAllocSize();
		t.startTime = SystemClock.elapsedRealtime();
	}
	
	public void stop(String task) {
		if(!PyxisLog.isPerformanceLoggable())
			return;
		
		long time = SystemClock.elapsedRealtime();
		long mem = 0;
		
		// With memory tracking off, both readings stay 0, so usedMem reports 0.
		if(MEMORY_ENABLED)
			mem = Debug.getThreadAllocSize();
		
		Task t = map.get(task.hashCode());
		// Calling stop on a name that was never started does nothing.
		if(t != null) {
			t.elapsedTime = time - t.startTime;
			t.usedMem = mem - t.startMem;
			t.finished = true;
		}
	}
	
	public void logStats(String task) {
		if(!PyxisLog.isPerformanceLoggable())
			return;
		
		Task t = map.get(task.hashCode());
		if(t == null) {
			PyxisLog.e(LOG_TAG, "No such task: \"" + task + "\"");
		}
		else {
			PyxisLog.d(LOG_TAG, t.toString());
			// Only finished tasks are removed after logging, so a task that is still running can
			// be logged again after it stops.
			if(t.finished)
				map.remove(task.hashCode());
		}
	}
	
	public void logAllStats() {
		if(!PyxisLog.isPerformanceLoggable())
			return;
		
		for(Task task : map.values()) {
			PyxisLog.d(LOG_TAG, task.toString());
		}
	}
	
	@Override
	protected void finalize() {
		synchronized (lock) {
			// Only the last profiler to be finalized stops the counting, which pairs with the
			// first profiler starting it.
			if(profilerCount == 1 && MEMORY_ENABLED) {
				Debug.stopAllocCounting();
			}
			profilerCount--;
		}
	}
	
	public class Task {
		private final String taskName;
		private long startTime;
		private long elapsedTime;
		private long startMem;
		private long usedMem;
		private boolean finished;
		
		public Task (String taskName) {
			this.taskName = taskName;
			finished = false;
		}
		
		public boolean isFinished() {
			return finished;
		}
		
		@Override
		public String toString() {
			return "Executed \"" + taskName + "\" in " + 
				   elapsedTime + " ms" +
				   " and with " + usedMem + " bytes of memory";
		}
	}
}
