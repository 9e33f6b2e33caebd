/*
 * Starts one new game and checks three things of play in the hall. FIRE at the scripted object
 * sets busy, raises character 0's first stat, and clears busy when the script ends. The HUD's top
 * rows repaint differently over time. The eight characters are only in a room that turnFor gives
 * for their mode, and a character stopping at a door while a message shows goes through it only
 * after the message ends. All tests read GameCanvas statics directly while the game loop runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
        // Walking along KEY_NUM7 for 0.9 s puts the marker on an actor of type 4, the script
        // object of the level data.
        Host.hold(Canvas.KEY_NUM7, 900);
        assertEquals(4, GameCanvas.cursorTarget.type);
        Host.press(Canvas.KEY_NUM5);
        Host.waitFor("the script", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.busy;
            }
        });
        // The object's event raises character 0's first stat, so the value must exceed the one
        // read before FIRE.
        assertTrue(GameCanvas.characters[0].stats[0] > before);
        Host.waitFor("the end of the script", new Host.Condition() {
            public boolean holds() {
                return !GameCanvas.busy;
            }
        });
    }

    @Test
    public void theHudClockAdvancesWithPlay() throws Exception {
        // Two paints 1.5 s apart are compared pixel by pixel, and any difference counts, since no
        // fixed clock image is known.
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
        // At most two of the eight characters may share the room at once.
        assertTrue(present(room) <= 2);
        final boolean[] were = new boolean[8];
        for (int i = 0; i < 8; i++) {
            were[i] = GameCanvas.characters[i].turn == room;
            // Each character present now must be in the room that turnFor gives for their current
            // mode.
            assertTrue(!were[i] || GameCanvas.turnFor(GameCanvas.characters[i].mode) == room);
        }
        // who turns at a door as a message shows goes through it when the message ends
        final Actor[] who = new Actor[1];
        // The test looks for a character who was in this room, is walking (state 2) towards an
        // actor of type 2 (a door), and whose schedule now names another room. It allows 60 s for
        // the schedule to move someone.
        Host.waitFor("someone at a door when the schedule says another room", new Host.Condition() {
            public boolean holds() {
                for (int i = 0; i < 8; i++) {
                    Actor a = GameCanvas.characters[i];
                    Actor to = walkingTo(a);
                    if (were[i] && a.state == 2 && to != null && to.type == 2 && GameCanvas.turnFor(a.mode) != room) {
                        who[0] = a;
                        return true;
                    }
                }
                return false;
            }
        }, 60000);
        // The message sets busy, and the chosen character must reach state 3 at the door while it
        // shows.
        GameCanvas.setMessage("A message");
        Host.waitFor("the turn at the door", new Host.Condition() {
            public boolean holds() {
                return who[0].state == 3;
            }
        });
        assertTrue(GameCanvas.busy);
        Host.waitFor("the end of the message", new Host.Condition() {
            public boolean holds() {
                return !GameCanvas.busy;
            }
        });
        // Within 300 ms of the message closing, the character must be in another room and have an
        // actorId of 0 or below.
        Host.waitFor("the person gone through the door", new Host.Condition() {
            public boolean holds() {
                return who[0].turn != room && who[0].actorId <= 0;
            }
        }, 300);
    }

    /** The actor someone walks to and turns at. */
    private static Actor walkingTo(Actor a) {
        // Actor.target is not visible here, so reflection reads it, and any failure becomes a test
        // failure.
        try {
            Field target = Actor.class.getDeclaredField("target");
            target.setAccessible(true);
            return (Actor) target.get(a);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the characters whose turn equals the given room.
     */
    private static int present(int room) {
        int n = 0;
        for (int i = 0; i < 8; i++) {
            n += GameCanvas.characters[i].turn == room ? 1 : 0;
        }
        return n;
    }

    private static int[] hudPixels() {
        // Paints a full 352x416 frame off screen and copies the top 24 rows (352 * 24 pixels) in
        // which the HUD is drawn.
        Image frame = Image.createImage(352, 416);
        GameCanvas.canvas.paint(frame.getGraphics());
        int[] rgb = new int[352 * 24];
        frame.getRGB(rgb, 0, 352, 0, 0, 352, 24);
        return rgb;
    }
}
