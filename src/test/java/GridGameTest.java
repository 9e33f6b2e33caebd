/*
 * Plays the grid mini-game (state 12), reached by walking into the garden and onto its object. The
 * test hits a wrong cell, a target cell and a wrong cell again, checking each change of score. It
 * then waits for the timed round to return to play, with the player's first stat unchanged and the
 * player in state 7.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The grid game: reached from its object in the garden, scored by the kind hit, ended by time. */
public class GridGameTest {

    @Test
    public void hitsScoreByKindNeverBelowZeroAndTheRoundEndsInPlay() throws Exception {
        Host.start();
        Host.newGame();
        // Holding KEY_NUM3 for 2.5 s reaches the garden door (room 1), and a further 1.8 s reaches
        // the grid object.
        Host.toRoom(Canvas.KEY_NUM3, 2500, 1);
        Host.useObject(Canvas.KEY_NUM3, 1800, 12);
        int stat = GameCanvas.player.stats[0];

        // The score is clamped at zero: 0 - 1 stays 0, then +1 gives 1, then 1 - 1 gives 0.
        hit(false);
        assertEquals(0, GameCanvas.score);
        hit(true);
        assertEquals(1, GameCanvas.score);
        hit(false);
        assertEquals(0, GameCanvas.score);

        // The round ends on its timer, so this waits 35 s instead of Host's 20 s default.
        Host.waitFor("the end of the round", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 6;
            }
        }, 35000);
        assertEquals(stat, GameCanvas.player.stats[0]);
        assertEquals(7, GameCanvas.player.state);
    }

    /** Waits for a shown cell of the target kind (or of another), moves the cursor there and hits it. */
    private static void hit(final boolean target) throws Exception {
        // A one-element array lets the anonymous Condition hand the found cell index back to this
        // method.
        final int[] cell = new int[1];
        Host.waitFor("a cell to hit", new Host.Condition() {
            public boolean holds() {
                for (int c = 0; c < 9; c++) {
                    // Cell index c maps to column c % 3 and row c / 3; for example, c = 7 is
                    // column 1, row 2.
                    int value = GameCanvas.grid[c % 3][c / 3];
                    // A value above 0 is a shown cell, and it is of the target kind exactly when
                    // it equals 2 + targetKind.
                    if (value > 0 && (value == 2 + GameCanvas.targetKind) == target) {
                        cell[0] = c;
                        return true;
                    }
                }
                return false;
            }
        });
        int before = GameCanvas.score;
        // Cursor steps wrap modulo 3, so going from column 2 to column 1 takes two taps (2 to 0,
        // then 0 to 1).
        for (int k = GameCanvas.cursorColumn; k != cell[0] % 3; k = (k + 1) % 3) {
            Host.tap(Canvas.KEY_NUM6);
        }
        for (int k = GameCanvas.cursorRow; k != cell[0] / 3; k = (k + 1) % 3) {
            Host.tap(Canvas.KEY_NUM8);
        }
        Host.tap(Canvas.KEY_NUM5);
        // The taps carry no waits of their own, so this pause lets the loop apply them and the hit
        // before the checks.
        Thread.sleep(400);
        assertEquals(cell[0] % 3, GameCanvas.hitColumn);
        assertEquals(cell[0] / 3, GameCanvas.hitRow);
        // The expected score is the old score plus or minus one, floored at 0.
        assertEquals(before + (target ? 1 : -1) < 0 ? 0 : before + (target ? 1 : -1), GameCanvas.score);
    }
}
