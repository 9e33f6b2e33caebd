import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** FIRE on the things of the house, the eight people's day, and the HUD's clock. */
public class InteractTest {

    @BeforeClass
    public static void startApp() throws Exception {
        Host.start();
        Host.newGame();
    }

    @Test
    public void theScriptedObjectRunsItsScriptAndItsEvent() throws Exception {
        int before = GameCanvas.characters[0].stats[0];
        Host.hold(Canvas.KEY_NUM7, 900);
        assertEquals(4, GameCanvas.cursorTarget.type);
        Host.press(Canvas.KEY_NUM5);
        Host.waitFor("the script", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.busy;
            }
        });
        assertTrue(GameCanvas.characters[0].stats[0] > before);
        Host.waitFor("the end of the script", new Host.Condition() {
            public boolean holds() {
                return !GameCanvas.busy;
            }
        });
    }

    @Test
    public void theHudClockAdvancesWithPlay() throws Exception {
        int[] first = hudPixels();
        Thread.sleep(1500);
        int[] later = hudPixels();
        boolean changed = false;
        for (int i = 0; i < first.length; i++) {
            changed |= first[i] != later[i];
        }
        assertTrue(changed);
    }

    @Test
    public void thePeopleComeAndGoByTheirSchedule() throws Exception {
        final int room = GameCanvas.currentTurn;
        Host.waitFor("someone in the room", new Host.Condition() {
            public boolean holds() {
                return present(room) > 0;
            }
        });
        assertTrue(present(room) <= 2);
        final boolean[] were = new boolean[8];
        for (int i = 0; i < 8; i++) {
            were[i] = GameCanvas.characters[i].turn == room;
            assertTrue(!were[i] || GameCanvas.turnFor(GameCanvas.characters[i].mode) == room);
        }
        Host.waitFor("someone gone through a door when the schedule says another room", new Host.Condition() {
            public boolean holds() {
                for (int i = 0; i < 8; i++) {
                    Actor a = GameCanvas.characters[i];
                    if (were[i] && a.turn != room && a.imageId <= 0 && GameCanvas.turnFor(a.mode) != room) {
                        return true;
                    }
                }
                return false;
            }
        }, 60000);
    }

    private static int present(int room) {
        int n = 0;
        for (int i = 0; i < 8; i++) {
            n += GameCanvas.characters[i].turn == room ? 1 : 0;
        }
        return n;
    }

    private static int[] hudPixels() {
        Image frame = Image.createImage(352, 416);
        GameCanvas.canvas.paint(frame.getGraphics());
        int[] rgb = new int[352 * 24];
        frame.getRGB(rgb, 0, 352, 0, 0, 352, 24);
        return rgb;
    }
}
