/*
 * Selects title entry 3 and checks that the emulator is shown a message carrying the suite's local
 * link while this MIDlet is still the current one, and that the game thread ends afterwards.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class LinkTest {

    /**
     * Both fields are written by the listener on the emulator's side and read by the test thread.
     */
    private static String shown = "";
    private static boolean requestedRunning;

    @Test
    public void theWebsiteEntryRequestsTheLinkOfTheSuite() throws Exception {
        Host.start();
        // The listener appends every message title and text, and records whether this MIDlet was
        // current when the message came.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                shown += title + text;
                requestedRunning = org.microemu.MIDletBridge.getCurrentMIDlet() == GameCanvas.midlet;
            }
        });
        Host.toEntry(3);
        Host.press(Canvas.KEY_NUM5);
        Host.waitFor("the platform request", new Host.Condition() {
            public boolean holds() {
                return shown.indexOf("http://localhost:8080/") >= 0;
            }
        });
        // the request is made while the game still runs, then the game exits
        assertTrue(requestedRunning);
        // The game thread is given up to 5 s to end after the request.
        GameCanvas.gameThread.join(5000);
        assertTrue(!GameCanvas.gameThread.isAlive());
    }
}
