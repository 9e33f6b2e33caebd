/*
 * Checks that FIRE on title entry 4 ends the game thread within two seconds and that the emulator
 * no longer reports this MIDlet as current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theExitEntryEndsTheMidlet() throws Exception {
        Host.start();
        Host.toEntry(4);
        Host.press(Canvas.KEY_NUM5);
        GameCanvas.gameThread.join(2000);
        assertFalse(GameCanvas.gameThread.isAlive());
        assertTrue(MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet);
    }
}
