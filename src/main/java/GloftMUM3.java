import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point for the game.
 * Extends the Java ME {@link MIDlet} base class and shows
 * the {@link Game} screen.
 */
public class GloftMUM3 extends MIDlet {

    /**
     * Set by the constructor and cleared in destroyApp, so it is null before construction and
     * after destruction.
     */
    public static GloftMUM3 instance;
    public static Game mainScreen;

    /**
     * The Game screen is built once here, not in startApp, so resuming after a pause shows the
     * same screen with its state kept.
     */
    public GloftMUM3() {
        instance = this;
        mainScreen = new Game();
    }

    /**
     * Called when the application is brought to the foreground.
     * Sets the main game screen as the current display screen.
     */
    public void startApp() {
        Display d = Display.getDisplay(this);
        d.setCurrent(mainScreen);
    }

    /** Called when the application goes to the background. */
    public void pauseApp() {}

    /**
     * Called when the application is being destroyed.
     * Releases the display and nullifies static references.
     *
     * @param unconditional true if the system must terminate
     *                      without interacting with the app
     */
    public void destroyApp(boolean unconditional) {
        // Clearing the current screen comes before dropping the static reference so the display no
        // longer holds the Game.
        Display.getDisplay(this).setCurrent(null);

        if (mainScreen != null) {
            mainScreen = null;
        }

        // The instance reference is cleared only after notifyDestroyed has been called on it.
        notifyDestroyed();
        instance = null;
    }
}
