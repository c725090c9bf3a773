/*
 * Repeatedly calls a ticker through a java.util.Timer, passing itself so the ticker can read the
 * id or stop it. Ticks run on the Timer's background thread, not on the caller's.
 */
package kros.device.rc.pk.library.helpers;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple execute timer.
 *
 */
public class PK4Timer {

    public interface IPK4TimerTicker {

        void onTick(PK4Timer timer);

    }

    private final long id;

    private final IPK4TimerTicker ticker;

    private final long delay;

    private Timer timer = null;

    public PK4Timer(long id, long delay, IPK4TimerTicker ticker) {
        this.id = id;
        this.delay = delay;
        this.ticker = ticker;
    }

    public long getId() {
        return id;
    }

    public void start() {
        // Calling start again while running does nothing, so it never schedules a second task.
        if (null != timer) {
            return;
        }

        timer = new Timer();

        // The first tick fires 1000 ms after start, then every delay ms; a delay of zero or less
        // makes schedule throw IllegalArgumentException.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ticker.onTick(PK4Timer.this);
            }
        }, 1000, delay);
    }

    public void stop() {
        if (null == timer) {
            return;
        }
        timer.cancel();
        // A cancelled Timer cannot schedule again, so the reference is dropped and the next start
        // builds a fresh one.
        timer = null;
    }

}
