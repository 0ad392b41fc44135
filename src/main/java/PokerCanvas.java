/*
 * Runs a card-matching game on a MIDP GameCanvas: a splash, an image menu with score, help and
 * about pages, a level intro, the play board and a win or game-over screen, chosen by the screen
 * field. A background thread ticks about every 100 ms, fills the time bar, builds the next bottom
 * row of random cards, checks the level's target score and asks for a repaint. paint draws the
 * current screen and, during play, also runs the flip, match and row-push rules, while keyPressed
 * moves the cursor, starts flips and switches screens. Images are loaded in stage groups just
 * before the screen that needs them is entered, and the high score is read from a ScoreStore at
 * start and written back when a game ends.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The run thread and the platform's paint and keyPressed callbacks all read and write the same
 * fields below. So a change to one of them must be checked against all three paths.
 */
public class PokerCanvas extends GameCanvas implements Runnable {
    private Midlet midlet = null;
    private Thread thread = null;
    /**
     * screen is 0 splash, 1 blank, 2 menu, 3 level intro, 4 play, 5 win or game over. menuPage is
     * 0 for the main list and 1, 2, 3 for the score, help and about pages. menuCursor runs 0 to 4
     * over the five menu items.
     */
    private int screen = 0, menuPage = 0, menuCursor = 0;
    private boolean running = true;
    private Player player = null;
    private ScoreStore scoreStore = new ScoreStore();
    /**
     * Levels run 1 to 6. initBoard, run and drawLevelScreen each switch on this value, and the win
     * handler in keyPressed wraps it back to 1 after 6.
     */
    private byte level = 1;
    private int cols = 0, rows = 0;
    private Random random = new Random();
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private int spriteIndex = 0, spriteFrame = 0;
    /**
     * Nine top-left corners where the menu character appears in turn. Each is the corner of an 80
     * by 74 clip into characterSheet.
     */
    private int[][] spritePositions = {{10, 120}, {20, 30}, {30, 85}, {0, 0}, {50, 0}, {60, 60}, {70, 90}, {80, 10}, {90, 134}};
    /**
     * Top edge of the scrolling about text, starting at the top of its clip window (y 30).
     */
    private int scrollY = 30;
    /**
     * board[row][col], with row 0 at the top. 0 is empty, 1 to 4 a face-down card of that kind, 5
     * to 8 a card being turned over (kind + 4), 11 to 14 a face-up card (kind + 10), and 9 the
     * cursor's starting cell.
     */
    private int[][] board;
    /**
     * Loop indices kept as fields. drawGame and keyPressed both use them, and keyPressed's cursor
     * search also reads row after its loop.
     */
    private int row = 0, col = 0;
    /**
     * Pixel origin of cell (0, 0). Each cell is 20 by 20, so the 7 by 7 board covers x 18 to 158
     * and y 28 to 168.
     */
    private int boardX = 18, boardY = 28;
    /**
     * cursorFrame picks the animation frame of the cursor rim. cursorCol and cursorRow are the
     * selected cell, set first when drawGame finds the 9 marker.
     */
    private int cursorFrame = 0, cursorCol = 0, cursorRow = 0;
    /**
     * Set true by run when the level target is reached and false by drawGame when the board
     * reaches the top. drawWinLose and the key handler on screen 5 read it.
     */
    private boolean won = false;
    /**
     * score rises by one per matched pair. flipFrame counts the five frames of a turn-over.
     * mismatchShift counts 4 down to 0 while a wrong pair turns back.
     */
    private int score = 0, flipFrame = 0, mismatchShift = 4;
    /**
     * One entry per turned card, holding {kind 1 to 4, column, row}. selectedCount says how many
     * entries are filled, 0 to 2.
     */
    private int[][] selectedCards = new int[2][3];
    private byte selectedCount = 0;
    /**
     * Paint count since the second card finished turning; the pair is judged once it passes 8.
     */
    private byte matchTimer = 0;
    private byte animFrame = 0;
    /**
     * newGame decides whether the menu offers Start or Continue. flipping blocks cursor moves
     * while a card turns or a pair is open. shifting is true only while drawGame pushes the board
     * up, and the flip key is ignored during that span.
     */
    private boolean newGame = true, flipping = false, shifting = false;
    /**
     * The next bottom row, filled left to right by run. A nonzero last slot (index 6) means the
     * row is full and generation pauses until drawGame copies it in and clears that slot.
     */
    private int[] pendingCards = new int[7];
    /**
     * pendingCount is the next slot to fill, wrapped to 0 by run at 7. tick counts loop passes.
     * progress is the time-bar fill; at 120 or more the board is pushed up.
     */
    private int pendingCount = 0, tick = 0, progress = 0;
    /**
     * Images stay null until loadImages loads their stage group. Any draw method may only use
     * images whose group has already been loaded.
     */
    private Image logoImage = null, menuBackground = null, backgroundImage = null;
    private Image menuRim = null, aboutWord = null, characterSheet = null;
    private Image startSelected = null, scoreSelected = null, helpSelected = null;
    private Image aboutSelected = null, exitSelected = null, continueSelected = null;
    private Image startNormal = null, scoreNormal = null, helpNormal = null;
    private Image aboutNormal = null, exitNormal = null, continueNormal = null;
    private Image introStart = null, gameBackground = null;
    private Image face1 = null, face2 = null, face3 = null, face4 = null;
    private Image faceBack = null, faceCourse1 = null, faceCourse2 = null;
    private Image faceCourse3 = null, faceCourse4 = null, gameRim = null;
    private Image timeBar1 = null, timeBar2 = null, numberDigits = null;
    private Image blastImage = null, returnImage = null, winImage = null, gameOverImage = null;

    /**
     * Builds the first board, loads the splash-stage images, reads the stored high score and
     * starts the game loop thread.
     */
    public PokerCanvas(Midlet midlet) {
        // false keeps key events flowing to keyPressed instead of suppressing them for polling.
        super(false);
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.initBoard();
        this.loadImages(0);
        this.screen = 0;
        // The saved high score is read only if openStore reports success; otherwise highScore
        // keeps whatever ScoreStore starts with.
        if (this.scoreStore.openStore("000")) {
            this.scoreStore.loadHighScore();
        }

        // The thread starts last, so the first tick already sees the board, the images and the
        // score.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Replaces the board with the fixed layout for the current level and clears every piece of
     * turn, match and row-building state. Callers run it before showing the level intro or the
     * menu. The cursor is placed later, by the first drawGame, from the 9 cell.
     */
    private final void initBoard() {
        switch (this.level) {
            case 1:
                // Level 1 has two filled bottom rows of kinds 1 and 2 only. Level 2 adds kind 3,
                // and level 3 adds kind 4.
                this.board = new int[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {9, 2, 1, 1, 2, 1, 2}, {2, 1, 2, 1, 2, 1, 2}};
                break;
            case 2:
                // Dropping the old array and collecting before allocating lets the old board be
                // reclaimed first.
                this.board = null;
                System.gc();
                this.board = new int[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {9, 1, 2, 1, 2, 1, 3}, {2, 1, 1, 3, 2, 1, 2}};
                break;
            case 3:
                this.board = null;
                System.gc();
                this.board = new int[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {9, 2, 3, 1, 2, 1, 4}, {2, 1, 4, 1, 2, 3, 2}};
                break;
            case 4:
                this.board = null;
                System.gc();
                // Levels 4 and 5 start with three filled rows, and level 6 with four. In each
                // layout the 9 sits at column 0 of the topmost filled row.
                this.board = new int[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {9, 4, 1, 3, 4, 1, 3}, {3, 2, 1, 1, 2, 1, 2}, {2, 1, 2, 3, 2, 4, 2}};
                break;
            case 5:
                this.board = null;
                System.gc();
                this.board = new int[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {9, 4, 3, 2, 4, 2, 1}, {4, 2, 1, 1, 2, 3, 2}, {2, 1, 4, 3, 2, 1, 4}};
                break;
            case 6:
                this.board = null;
                System.gc();
                this.board = new int[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {9, 3, 4, 4, 3, 3, 3}, {2, 2, 1, 1, 2, 1, 2}, {1, 4, 3, 4, 4, 1, 3}, {2, 1, 2, 1, 2, 1, 2}};
        }

        // Every layout is 7 by 7, which matches the fixed 7 and 6 used as bounds in drawGame and
        // keyPressed.
        this.cols = this.board[0].length;
        this.rows = this.board.length;
        // Selection, timer and row-building state are reset and both arrays replaced, so nothing
        // carries over from the previous board, also when a lost level 1 is played again.
        this.selectedCount = 0;
        this.progress = 0;
        this.matchTimer = 0;
        this.flipFrame = 0;
        this.mismatchShift = 4;
        this.flipping = false;
        this.pendingCount = 0;
        // Both arrays are dropped and reallocated, so they start as all zeros. An empty
        // pendingCards lets run fill a new row from slot 0.
        this.selectedCards = null;
        this.pendingCards = null;
        System.gc();
        this.selectedCards = new int[2][3];
        this.pendingCards = new int[7];
    }

    /**
     * Shows the logo until tick reaches 30, about three seconds of 100 ms sleeps, then moves on to
     * the menu.
     */
    private final void drawSplash(Graphics graphics) {
        if (this.tick < 30) {
            graphics.drawImage(this.logoImage, 0, 0, 20);
        } else {
            // The menu images are loaded before screen changes, so the next paint of the menu
            // finds them. The logo is dropped afterwards.
            this.loadImages(2);
            this.screen = 2;
            this.unloadImages(0);
        }
    }

    /**
     * Screen 1 draws nothing.
     */
    private final void drawBlank(Graphics graphics) {
    }

    /**
     * Draws the current menu page. It also moves the character and about-text animations, so those
     * advance once per paint.
     */
    private final void drawMenu(Graphics graphics) {
        switch (this.menuPage) {
            case 0:
                if (this.newGame) {
                    graphics.drawImage(this.menuBackground, 0, 0, 20);
                    // The rim follows the cursor: items sit 25 pixels apart from y 80, and the rim
                    // sits 13 pixels above each item. With the cursor on item 2, the rim is drawn
                    // at 67 + 50 = 117, which is 13 above the Help image at 130.
                    graphics.drawImage(this.menuRim, 88, 67 + this.menuCursor * 25, 17);
                    if (this.menuCursor == 0) {
                        graphics.drawImage(this.startSelected, 88, 80, 17);
                    } else {
                        graphics.drawImage(this.startNormal, 88, 80, 17);
                    }

                    if (this.menuCursor == 1) {
                        graphics.drawImage(this.scoreSelected, 88, 105, 17);
                    } else {
                        graphics.drawImage(this.scoreNormal, 88, 105, 17);
                    }

                    if (this.menuCursor == 2) {
                        graphics.drawImage(this.helpSelected, 88, 130, 17);
                    } else {
                        graphics.drawImage(this.helpNormal, 88, 130, 17);
                    }

                    if (this.menuCursor == 3) {
                        graphics.drawImage(this.aboutSelected, 88, 155, 17);
                    } else {
                        graphics.drawImage(this.aboutNormal, 88, 155, 17);
                    }

                    if (this.menuCursor == 4) {
                        graphics.drawImage(this.exitSelected, 88, 180, 17);
                    } else {
                        graphics.drawImage(this.exitNormal, 88, 180, 17);
                    }

                    // The clip shows one 80-pixel frame. Shifting the sheet left by spriteFrame *
                    // 80 brings that frame under the clip, so frame 3 at position (20, 30) draws
                    // the sheet at x 20 - 240 = -220.
                    graphics.setClip(this.spritePositions[this.spriteIndex][0], this.spritePositions[this.spriteIndex][1], 80, 74);
                    graphics.drawImage(this.characterSheet, this.spritePositions[this.spriteIndex][0] - this.spriteFrame * 80, this.spritePositions[this.spriteIndex][1], 20);
                    // The frame advances only on even ticks, so each frame stays for about two
                    // ticks.
                    if (this.tick % 2 == 0 ) {
                        ++this.spriteFrame;
                    }

                    // Frames 0 to 5 are shown. After the sixth, the character jumps to the next of
                    // the nine positions, wrapping back to the first.
                    if (this.spriteFrame > 5) {
                        this.spriteFrame = 0;
                        ++this.spriteIndex;
                        if (this.spriteIndex > 8) {
                            this.spriteIndex = 0;
                        }
                    }
                } else {
                    // Same layout as above, with Continue in place of Start once a game has been
                    // paused.
                    graphics.drawImage(this.menuBackground, 0, 0, 20);
                    graphics.drawImage(this.menuRim, 88, 67 + this.menuCursor * 25, 17);
                    if (this.menuCursor == 0) {
                        graphics.drawImage(this.continueSelected, 88, 80, 17);
                    } else {
                        graphics.drawImage(this.continueNormal, 88, 80, 17);
                    }

                    if (this.menuCursor == 1) {
                        graphics.drawImage(this.scoreSelected, 88, 105, 17);
                    } else {
                        graphics.drawImage(this.scoreNormal, 88, 105, 17);
                    }

                    if (this.menuCursor == 2) {
                        graphics.drawImage(this.helpSelected, 88, 130, 17);
                    } else {
                        graphics.drawImage(this.helpNormal, 88, 130, 17);
                    }

                    if (this.menuCursor == 3) {
                        graphics.drawImage(this.aboutSelected, 88, 155, 17);
                    } else {
                        graphics.drawImage(this.aboutNormal, 88, 155, 17);
                    }

                    if (this.menuCursor == 4) {
                        graphics.drawImage(this.exitSelected, 88, 180, 17);
                    } else {
                        graphics.drawImage(this.exitNormal, 88, 180, 17);
                    }

                    graphics.setClip(this.spritePositions[this.spriteIndex][0], this.spritePositions[this.spriteIndex][1], 80, 74);
                    graphics.drawImage(this.characterSheet, this.spritePositions[this.spriteIndex][0] - this.spriteFrame * 80, this.spritePositions[this.spriteIndex][1], 20);
                    if (this.tick % 2 == 0) {
                        ++this.spriteFrame;
                    }

                    if (this.spriteFrame > 5) {
                        this.spriteFrame = 0;
                        ++this.spriteIndex;
                        if (this.spriteIndex > 8) {
                            this.spriteIndex = 0;
                        }
                    }
                }
                break;
            case 1:
                // High-score page: each digit is cut from the numberDigits strip through a 6 by 8
                // clip.
                graphics.drawImage(this.backgroundImage, 0, 0, 20);
                graphics.drawImage(this.scoreSelected, 88, 5, 17);
                graphics.drawImage(this.returnImage, 176, 208, 40);
                graphics.setFont(this.font);
                graphics.drawString("The highest score:", 70, 80, 17);
                graphics.setClip(127, 85, 6, 8);
                // A digit d appears by shifting the strip left by 6 * d. For highScore 47, the
                // hundreds digit 0 draws at 127, the tens digit 4 at 135 - 24 = 111 and the ones
                // digit 7 at 143 - 42 = 101. Only the last three digits are ever shown.
                graphics.drawImage(this.numberDigits, 127 - this.scoreStore.highScore / 100 % 10 * 6, 85, 20);
                graphics.setClip(135, 85, 6, 8);
                graphics.drawImage(this.numberDigits, 135 - this.scoreStore.highScore / 10 % 10 * 6, 85, 20);
                graphics.setClip(143, 85, 6, 8);
                graphics.drawImage(this.numberDigits, 143 - this.scoreStore.highScore % 10 * 6, 85, 20);
                break;
            case 2:
                graphics.drawImage(this.backgroundImage, 0, 0, 20);
                graphics.drawImage(this.helpSelected, 88, 5, 17);
                graphics.drawImage(this.returnImage, 176, 208, 40);
                graphics.setFont(this.font);
                // Five lines in the current colour, then five more lines in yellow, each one pixel
                // up and left of the matching first line.
                graphics.drawString("The player will ", 88, 30, 17);
                graphics.drawString("select the poker ", 88, 50, 17);
                graphics.drawString("with soft keys, ", 88, 70, 17);
                graphics.drawString("press start to ", 88, 90, 17);
                graphics.drawString("overturn it.", 88, 110, 17);
                graphics.setColor(0xFFFF00);
                graphics.drawString("The two pieces", 87, 29, 17);
                graphics.drawString(" of poker will ", 87, 49, 17);
                graphics.drawString("disappear if ", 87, 69, 17);
                graphics.drawString("they look the", 87, 89, 17);
                graphics.drawString(" same.", 87, 109, 17);
                break;
            case 3:
                graphics.drawImage(this.backgroundImage, 0, 0, 20);
                graphics.drawImage(this.aboutSelected, 88, 5, 17);
                graphics.drawImage(this.returnImage, 176, 208, 40);
                // The clip keeps the scrolling text between the title and the return button, from
                // y 30 to y 188.
                graphics.setClip(0, 30, 176, 158);
                graphics.drawImage(this.aboutWord, 0, this.scrollY, 20);
                // The text moves up one pixel per paint. When scrollY has passed -380 (the test
                // sees -381), it restarts at 176 so the text comes in again from below.
                if (this.scrollY-- < -380) {
                    this.scrollY = 176;
                }
        }

    }

    /**
     * Level intro: background, start prompt and the level as two digits, drawn both at the top and
     * beside the prompt. Any key then starts play.
     */
    private final void drawLevelScreen(Graphics graphics) {
        graphics.drawImage(this.gameBackground, 0, 0, 20);
        graphics.drawImage(this.introStart, 88, 70, 17);
        graphics.setClip(63, 8, 6, 8);
        // Level 6 gives tens digit 0 and units digit 6, so the strip is drawn at 63 and at 70 - 36
        // = 34.
        graphics.drawImage(this.numberDigits, 63 - this.level / 10 * 6, 8, 20);
        graphics.setClip(70, 8, 6, 8);
        graphics.drawImage(this.numberDigits, 70 - this.level % 10 * 6, 8, 20);
        graphics.setClip(83, 97, 6, 8);
        graphics.drawImage(this.numberDigits, 83 - this.level / 10 * 6, 97, 20);
        graphics.setClip(93, 97, 6, 8);
        graphics.drawImage(this.numberDigits, 93 - this.level % 10 * 6, 97, 20);
    }

    /**
     * Draws the play screen and applies the game rules in this order: cursor placement, card
     * drawing, turn-over finishing, pair judging, the time-bar push and row refill, then the
     * score, level and time bar. The rules sit in paint, so they advance once per repaint, about
     * once per run tick.
     */
    private final void drawGame(Graphics graphics) {
        graphics.drawImage(this.gameBackground, 0, 0, 20);

        // Draw the board (1-4 face down, 5-8 turning over, 11-14 face up, 9 marks the cursor start)
        for (this.row = 0; this.row < this.rows; ++this.row) {
            for (this.col = 0; this.col < this.cols; ++this.col) {
                // The 9 marker is read once: it places the cursor and becomes a face-down card of
                // kind 1. Later paints find no 9 until initBoard sets up a new layout.
                if (this.board[this.row][this.col] == 9) {
                    this.cursorCol = this.col;
                    this.cursorRow = this.row;
                    this.board[this.row][this.col] = 1;
                }

                // All four face-down kinds share one back image, so the kind is known only after a
                // turn.
                if (this.board[this.row][this.col] == 1 || this.board[this.row][this.col] == 2 || this.board[this.row][this.col] == 3 || this.board[this.row][this.col] == 4) {
                    graphics.drawImage(this.faceBack, this.boardX + this.col * 20, this.boardY + this.row * 20, 20);
                }

                if (this.board[this.row][this.col] == 11) {
                    graphics.drawImage(this.face1, this.boardX + this.col * 20, this.boardY + this.row * 20, 20);
                }

                if (this.board[this.row][this.col] == 12) {
                    graphics.drawImage(this.face2, this.boardX + this.col * 20, this.boardY + this.row * 20, 20);
                }

                if (this.board[this.row][this.col] == 13) {
                    graphics.drawImage(this.face3, this.boardX + this.col * 20, this.boardY + this.row * 20, 20);
                }

                if (this.board[this.row][this.col] == 14) {
                    graphics.drawImage(this.face4, this.boardX + this.col * 20, this.boardY + this.row * 20, 20);
                }
            }
        }

        // Draw cursor
        graphics.setClip(this.boardX + this.cursorCol * 20, this.boardY + this.cursorRow * 20, 20, 20);
        // gameRim is a strip of 20-pixel frames; the cell-sized clip shows frame cursorFrame.
        graphics.drawImage(this.gameRim, this.boardX + (this.cursorCol - this.cursorFrame) * 20, this.boardY + this.cursorRow * 20, 20);
        // The test sees the old value, so frames 0 to 8 are shown: at 8 the test is true, the
        // value becomes 9 and is reset to 0.
        if (this.cursorFrame++ > 7) {
            this.cursorFrame = 0;
        }

        // A cell in state 5 to 8 under the cursor plays that kind's turn-over strip. Only the
        // cursor cell is checked, which is why keyPressed blocks cursor moves while flipping is
        // set.
        if (this.flipping && this.board[this.cursorRow][this.cursorCol] == 5) {
            graphics.setClip(this.boardX + this.cursorCol * 20, this.boardY + this.cursorRow * 20, 20, 20);
            graphics.drawImage(this.faceCourse1, this.boardX + (this.cursorCol - this.flipFrame) * 20, this.boardY + this.cursorRow * 20, 20);
            // Frames 0 to 4 are drawn. On the paint that shows frame 4, the test sees 4 > 3, the
            // counter resets and the card is recorded.
            if (this.flipFrame++ > 3) {
                this.flipFrame = 0;
                // The card's kind, column and row go into the next free slot of selectedCards, so
                // the pair can be compared and restored later.
                this.selectedCards[this.selectedCount][0] = 1;
                this.selectedCards[this.selectedCount][1] = this.cursorCol;
                this.selectedCards[this.selectedCount][2] = this.cursorRow;
                ++this.selectedCount;
                // After the first card, flipping is cleared so the player may move and turn
                // another. After the second, it stays set until the pair is judged.
                if (this.selectedCount == 1) {
                    this.flipping = false;
                }

                // The cell becomes face up, kind + 10, so the loop above draws face1 from the next
                // paint on.
                this.board[this.cursorRow][this.cursorCol] = 11;
            }
        } else if (this.flipping && this.board[this.cursorRow][this.cursorCol] == 6) {
            graphics.setClip(this.boardX + this.cursorCol * 20, this.boardY + this.cursorRow * 20, 20, 20);
            graphics.drawImage(this.faceCourse2, this.boardX + (this.cursorCol - this.flipFrame) * 20, this.boardY + this.cursorRow * 20, 20);
            if (this.flipFrame++ > 3) {
                this.flipFrame = 0;
                this.selectedCards[this.selectedCount][0] = 2;
                this.selectedCards[this.selectedCount][1] = this.cursorCol;
                this.selectedCards[this.selectedCount][2] = this.cursorRow;
                ++this.selectedCount;
                if (this.selectedCount == 1) {
                    this.flipping = false;
                }

                this.board[this.cursorRow][this.cursorCol] = 12;
            }
        } else if (this.flipping && this.board[this.cursorRow][this.cursorCol] == 7) {
            graphics.setClip(this.boardX + this.cursorCol * 20, this.boardY + this.cursorRow * 20, 20, 20);
            graphics.drawImage(this.faceCourse3, this.boardX + (this.cursorCol - this.flipFrame) * 20, this.boardY + this.cursorRow * 20, 20);
            if (this.flipFrame++ > 3) {
                this.flipFrame = 0;
                this.selectedCards[this.selectedCount][0] = 3;
                this.selectedCards[this.selectedCount][1] = this.cursorCol;
                this.selectedCards[this.selectedCount][2] = this.cursorRow;
                ++this.selectedCount;
                if (this.selectedCount == 1) {
                    this.flipping = false;
                }

                this.board[this.cursorRow][this.cursorCol] = 13;
            }
        } else if (this.flipping && this.board[this.cursorRow][this.cursorCol] == 8) {
            graphics.setClip(this.boardX + this.cursorCol * 20, this.boardY + this.cursorRow * 20, 20, 20);
            graphics.drawImage(this.faceCourse4, this.boardX + (this.cursorCol - this.flipFrame) * 20, this.boardY + this.cursorRow * 20, 20);
            if (this.flipFrame++ > 3) {
                this.flipFrame = 0;
                this.selectedCards[this.selectedCount][0] = 4;
                this.selectedCards[this.selectedCount][1] = this.cursorCol;
                this.selectedCards[this.selectedCount][2] = this.cursorRow;
                ++this.selectedCount;
                if (this.selectedCount == 1) {
                    this.flipping = false;
                }

                this.board[this.cursorRow][this.cursorCol] = 14;
            }
        }

        // The pair stays face up for nine paints before it is judged.
        if (this.selectedCount == 2) {
            ++this.matchTimer;
        }

        if (this.selectedCount == 2 && this.matchTimer > 8) {
            // Equal kinds: both cells are emptied for good, a blast is drawn over each, and the
            // score rises by one.
            if (this.selectedCards[0][0] == this.selectedCards[1][0]) {
                this.board[this.selectedCards[0][2]][this.selectedCards[0][1]] = 0;
                this.board[this.selectedCards[1][2]][this.selectedCards[1][1]] = 0;
                graphics.setClip(this.boardX + this.selectedCards[0][1] * 20, this.boardY + this.selectedCards[0][2] * 20, 20, 20);
                graphics.drawImage(this.blastImage, this.boardX + this.selectedCards[0][1] * 20, this.boardY + this.selectedCards[0][2] * 20, 20);
                graphics.setClip(this.boardX + this.selectedCards[1][1] * 20, this.boardY + this.selectedCards[1][2] * 20, 20, 20);
                graphics.drawImage(this.blastImage, this.boardX + this.selectedCards[1][1] * 20, this.boardY + this.selectedCards[1][2] * 20, 20);
                ++this.score;
                this.selectedCount = 0;
                this.matchTimer = 0;
                this.flipping = false;
            } else {
                // Different kinds: the cells are emptied for the length of the turn-back
                // animation, so the board loop draws neither a face nor a back under it. They are
                // restored below.
                this.board[this.selectedCards[0][2]][this.selectedCards[0][1]] = 0;
                this.board[this.selectedCards[1][2]][this.selectedCards[1][1]] = 0;
                if (this.selectedCards[0][0] == 1) {
                    graphics.setClip(this.boardX + this.selectedCards[0][1] * 20, this.boardY + this.selectedCards[0][2] * 20, 20, 20);
                    // The turn-over strip is played backwards, frame mismatchShift from 4 down to
                    // 0, through each card's cell clip.
                    graphics.drawImage(this.faceCourse1, this.boardX + (this.selectedCards[0][1] - this.mismatchShift) * 20, this.boardY + this.selectedCards[0][2] * 20, 20);
                } else if (this.selectedCards[0][0] == 2) {
                    graphics.setClip(this.boardX + this.selectedCards[0][1] * 20, this.boardY + this.selectedCards[0][2] * 20, 20, 20);
                    graphics.drawImage(this.faceCourse2, this.boardX + (this.selectedCards[0][1] - this.mismatchShift) * 20, this.boardY + this.selectedCards[0][2] * 20, 20);
                } else if (this.selectedCards[0][0] == 3) {
                    graphics.setClip(this.boardX + this.selectedCards[0][1] * 20, this.boardY + this.selectedCards[0][2] * 20, 20, 20);
                    graphics.drawImage(this.faceCourse3, this.boardX + (this.selectedCards[0][1] - this.mismatchShift) * 20, this.boardY + this.selectedCards[0][2] * 20, 20);
                } else if (this.selectedCards[0][0] == 4) {
                    graphics.setClip(this.boardX + this.selectedCards[0][1] * 20, this.boardY + this.selectedCards[0][2] * 20, 20, 20);
                    graphics.drawImage(this.faceCourse4, this.boardX + (this.selectedCards[0][1] - this.mismatchShift) * 20, this.boardY + this.selectedCards[0][2] * 20, 20);
                }

                if (this.selectedCards[1][0] == 1) {
                    graphics.setClip(this.boardX + this.selectedCards[1][1] * 20, this.boardY + this.selectedCards[1][2] * 20, 20, 20);
                    graphics.drawImage(this.faceCourse1, this.boardX + (this.selectedCards[1][1] - this.mismatchShift) * 20, this.boardY + this.selectedCards[1][2] * 20, 20);
                } else if (this.selectedCards[1][0] == 2) {
                    graphics.setClip(this.boardX + this.selectedCards[1][1] * 20, this.boardY + this.selectedCards[1][2] * 20, 20, 20);
                    graphics.drawImage(this.faceCourse2, this.boardX + (this.selectedCards[1][1] - this.mismatchShift) * 20, this.boardY + this.selectedCards[1][2] * 20, 20);
                } else if (this.selectedCards[1][0] == 3) {
                    graphics.setClip(this.boardX + this.selectedCards[1][1] * 20, this.boardY + this.selectedCards[1][2] * 20, 20, 20);
                    graphics.drawImage(this.faceCourse3, this.boardX + (this.selectedCards[1][1] - this.mismatchShift) * 20, this.boardY + this.selectedCards[1][2] * 20, 20);
                } else if (this.selectedCards[1][0] == 4) {
                    graphics.setClip(this.boardX + this.selectedCards[1][1] * 20, this.boardY + this.selectedCards[1][2] * 20, 20, 20);
                    graphics.drawImage(this.faceCourse4, this.boardX + (this.selectedCards[1][1] - this.mismatchShift) * 20, this.boardY + this.selectedCards[1][2] * 20, 20);
                }

                // Frames 4, 3, 2, 1, 0 are drawn. When the test sees 0, both cells get their
                // stored kind back (face down again) and the selection is cleared.
                if (this.mismatchShift-- < 1) {
                    this.mismatchShift = 4;
                    this.board[this.selectedCards[0][2]][this.selectedCards[0][1]] = this.selectedCards[0][0];
                    this.board[this.selectedCards[1][2]][this.selectedCards[1][1]] = this.selectedCards[1][0];
                    this.selectedCount = 0;
                    this.matchTimer = 0;
                    this.flipping = false;
                }
            }
        }

        // Time bar full: game over if the top row is occupied, then push the board up and add a new bottom row
        // (a step that passes 120 before a paint sees it still counts as full)
        if (this.progress >= 120) {
            // This loop uses row as the column index. Any card in the top row at push time ends
            // the game.
            for (this.row = 0; this.row < 7; ++this.row) {
                if (this.board[0][this.row] != 0) {
                    this.won = false;
                    this.loadImages(5);
                    // The push below still runs in this paint; the lose screen appears from the
                    // next paint on.
                    this.screen = 5;
                }
            }

            // While this is set, keyPressed will not start a turn-over on a cell that is being
            // moved.
            this.shifting = true;
            // Each cell moves up one place when the cell above it is empty at the time it is
            // checked. Top-down, column [0,0,0,0,0,1,2] becomes [0,0,0,0,1,0,2] at row 4 and then
            // [0,0,0,0,1,2,0] at row 5.
            for (this.row = 0; this.row < this.rows - 1; ++this.row) {
                for (this.col = 0; this.col < this.cols; ++this.col) {
                    if (this.board[this.row][this.col] == 0 && this.board[this.row + 1][this.col] != 0) {
                        this.board[this.row][this.col] = this.board[this.row + 1][this.col];
                        this.board[this.row + 1][this.col] = 0;
                    }
                }
            }

            // Stored rows follow the cards that just moved up, so a pair being judged still points
            // at its cards.
            --this.selectedCards[0][2];
            --this.selectedCards[1][2];
            // The built row becomes the new bottom row, with columns taken from pendingCards slots
            // 0 to 6.
            for (this.row = 0; this.row < 7; ++this.row) {
                this.board[6][this.row] = this.pendingCards[this.row];
            }

            // Clearing the last slot lets run start building the next row from the slot
            // pendingCount points at.
            this.pendingCards[6] = 0;
            this.progress = 0;
            // The cursor moves up with the board, except when it is already on row 0.
            if (this.cursorRow != 0) {
                --this.cursorRow;
            }

            this.shifting = false;
        }

        // Draw UI elements
        graphics.setClip(127, 8, 6, 8);
        // Same three-digit strip method as the high-score page; score 230 shows 2, 3 and 0.
        graphics.drawImage(this.numberDigits, 127 - this.score / 100 % 10 * 6, 8, 20);
        graphics.setClip(135, 8, 6, 8);
        graphics.drawImage(this.numberDigits, 135 - this.score / 10 % 10 * 6, 8, 20);
        graphics.setClip(143, 8, 6, 8);
        graphics.drawImage(this.numberDigits, 143 - this.score % 10 * 6, 8, 20);
        graphics.setClip(63, 8, 6, 8);
        graphics.drawImage(this.numberDigits, 63 - this.level / 10 * 6, 8, 20);
        graphics.setClip(70, 8, 6, 8);
        graphics.drawImage(this.numberDigits, 70 - this.level % 10 * 6, 8, 20);
        // The head image sits at the end of the bar and alternates between two 18-pixel frames
        // each tick: even ticks show the first and odd ticks the second, by shifting the image 18
        // left.
        graphics.setClip(this.progress + 11, 177, 18, 18);
        if (this.tick % 2 == 0) {
            graphics.drawImage(this.timeBar1, this.progress + 11, 177, 20);
        } else {
            graphics.drawImage(this.timeBar1, this.progress - 7, 177, 20);
        }

        // Anchor 24 is TOP|RIGHT, so the bar image ends at the growing clip edge and reveals more
        // of itself as progress rises.
        graphics.setClip(18, 184, this.progress + 11, 3);
        graphics.drawImage(this.timeBar2, this.progress + 11, 184, 24);
        // Clipped to the return button's corner, whose bottom-right is anchored at (176, 208) by
        // anchor 40, BOTTOM|RIGHT.
        graphics.setClip(142, 191, 34, 17);
        graphics.drawImage(this.returnImage, 176, 208, 40);
    }

    /**
     * Shows the win or game-over animation over the menu background, with the return button.
     * Pressing it in keyPressed moves on.
     */
    private final void drawWinLose(Graphics graphics) {
        if (this.won) {
            graphics.setFont(this.font);
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
            graphics.drawImage(this.returnImage, 176, 208, 40);
            // animFrame cycles 1, 2, 0 because it is incremented before the check, and it picks
            // one of three 172-pixel frames.
            if (++this.animFrame > 2) {
                this.animFrame = 0;
            }

            graphics.setClip(5, 0, 172, 187);
            graphics.drawImage(this.winImage, 5 - this.animFrame * 172, 0, 20);
        } else {
            graphics.setFont(this.font);
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
            graphics.drawImage(this.returnImage, 176, 208, 40);
            if (++this.animFrame > 2) {
                this.animFrame = 0;
            }

            graphics.setClip(5, 0, 172, 187);
            graphics.drawImage(this.gameOverImage, 5 - this.animFrame * 172, 0, 20);
        }

    }

    /**
     * Draws only the screen named by screen. During play this also drives the game rules in
     * drawGame.
     */
    public void paint(Graphics graphics) {
        switch (this.screen) {
            case 0:
                this.drawSplash(graphics);
                break;
            case 1:
                this.drawBlank(graphics);
                break;
            case 2:
                this.drawMenu(graphics);
                break;
            case 3:
                this.drawLevelScreen(graphics);
                break;
            case 4:
                this.drawGame(graphics);
                break;
            case 5:
                this.drawWinLose(graphics);
        }

    }

    /**
     * Loads the images of one stage group: 0 splash and shared, 2 menu, 3 intro and Continue, 4
     * play, 5 win and lose. Images already loaded are skipped, so calling a stage again is cheap.
     */
    public final void loadImages(int stage) {
        switch (stage) {
            case 0:
                // One try covers the whole group. If one image fails, the error is printed and the
                // images after it in that group stay null until a later call loads them.
                try {
                    if (this.logoImage == null) {
                        this.logoImage = Image.createImage("/logo.png");
                    }

                    if (this.characterSheet == null) {
                        this.characterSheet = Image.createImage("/menuprotechny1.png");
                    }

                    if (this.numberDigits == null) {
                        this.numberDigits = Image.createImage("/gamenumber.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Menu group, also used by the score, help, about and win or lose pages (background
            // and return button).
            case 2:
                try {
                    if (this.menuBackground == null) {
                        this.menuBackground = Image.createImage("/menuback.png");
                    }

                    if (this.backgroundImage == null) {
                        this.backgroundImage = Image.createImage("/menuback2.png");
                    }

                    if (this.menuRim == null) {
                        this.menuRim = Image.createImage("/menurim.png");
                    }

                    if (this.aboutWord == null) {
                        this.aboutWord = Image.createImage("/menuaboutword.png");
                    }

                    if (this.startSelected == null) {
                        this.startSelected = Image.createImage("/menustart1.png");
                    }

                    if (this.scoreSelected == null) {
                        this.scoreSelected = Image.createImage("/menuscore1.png");
                    }

                    if (this.helpSelected == null) {
                        this.helpSelected = Image.createImage("/menuhelp1.png");
                    }

                    if (this.aboutSelected == null) {
                        this.aboutSelected = Image.createImage("/menuabout1.png");
                    }

                    if (this.exitSelected == null) {
                        this.exitSelected = Image.createImage("/menuexit1.png");
                    }

                    if (this.startNormal == null) {
                        this.startNormal = Image.createImage("/menustart2.png");
                    }

                    if (this.scoreNormal == null) {
                        this.scoreNormal = Image.createImage("/menuscore2.png");
                    }

                    if (this.helpNormal == null) {
                        this.helpNormal = Image.createImage("/menuhelp2.png");
                    }

                    if (this.aboutNormal == null) {
                        this.aboutNormal = Image.createImage("/menuabout2.png");
                    }

                    if (this.exitNormal == null) {
                        this.exitNormal = Image.createImage("/menuexit2.png");
                    }

                    if (this.returnImage == null) {
                        this.returnImage = Image.createImage("/gamereturn.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The Continue images are in this group, so they exist by the time a paused game makes
            // the menu show Continue.
            case 3:
                try {
                    if (this.gameBackground == null) {
                        this.gameBackground = Image.createImage("/gameback.png");
                    }

                    if (this.introStart == null) {
                        this.introStart = Image.createImage("/introstart.png");
                    }

                    if (this.continueSelected == null) {
                        this.continueSelected = Image.createImage("/menucontinue2.png");
                    }

                    if (this.continueNormal == null) {
                        this.continueNormal = Image.createImage("/menucontinue1.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Play group: card backs, faces, turn-over strips, cursor rim, time bar and blast.
            case 4:
                try {
                    if (this.faceBack == null) {
                        this.faceBack = Image.createImage("/gamefaceback.png");
                    }

                    if (this.faceCourse1 == null) {
                        this.faceCourse1 = Image.createImage("/gamefacecourse1.png");
                    }

                    if (this.faceCourse2 == null) {
                        this.faceCourse2 = Image.createImage("/gamefacecourse2.png");
                    }

                    if (this.faceCourse3 == null) {
                        this.faceCourse3 = Image.createImage("/gamefacecourse3.png");
                    }

                    if (this.faceCourse4 == null) {
                        this.faceCourse4 = Image.createImage("/gamefacecourse4.png");
                    }

                    if (this.face1 == null) {
                        this.face1 = Image.createImage("/gameface1.png");
                    }

                    if (this.face2 == null) {
                        this.face2 = Image.createImage("/gameface2.png");
                    }

                    if (this.face3 == null) {
                        this.face3 = Image.createImage("/gameface3.png");
                    }

                    if (this.face4 == null) {
                        this.face4 = Image.createImage("/gameface4.png");
                    }

                    if (this.gameRim == null) {
                        this.gameRim = Image.createImage("/gamerim.png");
                    }

                    if (this.timeBar1 == null) {
                        this.timeBar1 = Image.createImage("/gametime1.png");
                    }

                    if (this.timeBar2 == null) {
                        this.timeBar2 = Image.createImage("/gametime2.png");
                    }

                    if (this.blastImage == null) {
                        this.blastImage = Image.createImage("/gameblast.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    if (this.winImage == null) {
                        this.winImage = Image.createImage("/gamewin.png");
                    }

                    if (this.gameOverImage == null) {
                        this.gameOverImage = Image.createImage("/gameover.png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * Only stage 0 releases an image, the logo. Other stages just run the collector, so their
     * images stay loaded and later loads of them are skipped.
     */
    private final void unloadImages(int stage) {
        System.gc();
        switch (stage) {
            case 0:
                if (this.logoImage != null) {
                    this.logoImage = null;
                }
                break;
            default:
                break;
        }

        System.gc();
    }

    /**
     * Key releases are ignored; all input is handled on press.
     */
    public final void keyReleased(int keyCode) {
    }

    /**
     * Routes a key press by screen and, on the menu, by page. Codes -1 to -7 are device key codes
     * used beside the numeric keys: -1 and -2 move the menu cursor, -3 and -4 move the board
     * cursor, -5 and -6 select, and -7 is the return key.
     */
    public final void keyPressed(int keyCode) {
        switch (this.screen) {
            case 2:
                switch (this.menuPage) {
                    case 0:
                        switch (keyCode) {
                            // -6, -5 and the '5' key all select. Down is '8' or -2 and up is '2'
                            // or -1, both wrapping over the five items.
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Start begins a new game at the level intro. Continue goes
                                // straight back to the board, which was left as it was when play
                                // was paused.
                                if (this.menuCursor == 0) {
                                    if (this.newGame) {
                                        // Images are loaded before screen changes, so the next
                                        // paint can draw them.
                                        this.loadImages(3);
                                        this.screen = 3;
                                        this.unloadImages(2);
                                    } else {
                                        this.loadImages(4);
                                        this.screen = 4;
                                        this.unloadImages(2);
                                    }
                                } else if (this.menuCursor == 1) {
                                    this.menuPage = 1;
                                } else if (this.menuCursor == 2) {
                                    this.menuPage = 2;
                                } else if (this.menuCursor == 3) {
                                    this.menuPage = 3;
                                } else if (this.menuCursor == 4) {
                                    // The Exit item ends the application through the midlet.
                                    this.midlet.destroyApp(true);
                                }
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                // Moving down from item 4 wraps to 0, and moving up from 0 wraps
                                // to 4.
                                ++this.menuCursor;
                                this.menuCursor = this.menuCursor > 4 ? 0 : this.menuCursor;
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                --this.menuCursor;
                                this.menuCursor = this.menuCursor < 0 ? 4 : this.menuCursor;
                        }
                        break;
                    case 1:
                        switch (keyCode) {
                            // On the score, help and about pages only the return key acts: it goes
                            // back to the list with the cursor on the first item.
                            case -7:
                                this.menuCursor = 0;
                                this.menuPage = 0;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (keyCode) {
                            case -7:
                                this.menuCursor = 0;
                                this.menuPage = 0;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (keyCode) {
                            case -7:
                                this.menuCursor = 0;
                                this.menuPage = 0;
                        }
                }
                break;
            // On the intro screen any key starts play.
            case 3:
                this.loadImages(4);
                this.screen = 4;
                this.unloadImages(3);
                break;
            case 4:
                switch (keyCode) {
                    // Pause: back to the menu with newGame cleared, so the first item becomes
                    // Continue and the board is kept.
                    case -7:
                        this.newGame = false;
                        this.loadImages(2);
                        this.screen = 2;
                        this.unloadImages(4);
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Only a face-down card (1 to 4) starts turning; it becomes kind + 4, and
                        // drawGame plays it over the next five paints. Empty or face-up cells
                        // ignore the key.
                        if (!this.shifting) {
                            if (this.board[this.cursorRow][this.cursorCol] == 1) {
                                this.flipping = true;
                                this.board[this.cursorRow][this.cursorCol] = 5;
                            } else if (this.board[this.cursorRow][this.cursorCol] == 2) {
                                this.flipping = true;
                                this.board[this.cursorRow][this.cursorCol] = 6;
                            } else if (this.board[this.cursorRow][this.cursorCol] == 3) {
                                this.flipping = true;
                                this.board[this.cursorRow][this.cursorCol] = 7;
                            } else if (this.board[this.cursorRow][this.cursorCol] == 4) {
                                this.flipping = true;
                                this.board[this.cursorRow][this.cursorCol] = 8;
                            }
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // The cursor cannot move while a card turns or an open pair waits, because
                        // drawGame only animates the cell under the cursor.
                        if (!this.flipping) {
                            if (this.cursorCol == 6) {
                                this.cursorCol = 0;
                            } else {
                                ++this.cursorCol;
                            }

                            // Counts skipped columns, so that a board with every bottom cell
                            // empty leaves the cursor where it was instead of looping forever.
                            int skipped = 0;
                            // Because row is reset to 0 after each skipped column, this loop can
                            // check more than seven times. It ends only when a column with a
                            // bottom card is found or the skip limit is hit.
                            for (this.row = 0; this.row < 7; ++this.row) {
                                if (this.board[6][this.cursorCol] == 0) {
                                    if (++skipped > 6) {
                                        break;
                                    }

                                    if (this.cursorCol == 6) {
                                        this.cursorCol = 0;
                                    } else {
                                        ++this.cursorCol;
                                    }

                                    // After skipping a column, the search for a card starts again
                                    // at the top of the new column.
                                    this.row = 0;
                                }

                                // The cursor lands on the topmost card of the chosen column. A
                                // column with a bottom card always has one by row 6.
                                if (this.board[this.row][this.cursorCol] != 0) {
                                    this.cursorRow = this.row;
                                    break;
                                }
                            }
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        // Mirror of the right move: wraps from column 0 to 6 and skips columns
                        // whose bottom cell is empty.
                        if (!this.flipping) {
                            if (this.cursorCol == 0) {
                                this.cursorCol = 6;
                            } else {
                                --this.cursorCol;
                            }

                            // Counts skipped columns, so that a board with every bottom cell
                            // empty leaves the cursor where it was instead of looping forever.
                            int skipped = 0;
                            for (this.row = 0; this.row < 7; ++this.row) {
                                if (this.board[6][this.cursorCol] == 0) {
                                    if (++skipped > 6) {
                                        break;
                                    }

                                    if (this.cursorCol == 0) {
                                        this.cursorCol = 6;
                                    } else {
                                        --this.cursorCol;
                                    }

                                    this.row = 0;
                                }

                                if (this.board[this.row][this.cursorCol] != 0) {
                                    this.cursorRow = this.row;
                                    break;
                                }
                            }
                        }
                }
                break;
            case 5:
                switch (keyCode) {
                    case -7:
                        // A score equal to the stored best is also saved.
                        if (this.score >= this.scoreStore.highScore) {
                            this.scoreStore.highScore = this.score;
                            this.scoreStore.save();
                        }

                        // A win advances to the next level's intro; after the last level, 6, play
                        // starts over at level 1 with a fresh score, since there is no layout, pace
                        // or target past 6. A loss rebuilds the current level's board and returns
                        // to the main menu showing Start.
                        if (this.won) {
                            // Levels 1 to 5 lead to the next level's intro. A sixth win wraps to
                            // level 1.
                            if (++this.level > 6) {
                                this.level = 1;
                                this.score = 0;
                            }

                            this.initBoard();
                            this.loadImages(3);
                            this.screen = 3;
                            this.unloadImages(5);
                        } else {
                            this.initBoard();
                            this.newGame = true;
                            this.loadImages(2);
                            this.screen = 2;
                            // unloadImages(4) only runs the collector, so the play images stay
                            // loaded for the next game.
                            this.unloadImages(4);
                        }
                }
        }

    }

    /**
     * Game loop: once per pass it advances tick and, during play, the level's time bar, row
     * building and win check, then sleeps 100 ms and asks for a repaint. When running turns false,
     * the loop ends and the midlet's destroyApp is called.
     */
    public void run() {
        while (this.running) {
            // tick wraps to 0 after passing 100000, so the tick % n pacing tests stay in range.
            if (this.tick++ > 100000) {
                this.tick = 0;
            }

            // Timers and row building run only on the play screen, so a pause on the menu stops
            // the time bar.
            if (this.screen == 4) {
                switch (this.level) {
                    case 1:
                        // Level 1 adds one to progress every third tick, so filling the bar to 120
                        // takes 360 ticks, at least 36 seconds.
                        if (this.tick % 3 == 0) {
                            ++this.progress;
                            if (this.pendingCards[6] == 0) {
                                // nextInt() % 2 is -1, 0 or 1; abs gives 0 or 1, so kinds 1 and 2
                                // are drawn. Likewise % 3 gives kinds 1 to 3 and % 4 gives kinds 1
                                // to 4.
                                this.pendingCards[this.pendingCount++] = Math.abs(this.random.nextInt() % 2) + 1;
                            }
                        }

                        // Score is reset only after the last level is won, so these thresholds
                        // are compared with the running total. Score rises by one per match, so
                        // each exact value is reached.
                        if (this.score == 20) {
                            this.won = true;
                            this.loadImages(5);
                            this.screen = 5;
                            this.unloadImages(4);
                        }
                        break;
                    case 2:
                        // Level 2: every second tick, 240 ticks to a push, with kinds 1 to 3.
                        if (this.tick % 2 == 0) {
                            ++this.progress;
                            if (this.pendingCards[6] == 0) {
                                this.pendingCards[this.pendingCount++] = Math.abs(this.random.nextInt() % 3) + 1;
                            }
                        }

                        if (this.score == 80) {
                            this.won = true;
                            this.loadImages(5);
                            this.screen = 5;
                            this.unloadImages(4);
                        }
                        break;
                    case 3:
                        // tick % 1 is always 0, so level 3 adds one every tick, the same pace as
                        // level 4: 120 ticks to a push.
                        if (this.tick % 1 == 0) {
                            ++this.progress;
                            if (this.pendingCards[6] == 0) {
                                this.pendingCards[this.pendingCount++] = Math.abs(this.random.nextInt() % 4) + 1;
                            }
                        }

                        if (this.score == 150) {
                            this.won = true;
                            this.loadImages(5);
                            this.screen = 5;
                            this.unloadImages(4);
                        }
                        break;
                    case 4:
                        ++this.progress;
                        if (this.pendingCards[6] == 0) {
                            this.pendingCards[this.pendingCount++] = Math.abs(this.random.nextInt() % 4) + 1;
                        }

                        if (this.score == 230) {
                            this.won = true;
                            this.loadImages(5);
                            this.screen = 5;
                            this.unloadImages(4);
                        }
                        break;
                    case 5:
                        // Level 5 adds 2 per tick, so a push comes after 60 ticks.
                        this.progress += 2;
                        if (this.pendingCards[6] == 0) {
                            this.pendingCards[this.pendingCount++] = Math.abs(this.random.nextInt() % 4) + 1;
                        }

                        if (this.score == 320) {
                            this.won = true;
                            this.loadImages(5);
                            this.screen = 5;
                            this.unloadImages(4);
                        }
                        break;
                    case 6:
                        // Level 6 adds 3 per tick: 40 ticks, at least four seconds, per push, with
                        // a target of 600.
                        this.progress += 3;
                        if (this.pendingCards[6] == 0) {
                            this.pendingCards[this.pendingCount++] = Math.abs(this.random.nextInt() % 4) + 1;
                        }

                        if (this.score == 600) {
                            this.won = true;
                            this.loadImages(5);
                            this.screen = 5;
                            this.unloadImages(4);
                        }
                }
            }

            // After slot 6 is written, pendingCount is 7. It is wrapped here, so the next row
            // starts at slot 0.
            if (this.pendingCount == 7) {
                this.pendingCount = 0;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // repaint only queues a paint, so drawGame runs on the platform's paint thread, about
            // once per pass of this loop.
            this.repaint();
        }

        this.midlet.destroyApp(true);
    }
}
