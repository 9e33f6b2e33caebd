/*
 * Drives the title screen with Host's key presses and checks three things. The Continue choice
 * refuses while no game is saved. The Sound choice writes its flag into the first byte of record 1
 * of the "GAME" store. Pausing the MIDlet freezes the actors' animation until startApp lets it run
 * again. All tests share the one MIDlet that Host starts, so GameCanvas state such as the selected
 * entry carries from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title's choices that stay in the MIDlet: locked choices, sound, pause and resume. */
public class CommandsTest {

    @BeforeClass
    public static void startApp() throws Exception {
        Host.start();
    }

    @Test
    public void continueIsLockedWithoutASaveAndRefuses() throws Exception {
        // Steps to entry 1 (Continue) and waits until at least three of its choices are revealed.
        Host.openChoices(1, 3);
        // With nothing saved yet in the in-memory record store, the first choice holds 10; after a
        // save, PlayTest sees 3 here.
        assertEquals(10, GameCanvas.choiceValues[0]);
        // FIRE on the locked choice must keep the title (state 1) with its choices still open
        // (phase 2).
        Host.press(Canvas.KEY_NUM5);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(2, GameCanvas.menuPhase);
        // Key -6 closes the choices, returning the title to phase 0.
        Host.press(-6);
        assertEquals(0, GameCanvas.menuPhase);
    }

    @Test
    public void soundOffIsKeptInTheProfile() throws Exception {
        Host.openChoices(2, 2);
        // One step right moves to the second choice before FIRE, and that choice stores 0.
        Host.press(Canvas.KEY_NUM6);
        Host.press(Canvas.KEY_NUM5);
        RecordStore store = RecordStore.openRecordStore("GAME", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        // Reopening and confirming without stepping writes 1 back into the same byte.
        Host.openChoices(2, 2);
        Host.press(Canvas.KEY_NUM5);
        store = RecordStore.openRecordStore("GAME", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void pauseStopsTheLoopAndResumeGoesOn() throws Exception {
        Actor wheel = GameCanvas.playerActors[0];
        GameCanvas.midlet.pauseApp();
        // The short sleep lets a frame that was already running finish before the timer and frame
        // are sampled.
        Thread.sleep(100);
        int time = wheel.frameTimerMs;
        int frame = wheel.frameIndex;
        // 700 ms with neither value moving shows the loop has stopped, not merely slowed.
        Thread.sleep(700);
        assertEquals(time, wheel.frameTimerMs);
        assertEquals(frame, wheel.frameIndex);
        // After startApp, at least one of the two values must change within 300 ms, and the title
        // state and a live game thread must remain.
        GameCanvas.midlet.startApp();
        Thread.sleep(300);
        assertTrue(time != wheel.frameTimerMs || frame != wheel.frameIndex);
        assertEquals(1, GameCanvas.gameState);
        assertFalse(GameCanvas.gameThread == null || !GameCanvas.gameThread.isAlive());
    }
}
