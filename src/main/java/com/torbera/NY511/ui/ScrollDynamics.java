/*
 * Base class for scroll physics: setState sets the position, the velocity and the time stamp. Each
 * later update passes the time elapsed since then to onUpdate and stores the new stamp. The limits
 * default to the whole float range, so getDistanceToLimit stays 0 until a min or max is set.
 * setState has to come before the first update, or dt is counted from time 0.
 */
package com.torbera.NY511.ui;

/**
 * Position and velocity of a scrolled list between a min and a max position. Subclasses move the
 * state in onUpdate; update hands them the milliseconds passed since the last call.
 */
public abstract class ScrollDynamics {
	protected float mPosition;
	protected float mVelocity;
	protected float mMaxPosition = Float.MAX_VALUE;
	protected float mMinPosition = -Float.MAX_VALUE;
	private long mLastTime = 0;

	public void setState(float position, float velocity, long now) {
		mVelocity = velocity;
		mPosition = position;
		mLastTime = now;
	}

	public float getPosition() {
		return mPosition;
	}

	public float getVelocity() {
		return mVelocity;
	}

	public void setMaxPosition(float maxPosition) {
		mMaxPosition = maxPosition;
	}

	public void setMinPosition(float minPosition) {
		mMinPosition = minPosition;
	}

	public void update(long now) {
		// The stamp is stored after onUpdate, so a subclass sees the full gap since the previous
		// call.
		onUpdate((int) (now - mLastTime));
		mLastTime = now;
	}

	/**
	 * 0 inside the limits; past the max the (negative) distance back to it, below the min the
	 * (positive) distance up to it.
	 */
	protected float getDistanceToLimit() {
		float distance = 0;
		// Example: max 100 and position 130 give -30; min 0 and position -20 give 20.
		if (mPosition > mMaxPosition) {
			distance = mMaxPosition - mPosition;
		} else if (mPosition < mMinPosition) {
			distance = mMinPosition - mPosition;
		}
		return distance;
	}

	/**
	 * @param dt milliseconds since the last update
	 */
	protected abstract void onUpdate(int dt);
}
