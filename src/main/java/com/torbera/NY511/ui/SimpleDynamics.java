/*
 * Advances a scroll position by velocity on each update; on reaching a limit it snaps to that
 * limit and stops, otherwise velocity is multiplied by the friction factor.
 */
package com.torbera.NY511.ui;

public class SimpleDynamics extends ScrollDynamics {
    private float mFrictionFactor;

    public SimpleDynamics(float frictionFactor) {
        mFrictionFactor = frictionFactor;
    }

    @Override
    protected void onUpdate(int dt) {
        mPosition += mVelocity * dt / 1000.0f;
        float dist = getDistanceToLimit();
        if (dist != 0.0f) {
            mVelocity = 0;
            if (dist < 0) {
                mPosition = mMaxPosition;
            } else {
                mPosition = mMinPosition;
            }
        } else {
            mVelocity *= mFrictionFactor;
        }
    }
}
