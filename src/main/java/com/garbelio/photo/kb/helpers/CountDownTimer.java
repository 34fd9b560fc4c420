package com.garbelio.photo.kb.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread that can be paused and resumed. onTick is called every
 * countDownInterval until the time runs out, then onFinish once.
 */
public abstract class CountDownTimer {

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    /**
     * Bound to the main looper, so onTick and onFinish run on the main thread whichever thread
     * built the timer.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private long mStopTimeInFuture;
    private long mMillisLeft;
    private boolean mRunning;
    private boolean mFinished;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Time left is measured against the clock, not counted in ticks, so late ticks do not
            // push back the end.
            long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                mRunning = false;
                mFinished = true;
                onFinish();
            } else {
                onTick(millisLeft);
                // The last wait is cut short to land on the end. With 2500 ms left and an interval
                // of 1000: ticks at 2500, 1500 and 500, then finish 500 ms later.
                mHandler.postDelayed(this, Math.min(millisLeft, mCountdownInterval));
            }
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final CountDownTimer start() {
        // Drops a pending tick so a restart never runs two tick chains.
        mHandler.removeCallbacks(mTick);
        mMillisLeft = mMillisInFuture;
        // Cleared so resume below starts even if the timer was running.
        mRunning = false;
        mFinished = false;
        resume();
        return this;
    }

    /**
     * Stops the countdown and keeps the time left for resume.
     */
    public final void pause() {
        if (mRunning) {
            mHandler.removeCallbacks(mTick);
            // A pause after the end time, before the final tick ran, keeps 0. A later resume then
            // finishes at once.
            mMillisLeft = Math.max(0, mStopTimeInFuture - SystemClock.elapsedRealtime());
            mRunning = false;
        }
    }

    /**
     * Goes on from the time left at pause. Does nothing while running or once finished.
     */
    public final void resume() {
        if (!mRunning && !mFinished) {
            mRunning = true;
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisLeft;
            // Posted, not run here, so the first onTick comes on a later turn of the main loop.
            mHandler.post(mTick);
        }
    }
}
