/*
 * Starts the clock canvas and exits the application when the clock asks it to.
 */
package klock;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    private Klock clock;

    public void startApp() {

        clock = new Klock(this);
        Display.getDisplay(this).setCurrent(clock);
    }

    public void pauseApp() {
    }

    /**
     * Stops the clock's refresh thread before telling the platform the MIDlet is destroyed.
     */
    public void destroyApp(boolean unconditional) {
        clock.destroy();
        this.notifyDestroyed();
    }
}
