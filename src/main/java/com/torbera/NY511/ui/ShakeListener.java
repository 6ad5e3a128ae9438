package com.torbera.NY511.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.torbera.NY511.util.PyxisLog;

/**
 * Reports a shake when, on any axis, the last five accelerometer samples swing around their mean
 * with at least three counted changes and a peak above 0.82 G.
 */
public class ShakeListener implements SensorEventListener {

    // Gravitational constant.
    private static float G = 9.81f;

    // How many dimensions.
    private static int DIMENSIONS = 3;

    // Minimum force to record a shake in any direction.
    private static float MIN_SHAKE_FORCE = 0.58f * G;

    // Minimum peak force in one dimension over the saved events.
    private static float MIN_ABS_FORCE = 0.82f * G;

    // Minimum number of reversals required before becoming shakey.
    private static int MIN_NUM_REVERSALS = 3;

    // How many sensor events to save.
    private static int EVENT_BACKSIZE = 5;

    // Minimum quickest allowed time between shakes (milliseconds)
    private static int QUICKEST_ALLOWED_SHAKE = 5000;

    private int numSignChanges;
    private int lastPositionAdded = -1;
    private int pos;
    private float val;
    private int sign;
    private int prevSign;
    private float mean;
    private float maxForce;
    private long lastShakeTime;
    private int eventIndex;
    private int dimension;
    private Long time;

    private float[][] forces = new float[EVENT_BACKSIZE][DIMENSIONS];
    float[] totalForDimension = new float[DIMENSIONS];

    protected ShakeReceiver callBack;

    public ShakeListener(ShakeReceiver cb) {
        callBack = cb;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The time check comes first and short-circuits, so samples arriving within 5000 ms of the
     * last shake are not stored. Timestamps are in nanoseconds and are divided down to
     * milliseconds.
     */
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // check sensor type
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // keep time
            time = event.timestamp / 1000000L;

            // enough time has passed and there's enough data
            if (lastShakeTime + QUICKEST_ALLOWED_SHAKE <= time && addEvents(event.values) && isShakeEvent()) {
                lastShakeTime = time;

                PyxisLog.d("Pyxis", "Shake registered");
                // Clears the history so old samples cannot count toward the next shake.
                zeroValues();

                if (callBack != null) {
                    // trigger a change
                    callBack.onShake();

                }
            }

        }

    }

    private synchronized void zeroValues() {
        for (dimension = 0; dimension < DIMENSIONS; dimension++) {
            totalForDimension[dimension] = 0;
            for (eventIndex = 0; eventIndex < EVENT_BACKSIZE; eventIndex++) {
                forces[eventIndex][dimension] = 0;
            }
        }
        lastPositionAdded = -1;
    }

    private synchronized boolean isShakeEvent() {
        // count pos -> neg and neg -> pos reversals
        for (dimension = 0; dimension < DIMENSIONS; dimension++) {
            prevSign = 0;
            numSignChanges = 0;
            sign = 0;
            maxForce = 0;
            // Divides by five even before five samples exist, so unfilled slots count as zeros.
            mean = totalForDimension[dimension] / EVENT_BACKSIZE;

            for (eventIndex = 0; eventIndex < EVENT_BACKSIZE; eventIndex++) {

                // implicitly rotates the array, i.e, no worries, mean is order-independent
                // also, start just after the last event so samples are visited in time order
                pos = (eventIndex + lastPositionAdded + 1) % EVENT_BACKSIZE;
                // With lastPositionAdded 3, this visits slots 4, 0, 1, 2, 3: oldest first, newest
                // last.
                val = forces[pos][dimension] - mean;

                // set current sign
                sign = (val < 0) ? -1 : 1;

                // just work with absolute values now...
                val = Math.abs(val);

                // set max
                maxForce = Math.max(maxForce, val);

                // if not big enough in this direction, don't count the sign change
                if (val > MIN_SHAKE_FORCE) {
                    // found a reversal
                    if (sign != prevSign) {
                        // prevSign starts at 0, so the first strong sample counts as a change.
                        // Signs +, -, + give 3.
                        numSignChanges++;
                        prevSign = sign;
                    }
                }
            }

            // determine if the event is a shake
            if (maxForce > MIN_ABS_FORCE && numSignChanges >= MIN_NUM_REVERSALS)
                return true;
        }

        // default
        return false;
    }

    // adds the event to the ongoing history, whether we should check for it should
    // be based on time, but not this method
    private synchronized boolean addEvents(float[] values) {
        boolean ret = false;
        if (values != null) {

            lastPositionAdded++;
            // The ring index runs 0 to 4. After zeroValues, the next sample goes to slot 0.
            lastPositionAdded %= EVENT_BACKSIZE;

            for (dimension = 0; dimension < DIMENSIONS && dimension < values.length; dimension++) {

                // Subtracting the overwritten sample keeps the total equal to the sum of the
                // buffer.
                totalForDimension[dimension] -= forces[lastPositionAdded][dimension];
                forces[lastPositionAdded][dimension] = values[dimension];
                totalForDimension[dimension] += values[dimension];

                // calc mean
                mean = totalForDimension[dimension] / EVENT_BACKSIZE;

                // if the difference is significant enough, count it (returning true)
                if (Math.abs(values[dimension] - mean) > MIN_SHAKE_FORCE) {
                    // One axis far enough from its mean is enough to let isShakeEvent run.
                    ret = true;
                }
            }
        }
        return ret;
    }

}
