/*
 * Turns a start value, end value and initial velocity into a motion profile that stops at the
 * target, then replays it as position and velocity over time. start turns the move into a
 * non-negative distance along the direction of travel, flips the velocity to match, and passes
 * both to computeProfile. computeProfile picks a one-, two- or three-stage velocity shape and
 * fills the shared stage fields. position and velocityAt read those fields stage by stage.
 * getInterpolation maps the distance back onto the start–end scale and records the time, so
 * getVelocity reflects the last getInterpolation call.
 */
package app.motion;

import androidx.constraintlayout.motion.widget.MotionInterpolator;

public class MotionStopInterpolator extends MotionInterpolator {

    private static final int TYPE_CRUISE  = 1; // single stage
    private static final int TYPE_DECEL   = 2; // two stages
    private static final int TYPE_NORMAL  = 3; // three stages

    /**
     * Set by start when the end lies below the start; outputs are then mirrored around startPos.
     */
    private boolean reversed = false;

    private float peakVel;     // velocity at the end of the first stage
    private float endVel;      // velocity at the end of the second stage

    private float accel;       // initial velocity
    private float startPos;    // start position

    /**
     * Duration of the first stage; the later stage durations count from its end.
     */
    private float accelTime;

    private float cruiseTime;
    private float decelTime;
    private float accelDist;
    /**
     * Distance reached at the end of the second stage; decelTime and posAfterAccel are only read
     * for TYPE_NORMAL.
     */
    private float posAtDecel;

    private int phaseType;
    private float posAfterAccel; // final position

    /**
     * Time last passed to getInterpolation; it stays 0 until that first call, so getVelocity then
     * reports the initial velocity.
     */
    private float inputTime;

    /**
     * Integrates the piecewise-linear velocity: each stage adds its start speed times elapsed
     * time, plus half the speed change times elapsed time squared over the stage duration. E.g.
     * accel 0, peakVel 2 and accelTime 1 give position(1) = 2*1/2 = 1. Past the last stage it
     * holds the final distance.
     */
    private float position(float v) {
        if (v <= accelTime) {
            return v * accel + (peakVel - accel) * v * v / (accelTime * 2.0F);
        }
        if (phaseType == TYPE_CRUISE) {
            return accelDist;
        }
        // second stage
        float t2 = v - accelTime;
        if (t2 < cruiseTime) {
            return accelDist + t2 * peakVel + (endVel - peakVel) * t2 * t2 / (cruiseTime * 2.0F);
        }
        if (phaseType == TYPE_DECEL) {
            return posAtDecel;
        }
        // third stage
        float t4 = t2 - cruiseTime;
        if (t4 < decelTime) {
            return posAtDecel + t4 * endVel - endVel * t4 * t4 / (decelTime * 2.0F);
        }
        return posAfterAccel;
    }

    private void computeProfile(float initVel, float distance, float maxDecel, float maxVel, float maxTime) {
        // Zero velocity would divide by zero in the stop-only and cruise branches, so it is nudged
        // to a tiny forward speed.
        if (initVel == 0.0F) {
            initVel = 0.0001F;
        }
        accel = initVel;
        float timeToStop = initVel / maxDecel;
        // Braking distance at maxDecel is v²/(2a): v 4 and a 2 give 2 s and 4 units.
        float distToStop = timeToStop * initVel / 2.0F;

        if (initVel < 0.0F) {
            // Peak speed p at which accelerating from initVel and then braking at maxDecel
            // together cover distance, with p² = a·d + v²/2; maxTime is not consulted on this
            // path.
            float peakVelSq = (float) Math.sqrt((distance - -initVel / maxDecel * initVel / 2.0F) * maxDecel);
            if (peakVelSq < maxVel) {
                // reverse, two stages
                phaseType = TYPE_DECEL;
                accel = initVel;
                peakVel = peakVelSq;
                endVel = 0.0F;
                accelTime = (peakVelSq - initVel) / maxDecel;
                cruiseTime = peakVelSq / maxDecel;
                accelDist = (initVel + peakVelSq) * accelTime / 2.0F;
                posAtDecel = distance;
                posAfterAccel = distance;
                return;
            }
            // normal
            phaseType = TYPE_NORMAL;
            accel = initVel;
            peakVel = maxVel;
            endVel = maxVel;
            float at = (maxVel - initVel) / maxDecel;
            accelTime = at;
            float dt = maxVel / maxDecel;
            decelTime = dt;
            float ad = (initVel + maxVel) * at / 2.0F;
            float decelDist = dt * maxVel / 2.0F;
            cruiseTime = (distance - ad - decelDist) / maxVel;
            accelDist = ad;
            posAtDecel = distance - decelDist;
            posAfterAccel = distance;
            return;
        }

        // forward
        if (distToStop >= distance) {
            // stop-only
            phaseType = TYPE_CRUISE;
            // Already too close to brake at maxDecel, so the speed falls linearly to zero over
            // exactly distance, taking 2d/v; v 4 and d 3 give 1.5 s.
            accel = initVel;
            peakVel = 0.0F;
            accelDist = distance;
            accelTime = (distance * 2.0F) / initVel;
            return;
        }

        float remDist = distance - distToStop;
        float remTime = remDist / initVel;

        // Coasting at initVel and then braking fits within maxTime: v 4, a 2 and d 10 coast 6
        // units in 1.5 s, then brake for 2 s, so this is chosen when maxTime exceeds 3.5.
        if (remTime + timeToStop < maxTime) {
            // cruise then decel
            phaseType = TYPE_DECEL;
            accel = initVel;
            peakVel = initVel;
            endVel = 0.0F;
            accelDist = remDist;
            posAtDecel = distance;
            accelTime = remTime;
            cruiseTime = timeToStop;
            return;
        }

        // Same triangular peak as in the reverse case; v near 0, a 2 and d 4 give p ≈ 2.83, with
        // about 1.41 s up and 1.41 s down.
        float peakVelSq = (float) Math.sqrt(((maxDecel * distance) + (initVel * initVel / 2.0F)));
        float at = (peakVelSq - initVel) / maxDecel;
        accelTime = at;
        float ct = peakVelSq / maxDecel;
        cruiseTime = ct;

        if (peakVelSq < maxVel) {
            // accelerate then decelerate
            phaseType = TYPE_DECEL;
            accel = initVel;
            peakVel = peakVelSq;
            endVel = 0.0F;
            accelTime = at;
            cruiseTime = ct;
            accelDist = (initVel + peakVelSq) * at / 2.0F;
            posAtDecel = distance;
            return;
        }

        // normal
        phaseType = TYPE_NORMAL;
        // The peak would exceed maxVel, so speed is capped at maxVel and the remainder is cruised;
        // v 0, a 2, maxVel 2 and d 10 give 1 s up (1 unit), 4 s at speed (8 units) and 1 s down (1
        // unit).
        accel = initVel;
        peakVel = maxVel;
        endVel = maxVel;
        float at2 = (maxVel - initVel) / maxDecel;
        accelTime = at2;
        float dt = maxVel / maxDecel;
        decelTime = dt;
        float ad = (initVel + maxVel) * at2 / 2.0F;
        float decelDist = dt * maxVel / 2.0F;
        cruiseTime = (distance - ad - decelDist) / maxVel;
        accelDist = ad;
        posAtDecel = distance - decelDist;
        posAfterAccel = distance;
    }

    @Override
    public float getVelocity() {
        // The sign flip reports velocity on the start–end scale.
        float vel = velocityAt(inputTime);
        float result;
        if (reversed) {
            result = -vel;
        } else {
            result = vel;
        }
        return result;
    }

    public void start(float startValue, float endValue, float velocity, float maxTime, float maxAccel, float maxVelocity) {
        startPos = startValue;
        boolean rev;
        // Equal values count as forward, giving a zero distance.
        if (startValue > endValue) {
            rev = true;
        } else {
            rev = false;
        }
        reversed = rev;
        if (rev) {
            // E.g. start 10, end 4 and velocity -3 become computeProfile(3, 6, ...).
            computeProfile(-velocity, startValue - endValue, maxAccel, maxVelocity, maxTime);
        } else {
            computeProfile(velocity, endValue - startValue, maxAccel, maxVelocity, maxTime);
        }
    }

    /**
     * Derivative of position, stage by stage; it returns 0 once the profile has stopped.
     */
    public float velocityAt(float v) {
        if (v <= accelTime) {
            return accel + (peakVel - accel) * v / accelTime;
        }
        if (phaseType == TYPE_CRUISE) {
            return 0.0F;
        }
        v -= accelTime;
        if (v < cruiseTime) {
            return peakVel + (endVel - peakVel) * v / cruiseTime;
        }
        if (phaseType == TYPE_DECEL) {
            return 0.0F;
        }
        v -= cruiseTime;
        if (v < decelTime) {
            return endVel - (v * endVel) / decelTime;
        }
        return 0.0F;
    }

    /**
     * Treats its argument as elapsed time in the units of the velocities given to start, and
     * returns an absolute value between start and end rather than a 0–1 fraction.
     */
    @Override
    public float getInterpolation(float inputTime) {
        float pos = position(inputTime);
        this.inputTime = inputTime;
        if (reversed) {
            return startPos - pos;
        }
        return startPos + pos;
    }
}
