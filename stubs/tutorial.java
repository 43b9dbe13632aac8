/**
 * Stand-in for the outside "more games" promotion service: the page's key handling. Codes come
 * from Game.selectAndStart: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back, 0 none.
 */
final class tutorial {

    /**
     * True once select, back or a tap has closed the page, so the game returns to its menu.
     */
    static boolean start(int code) {
        if (LinkLauncher.openLink == null || code != 25 && code != 26 && !TouchHandler.leaveRequested) {
            return false;
        }
        LinkLauncher.openLink = null;
        TouchHandler.leaveRequested = false;
        return true;
    }
}
