import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void startApp() throws Exception {
        Host.start();
    }

    @Test
    public void newGamePlaysTheIntroThenTheStartRoom() throws Exception {
        Host.press(Canvas.KEY_NUM5);
        Host.waitFor("the choices", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.menuPhase == 2 && GameCanvas.revealCount == 3;
            }
        });
        Host.press(Canvas.KEY_NUM5);
        Host.waitFor("the intro", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 16;
            }
        });
        Host.waitFor("play", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 6;
            }
        });
        assertEquals(0, GameCanvas.currentTurn);
        int x = GameCanvas.player.tileX;
        Host.hold(Canvas.KEY_NUM3, 1000);
        assertTrue(GameCanvas.player.tileX > x);
    }
}
