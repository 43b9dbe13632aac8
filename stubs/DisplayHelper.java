import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside "more games" promotion service: its hook into the game's MIDlet and
 * canvas, which keeps the size the service's page is laid out in.
 */
final class DisplayHelper {

    static int width;
    static int height;

    static void setup(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }
}
