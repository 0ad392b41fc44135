import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The MIDlet started in the host: splash, main menu and its pages, and Exit. The way into play
 * (Start, the level intro, any key) is the one every PlayTest takes, through Phone.toPlay.
 */
public class MenuTest {
    @Test
    public void splashGivesWayToTheMenuAfterAboutThreeSeconds() throws Exception {
        long start = System.currentTimeMillis();
        Phone phone = new Phone();
        assertEquals(Phone.colourOf("/logo.png", 0), phone.pixel(10, 10));
        phone.waitFor("main menu", () -> phone.getInt("screen") == 2);
        assertTrue(System.currentTimeMillis() - start >= 2500);
    }

    @Test
    public void downAndUpMoveTheCursorAndWrapOverTheFiveItems() {
        Phone phone = new Phone();
        phone.toMenu();
        phone.key(-1);
        assertEquals(4, phone.getInt("menuCursor"));
        phone.key(56);
        assertEquals(0, phone.getInt("menuCursor"));
        phone.key(-2);
        assertEquals(1, phone.getInt("menuCursor"));
        phone.key(50);
        assertEquals(0, phone.getInt("menuCursor"));
    }

    @Test
    public void scoreHelpAndAboutOpenTheirPagesAndTheRightSoftKeyReturns() {
        Phone phone = new Phone();
        phone.toMenu();
        for (int page = 1; page <= 3; ++page) {
            for (int step = 0; step < page; ++step) {
                phone.key(-2);
            }
            phone.key(53);
            assertEquals(page, phone.getInt("menuPage"));
            phone.key(-7);
            assertEquals(0, phone.getInt("menuPage"));
            assertEquals(0, phone.getInt("menuCursor"));
        }
    }

    @Test
    public void exitDestroysTheMidlet() {
        Phone phone = new Phone();
        phone.toMenu();
        phone.key(-1);
        // No barrier here: the host stops the MIDlet's event thread as it destroys it.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(-5);
        phone.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
    }
}
