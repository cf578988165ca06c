/*
 * Draws an analogue clock face on a canvas with a single rotating hand and redraws it from the
 * system time every five seconds. The constructor loads the images, precomputes the twelve face
 * positions and starts a background thread; that thread refreshes the shared Calendar and requests
 * repaints, while paint reads the Calendar to place the hand. The hand image is rotated pixel by
 * pixel about its bottom-middle pivot by rotate. Any command hands control back to the Midlet,
 * which stops the thread through destroy.
 */
package klock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Klock extends Canvas implements CommandListener, Runnable {

    private Thread thread;
    private boolean running;
    private Image[] digit = new Image[4];
    private Image arrow;
    private int width;
    private int height;
    private int centerW;
    private int centerH;
    private static final int SIZE_DIGIT = 30;
    private static final int ARROW_W = 11;
    private static final int ARROW_H = 50;

    /**
     * Top-left screen coordinates for the twelve face marks, index 0 at twelve o'clock and moving
     * clockwise; indices 0, 3, 6 and 9 hold digit-image corners and the others hold dot corners.
     */
    private int[] posDigitW = new int[12];
    private int[] posDigitH = new int[12];
    private int diametrPoint = 10;
    private Calendar calendar;
    /**
     * Receives the corner offset that rotate writes on each call.
     */
    private int[] diff = new int[2];
    private Midlet midlet;
    

    /**
     * Screen size and centre are read once here, so the face layout is fixed at construction.
     */
    public Klock(Midlet midlet) {
        this.midlet = midlet;

        try {
            this.setCommandListener(this);
            this.addCommand(new Command("Exit", Command.EXIT, 1));
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadImages();

        width = this.getWidth();
        height = this.getHeight();
        centerW = width / 2;
        centerH = height / 2;

        double angle, add;
        int r = 50;
        angle = Math.toRadians(270);
        add = Math.toRadians(360.0 / 12);
        // Starting at 270 degrees and stepping 30 degrees puts index 0 straight above the centre,
        // since screen y grows downward; at i=0, cos is 0 and sin is -1, giving (centerW-5,
        // centerH-55) for a 10-pixel dot.
        for (int i = 0; i < 12; i++) {
            posDigitW[i] = (int) (r * Math.cos(angle) + centerW - diametrPoint / 2);
            posDigitH[i] = (int) (r * Math.sin(angle) + centerH - diametrPoint / 2);
            angle += add;
        }

        // angle has made a full turn and points to 12 again
        r = 50;
        // A 90-degree step visits only indices 0, 3, 6 and 9, overwriting their dot positions with
        // the corner of a 30-pixel digit image, e.g. (centerW-15, centerH-65) for twelve.
        add *= 3;
        for (int i = 0; i < 12; i += 3) {
            posDigitW[i] = (int) (r * Math.cos(angle) + centerW - SIZE_DIGIT / 2);
            posDigitH[i] = (int) (r * Math.sin(angle) + centerH - SIZE_DIGIT / 2);
            angle += add;
        }

        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(0x0000FF);
        g.fillRect(0, 0, width, height);

        // Digit image i belongs at face index i*3, which matches the order loaded in loadImages.
        for (int i = 0; i < 4; i++) {
            g.drawImage(digit[i], posDigitW[i * 3],
                    posDigitH[i * 3], Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < 12; i++) {
            if (i != 0 && i != 3 && i != 6 && i != 9) {
                g.setColor(0xFF0000);
                g.fillArc(posDigitW[i], posDigitH[i], diametrPoint, diametrPoint, 0, 360);
            }
        }

        // HOUR is 0 to 11, so twelve o'clock gives angle 0 and the hand points up.
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);

        // The hour hand moves 30 degrees per hour plus half a degree per minute, so 3:30 gives
        // 90+15=105 degrees.
        double angle = hour * 30 + minute*0.5;

        // The pivot (5, 50) is the bottom middle of the hand image, and the angle is negated so
        // the hand turns clockwise on screen.
        Image image = rotate(arrow, ARROW_W / 2, ARROW_H, -angle, diff);

        // rotate places the pivot at the centre pixel (dr, dr) of its square output, so centring
        // that image puts the pivot on the screen centre.
        g.drawImage(image, centerW, centerH, Graphics.VCENTER | Graphics.HCENTER);
    }

    public void run() {
        // Loops until destroy clears running; each pass sleeps five seconds, then refreshes the
        // time and repaints.
        while (running) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            calendar.setTime(new Date());
            this.repaint();
        }
    }

    public void destroy() {
        running = false;
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    /**
     * Every command ends the application, whichever one was chosen.
     */
    public void commandAction(Command c, Displayable d) {
        midlet.destroyApp(true);
    }

    private void loadImages() {
        try {
            digit[0] = loadImage("/12.png");
            digit[1] = loadImage("/3.png");
            digit[2] = loadImage("/6.png");
            digit[3] = loadImage("/9.png");
            arrow = loadImage("/arrow.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // createImage leaves the stream open, so it is closed here.
    private Image loadImage(String name) throws IOException {
        InputStream in = this.getClass().getResourceAsStream(name);
        try {
            return Image.createImage(in);
        } finally {
            in.close();
        }
    }

    public Image rotate(Image imgSource, int cx, int cy,
            double theta, int[] dd) {

        int w1 = imgSource.getWidth();
        int h1 = imgSource.getHeight();

        int[] srcMap = new int[w1 * h1];

        // get the source pixels array
        imgSource.getRGB(srcMap, 0, w1, 0, 0, w1, h1);

        // dx and dy are the largest horizontal and vertical distances from the pivot to an image
        // edge.
        int dx = Math.max(cx, w1 - 1 - cx);
        int dy = Math.max(cy, h1 - 1 - cy);
        // Distance from pivot to the farthest image corner; the square output of side 2*dr+1 holds
        // every rotation about the pivot.
        double dr = Math.sqrt(dx * dx + dy * dy);
        int wh2 = (int) (2.0 * dr + 1);

        int[] destMap = new int[wh2 * wh2];

        // theta arrives in degrees and is converted to radians here.
        double radian = theta * Math.PI / 180;

        // Calculate the destination pixel array
        for (int i = 0; i < w1; i++) {
            for (int j = 0; j < h1; j++) {
                // With theta -90, the pixel at i=cx, j=0 maps to (dr+cy, dr), to the right of the
                // pivot, so the hand points to three.
                int destX = (int) (dr + ((i - cx) * Math.cos(radian) + (j - cy) * Math.sin(radian)));
                int destY = (int) (dr + ((j - cy) * Math.cos(radian) - (i - cx) * Math.sin(radian)));
                // Each source pixel is written to its destination cell and to the cell on its
                // right.
                destMap[wh2 * destY + destX] = srcMap[j * w1 + i];
                destMap[wh2 * destY + destX + 1] = srcMap[j * w1 + i];

            }
        }
        // The offsets from the pivot back to the output's top-left corner are returned through dd.
        dd[0] = (int) (cx - dr);
        dd[1] = (int) (cy - dr);

        return Image.createRGBImage(destMap, wh2, wh2, true);
    }
}
