/**
 * Stand-in for the outside "more games" promotion service: the touches it is given. A tap on its
 * open page asks to leave it.
 */
final class TouchHandler {

    static boolean leaveRequested;

    static void onPress(int x, int y) {
    }

    static void onRelease(int x, int y) {
        leaveRequested = LinkLauncher.openLink != null;
    }

    static void onDrag(int x, int y) {
    }
}
