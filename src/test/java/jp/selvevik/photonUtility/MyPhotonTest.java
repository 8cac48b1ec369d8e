package jp.selvevik.photonUtility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Two players on the stand-in native library (no @Config: the JNI library loads in one sandbox per JVM). */
@RunWith(RobolectricTestRunner.class)
public class MyPhotonTest {
    private final List<String> events = new ArrayList<String>();

    // the owner gives the listener before onCreate, whose init() hands it on and starts the 100 ms pump
    private Probe player(final String name) {
        ActivityController<Probe> c = Robolectric.buildActivity(Probe.class);
        Probe p = c.get();
        p.mListner = p.new Listner() {
            public void startGame() { events.add(name + " start"); }
            public void serverError(int code) { events.add(name + " error " + code); }
            public void didReceiveData(byte[] data) { events.add(name + " got " + new String(data)); }
        };
        c.setup();
        p.create("", "", name, "game", "");
        p.joinRandom();
        return p;
    }

    // counts the pump's run() calls that reach the session after destroy()
    public static class Probe extends MyPhoton {
        /**
         * Volatile because destroy() and the pump's run() need not run on the same thread.
         */
        volatile boolean destroyed;
        int runsAfterDestroy;
        @Override public void destroy() { super.destroy(); destroyed = true; }
        @Override public void run() { if (destroyed) runsAfterDestroy++; super.run(); }
    }

    /**
     * Idles the main looper on each 20 ms pass so posted callbacks run. Fails after 10 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void twoPlayersMeetPlayExchangeDataAndOneLeaves() throws Exception {
        final Probe a = player("a");
        // Player a must be waiting in its room before b joins, so b joins a's room as player
        // number 1.
        waitFor(() -> a.getState() == MyPhoton.WaitingInRoom);
        final MyPhoton b = player("b");
        waitFor(() -> events.contains("a start") && events.contains("b start"));
        assertEquals(MyPhoton.Connected, a.getState());
        assertEquals(2, b.getConectedPeerNum());
        assertEquals(1, b.getMyNo());
        assertNotEquals(b.getPlayerID(0), b.getPlayerID(1));

        a.sendReliableDataToOthers("hello".getBytes());
        b.sendUnreliableDataToOthers("hi".getBytes());
        waitFor(() -> events.contains("b got hello") && events.contains("a got hi"));
        // Data goes to the others only: the sender never hears its own message.
        assertFalse(events.contains("a got hello"));

        a._destroy();   // leaves and finishes after 5 s
        // The real sleep lets the 5 s finish delay pass while nothing idles the main looper.
        // idleFor then runs every queued pump message, and none may reach the session after
        // destroy().
        Thread.sleep(5500);   // the pump's messages queue up meanwhile on the busy main thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(a.isFinishing());
        assertEquals(0, a.runsAfterDestroy);
        assertEquals(1, b.getConectedPeerNum());
        // The remaining player drops back to waiting, with itself as the only peer.
        assertEquals(MyPhoton.WaitingInRoom, b.getState());
    }
}
