/*
 * Checks the title after start-up: loading at 100, state 1, and a hint text equal to hintTexts[0]
 * for the selected entry. Stepping right and left then moves through the five entries, wrapping at
 * both ends and updating the hint each time.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {

    @BeforeClass
    public static void startApp() throws Exception {
        Host.start();
    }

    @Test
    public void startsThroughLoadingToTheTitle() {
        assertEquals(100, GameCanvas.loadProgress);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(GameCanvas.hintTexts[0][GameCanvas.selection], GameCanvas.hintText);
    }

    @Test
    public void rightAndLeftStepThroughTheEntriesAndWrap() throws Exception {
        int first = GameCanvas.selection;
        step(Canvas.KEY_NUM6);
        // From the last entry, 4, one step right gives (4 + 1) % 5 = 0.
        assertEquals((first + 1) % 5, GameCanvas.selection);
        assertEquals(GameCanvas.hintTexts[0][GameCanvas.selection], GameCanvas.hintText);
        step(Canvas.KEY_NUM4);
        step(Canvas.KEY_NUM4);
        // One step right then two steps left leave first - 1, written as (first + 4) % 5 so that
        // entry 0 gives 4.
        assertEquals((first + 4) % 5, GameCanvas.selection);
        assertEquals(GameCanvas.hintTexts[0][GameCanvas.selection], GameCanvas.hintText);
        step(Canvas.KEY_NUM6);
        assertEquals(first, GameCanvas.selection);
    }

    /**
     * Each press is followed by a wait for selectionShown, since the new entry appears only some
     * frames after the key.
     */
    private static void step(int key) throws Exception {
        Host.press(key);
        Host.waitFor("the entry shown", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.selectionShown;
            }
        });
    }
}
