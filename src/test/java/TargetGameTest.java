import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The target game: reached from its object in the study, ended after five failed tries. */
public class TargetGameTest {

    @Test
    public void aHitScoresAndFiveFailedTriesEndTheRound() throws Exception {
        Host.start();
        Host.newGame();
        Host.toRoom(Canvas.KEY_NUM1, 2000, 2);
        Host.useObject(Canvas.KEY_NUM1, 1900, 13);
        int stat = GameCanvas.player.stats[0];

        // the aim goes to the left column and the lowest slot, then to the target, and shoots
        for (int k = 0; k < 4; k++) {
            Host.tap(Canvas.KEY_NUM4);
        }
        Host.tap(Canvas.KEY_NUM8);
        Host.tap(Canvas.KEY_NUM8);
        for (int k = 0; k < (GameCanvas.targetPixelX - 35) / 70; k++) {
            Host.tap(Canvas.KEY_NUM6);
        }
        for (int k = 0; k < (314 - GameCanvas.targetPixelY) / 41; k++) {
            Host.tap(Canvas.KEY_NUM2);
        }
        Host.tap(Canvas.KEY_NUM5);
        Thread.sleep(300);
        assertEquals(1, GameCanvas.score);

        Host.waitFor("the end after five failed tries", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 6;
            }
        });
        assertEquals(-1, GameCanvas.targetColumn);
        assertEquals(stat + 1, GameCanvas.player.stats[0]);
    }
}
