import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The high score kept in the record store, which outlives the MIDlet, and the Score page that
 * shows it.
 */
public class HighScoreTest {
    @Test
    public void aHigherScoreIsKeptAcrossRestartsAndALowerOneLeavesIt() throws Exception {
        loseWithScore(new Phone(), 137);
        Phone phone = new Phone();
        assertScorePageShows(phone, 1, 3, 7);
        phone.key(-7);
        loseWithScore(phone, 5);
        assertScorePageShows(new Phone(), 1, 3, 7);
    }

    private static void loseWithScore(Phone phone, int score) {
        phone.toPlay();
        phone.set("score", score);
        phone.loseGame();
        phone.key(-7);
    }

    /**
     * Opens the Score page from a new start and reads its three digits by the placeholder's colours.
     */
    private static void assertScorePageShows(Phone phone, int hundreds, int tens, int ones) throws Exception {
        phone.toMenu();
        phone.key(-2);
        phone.key(-5);
        assertEquals(Phone.colourOf("/gamenumber.png", hundreds * 6), phone.pixel(129, 88));
        assertEquals(Phone.colourOf("/gamenumber.png", tens * 6), phone.pixel(137, 88));
        assertEquals(Phone.colourOf("/gamenumber.png", ones * 6), phone.pixel(145, 88));
    }
}
