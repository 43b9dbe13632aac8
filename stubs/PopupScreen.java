import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside "more games" promotion service: its page, a plain screen that names
 * the link and tells how to leave.
 */
final class PopupScreen {

    static void draw(Graphics g) {
        g.setClip(0, 0, DisplayHelper.width, DisplayHelper.height);
        g.setColor(0);
        g.fillRect(0, 0, DisplayHelper.width, DisplayHelper.height);
        g.setColor(0xFFFFFF);
        g.drawString("More games", DisplayHelper.width / 2, 60, Graphics.HCENTER | Graphics.TOP);
        if (LinkLauncher.openLink != null) {
            g.drawString(LinkLauncher.openLink, DisplayHelper.width / 2, 120, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawString("Press a key or tap to go back", DisplayHelper.width / 2, 200, Graphics.HCENTER | Graphics.TOP);
    }
}
