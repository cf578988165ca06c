/*
 * Launches the MIDlet once for the whole class and shares the Klock it shows through a static
 * field. The face test paints the clock into an offscreen image and checks pixels at the hour
 * marks and along the hour hand. The thread test finds threads whose stack includes Klock.run and
 * expects each one to be in a timed sleep. The rotate test checks the size of the square that
 * rotate returns and which of its pixels are opaque. QuitTest also uses start and refreshThreads.
 */
package klock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no display, as the host does, and checks the face, the
 * refresh thread and rotate.
 */
public class KlockTest {

    /**
     * Colours carry no alpha, so pixels read back are masked with 0xFFFFFF before they are
     * compared with these.
     */
    private static final int BLUE = 0x0000FF;
    private static final int RED = 0xFF0000;
    private static final int WHITE = 0xFFFFFF;

    private static Klock clock;

    /** Starts klock.Midlet in the host and waits for the Klock it shows. */
    static Klock start() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "klock.Midlet"});
        // Polls up to 100 times, 50 ms apart, so the MIDlet has about five seconds to show a Klock
        // before the test fails.
        for (int i = 0; i < 100; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof Midlet) {
                Displayable current = Display.getDisplay(midlet).getCurrent();
                if (current instanceof Klock) {
                    return (Klock) current;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Midlet did not show a Klock");
    }

    /** Threads that are inside Klock.run. */
    static List<Thread> refreshThreads() {
        List<Thread> found = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // A thread is added once for each matching frame, so a thread with run on its
                // stack twice would appear twice.
                if (e.getClassName().equals(Klock.class.getName()) && e.getMethodName().equals("run")) {
                    found.add(t);
                }
            }
        }
        return found;
    }

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        clock = start();
    }

    @Test
    public void faceShowsDigitsDotsAndHandAtCurrentTime() {
        int w = clock.getWidth();
        int h = clock.getHeight();
        Image screen = Image.createImage(w, h);
        clock.paint(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        int cx = w / 2;
        int cy = h / 2;

        // The top-left corner must show the blue background.
        assertEquals(BLUE, rgb[0] & 0xFFFFFF);
        for (int hour = 0; hour < 12; hour++) {
            // Each hour is 30 degrees, and the marks sit 50 pixels from the centre; y is
            // subtracted because screen y grows downward. For example, hour 3 gives a = 90
            // degrees, so the mark is at (cx + 50, cy), and because 3 % 3 == 0 it must be white.
            double a = Math.toRadians(hour * 30);
            int x = (int) Math.round(cx + 50 * Math.sin(a));
            int y = (int) Math.round(cy - 50 * Math.cos(a));
            int expected = hour % 3 == 0 ? WHITE : RED;
            assertEquals("hour mark " + hour, expected, rgb[y * w + x] & 0xFFFFFF);
        }

        Calendar now = Calendar.getInstance();
        // The hour hand turns 30 degrees per hour (0 to 11) plus half a degree per minute, so 4:30
        // gives 135 degrees. The point 30 pixels out along that angle must have white nearby, and
        // its mirror through the centre must not.
        double a = Math.toRadians(now.get(Calendar.HOUR) * 30 + now.get(Calendar.MINUTE) * 0.5);
        int dx = (int) Math.round(30 * Math.sin(a));
        int dy = (int) Math.round(-30 * Math.cos(a));
        assertTrue("hand along the time", whiteNear(rgb, w, cx + dx, cy + dy));
        assertFalse("hand opposite the time", whiteNear(rgb, w, cx - dx, cy - dy));
    }

    private static boolean whiteNear(int[] rgb, int w, int x, int y) {
        // Searches the 5 by 5 square centred on (x, y), so the hand may miss the exact point by up
        // to 2 pixels.
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                if ((rgb[(y + j) * w + x + i] & 0xFFFFFF) == WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void refreshThreadSleepsInItsLoop() throws InterruptedException {
        // Gives the refresh loop time to reach its sleep, because TIMED_WAITING only holds while a
        // thread is inside a timed sleep or wait.
        Thread.sleep(200);
        List<Thread> threads = refreshThreads();
        assertFalse("no thread in Klock.run", threads.isEmpty());
        for (Thread t : threads) {
            assertEquals(Thread.State.TIMED_WAITING, t.getState());
        }
    }

    @Test
    public void rotateKeepsPivotAtCentre() {
        int[] white = new int[11 * 50];
        Arrays.fill(white, 0xFFFFFFFF);
        Image arrow = Image.createRGBImage(white, 11, 50, true);
        // For the pivot (5, 50) on the 11 by 50 arrow, dr = (int) sqrt(2525) = 50, which is the
        // distance to the far top corner. The output must be a square of side 101 with the pivot
        // at (dr, dr).
        int dr = (int) Math.sqrt(5 * 5 + 50 * 50);

        // -90 turns the arrow from pointing up to pointing right; 0 leaves it pointing up.
        Image right = clock.rotate(arrow, 5, 50, -90, new int[2]);
        Image up = clock.rotate(arrow, 5, 50, 0, new int[2]);
        for (Image out : new Image[] {right, up}) {
            assertEquals(2 * dr + 1, out.getWidth());
            assertEquals(2 * dr + 1, out.getHeight());
        }
        // After -90 the arrow lies right of centre, so (80, 50) is opaque while the points above
        // and to the left are clear.
        assertTrue(opaque(right, dr + 30, dr));
        assertFalse(opaque(right, dr, dr - 30));
        assertFalse(opaque(right, dr - 30, dr));
        assertTrue(opaque(up, dr, dr - 30));
        assertFalse(opaque(up, dr, dr + 30));

        // About its top-left corner the arrow hangs down, so -90 turns it to point left.
        Image left = clock.rotate(arrow, 0, 0, -90, new int[2]);
        // far = (int) sqrt(2501) = 50, so (20, 55) lies left of the pivot and just below it.
        int far = (int) Math.sqrt(10 * 10 + 49 * 49);
        assertTrue(opaque(left, far - 30, far + 5));
    }

    private static boolean opaque(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The top byte is alpha, and any non-zero value counts as opaque.
        return (pixel[0] >>> 24) != 0;
    }
}
