/*
 * Plays one game from the title. It starts slot 1 and waits through the intro (state 16) to play
 * (state 6). It then walks into a wall and to a door, crosses to the garden and back, and checks
 * that each arrival lands on the spawn point for the room left. Finally it returns to the title
 * through the options page and continues, expecting the same room and tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game, walking, the doors between the rooms, saving and continuing, as a player plays. */
public class PlayTest {

    @BeforeClass
    public static void startApp() throws Exception {
        Host.start();
    }

    @Test
    public void newGameWalksThroughTheDoorsAndContinuesWhereSaved() throws Exception {
        Host.openChoices(0, 1);
        Host.press(Canvas.KEY_NUM5);
        Host.waitFor("the intro", new Host.Condition() {
            public boolean holds() {
                // The intro state is only accepted once boards[0] has been loaded.
                return GameCanvas.gameState == 16 && GameCanvas.boards[0] != null;
            }
        });
        Host.waitFor("play", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 6;
            }
        });
        assertEquals(0, GameCanvas.currentTurn);
        // A new game places the player on the spawn point whose way in is -1.
        assertOnSpawn(-1);

        // a wall stops the walk along -y, the door the walk along +x
        int startY = GameCanvas.player.tileY;
        // Holding KEY_NUM9 lowers tileY until the next tile along -y is one that isFree rejects.
        Host.hold(Canvas.KEY_NUM9, 1500);
        assertTrue(GameCanvas.player.tileY < startY);
        assertFalse(GameCanvas.isFree(GameCanvas.player.tileX, GameCanvas.player.tileY - 1));
        // A short step on KEY_NUM1, then KEY_NUM3 held until the tile along +x is blocked, leaves
        // the player at the garden door.
        Host.hold(Canvas.KEY_NUM1, 500);
        Host.hold(Canvas.KEY_NUM3, 2500);
        assertFalse(GameCanvas.isFree(GameCanvas.player.tileX + 1, GameCanvas.player.tileY));

        // With ms 0, toRoom only presses FIRE on the door the player stands at.
        Host.toRoom(0, 0, 1);
        // Arriving in the garden from the hall (room 0) must land on the spawn point with heading
        // 0, and going back must land on the one with heading 1.
        assertOnSpawn(0);
        Host.toRoom(0, 0, 0);
        assertOnSpawn(1);

        // away from the door, back to the title through the options, then continue
        Host.hold(Canvas.KEY_NUM4, 300);
        // The tile after stepping off the door is the position the continued game must restore.
        int x = GameCanvas.player.tileX;
        int y = GameCanvas.player.tileY;
        // -6, one step down and FIRE open the options page; two steps down and FIRE then choose
        // its third entry, which leads back to the title.
        Host.press(-6);
        Host.press(Canvas.KEY_NUM8);
        Host.press(Canvas.KEY_NUM5);
        Host.press(Canvas.KEY_NUM8);
        Host.press(Canvas.KEY_NUM8);
        Host.press(Canvas.KEY_NUM5);
        assertEquals(1, GameCanvas.gameState);
        Host.openChoices(1, 1);
        // After a save, the first Continue choice holds 3 instead of the 10 seen with no save.
        assertEquals(3, GameCanvas.choiceValues[0]);
        Host.press(Canvas.KEY_NUM5);
        Host.waitFor("the continued game", new Host.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 6;
            }
        });
        assertEquals(0, GameCanvas.currentTurn);
        assertEquals(x, GameCanvas.player.tileX);
        assertEquals(y, GameCanvas.player.tileY);
    }

    /** The player stands on the player's spawn point for the way in from room from. */
    private static void assertOnSpawn(int from) {
        // Actors of type 5 are spawn points.
        int[] ids = GameCanvas.findActors(5);
        for (int i = 0; i < ids.length; i++) {
            Actor spawn = GameCanvas.getActor(ids[i]);
            // counterD 1 selects the player's spawn points, and heading selects the room the
            // player arrives from.
            if (spawn.counterD == 1 && spawn.heading == from) {
                assertEquals(spawn.tileX, GameCanvas.player.tileX);
                assertEquals(spawn.tileY, GameCanvas.player.tileY);
                return;
            }
        }
        // Reached only when no spawn point matches, and it fails with the way in that was asked
        // for.
        assertTrue("no spawn point for the way in from " + from, false);
    }
}
