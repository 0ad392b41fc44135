import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: it shows the one PokerCanvas that draws every screen of the game.
 */
public class Midlet extends MIDlet {
    private PokerCanvas canvas = null;

    protected void startApp() {
        // The host calls startApp again after pauseApp. The canvas and its thread are made only on
        // the first call, so a resumed game goes on where it stood.
        if (this.canvas == null) {
            this.canvas = new PokerCanvas(this);
        }

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    /**
     * Public because PokerCanvas ends the game through it (menu item Exit).
     */
    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
