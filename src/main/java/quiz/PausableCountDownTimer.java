/*
 * A countdown that can be stopped and continued without losing time, driven by a Handler on the
 * main looper. resume fixes an endTime on the elapsedRealtime clock, and the tick runnable
 * recomputes the time left from it each run, so a late tick never adds drift. pause saves the time
 * left into remaining, and the next resume sets a new endTime from it. cancel and running out set
 * ended, after which resume does nothing.
 */
package quiz;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The simulation's countdown: created paused, started and continued by resume, stopped by pause
 * or cancel. onTick and onFinish run on the main thread. isFinished is true whenever the countdown
 * is not ticking (not started yet, paused, cancelled or run out).
 */
public abstract class PausableCountDownTimer {

    private final long interval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While stopped, this is the time left; while running it is updated only when a tick runs.
     */
    private long remaining;
    private long endTime;
    private boolean running;
    // cancelled or run out: resume no longer starts it
    private boolean ended;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            // Worked example: with 60000 ms at start and a pause after 15500 ms, remaining is
            // 44500; resuming at a clock of 100000 sets endTime to 144500.
            remaining = endTime - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                remaining = 0;
                running = false;
                ended = true;
                onFinish();
            } else {
                onTick(remaining);
                // The delay never goes past the end, so with an interval of 1000 and 300 ms left
                // the next run comes after 300 ms and calls onFinish on time.
                handler.postDelayed(this, Math.min(interval, remaining));
            }
        }
    };

    public PausableCountDownTimer(long millisInFuture, long countDownInterval) {
        this.remaining = millisInFuture;
        this.interval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /** Starts or continues the countdown; a cancelled or run-out timer stays stopped. */
    public void resume() {
        // A second resume while running returns at once, so the tick is never posted twice.
        if (running || ended)
            return;
        running = true;
        endTime = SystemClock.elapsedRealtime() + remaining;
        // post, not postDelayed, so onTick fires at once with the full time left.
        handler.post(tick);
    }

    /** Stops the countdown and keeps the time left; throws when it is not ticking. */
    public void pause() {
        if (!running)
            throw new IllegalStateException("timer not running");
        running = false;
        handler.removeCallbacks(tick);
        // Clamped to 0, so a pause just after the end time keeps 0 instead of a negative value.
        remaining = Math.max(0, endTime - SystemClock.elapsedRealtime());
    }

    public void cancel() {
        running = false;
        ended = true;
        // Removing the callback stops the ticks at once, and ended keeps resume from starting the
        // timer again.
        handler.removeCallbacks(tick);
    }

    public boolean isFinished() {
        // Also true before the first resume and while paused, not only at the end.
        return !running;
    }

    public long getRemainingMillis() {
        if (running)
            return Math.max(0, endTime - SystemClock.elapsedRealtime());
        return remaining;
    }
}
