/*
 * Tests level 1 play through Phone: each test starts a new MIDlet, goes to the board with toPlay,
 * edits board cells or canvas fields on the host's event thread, sends key codes, waits for the
 * canvas to react, then checks its fields or a painted pixel. Board cells hold a card kind, 0 for
 * none; a face-up card reads as its kind plus 10, so the start card of kind 1 shows as 11. Key -5
 * selects, as does 53; -4 and 54 move right; -3 and 52 move left; -7 is the right soft key.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The play screen of level 1, whose board starts with rows 5 {start, 2, 1, 1, 2, 1, 2} and 6 {2,
 * 1, 2, 1, 2, 1, 2} and the cursor on the start card, column 0 row 5.
 */
public class PlayTest {
    @Test
    public void cursorWrapsSkipsColumnsWithAnEmptyBottomAndLandsOnTheTopCard() {
        Phone phone = new Phone();
        phone.toPlay();
        // Empties column 1 at rows 5 and 6 and puts a kind-3 card in row 4 of column 2, above its
        // old top card.
        phone.onEventThread(() -> {
            int[][] board = phone.board();
            board[5][1] = 0;
            board[6][1] = 0;
            board[4][2] = 3;
        });
        // From column 0, moving right skips column 1 and lands on row 4, the topmost card of
        // column 2.
        phone.key(-4);
        assertEquals(2, phone.getInt("cursorCol"));
        assertEquals(4, phone.getInt("cursorRow"));
        phone.key(52);
        assertEquals(0, phone.getInt("cursorCol"));
        assertEquals(5, phone.getInt("cursorRow"));
        // Moving left from column 0 wraps to column 6; moving right from 6 wraps back to 0.
        phone.key(-3);
        assertEquals(6, phone.getInt("cursorCol"));
        phone.key(54);
        assertEquals(0, phone.getInt("cursorCol"));
        // With every card cleared, no column qualifies and the cursor stays where it is.
        phone.onEventThread(() -> {
            for (int[] row : phone.board()) {
                Arrays.fill(row, 0);
            }
        });
        phone.key(-4);
        assertEquals(0, phone.getInt("cursorCol"));
        phone.key(-3);
        assertEquals(0, phone.getInt("cursorCol"));
    }

    @Test
    public void selectTurnsACardAndPairsVanishOrTurnBack() {
        Phone phone = new Phone();
        phone.toPlay();
        phone.key(-5);
        phone.waitFor("start card face up", () -> phone.board()[5][0] == 11);
        assertEquals(1, phone.getInt("selectedCount"));
        // Kinds 1 and 2: both turn back face down and nothing scores.
        phone.key(-4);
        phone.key(53);
        phone.waitFor("pair turned back", () -> phone.board()[5][0] == 1 && phone.getInt("selectedCount") == 0);
        assertEquals(2, phone.board()[5][1]);
        assertEquals(0, phone.getInt("score"));
        // Kinds 1 and 1: both vanish and score 1.
        phone.key(-3);
        phone.key(-5);
        phone.waitFor("start card face up", () -> phone.board()[5][0] == 11);
        phone.key(-4);
        phone.key(-4);
        phone.key(-5);
        phone.waitFor("pair vanished", () -> phone.board()[5][0] == 0 && phone.board()[5][2] == 0);
        assertEquals(1, phone.getInt("score"));
    }

    @Test
    public void fullTimeBarPushesTheBoardUpAndBringsInThePreparedRow() {
        Phone phone = new Phone();
        phone.toPlay();
        // The last slot of pendingCards is no longer 0 once the canvas has prepared the next row.
        phone.waitFor("next row prepared", () -> ((int[]) phone.get("pendingCards"))[6] != 0);
        int[] prepared = ((int[]) phone.get("pendingCards")).clone();
        int[] row5 = phone.board()[5].clone();
        int[] row6 = phone.board()[6].clone();
        // At 119 the bar fills on a following step, so the test waits for progress to fall back
        // below it.
        phone.set("progress", 119);
        phone.waitFor("push", () -> phone.getInt("progress") < 119);
        // The push moves each row up by one and fills row 6 with the prepared row; the cursor
        // follows its card from row 5 to row 4.
        assertArrayEquals(row5, phone.board()[4]);
        assertArrayEquals(row6, phone.board()[5]);
        assertArrayEquals(prepared, phone.board()[6]);
        assertEquals(4, phone.getInt("cursorRow"));
        // A bar that has gone past 120 before a paint, as the faster levels' steps can leave it,
        // still pushes.
        phone.set("progress", 121);
        phone.waitFor("push past a full bar", () -> phone.getInt("progress") < 120);
    }

    @Test
    public void pushWithTheTopRowOccupiedEndsTheGameAndReturnsToTheMenuOfferingStart() throws Exception {
        Phone phone = new Phone();
        phone.toPlay();
        // loseGame puts a card in row 0 and fills the bar, so the push finds the top row occupied.
        phone.loseGame();
        assertFalse((Boolean) phone.get("won"));
        assertEquals(Phone.colourOf("/gameover.png", 0), phone.pixel(50, 50));
        phone.key(-7);
        assertEquals(2, phone.getInt("screen"));
        // newGame is what makes the menu draw Start rather than Continue.
        assertTrue((Boolean) phone.get("newGame"));
    }

    @Test
    public void levelScoreReachedShowsTheWinAndLeadsToTheNextLevel() throws Exception {
        Phone phone = new Phone();
        phone.toPlay();
        // A score of 20 is enough to win level 1, as the wait for screen 5 with won true shows.
        phone.set("score", 20);
        phone.waitFor("win screen", () -> phone.getInt("screen") == 5);
        assertTrue((Boolean) phone.get("won"));
        assertEquals(Phone.colourOf("/gamewin.png", 0), phone.pixel(50, 50));
        phone.key(-7);
        assertEquals(3, phone.getInt("screen"));
        assertEquals(2, phone.getInt("level"));
        phone.key(53);
        assertEquals(4, phone.getInt("screen"));
        // Row 6 of a fresh level 2 board differs from level 1's, at columns 2 and 3.
        assertArrayEquals(new int[]{2, 1, 1, 3, 2, 1, 2}, phone.board()[6]);
        // Winning the last level starts over at level 1 with a fresh score.
        phone.set("level", (byte) 6);
        phone.set("score", 600);
        phone.waitFor("win screen", () -> phone.getInt("screen") == 5);
        phone.key(-7);
        assertEquals(1, phone.getInt("level"));
        assertEquals(0, phone.getInt("score"));
        phone.key(53);
        assertArrayEquals(new int[]{2, 1, 2, 1, 2, 1, 2}, phone.board()[6]);
    }

    @Test
    public void rightSoftKeyInPlayOffersContinueWhichResumesTheGame() throws Exception {
        Phone phone = new Phone();
        phone.toPlay();
        phone.key(-5);
        phone.waitFor("start card face up", () -> phone.board()[5][0] == 11);
        phone.set("score", 5);
        // The board array is kept so that resuming can be checked to use this same array with the
        // face-up card still in it.
        int[][] board = phone.board();
        phone.key(-7);
        assertEquals(2, phone.getInt("screen"));
        // newGame is what makes the menu draw Start rather than Continue.
        assertFalse((Boolean) phone.get("newGame"));
        phone.key(-5);
        assertEquals(4, phone.getInt("screen"));
        assertSame(board, phone.board());
        assertEquals(11, board[5][0]);
        assertEquals(5, phone.getInt("score"));
    }

    @Test
    public void aGameLostWithACardPickedLeavesNoPickInTheNextGame() {
        Phone phone = new Phone();
        phone.toPlay();
        // Kind-2 cards in rows 0 to 4 of column 0 make row 0 its top card.
        phone.onEventThread(() -> {
            for (int row = 0; row < 5; ++row) {
                phone.board()[row][0] = 2;
            }
        });
        // Right then left brings the cursor back to column 0, on its top card at row 0.
        phone.key(-4);
        phone.key(-3);
        phone.key(-5);
        phone.waitFor("top card of column 0 face up", () -> phone.board()[0][0] == 12);
        // As a flip and a turn-back cut off halfway by the loss leave their frame counters.
        phone.set("flipFrame", 2);
        phone.set("mismatchShift", 1);
        phone.loseGame();
        phone.key(-7);
        phone.key(-5);
        phone.key(50);
        phone.waitFor("first paint of the new board", () -> phone.board()[5][0] != 9);
        assertEquals(0, phone.getInt("flipFrame"));
        assertEquals(4, phone.getInt("mismatchShift"));
        phone.key(-5);
        phone.waitFor("start card face up", () -> phone.board()[5][0] == 11);
        assertEquals(1, phone.getInt("selectedCount"));
        // Only the start card is face up, so the row 0 card picked before the loss has left no
        // trace.
        int[][] layout = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {11, 2, 1, 1, 2, 1, 2}, {2, 1, 2, 1, 2, 1, 2}};
        assertTrue(Arrays.deepEquals(layout, phone.board()));
    }
}
