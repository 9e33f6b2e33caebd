/*
 * Starts one new game and opens the in-game menu with key -6 to check its main page (16), the
 * items page, the options page (18), the characters page (19) and the agenda, which opens over
 * play with key -7. Each test presses -6 or -7 again to close what it opened. Pages are checked
 * both through GameCanvas fields and through frames painted off screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu's pages and the agenda, opened with the soft keys in play. */
public class MenuTest {

    @BeforeClass
    public static void startApp() throws Exception {
        Host.start();
        Host.newGame();
    }

    @Test
    public void theMenuOpensItsPagesAndGoesBack() throws Exception {
        // In play, -6 opens the menu on page 16.
        Host.press(-6);
        assertTrue(GameCanvas.menuOpen);
        assertEquals(16, GameCanvas.menuPage);
        // Three steps down put the cursor on entry 17, and FIRE opens that entry as page 17.
        Host.press(Canvas.KEY_NUM8);
        Host.press(Canvas.KEY_NUM8);
        Host.press(Canvas.KEY_NUM8);
        assertEquals(17, GameCanvas.menuCursor);
        Host.press(Canvas.KEY_NUM5);
        assertEquals(17, GameCanvas.menuPage);
        // Each -6 goes back one level: first to page 16, then out of the menu.
        Host.press(-6);
        assertEquals(16, GameCanvas.menuPage);
        Host.press(-6);
        assertFalse(GameCanvas.menuOpen);
    }

    @Test
    public void theItemsPageListsWhatTheObjectGave() throws Exception {
        assertFalse(itemsShown());
        // Goes to the study (room 2) and uses the object that gives item 0, then waits until
        // itemOwned[0] is set.
        Host.toRoom(Canvas.KEY_NUM1, 2000, 2);
        Host.hold(Canvas.KEY_NUM3, 1000);
        Host.press(Canvas.KEY_NUM5);
        Host.waitFor("the item", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.itemOwned[0];
            }
        });
        assertTrue(itemsShown());
    }

    /** Whether the items page shows a line under its title. */
    private static boolean itemsShown() throws Exception {
        Host.press(-6);
        Host.press(Canvas.KEY_NUM5);
        // Samples a 200x14 block at (40, 70), just under the page title.
        int[] rgb = new int[200 * 14];
        frame().getRGB(rgb, 0, 200, 40, 70, 200, 14);
        Host.press(-6);
        Host.press(-6);
        for (int i = 0; i < rgb.length; i++) {
            // Any pixel differing from the first means something is drawn there; a uniform block
            // means an empty list.
            if (rgb[i] != rgb[0]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theOptionsPageTurnsTheSoundOff() throws Exception {
        // One step down and FIRE open the options page, 18.
        Host.press(-6);
        Host.press(Canvas.KEY_NUM8);
        Host.press(Canvas.KEY_NUM5);
        assertEquals(18, GameCanvas.menuPage);
        // The second option stores 0 in the same byte that the title's sound choice writes.
        Host.press(Canvas.KEY_NUM8);
        Host.press(Canvas.KEY_NUM5);
        RecordStore store = RecordStore.openRecordStore("GAME", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        Host.press(-6);
        Host.press(-6);
    }

    @Test
    public void theBiosScrollAndStopAtTheirEnds() throws Exception {
        Host.press(-6);
        // One step up and FIRE open the characters page, 19.
        Host.press(Canvas.KEY_NUM2);
        Host.press(Canvas.KEY_NUM5);
        assertEquals(19, GameCanvas.menuPage);
        // A step right moves to the second portrait, index 1.
        Host.press(Canvas.KEY_NUM6);
        assertEquals(1, GameCanvas.portraitIndex);
        // Sixty taps go well past the end of the long text. Each read of scrollLine follows a
        // paint, so the value checked is the one a drawn frame used.
        for (int k = 0; k < 60; k++) {
            Host.tap(Canvas.KEY_NUM8);
        }
        Thread.sleep(200);
        frame();
        int end = GameCanvas.scrollLine;
        assertTrue(end > 0);
        // Another step down at the end must leave the line where it was.
        Host.press(Canvas.KEY_NUM8);
        frame();
        assertEquals(end, GameCanvas.scrollLine);
        for (int k = 0; k < 60; k++) {
            Host.tap(Canvas.KEY_NUM2);
        }
        Thread.sleep(200);
        frame();
        assertEquals(0, GameCanvas.scrollLine);
        Host.press(-6);
        Host.press(-6);
    }

    @Test
    public void theAgendaOpensOverPlayAndCloses() throws Exception {
        // -7 opens the agenda (state 10) and remembers play (6) as the previous state.
        Host.press(-7);
        assertEquals(10, GameCanvas.gameState);
        assertEquals(6, GameCanvas.previousState);
        int[] shown = new int[1];
        int[] agenda = new int[1];
        // The centre pixel (176, 208) of the painted frame must equal agendaImage's pixel at the
        // same point.
        frame().getRGB(shown, 0, 1, 176, 208, 1, 1);
        GameCanvas.agendaImage.getRGB(agenda, 0, 1, 176, 208, 1, 1);
        assertEquals(agenda[0], shown[0]);
        Host.press(-7);
        assertEquals(6, GameCanvas.gameState);
    }

    private static Image frame() {
        Image frame = Image.createImage(352, 416);
        GameCanvas.canvas.paint(frame.getGraphics());
        return frame;
    }
}
