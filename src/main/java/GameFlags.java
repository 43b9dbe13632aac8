/**
 * Global static flags and settings.
 */
final class GameFlags {

    /**
     * None of these static fields is final, so each one is shared program-wide state that keeps
     * the initial value shown until some code reassigns it.
     */
    static boolean musicEnabled = true;

    static int musicMode = 2;

    static int frameCounter = 0;

    static boolean sfxEnabled = true;

    static boolean vibrationEnabled = true;

    static boolean debugMode = false;

    static boolean fullscreen = true;

    /**
     * This plain int starts at 2; no range check is made here, so any int value can be stored.
     */
    static int difficulty = 2;

    static boolean showHints = true;

    static boolean paused = false;

    static boolean touchControls = true;

    static boolean cheatsEnabled = false;

    static boolean networkOn = false;

    static boolean replayMode = false;

    static boolean tutorialDone = false;
}
