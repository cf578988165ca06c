package klock;

import static org.junit.Assert.assertFalse;

import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Chooses Exit in a running Klock, as the host does, in a JVM of its own. */
public class QuitTest {

    @Test
    public void exitEndsMidletAndRefreshThread() throws InterruptedException {
        // This test ends the MIDlet, so it starts its own host.
        Klock clock = KlockTest.start();
        List<Thread> threads = KlockTest.refreshThreads();
        assertFalse(threads.isEmpty());

        MIDletBridge.getMIDletAccess().getDisplayAccess()
                .commandAction(new Command("Exit", Command.EXIT, 1), clock);

        // Checked straight after commandAction, so Exit must end the MIDlet before that call
        // returns.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
        for (Thread t : threads) {
            // Each thread gets up to 6 seconds to leave its loop.
            t.join(6000);
            assertFalse("refresh thread still running", t.isAlive());
        }
    }
}
