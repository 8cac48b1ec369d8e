package jp.selvevik.photonUtility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
    private MyPhoton player(final String name) {
        ActivityController<MyPhoton> c = Robolectric.buildActivity(MyPhoton.class);
        MyPhoton p = c.get();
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
        final MyPhoton a = player("a");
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
        assertFalse(events.contains("a got hello"));

        a._destroy();   // leaves and finishes after 5 s
        waitFor(() -> a.isFinishing());
        assertEquals(1, b.getConectedPeerNum());
        assertEquals(MyPhoton.WaitingInRoom, b.getState());
    }
}
