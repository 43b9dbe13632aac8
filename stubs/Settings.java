/**
 * Stand-in for the outside "more games" promotion service: which "more games" entry the main menu
 * offers. The real service decides this remotely; the stand-in always offers the plain entry.
 */
final class Settings {

    /**
     * 2 shows entry 1027, 0 entry 1085, 1 entry 1086, and -1 none (Game.changeState(6)).
     */
    static int getState() {
        return 2;
    }
}
