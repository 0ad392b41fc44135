import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's headless host (RMS in memory) and
 * drives its canvas the way the host does, with keys and paints on the host's event thread.
 */
class Phone {
    private static boolean hostStarted = false;
    final Midlet midlet;
    final PokerCanvas canvas;

    /**
     * Starts a new MIDlet. The host destroys the one that ran before; the record store stays.
     */
    Phone() {
        System.setProperty("java.awt.headless", "true");
        if (!hostStarted) {
            Headless.main(new String[]{"--appclassloader", "system", "Midlet"});
            hostStarted = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        this.midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        // The host shows the canvas on its event thread, a moment after startApp.
        Display display = Display.getDisplay(this.midlet);
        this.waitFor("canvas shown", () -> display.getCurrent() != null);
        this.canvas = (PokerCanvas) display.getCurrent();
    }

    /**
     * A key press as the phone's keypad delivers it, waited for until the canvas has handled it.
     */
    void key(int keyCode) {
        MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(keyCode);
        this.onEventThread(() -> { });
    }

    /**
     * Runs on the host's event thread, between its paints and keys, and hands back what it threw,
     * which would otherwise end that thread.
     */
    void onEventThread(Runnable runnable) {
        if (Thread.currentThread().getName().equals(EventDispatcher.EVENT_DISPATCHER_NAME)) {
            runnable.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        Display.getDisplay(this.midlet).callSerially(() -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
            done.countDown();
        });
        try {
            assertTrue("event thread stalled", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /**
     * Read on the event thread, so that no paint is caught halfway.
     */
    Object get(String name) {
        Object[] value = new Object[1];
        this.onEventThread(() -> {
            try {
                value[0] = field(name).get(this.canvas);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return value[0];
    }

    int getInt(String name) {
        return ((Number) this.get(name)).intValue();
    }

    int[][] board() {
        return (int[][]) this.get("board");
    }

    void set(String name, Object value) {
        this.onEventThread(() -> {
            try {
                field(name).set(this.canvas, value);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Skips the rest of the splash and waits for the main menu.
     */
    void toMenu() {
        this.set("tick", 30);
        this.waitFor("main menu", () -> this.getInt("screen") == 2);
    }

    /**
     * Start from the main menu, any key on the level intro, then the first paint of the board.
     */
    void toPlay() {
        this.toMenu();
        this.key(-5);
        this.waitFor("level intro", () -> this.getInt("screen") == 3);
        this.key(50);
        this.waitFor("first paint of the board", () -> this.getInt("screen") == 4 && this.board()[5][0] != 9);
    }

    /**
     * Puts a card in the top row and lets the time bar fill, so that its push ends the game.
     */
    void loseGame() {
        this.onEventThread(() -> this.board()[0][3] = 1);
        this.set("progress", 119);
        this.waitFor("game over", () -> this.getInt("screen") == 5);
    }

    /**
     * The colour at (x, y) of one paint of the current screen.
     */
    int pixel(int x, int y) {
        Image screen = Image.createImage(176, 208);
        int[] rgb = new int[1];
        this.onEventThread(() -> {
            this.canvas.paint(screen.getGraphics());
            screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        });
        return rgb[0] & 0xffffff;
    }

    /**
     * The colour of a placeholder image at (x, 0).
     */
    static int colourOf(String resource, int x) throws Exception {
        int[] rgb = new int[1];
        Image.createImage(resource).getRGB(rgb, 0, 1, x, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static Field field(String name) {
        try {
            Field field = PokerCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
