/**
 * Stand-in for the outside "more games" promotion service: opens its page. The real service
 * leaves for a web page; the stand-in shows PopupScreen inside the game instead.
 */
final class LinkLauncher {

    /**
     * The link of the page on screen, or null when none is open.
     */
    static String openLink;

    static boolean isSupported() {
        return true;
    }

    static boolean open(String link, int mode) {
        openLink = link;
        return true;
    }
}
