/*
 * Drives DzTimer, WorkThread and ProcessIntent under Robolectric's paused main looper, where
 * posted work runs only when the test idles the looper, so each step of time can be checked
 * exactly. The timer case counts ticks as time moves forward and shows that cancel stops any run
 * still waiting. The broadcast case sends from a work thread and waits on a latch, then shows that
 * nothing arrives until the main looper runs. After that each registered handler gets the message
 * once, in the order registered.
 */
package com.syrovia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Timers on the main thread, work threads and the in-process broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonThreadsTest {

    @Test
    public void timerRunsAfterItsDelayAndStopsWhenCancelled() {
        final int[] ticks = {0};
        // One-element arrays let the anonymous runnable reach the counter and the timer it
        // cancels.
        final DzTimer[] timer = new DzTimer[1];
        // The register pages count down this way: start(0), then repost every second until cancel.
        timer[0] = new DzTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
                // The third tick cancels instead of posting again, which ends the chain.
                if (ticks[0] == 3) timer[0].cancel();
                else timer[0].postDelayed(this, 1000);
            }
        });
        // start(0) only posts the first tick; it runs when the looper is idled.
        timer[0].start(0);
        assertEquals(0, ticks[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ticks[0]);
        // 999 ms is just short of the 1000 ms delay of the second tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, ticks[0]);
        // Ticks two and three run within the ten seconds, and nothing follows the third, so the
        // count stays at 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, ticks[0]);

        // The splash fallback: a started timer that is cancelled never fires.
        final int[] fired = {0};
        DzTimer fallback = new DzTimer(() -> fired[0]++);
        fallback.start(15000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14999));
        // Cancelled 1 ms before its 15000 ms delay ends; the next second would otherwise have
        // fired it.
        fallback.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, fired[0]);
    }

    @Test
    public void broadcastReachesEachRegisteredHandlerOnItsThread() throws Exception {
        final List<String> received = new ArrayList<>();
        Handler a = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add("a" + msg.what + msg.obj + msg.arg1);
            }
        };
        Handler b = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add("b" + msg.what + msg.obj + msg.arg1);
            }
        };
        ProcessIntent pi = new ProcessIntent();
        pi.registerReceiver(a);
        // Registering a second time adds nothing, so a still gets only one copy of each message.
        pi.registerReceiver(a);
        pi.registerReceiver(b);
        assertTrue(pi.isReceiverRegistered(b));

        // Sent from a work thread, delivered on the main thread.
        final CountDownLatch done = new CountDownLatch(1);
        new WorkThread() {
            @Override
            public void loop() {
                pi.sendBroadcast(1, "x");
                done.countDown();
            }
        }.start(4);
        // The latch shows that the send returned on the work thread, yet nothing has arrived while
        // the main looper is paused.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // obj carries the x, and arg1 is 0 when no number is given.
        assertEquals(List.of("a1x0", "b1x0"), received);

        received.clear();
        pi.unregisterReceiver(a);
        // The 5 arrives as arg1, and obj stays null.
        pi.sendBroadcast(2, 5, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("b2null5"), received);

        received.clear();
        // After every receiver is removed, a send reaches no one and b no longer counts as
        // registered.
        pi.unregisterAllReceiver();
        pi.sendBroadcast(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        assertFalse(pi.isReceiverRegistered(b));
    }
}
