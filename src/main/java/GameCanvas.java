/*
 * Runs the whole game on one full-screen MIDP canvas: a game thread calls update, which advances
 * whichever mode gameState names, then repaints, and paint draws that same mode in fixed 352 by
 * 416 coordinates. Key events arrive on the system thread and wait in a locked buffer until
 * pollKeys hands them to the current mode once a frame. Start-up reads the texts and sprite tables
 * from resource files, and loadLevel reads a level file into static tables. Each room is built
 * from its block into an isometric cell grid whose actors sit in a 64-slot registry addressed by
 * id = index + 1. Rooms, scripted scenes, the title and in-game menus, the agenda and two
 * mini-games all share this static state, and games persist in a record store. Instances made from
 * a list-node prototype serve only as node pools, not as screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The one screen of the game and its engine: the loop, the keys, the pools, the tables loaded
 * from the data files, the map, the title menu, the rooms, the menus and the mini-games. All game
 * state is static; the pools are the only other GameCanvas objects.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // === Lifecycle and loop ===

    public static AppMidlet midlet;
    /**
     * The one visible canvas; refreshRect and flushFrame do nothing while this is still null.
     */
    public static GameCanvas canvas;
    /**
     * Its run method is the game loop, which stops when stopGame clears running.
     */
    public static Thread gameThread;
    // 0 = start-up loading, 1 = title menu, 6 = playing on the map, 7 = loading a game,
    // 10 = agenda, 12 = grid mini-game, 13 = target mini-game, 16 = scripted scene
    public static int gameState;
    /**
     * The state the agenda returns to when it is closed; both mini-games set it to 6 before they
     * start.
     */
    public static int previousState;
    public static boolean paused;          // full redraw in progress
    /**
     * updateClock refills timers[0] by 100 for each game minute, and setMessage sets timers[1] to
     * 2500.
     */
    public static long[] timers = new long[2]; // [0] ms to the next clock minute, [1] ms left of the message
    public static Random random = new Random();
    /**
     * A percentage from 0 to 100: during start-up it is 100 * preloaded / 12, and loadStage adds
     * to it with a cap of 100.
     */
    public static int loadProgress;
    public static Image loadingImage;
    public static int levelIndex;
    public static String linkUrl;

    /**
     * The sprite classes whose frame tables are read during start-up, one class a frame; they
     * include the classes that createSprite later takes for the title (40, 41), the cursor (39),
     * the health bar (31) and the grid game (34, 35).
     */
    private static final byte[] PRELOAD = {40, 41, 1, 2, 3, 28, 31, 32, 33, 34, 35, 39};
    /**
     * The next PRELOAD index; it stops at PRELOAD.length because the state leaves 0 on the frame
     * that reaches it.
     */
    private static int preloaded;
    private static boolean running;
    /**
     * While true the loop still runs and sleeps but calls no update, so game time and the clock
     * stand still.
     */
    private static boolean suspended;
    /**
     * The shows minus the hides seen so far; it starts at 0, so the first showNotify makes it 1.
     */
    private static int shows;
    /**
     * The time of the previous frame, used to measure the elapsed milliseconds handed to update.
     */
    private static long lastTick;

    // === Input ===

    public static byte[] keyCodes = new byte[16];
    /**
     * Only the first keyCount entries of keyCodes belong to this frame; repaintAll and updateMenu
     * set it to 0 to consume the rest.
     */
    public static int keyCount;
    public static boolean keyDown;
    public static boolean keyTapped;
    public static int moveTimer;
    public static boolean inputLocked;
    public static boolean dialogOpen;

    /**
     * Filled on the event thread by keyPressed and emptied on the game thread by pollKeys; both
     * sides lock on this array, and presses beyond 16 in one frame are dropped.
     */
    private static final byte[] pressed = new byte[16];
    private static int pressedCount;
    /**
     * Indexed by logical key code (0 to 30); it stays true from press to release, and hideNotify
     * and pauseGame clear it so a key released unseen does not keep walking.
     */
    private static final boolean[] held = new boolean[31];

    // === Pools and actor registry ===

    public static GameCanvas actorPool = new GameCanvas(new Actor(0));
    public static GameCanvas actorList = new GameCanvas(new Actor());

    /**
     * Actor id n lives at index n - 1, so the id 0 can mean "no actor", as it does in a cell's
     * actor mark.
     */
    public static Actor[] allActors = new Actor[64];
    public static boolean[] actorEnabled = new boolean[64];
    /**
     * The highest index allocated since the last resetActors; freeSlot never lowers it, so every
     * scan up to it also checks actorEnabled.
     */
    public static int maxActorIndex = -1;
    /**
     * drawMap reads these after calling Actor.collectActive, and walks them once for each diagonal
     * of the map.
     */
    public static Actor[] activeActors;
    public static int activeCount;
    /**
     * drawMap sets this to null before it queues the actors through Actor.addActor, renders the
     * first queuedCount of them, then empties the queue again.
     */
    public static Actor[] queuedActors;
    public static int queuedCount;
    public static Actor player;

    /**
     * Each list is circular with a sentinel head: a sentinel whose next and prev point to itself
     * marks an empty list.
     */
    private ListNode prototype;
    private ListNode free;
    private ListNode used;

    // === Map ===

    public static int probeX;
    public static int probeY;
    /**
     * Set by placeActors from the first two bytes of the room block.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static byte[][] mapData;        // one block a room: the cells and the actors placed in it
    public static int mapLayout;           // the room built from mapData
    public static short[][] slotLayers;
    public static short[][] slotOverlays;
    /**
     * One image per tileInfo row, built by loadLevel; drawMap hands the tile number of each cell
     * to Actor.drawSlot.
     */
    public static Image[] tileImages;
    /**
     * The first value of each row is the record number of that tile in image file 45.
     */
    public static short[][] tileInfo;

    /**
     * placeActors fills [0] with the tile and [2] with the blocker; [4] holds the id of the actor
     * standing there; passable refuses any cell whose [2] or [5] is nonzero.
     */
    private static short[][][] cells;      // [x][y], short[6] each
    /**
     * A packed 0xRRGGBB colour taken from bytes 2 to 4 of the room block, painted behind the whole
     * map.
     */
    private static int background;
    /**
     * The screen position of cell (0, 0), which layoutMap derives from the camera cell.
     */
    private static int originX;
    private static int originY;
    /**
     * The cell that layoutMap places at the same screen point for any value; it starts at (4, 4).
     */
    private static int cameraX = 4;
    private static int cameraY = 4;

    // === Sprites and images ===

    public static byte[][][] frameTableInit;
    public static byte[][][][] imageFrames;
    public static Image[][][] imageCache;
    public static short[][][] imageRefs;
    /**
     * imageCountByType[class] is the image count that initFrames derives from frameTableInit.
     */
    public static byte[][] imageCounts;
    public static byte[] imageCountByType;
    public static byte[][][] imageMeta;
    public static short[][][] frames;

    /**
     * Raw image files cached by file number, filled on first use by imageFile.
     */
    private static byte[][] imageFiles = new byte[100][];

    // === Level tables ===

    public static short[][][] typeTable;
    public static byte[][][] frameTable;
    public static byte[][] pathTable;
    public static short[][] schedule;

    /**
     * The first byte of the level file; it is the current room of a game without a save, and every
     * scene returns to it.
     */
    private static int startRoom;
    private static byte[][] roomPlan;      // [mode][quarter of the day] -> room
    /**
     * One script a scene; showScreen runs scenes[n] through updateScript.
     */
    private static byte[][] scenes;
    private static byte[][] events;        // {kind, a, b}: 1 story flag a, 2 character a's stat by b, 3 item a
    private static byte[][] objects;       // {kind}: 1 grid game, 2 target game, 3 item

    // === Drawing ===

    private static int batchDepth;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Every string of the "/tx" file, by id; text() returns "" for an id outside this array.
     */
    private static String[] texts = new String[0];
    /**
     * Drawn by paint in a box at the bottom of the screen on top of any state; null draws no box.
     */
    private static String message;

    // === Title menu ===

    public static Actor[] playerActors;
    public static Actor titleSprite;
    public static int selection;
    public static boolean selectionShown;
    /**
     * The text id that drawTitle shows under the logo; -1 shows nothing.
     */
    public static int hintText = -1;
    // hint text of each entry
    public static short[][] hintTexts = {{10, 11, 12, 13, 14}};
    public static int menuPhase;           // 0 entries, 1 act on the entry, 2 its choices shown
    /**
     * Counts down before the choices start to slide in; openChoices sets it to 0, so the reveal
     * begins at once.
     */
    public static int menuTimer;
    /**
     * Falls from 270 to 0 while the choices are revealed, and drawTitle also adds it to their x,
     * so they slide in from the right.
     */
    public static int revealTimer;
    public static int revealIndex;         // highlighted choice
    public static int revealCount;         // choices shown so far
    /**
     * The number of choices in the open set; it is at most 3, the length of choiceValues and of
     * the largest set.
     */
    public static int choiceCount;
    // choice values: 0-2 new game in slot n, 3-5 continue slot n-3, 6 sound on, 7 sound off,
    // 8 open the link, 9 exit; 10 = locked
    public static byte[][] choiceSets = {{0, 1, 2}, {3, 4, 5}, {6, 7}, {8}, {9}};
    /**
     * Parallel to choiceSets; initTitle recomputes row 1 from the save records, so "continue" is
     * offered only for a slot that holds a save.
     */
    public static boolean[][] choiceEnabled = {{true, true, true}, {false, false, false}, {true, true}, {true}, {true}};
    /**
     * The open set's values with each disabled choice replaced by 10, which drawTitle shows as
     * text 30 and updateTitle refuses to run.
     */
    public static byte[] choiceValues = new byte[3];

    // === Game ===

    public static int saveSlot;
    public static boolean hasSave;
    /**
     * The room the player came from; changeTurn sets it and passes it to attachNearest, and
     * saveGame stores it.
     */
    public static int savedTurn;
    /**
     * The current room number; it stays -1 until a game has a room, and saveGame writes nothing
     * while it is negative.
     */
    public static int currentTurn = -1;
    public static boolean gameOver;
    /**
     * Incremented each time the clock passes midnight; the HUD and agenda show it plus one, so the
     * first day reads "D1".
     */
    public static int elapsedDays;
    /**
     * Story flags set by events of kind 1; saveGame and loadSave walk them in the same order, so
     * their count must match between a save and its load.
     */
    public static boolean[] eventFlags;
    public static boolean[] tutorialFlags;
    /**
     * True while a message or a script is shown; interact does nothing while it is set.
     */
    public static boolean busy;
    public static boolean dirty;
    /**
     * Created with class 39 by the first spawn and then kept across rooms.
     */
    public static Actor cursorSprite;
    public static boolean showCursor;
    /**
     * The actor chosen by redrawScene; interact attaches the player to it.
     */
    public static Actor cursorTarget;
    public static int cursorX;
    public static int cursorY;
    public static Actor healthBar;
    /**
     * Characters 0 to 7 are spawned with subtypes 0 to 7, and the player with subtype 8.
     */
    public static Actor[] characters = new Actor[8];
    /**
     * The actors a scene places, by the index its script gives; showScreen makes room for five.
     */
    public static Actor[] boards;
    public static int selectedBoard = -1;

    /**
     * Kept in byte 0 of record 1 by saveProfile and read back by loadProfile.
     */
    private static boolean soundOn = true;
    /**
     * The minute of the day, from 0 to 1439; initSchedule starts a day at 600.
     */
    private static int clockMinutes;
    /**
     * Keys recorded by setState, each at most once; saveGame stores the count and then the keys.
     */
    private static short[] usedKeys = new short[0];
    /**
     * A player tile read from a save, or -1 for none; the next changeTurn applies it once and then
     * sets it back to -1.
     */
    private static int restoreX = -1;
    private static int restoreY;
    private static int restoreOffsetX;
    private static int restoreOffsetY;
    /**
     * The running script, the offset of its next op, and the milliseconds left before that op
     * runs.
     */
    private static byte[] script;
    private static int scriptPos;
    private static int scriptWait;

    // === HUD ===

    public static Actor badgeSprite;
    public static Actor portraitSprite;
    public static Actor clockSprite;
    /**
     * layoutHud uses the length of clockGlyphs[0] to place the day label.
     */
    public static byte[] digitGlyphs;
    public static byte[][] percentGlyphs;
    public static byte[][] clockGlyphs;
    public static short[] slotPalettes = {0x0C40, 0x04C4, 0x044C};
    /**
     * A strip of 8-pixel-wide glyphs in GLYPHS order; drawHud cuts glyph i from x = i * 8.
     */
    public static Image hudImage;
    public static int hudSelection = -1;
    public static boolean hudVisible;
    public static boolean clockVisible;
    public static boolean alarmOn;
    public static boolean menuOpen;

    /**
     * Its order is the order of the glyphs in hudImage; encodeText turns each character into its
     * index here, and a character not found gives -1.
     */
    private static final String GLYPHS = "0123456789:AMP%H";
    /**
     * The x that drawHud places the day label relative to, set by layoutHud.
     */
    private static int clockX;

    // === In-game menu and agenda ===

    public static int menuPage = 16;
    public static int menuCursor = 17;
    public static int itemCount;
    public static boolean[] itemOwned;
    /**
     * The text id of each item's name, read from the level file; its length sets itemCount in
     * initItems.
     */
    public static short[] itemNames;
    public static int itemPage;
    public static int portraitIndex;
    public static int headerOffset = 20;
    public static int scrollLine;
    public static boolean showAffinity = true;
    /**
     * Drawn whole at (0, 0) while the agenda state is current.
     */
    public static Image agendaImage;
    public static int focus;               // soft-key labels: 0 play, 1 agenda
    /**
     * The focus that closing the agenda restores.
     */
    public static int savedFocus;

    /**
     * A one-shot text id: the next drawItemRow draws it and sets this back to -1.
     */
    private static int itemText = -1;
    /**
     * The highlighted row, 0 to 3, of the options page.
     */
    private static int optionCursor;

    // === Mini-games ===

    public static int[][] grid = new int[3][3];
    /**
     * Up to 9 rows of 7 ints: [0] the grid value, [1] the cell 0 to 8 or -1, [2] starts at 0 and a
     * hit sets it to [3] + [4], [3] and [4] are random spans of 200 to 400 and 700 to 1400, [5]
     * starts at 300, [6] is 1 once hit.
     */
    public static int[][] holes;
    /**
     * The number of hole rows in use; a new hole takes row activeHoles, and no hole is added once
     * there are 4.
     */
    public static int activeHoles;
    /**
     * The kind shown top left in the grid game, chosen at random when it starts.
     */
    public static int targetKind;
    public static int targetShown;
    public static int othersShown;
    public static int score;
    public static boolean hitFlash;
    public static Actor hitSprite;
    /**
     * The cell at which drawGridGame draws hitSprite while hitFlash is set.
     */
    public static int hitColumn;
    public static int hitRow;
    public static Actor selectionCursor;
    public static int cursorColumn;
    public static int cursorRow;
    /**
     * Drawn in the target game and set back to 0 on each hit.
     */
    public static int attempts;
    /**
     * The lattice cell of the target, derived by nextTarget from its pixel position.
     */
    public static int targetColumn;
    public static int targetRow;
    /**
     * nextTarget reads these after Actor.pickTarget returns true.
     */
    public static int targetPixelX;
    public static int targetPixelY;
    public static byte[][] rowRanges = {{0, 2}, {0, 3}, {0, 2}, {0, 3}, {0, 2}};

    /**
     * The milliseconds left of the grid round (30000 at the start) or of the current target (1500
     * each).
     */
    private static int roundTimer;
    private static int spawnTimer;
    /**
     * The cursor may only take cells with row * 3 + column below this; setRange sets it.
     */
    private static int cellCount = 9;
    /**
     * The crosshair centre, which moves in steps of 70 by 41 pixels within x 35..315 and y
     * 232..314.
     */
    private static int aimX;
    private static int aimY;

    public GameCanvas(Display display) {
        // The midlet must already be set, because the link property is read through it.
        setFullScreenMode(true);
        linkUrl = midlet.getAppProperty("Link-URL");
        texts = readTexts();
        // Following createGlyphs, the high byte of the code picks the image file and the low byte
        // the record; a missing file gives a 1-by-1 image rather than null.
        loadingImage = createGlyphs((short) 0x6100, (byte) -1, null);
        loadProfile(0);
        // State 0 makes the next frames preload the sprite tables before the title appears.
        gameState = 0;
    }

    /** A pool of list nodes made from a prototype. */
    public GameCanvas(ListNode prototype) {
        this.prototype = prototype;
        // Both sentinels are copies of the prototype, so every node in either list has the same
        // type.
        free = prototype.duplicate();
        free.next = free;
        free.prev = free;
        used = prototype.duplicate();
        used.next = used;
        used.prev = used;
    }

    /**
     * Takes the first free node, or duplicates the prototype when the free list is empty, so it
     * never fails; the node is then appended at the tail of the used list, after used.prev.
     */
    public ListNode obtain() {
        ListNode node = free.next;
        if (node == free) {
            node = prototype.duplicate();
        } else {
            node.remove();
        }
        node.insertAfter(used.prev);
        return node;
    }

    /**
     * Unlinks the node from the list it is in and puts it at the head of the free list, so the
     * next obtain reuses it first.
     */
    public void remove(ListNode node) {
        node.remove();
        node.insertAfter(free);
    }

    /**
     * The game loop: each pass advances the current mode by the time since the last pass, repaints
     * if the canvas is shown, then sleeps.
     */
    public void run() {
        running = true;
        lastTick = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Caps a step at 100 ms, so a stall or a long hide advances the game by at most one
            // step's worth.
            long elapsed = Math.min(100, now - lastTick);
            lastTick = now;
            try {
                // A suspended loop still repaints while shown and keeps sleeping; only update is
                // skipped.
                if (!suspended) {
                    update(elapsed);
                }
                if (running && isShown()) {
                    repaint();
                    serviceRepaints();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Sleeps 30 ms, or less when Actor.minPendingTime reports a sooner positive value: a
            // result of 12 sleeps 12 ms, while 0 or 45 sleeps 30.
            int wait = 30;
            int pending = Actor.minPendingTime();
            if (pending > 0 && pending < wait) {
                wait = pending;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Dispatches on gameState; a state without a case, such as 7, does nothing here.
     */
    private static void update(long elapsed) {
        switch (gameState) {
            case 0:
                // the sprite tables, one class a frame, then the title
                initFrames(PRELOAD[preloaded++]);
                // After the third of 12 classes this gives 100 * 3 / 12 = 25.
                loadProgress = 100 * preloaded / PRELOAD.length;
                if (preloaded == PRELOAD.length) {
                    initTitle();
                }
                break;
            case 1:
                Actor.updateGame(elapsed);
                updateChoices((int) elapsed);
                break;
            case 6:
                // Held walking keys are repeated only in free play; while the menu is open it sees
                // fresh presses alone.
                pollKeys(!menuOpen);
                updateWorld(elapsed);
                if (!menuOpen) {
                    // The clock and the message timer stand still while the menu is open.
                    updateClock(elapsed);
                }
                break;
            case 10:
                pollKeys(false);
                for (int k = 0; k < keyCount; k++) {
                    // Fire (5) or either soft key (16 or 30) closes the agenda and restores the
                    // state and focus it was opened from.
                    if (keyCodes[k] == 5 || keyCodes[k] == 16 || keyCodes[k] == 30) {
                        gameState = previousState;
                        focus = savedFocus;
                        refreshRect(0, 0, 352, 416);
                    }
                }
                break;
            case 12:
                pollKeys(false);
                updateGridGame((int) elapsed);
                break;
            case 13:
                pollKeys(false);
                updateTargetGame((int) elapsed);
                break;
            case 16:
                pollKeys(false);
                updateScript((int) elapsed);
                tickActors(elapsed);
                break;
        }
    }

    public void paint(Graphics g) {
        // Every state draws in fixed 352 by 416 coordinates, so the clip is the full screen.
        g.setClip(0, 0, 352, 416);
        switch (gameState) {
            case 0:
            case 7:
                Actor.drawLoading(g);
                break;
            case 1:
                drawTitle(g);
                break;
            case 6:
            case 16:
                drawMap(g);
                // Scenes (state 16) show the map without the HUD.
                if (gameState == 6) {
                    drawHud(g);
                }
                if (menuOpen) {
                    g.setColor(0xFFFFDD);
                    g.fillRect(8, 8, 336, 400);
                    Actor.drawMenuPage(g);
                }
                break;
            case 10:
                g.drawImage(agendaImage, 0, 0, 20);
                break;
            case 12:
                drawGridGame(g);
                break;
            case 13:
                drawTargetGame(g);
                break;
        }
        // Some draws narrow the clip, so it is widened again before the message box.
        g.setClip(0, 0, 352, 416);
        if (message != null) {
            g.setColor(0xFFFFDD);
            g.fillRect(8, 356, 336, 52);
            g.setColor(0);
            g.drawRect(8, 356, 335, 51);
            // Anchor 3 centres the message both ways in its box.
            drawString(g, message, 176, 382, 3);
        }
    }

    public void showNotify() {
        shows++;
        // With shows at 0, a hide makes it -1 and suspends the loop; two hides followed by one
        // show leave it at -1, still suspended.
        suspended = shows <= 0;
    }

    public void hideNotify() {
        // A host may hide and show the canvas again when it is set current once more, so the
        // loop stands still only while the hides outnumber the shows.
        shows--;
        suspended = shows <= 0;
        // Drops this frame's keys and every held flag, so a key released while hidden is not taken
        // as still down.
        keyCount = 0;
        for (int k = 0; k < held.length; k++) {
            held[k] = false;
        }
    }

    /**
     * Restarts the frame timer so the time spent away is not counted as one step, then asks for a
     * full repaint.
     */
    public static void resumeGame() {
        lastTick = System.currentTimeMillis();
        refreshRect(0, 0, 352, 416);
    }

    /**
     * Ends the loop after its current pass; a game in play is saved first, and sound is turned off
     * in memory only, without writing the profile.
     */
    public static void stopGame() {
        running = false;
        if (gameState == 6) {
            saveGame();
        }
        soundOn = false;
    }

    // === Keys ===

    protected void keyPressed(int keyCode) {
        // Runs on the event thread; keys with no logical code are ignored.
        int code = logicalKey(keyCode);
        if (code < 0) {
            return;
        }
        synchronized (pressed) {
            held[code] = true;
            // When 16 presses are already waiting, the press is dropped, though the key still
            // counts as held.
            if (pressedCount < pressed.length) {
                pressed[pressedCount++] = (byte) code;
            }
        }
    }

    /**
     * Only clears the held flag; the press stays in the buffer, so a tap shorter than a frame
     * still reaches the next poll.
     */
    protected void keyReleased(int keyCode) {
        int code = logicalKey(keyCode);
        if (code >= 0) {
            held[code] = false;
        }
    }

    /**
     * Maps device keys to logical codes: 7 up, 10 down, 9 left, 8 right, 5 fire, 16 star or key
     * -6, 30 pound or key -7, and 0 to 3 for the corner number keys; anything else gives -1.
     */
    private int logicalKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return 7;
            case KEY_NUM8: return 10;
            case KEY_NUM4: return 9;
            case KEY_NUM6: return 8;
            case KEY_NUM9: return 0;
            case KEY_NUM1: return 1;
            case KEY_NUM7: return 2;
            case KEY_NUM3: return 3;
            case KEY_NUM5: return 5;
            case KEY_STAR:
            case -6: return 16;
            case KEY_POUND:
            case -7: return 30;
        }
        // Keys with no number-key mapping fall back to game actions; getGameAction throws
        // IllegalArgumentException for a code that is not a valid key, which gives -1.
        try {
            switch (getGameAction(keyCode)) {
                case UP: return 7;
                case DOWN: return 10;
                case LEFT: return 9;
                case RIGHT: return 8;
                case FIRE: return 5;
            }
        } catch (IllegalArgumentException e) {
        }
        return -1;
    }

    /** Hands this frame's presses, and with held the walking keys still down, to keyCodes. */
    private static void pollKeys(boolean withHeld) {
        synchronized (pressed) {
            keyCount = pressedCount;
            System.arraycopy(pressed, 0, keyCodes, 0, pressedCount);
            pressedCount = 0;
        }
        // Adds each held key from 0 to 10 not already pressed this frame, except 4 to 6, so
        // movement repeats while a key is held and fire does not; holding right with no new press
        // yields keyCodes = {8} each frame.
        for (int code = 0; withHeld && code <= 10; code++) {
            boolean listed = false;
            for (int k = 0; k < keyCount; k++) {
                listed |= keyCodes[k] == code;
            }
            if (held[code] && !listed && code != 4 && code != 5 && code != 6 && keyCount < keyCodes.length) {
                keyCodes[keyCount++] = (byte) code;
            }
        }
    }

    /**
     * Drops the waiting presses and clears the flags other code uses to gate input, so a new mode
     * starts from no keys.
     */
    public static void resetInput() {
        synchronized (pressed) {
            pressedCount = 0;
        }
        keyCount = 0;
        moveTimer = 0;
        keyDown = false;
        keyTapped = false;
        inputLocked = false;
        dialogOpen = false;
    }

    /**
     * Polls the keys and, only while the choices are open, moves among them, runs one or closes
     * them.
     */
    public static void updateTitle() {
        pollKeys(false);
        if (menuPhase != 2) {
            return;
        }
        // While the choices are shown the keys move among them; the entries get none.
        for (int k = 0; k < keyCount; k++) {
            switch (keyCodes[k]) {
                case 7:
                case 9:
                    // Up and left step back with wrap-around: with 3 choices, index 0 goes to (0 +
                    // 3 - 1) % 3 = 2.
                    revealIndex = (revealIndex + choiceCount - 1) % choiceCount;
                    break;
                case 10:
                case 8:
                    revealIndex = (revealIndex + 1) % choiceCount;
                    break;
                case 5:
                    // Fire runs only a choice that has already slid in and is not locked; anything
                    // else gives tone 1.
                    if (revealIndex < revealCount && choiceValues[revealIndex] != 10) {
                        runChoice(choiceValues[revealIndex]);
                    } else {
                        playSound((byte) 1);
                    }
                    break;
                case 16:
                case 30:
                    // Either soft key closes the choices and returns to the entries.
                    menuPhase = 0;
                    break;
            }
        }
        repaintAll();
    }

    /**
     * Consumes any keys left in this frame, so nothing else acts on them, and asks for a full
     * repaint.
     */
    public static void repaintAll() {
        keyCount = 0;
        refreshRect(0, 0, 352, 416);
    }

    // === Drawing requests ===

    public static void beginDraw() {
        batchDepth = 1;
    }

    public static void endDraw() {
        batchDepth = 0;
        swapFrame();
    }

    /**
     * Only asks for a repaint; drawing happens later on the paint callback, and nothing happens
     * during a batch or before the canvas exists.
     */
    public static void refreshRect(int x, int y, int w, int h) {
        if (canvas != null && batchDepth == 0) {
            canvas.repaint(x, y, w, h);
        }
    }

    /**
     * Repaints one cell's isometric footprint, 32 wide and 64 tall, reaching 48 pixels above the
     * cell for whatever stands on it; cell (2, 1) gives a box at (originX + 16, originY - 24). The
     * last argument does not change the result.
     */
    public static void updateCell(int x, int y, boolean now) {
        refreshRect(originX + (x - y) * 16, originY + (x + y) * 8 - 48, 32, 64);
    }

    /**
     * Always reports no view.
     */
    public static boolean hasView() {
        return false;
    }

    /**
     * Repaints and blocks until the paint has run, so the screen updates even while the caller
     * keeps the game thread busy.
     */
    public static void flushFrame() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    public static void swapFrame() {
        batchDepth = 0;
        refreshRect(0, 0, 352, 416);
    }

    /**
     * Asks every registered actor to refresh itself.
     */
    public static void clearScreen() {
        for (int i = 0; i <= maxActorIndex; i++) {
            if (actorEnabled[i]) {
                allActors[i].refresh();
            }
        }
    }

    // === Start-up and title ===

    public static void loadStage(int n) {
        // Adds n percent, capped at 100.
        loadProgress = Math.min(100, loadProgress + n);
        // While loading a game it forces an immediate paint, even inside a batch, so progress
        // shows while the caller still runs.
        if (gameState == 7) {
            batchDepth = 0;
            flushFrame();
        }
    }

    /**
     * The first count cells of the grid become reachable (first only adds to the limit) and the
     * cursor starts on cell at: setRange(0, 9, 4) allows all 9 cells and starts at column 1, row
     * 1, the centre.
     */
    public static void setRange(int first, int count, int at) {
        // the cells of the 3x3 grid that the cursor may take, and the one it starts on
        cellCount = first + count;
        cursorColumn = at % 3;
        cursorRow = at / 3;
    }

    /**
     * Makes the title sprites on the first visit only, refreshes which save slots can be
     * continued, resets the menu and switches to the title state.
     */
    private static void initTitle() {
        if (playerActors == null) {
            playerActors = new Actor[3];
            for (int k = 0; k < playerActors.length; k++) {
                playerActors[k] = createSprite(40);
            }
            titleSprite = createSprite(41);
        }
        playerActors[0].stopPlayback();
        for (int s = 0; s < 3; s++) {
            // Slot s can be continued when record 2 + s holds data; readRecord reports an empty
            // record as null.
            choiceEnabled[1][s] = readRecord(2 + s) != null;
        }
        selectionShown = false;
        menuPhase = 0;
        hintText = -1;
        gameState = 1;
        refreshRect(0, 0, 352, 416);
    }

    /**
     * Repaints the lower part of the screen, from y 240 down, where the choices are drawn.
     */
    public static void refreshChoice() {
        refreshRect(0, 240, 352, 176);
    }

    private static void updateChoices(int elapsed) {
        // Phase 1 asks to act on the selected entry: an entry with one choice runs it at once, and
        // any other entry opens its choices.
        if (menuPhase == 1) {
            menuPhase = 0;
            byte[] set = choiceSets[selection];
            if (set.length == 1) {
                runChoice(set[0]);
            } else {
                openChoices();
            }
        } else if (menuPhase == 2) {
            menuTimer = Math.max(0, menuTimer - elapsed);
            if (menuTimer == 0) {
                // the choices slide in one after another
                revealTimer = Math.max(0, revealTimer - elapsed);
                // One more choice shows every 90 ms: revealTimer 270 gives 0 / 90 + 1 = 1, 180
                // gives 2 and 90 gives 3, capped at choiceCount.
                revealCount = Math.min(choiceCount, (270 - revealTimer) / 90 + 1);
                refreshChoice();
            }
        }
    }

    /**
     * Opens the selected entry's choices: first choice highlighted, none shown yet, and the reveal
     * timer set to its full 270.
     */
    private static void openChoices() {
        menuPhase = 2;
        menuTimer = 0;
        revealTimer = 270;
        revealIndex = 0;
        revealCount = 0;
        choiceCount = choiceSets[selection].length;
        for (int k = 0; k < choiceCount; k++) {
            choiceValues[k] = choiceEnabled[selection][k] ? choiceSets[selection][k] : 10;
        }
    }

    private static void runChoice(int value) {
        menuPhase = 0;
        // Values 0 to 5 start loading a game in slot value % 3, continuing a save when the value
        // is 3 or more; 4 loads slot 1 from its save. Values 6 to 9 go to AppMidlet.handleCommand
        // as 1, 2, 4 and 0.
        if (value < 6) {
            saveSlot = value % 3;
            gameState = 7;
            loadProgress = 0;
            Actor.newGame(value >= 3);
        } else if (value == 6 || value == 7) {
            AppMidlet.handleCommand(value == 6 ? 1 : 2);
        } else if (value == 8) {
            AppMidlet.handleCommand(4);
        } else if (value == 9) {
            AppMidlet.handleCommand(0);
        }
    }

    /**
     * Returns to the title, saving first when a game is in play, and closes the menu and any
     * message.
     */
    public static void showMenu() {
        if (gameState == 6) {
            saveGame();
        }
        menuOpen = false;
        message = null;
        initTitle();
    }

    private static void drawTitle(Graphics g) {
        g.setColor(0x203040);
        g.fillRect(0, 0, 352, 416);
        titleSprite.draw(g, 176, 90);
        playerActors[0].draw(g, 176, 240);
        g.setColor(0xFFFFFF);
        if (hintText != -1) {
            drawText(g, hintText, 176, 170, 3);
        }
        if (menuPhase == 2) {
            for (int k = 0; k < revealCount; k++) {
                // Choices stand two lines apart from y 310; with a 14-pixel line the rows are at
                // 310, 338 and 366.
                int y = 310 + k * 2 * lineHeight();
                g.setColor(k == revealIndex ? 0xFFCC00 : 0xFFFFFF);
                // Each value v is labelled with text 20 + v, and a locked choice with text 30.
                drawText(g, choiceValues[k] == 10 ? 30 : 20 + choiceValues[k], 176 + revealTimer, y, 3);
            }
        }
    }

    // === Sprites and images ===

    public static void initFrames(int cls) {
        try {
            DataInputStream in = open("/an" + cls);
            frameTableInit[cls] = readBytes2(in);
            imageFrames[cls] = readBytes3(in);
            in.close();
        } catch (IOException e) {
            frameTableInit[cls] = new byte[][] {{0}};
            imageFrames[cls] = new byte[][][] {{{0, 0, 1, 1}, {}, {1}}};
        }
        int count = 0;
        for (int p = 0; p < frameTableInit[cls].length; p++) {
            // Each row holds one leading byte and then two bytes an image, so a row of length 5
            // counts 2 images.
            count += (frameTableInit[cls][p].length - 1) / 2;
        }
        imageCountByType[cls] = (byte) count;
    }

    /**
     * Finds the palette slot, 1 to 7, of a sprite class: a slot already holding an equal palette
     * (same length and entries) is reused; otherwise the first empty slot is claimed by storing
     * the palette, and -1 means all seven are taken by other palettes.
     */
    public static int findEmptySlot(int cls, short[] palette) {
        // A null palette is stored and compared as an empty array, so it matches a slot taken with
        // no palette.
        if (palette == null) {
            palette = new short[0];
        }
        int empty = -1;
        for (int s = 1; s < 8; s++) {
            short[] held = imageRefs[cls][s];
            if (held == null) {
                if (empty == -1) {
                    empty = s;
                }
                continue;
            }
            boolean same = held.length == palette.length;
            for (int i = 0; same && i < held.length; i++) {
                same = held[i] == palette[i];
            }
            if (same) {
                return s;
            }
        }
        if (empty != -1) {
            imageRefs[cls][empty] = palette;
        }
        return empty;
    }

    /**
     * A code of 0x45 gives transform (0x45 >> 5) & 7 = 2 and, by the low five bits, cell 5.
     */
    public static int transformOf(int code) {
        // the high three bits of a cell code are the Sprite.TRANS_* value, the low five the cell
        return (code >> 5) & 7;
    }

    public static Actor createSprite(int cls) {
        return Actor.create(cls, null, null);
    }

    /** Fills each missing image from the packed image file of the class. */
    public static Image[] loadImageSet(byte cls, Image[] images, short[] ids, short[][] regions, byte player, short[] palette) {
        byte[] data = imageFile(cls & 0xFF);
        if (data == null) {
            return images;
        }
        for (int k = 0; k < ids.length; k++) {
            // An id of -1 is skipped, and an image already loaded is kept rather than rebuilt.
            if (ids[k] == -1 || images[ids[k]] != null) {
                continue;
            }
            short[] region = regions[ids[k]];
            short[] colours = palette;
            // Without a palette, a region whose bytes 2 and 3 are not both 255 gets a one-colour
            // palette (region[2] << 8) + region[3] that replaces entry 1; region {7, 3, 0x0F,
            // 0x00} gives 0x0F00. Only the low five bits of region[1] pick the cell.
            if (colours == null && region[2] != 255 && region[3] != 255) {
                colours = new short[] {(short) ((region[2] << 8) + region[3])};
            }
            images[ids[k]] = buildImage(data, region[0], region[1] & 31, colours);
        }
        return images;
    }

    /** The raw bytes of "/imNN", kept once read. */
    private static byte[] imageFile(int number) {
        if (imageFiles[number] == null) {
            // File 5 is named "/im05", file 45 "/im45" and file 0 "/im0".
            String name = "/im" + (number > 0 && number < 10 ? "0" : "") + number;
            try {
                InputStream in = GameCanvas.class.getResourceAsStream(name);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // A missing resource makes getResourceAsStream return null, and the failed read is
                // caught below; since nothing is cached then, the next call tries the file again.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                in.close();
                imageFiles[number] = out.toByteArray();
            } catch (Exception e) {
                return null;
            }
        }
        return imageFiles[number];
    }

    /**
     * Turns one cell of a record into an image. A record is a palette (count, then 0x0RGB
     * entries, entry 0 transparent), a cell count, then each cell as width, height and one
     * palette index a pixel. A given palette replaces entries 1, 2, ... of the record's own.
     */
    private static Image buildImage(byte[] data, int record, int cell, short[] palette) {
        // Bytes 1 and 2 give, big-endian, the offset of record 0; each record starts with a
        // two-byte length that is skipped to reach the next, so with record 0 at 10 and 100 bytes
        // long, record 1 starts at 112.
        int at = (((data[1] & 0xFF) << 8) | (data[2] & 0xFF));
        for (int r = 0; r < record; r++) {
            at += 2 + (((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF));
        }
        // Skips the length of the chosen record to reach its palette.
        at += 2;
        int colourCount = data[at++] & 0xFF;
        int[] colours = new int[colourCount];
        for (int i = 0; i < colourCount; i++, at += 2) {
            int c = ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
            if (palette != null && i >= 1 && i - 1 < palette.length) {
                c = palette[i - 1];
            }
            // Each 4-bit channel is widened by multiplying by 0x11, fully opaque: 0x0F80 becomes
            // 0xFFFF8800.
            colours[i] = 0xFF000000 | ((c >> 8) & 15) * 0x110000 | ((c >> 4) & 15) * 0x1100 | (c & 15) * 0x11;
        }
        int cellTotal = data[at++] & 0xFF;
        // A cell past the end takes the last one: cell 5 of a 3-cell record gives cell 2.
        cell = Math.min(cell, cellTotal - 1);
        for (int c = 0; c < cell; c++) {
            // Each cell takes two header bytes plus width times height pixel bytes.
            at += 2 + (data[at] & 0xFF) * (data[at + 1] & 0xFF);
        }
        int w = data[at] & 0xFF;
        int h = data[at + 1] & 0xFF;
        at += 2;
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            int index = data[at + i] & 0xFF;
            // Palette index 0 becomes fully transparent, whatever its stored colour.
            rgb[i] = index == 0 ? 0 : colours[index];
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** The image of file code >> 8, record code & 0xFF, cell 0: the HUD glyph strip or the logo. */
    public static Image createGlyphs(short code, byte player, short[] palette) {
        byte[] data = imageFile((code >> 8) & 0xFF);
        return data == null ? Image.createImage(1, 1) : buildImage(data, code & 0xFF, 0, palette);
    }

    public static byte[] encodeText(String s) {
        // "10:05" becomes {1, 0, 10, 0, 5}; a character outside GLYPHS becomes -1.
        byte[] glyphs = new byte[s.length()];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = (byte) GLYPHS.indexOf(s.charAt(i));
        }
        return glyphs;
    }

    // === Data files ===

    private static DataInputStream open(String name) throws IOException {
        // getResourceAsStream returns null for a missing resource; turning that into an
        // IOException lets each reader fall back in its catch.
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        return new DataInputStream(in);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // Each array is a big-endian short count followed by its elements; a negative count stands
        // for a null array, and 0 for an empty one.
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        byte[] a = new byte[n];
        in.readFully(a);
        return a;
    }

    private static byte[][] readBytes2(DataInputStream in) throws IOException {
        // A nested array is a count followed by that many inner arrays, each with its own count.
        byte[][] a = new byte[in.readShort()][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readBytes(in);
        }
        return a;
    }

    private static byte[][][] readBytes3(DataInputStream in) throws IOException {
        byte[][][] a = new byte[in.readShort()][][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readBytes2(in);
        }
        return a;
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    private static short[][] readShorts2(DataInputStream in) throws IOException {
        short[][] a = new short[in.readShort()][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readShorts(in);
        }
        return a;
    }

    private static short[][][] readShorts3(DataInputStream in) throws IOException {
        short[][][] a = new short[in.readShort()][][];
        for (int i = 0; i < a.length; i++) {
            a[i] = readShorts2(in);
        }
        return a;
    }

    /**
     * Reads "/tx" as a count followed by that many readUTF strings; if the file is missing there
     * are no texts, and text() then returns "" for every id.
     */
    private static String[] readTexts() {
        try {
            DataInputStream in = open("/tx");
            String[] all = new String[in.readShort()];
            for (int i = 0; i < all.length; i++) {
                all[i] = in.readUTF();
            }
            in.close();
            return all;
        } catch (IOException e) {
            return new String[0];
        }
    }

    /** Reads the level file "/lvN": rooms, tiles, actor tables, scripts and the schedule. */
    public static void loadLevel(int n) {
        try {
            DataInputStream in = open("/lv" + n);
            // The tables are read strictly in this order, so the level file must hold them in the
            // same sequence.
            startRoom = in.readByte();
            mapData = readBytes2(in);
            slotLayers = readShorts2(in);
            slotOverlays = readShorts2(in);
            tileInfo = readShorts2(in);
            typeTable = readShorts3(in);
            frameTable = readBytes3(in);
            frames = readShorts3(in);
            pathTable = readBytes2(in);
            schedule = readShorts2(in);
            roomPlan = readBytes2(in);
            itemNames = readShorts(in);
            scenes = readBytes2(in);
            events = readBytes2(in);
            objects = readBytes2(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each tile's image is cell 0 of the tileInfo record in image file 45; the 255, 255 bytes
        // keep the record's own colours.
        tileImages = new Image[tileInfo.length];
        short[] ids = new short[tileInfo.length];
        short[][] regions = new short[tileInfo.length][];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (short) i;
            regions[i] = new short[] {tileInfo[i][0], 0, 255, 255};
        }
        loadImageSet((byte) 45, tileImages, ids, regions, (byte) -1, null);
    }

    // === Text ===

    public static int lineHeight() {
        return font.getHeight();
    }

    private static String text(int id) {
        // An id outside the table, -1 included, reads as "".
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public static void drawText(Graphics g, int textId, int x, int y, int anchor) {
        drawString(g, text(textId), x, y, anchor);
    }

    /** Anchor 3 centres the text on (x, y); 4 puts its left edge at x, its top at y. */
    private static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // Anchor bit 2 lifts the text by half the font height so y becomes its vertical centre,
        // and bit 1 centres it on x; with a 14-pixel font, anchor 3 at y 382 draws from top 375.
        if ((anchor & 2) != 0) {
            y -= font.getHeight() / 2;
        }
        g.drawString(s, x, y, (anchor & 1) != 0 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
    }

    public static int textWidth(int textId) {
        return font.stringWidth(text(textId));
    }

    /** Splits a text into lines no wider than width, breaking at spaces. */
    private static String[] wrap(int textId, int width) {
        String s = text(textId);
        // Each line takes at least one character, so one slot per character plus one is always
        // enough.
        String[] lines = new String[s.length() + 1];
        int count = 0;
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int lastBreak = -1;
            // Grows the line one character at a time while the text from start to end still fits,
            // remembering the last space in it.
            while (end < s.length() && font.substringWidth(s, start, end - start + 1) <= width) {
                if (s.charAt(end) == ' ') {
                    lastBreak = end;
                }
                end++;
            }
            // When the text goes on, the line breaks at its last space; "ab cd" with room for only
            // "ab c" stops at end 4, breaks at the space at 2 and gives "ab", then "cd".
            if (end < s.length() && lastBreak > start) {
                end = lastBreak;
            }
            // A single character wider than the width still takes a line of its own, so the loop
            // always moves on.
            if (end == start) {
                end++;
            }
            lines[count++] = s.substring(start, end).trim();
            start = end;
            // Skips the spaces at the break, so the next line does not start with one.
            while (start < s.length() && s.charAt(start) == ' ') {
                start++;
            }
        }
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    public static int countLines(int textId, int width) {
        return wrap(textId, width).length;
    }

    public static void drawTextBlock(Graphics g, int textId, int x, int y, int w, int h, int firstLine, int anchor) {
        String[] lines = wrap(textId, w);
        // Clips to the box and draws from line firstLine while the line's top still lies inside
        // it: with h 40 and 14-pixel lines, three lines are drawn at offsets 0, 14 and 28, the
        // last one cut off by the clip.
        g.clipRect(x, y, w, h);
        int lh = lineHeight();
        for (int i = firstLine; i < lines.length && (i - firstLine) * lh < h; i++) {
            // Anchor bit 2 is dropped so each line's y is its top; bit 1 centres the lines in the
            // box.
            drawString(g, lines[i], (anchor & 1) != 0 ? x + w / 2 : x, y + (i - firstLine) * lh, anchor & ~2);
        }
        // The clip goes back to the full screen, not to the caller's clip.
        g.setClip(0, 0, 352, 416);
    }

    public static void clearQueues() {
        message = null;
        timers[1] = 0;
    }

    /**
     * A message stays for 2500 ms, counted down by updateClock, and keeps busy set while shown;
     * null removes it at once.
     */
    public static void setMessage(String s) {
        message = s;
        timers[1] = s == null ? 0 : 2500;
        busy = s != null;
    }

    // === Sound ===

    public static void setSoundEnabled(boolean on) {
        // The choice is written to the profile record at once.
        soundOn = on;
        saveProfile();
    }

    public static void playSound(byte id) {
        if (!soundOn) {
            return;
        }
        try {
            // Plays MIDI note 60 + id for 120 ms at volume 60; with sound off nothing is played.
            Manager.playTone(60 + id, 120, 60);
        } catch (Throwable e) {
            // a host without audio plays nothing
        }
    }

    public static void initSounds() {
        // A zero timer makes the next updateClock count a minute at once.
        timers[0] = 0;
    }

    public static void startMusic() {
        playSound((byte) 12);
    }

    public static void resetTimers() {
        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }
    }

    // === Saves ===

    private static byte[] readRecord(int id) {
        try {
            RecordStore store = openStore();
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            return data == null || data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(int id, byte[] data) {
        // If opening the store fails, store is still null here, and the failed close is swallowed
        // with everything else.
        RecordStore store = null;
        try {
            store = openStore();
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closed) {
            }
        }
    }

    /** The record store: record 1 the profile, record 2 + n the game of slot n. */
    private static RecordStore openStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GAME", true);
        // Record ids start at 1, so four placeholder records make ids 1 to 4 exist before any read
        // or write; readRecord reports these empty placeholders as null.
        while (store.getNumRecords() < 4) {
            store.addRecord(new byte[0], 0, 0);
        }
        return store;
    }

    /**
     * Restores only the sound setting; the slot argument does not change what is read.
     */
    public static void loadProfile(int slot) {
        byte[] data = readRecord(1);
        if (data != null) {
            soundOn = data[0] != 0;
        }
    }

    private static void saveProfile() {
        writeRecord(1, new byte[] {(byte) (soundOn ? 1 : 0)});
    }

    /**
     * Writes the game into record 2 + saveSlot: room and previous room, player tile and offsets as
     * bytes, the first stat of the player and of the 8 characters, item and event flags, used keys
     * with their count, days and minutes. loadSave reads the same order, so both must change
     * together.
     */
    private static void saveGame() {
        // Nothing is written before a player exists or while there is no current room.
        if (player == null || currentTurn < 0) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(currentTurn);
            out.writeByte(savedTurn);
            out.writeByte(player.tileX);
            out.writeByte(player.tileY);
            out.writeByte(player.offsetX);
            out.writeByte(player.offsetY);
            out.writeInt(player.stats[0]);
            for (int i = 0; i < 8; i++) {
                out.writeInt(characters[i].stats[0]);
            }
            for (int i = 0; i < itemCount; i++) {
                out.writeBoolean(itemOwned[i]);
            }
            for (int i = 0; i < eventFlags.length; i++) {
                out.writeBoolean(eventFlags[i]);
            }
            out.writeShort(usedKeys.length);
            for (int i = 0; i < usedKeys.length; i++) {
                out.writeShort(usedKeys[i]);
            }
            out.writeShort(elapsedDays);
            out.writeShort(clockMinutes);
            writeRecord(2 + saveSlot, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * With no save, the game starts in startRoom with no previous room; otherwise every field is
     * read back in saveGame's order, and the player's tile waits in restoreX and restoreY for the
     * next changeTurn. player, characters, itemOwned and eventFlags must already exist with the
     * sizes they had when saved.
     */
    public static void loadSave(int slot) {
        byte[] data = readRecord(2 + slot);
        hasSave = data != null;
        currentTurn = startRoom;
        savedTurn = -1;
        if (!hasSave) {
            return;
        }
        // A record cut short stops the read where it ends, keeping what was read before it.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            currentTurn = in.readByte();
            savedTurn = in.readByte();
            restoreX = in.readByte();
            restoreY = in.readByte();
            restoreOffsetX = in.readByte();
            restoreOffsetY = in.readByte();
            player.stats[0] = in.readInt();
            for (int i = 0; i < 8; i++) {
                characters[i].stats[0] = in.readInt();
            }
            for (int i = 0; i < itemCount; i++) {
                itemOwned[i] = in.readBoolean();
            }
            for (int i = 0; i < eventFlags.length; i++) {
                eventFlags[i] = in.readBoolean();
            }
            usedKeys = new short[in.readShort()];
            for (int i = 0; i < usedKeys.length; i++) {
                usedKeys[i] = in.readShort();
            }
            elapsedDays = in.readShort();
            clockMinutes = in.readShort();
        } catch (IOException e) {
        }
    }

    // === Registry ===

    public static short allocateSlot(Actor actor) {
        for (int i = 0; i < allActors.length; i++) {
            if (!actorEnabled[i]) {
                actorEnabled[i] = true;
                allActors[i] = actor;
                maxActorIndex = Math.max(maxActorIndex, i);
                return (short) (i + 1);
            }
        }
        return -1;
    }

    /**
     * Ids of 0 or less are ignored; maxActorIndex is left as it is.
     */
    public static void freeSlot(short id) {
        if (id > 0) {
            actorEnabled[id - 1] = false;
            allActors[id - 1] = null;
        }
    }

    /**
     * The id must be 1 to 64, since it indexes the registry directly at id - 1.
     */
    public static Actor getActor(int id) {
        return allActors[id - 1];
    }

    public static int[] findActors(int type) {
        return actorsWhere(type, -1);
    }

    /**
     * The key's high byte is the type and its low byte the subtype: 0x0203 looks for type 2,
     * subtype 3.
     */
    public static int[] actorsForKey(int key) {
        return actorsWhere(key >> 8, key & 0xFF);
    }

    /** Ids of the registered actors of a type, and of a subtype unless it is -1; null for none. */
    private static int[] actorsWhere(int type, int subtype) {
        int[] ids = new int[maxActorIndex + 1];
        int count = 0;
        for (int i = 0; i <= maxActorIndex; i++) {
            if (actorEnabled[i] && allActors[i].type == type && (subtype == -1 || allActors[i].subtype == subtype)) {
                ids[count++] = i + 1;
            }
        }
        if (count == 0) {
            return null;
        }
        int[] result = new int[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }

    // === Map ===

    private static boolean inMap(int x, int y) {
        // False for every cell while no room is built.
        return cells != null && x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
    }

    /** Whether an actor may step on the cell; the actor id is ignored as an obstacle. */
    private static boolean passable(int x, int y, int id) {
        if (!inMap(x, y)) {
            return false;
        }
        short[] cell = cells[x][y];
        // A nonzero blocker ([2]) or a nonzero [5] closes the cell whatever stands on it.
        if (cell[2] != 0 || cell[5] != 0) {
            return false;
        }
        // Another registered actor on the cell blocks it only if it is not of type 5 and its stage
        // is 2; the mover's own mark never blocks it.
        if (cell[4] != 0 && cell[4] != id && actorEnabled[cell[4] - 1]) {
            Actor a = getActor(cell[4]);
            return a.type == 5 || a.stage != 2;
        }
        return true;
    }

    /**
     * With id 0 no actor is excluded, so any registered actor that blocks counts.
     */
    public static boolean isFree(int x, int y) {
        return passable(x, y, 0);
    }

    /** Flood fill of dist from (x, y): the start gets value, each step away one less. */
    public static void fillDistances(short id, byte stage, int x, int y, int value, byte[][] dist,
            int ox, int oy, int px, int py, int depth, boolean a, boolean b) {
        // A breadth-first fill inside a 10 by 10 area: cells travel in the queue as x * 10 + y,
        // and a cell is queued only while its dist is 0, so with a nonzero start value each cell
        // enters at most once and 100 entries are enough.
        int[] queue = new int[100];
        int head = 0;
        int tail = 0;
        dist[x][y] = (byte) value;
        queue[tail++] = x * 10 + y;
        while (head < tail) {
            int cx = queue[head] / 10;
            int cy = queue[head++] % 10;
            int v = dist[cx][cy];
            // Spreading stops at cells holding 1: starting from 3 at (4, 4), the neighbours get 2,
            // their neighbours 1, and the fill ends. dist must be at least 10 by 10 and hold 0
            // where nothing has been reached.
            for (int d = 0; d < 4 && v > 1; d++) {
                int nx = cx + (d == 0 ? -1 : d == 3 ? 1 : 0);
                int ny = cy + (d == 1 ? -1 : d == 2 ? 1 : 0);
                if (nx >= 0 && ny >= 0 && nx < 10 && ny < 10 && dist[nx][ny] == 0 && passable(nx, ny, id)) {
                    dist[nx][ny] = (byte) (v - 1);
                    queue[tail++] = nx * 10 + ny;
                }
            }
        }
    }

    public static void moveMark(short id, short ox, short oy, short nx, short ny) {
        // The old cell is cleared only if it still holds this id, so another actor's mark there is
        // kept; ids of 0 or less are never written.
        if (inMap(ox, oy) && cells[ox][oy][4] == id) {
            cells[ox][oy][4] = 0;
        }
        if (inMap(nx, ny) && id > 0) {
            cells[nx][ny][4] = id;
        }
    }

    public static short tileActorId(int x, int y) {
        // 0 outside the map, on an empty cell, or when the mark belongs to an id whose slot has
        // since been freed.
        if (!inMap(x, y) || cells[x][y][4] <= 0 || !actorEnabled[cells[x][y][4] - 1]) {
            return 0;
        }
        return cells[x][y][4];
    }

    public static void markTile(int x, int y) {
        // Drops a mark left by an actor whose slot was freed, then repaints the cell either way.
        if (inMap(x, y) && cells[x][y][4] > 0 && !actorEnabled[cells[x][y][4] - 1]) {
            cells[x][y][4] = 0;
        }
        updateCell(x, y, false);
    }

    public static void resetMap() {
        // With no cells, drawMap paints only the background and every inMap check fails until
        // placeActors builds a room; a negative startRoom gives room 0.
        cells = null;
        mapLayout = Math.max(0, startRoom);
    }

    /** Unregisters every actor of the room; characters are kept, the others go back to the pool. */
    public static void resetActors() {
        for (int i = 0; i <= maxActorIndex; i++) {
            Actor a = allActors[i];
            if (actorEnabled[i]) {
                freeSlot((short) (i + 1));
                a.actorId = -1;
                // Characters keep their objects and only leave the room (turn -1) with their wait
                // reset; every other actor is disposed.
                if (a.type == 1) {
                    a.turn = -1;
                    a.resetWait();
                } else {
                    a.dispose();
                }
            }
        }
        // The registry now starts from scratch, so the next allocateSlot takes index 0 again.
        maxActorIndex = -1;
        queuedActors = null;
        showCursor = false;
        cursorTarget = null;
    }

    /**
     * Builds room number layout from its block: height, width, 3 colour bytes, a (tile, blocker)
     * pair a cell, then a count and (type, subtype, x, y) for each actor.
     */
    public static void placeActors(byte[][] data, int layout) {
        byte[] room = data[layout];
        mapHeight = room[0];
        mapWidth = room[1];
        background = (room[2] & 0xFF) << 16 | (room[3] & 0xFF) << 8 | (room[4] & 0xFF);
        // Although the bytes run row by row, the grid is indexed [x][y]; a room 2 high and 3 wide
        // has its pairs in bytes 5 to 16 and its actor count at byte 17.
        cells = new short[mapWidth][mapHeight][6];
        int at = 5;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                cells[x][y][0] = (short) (room[at++] & 0xFF);
                cells[x][y][2] = (short) (room[at++] & 0xFF);
            }
        }
        int count = room[at++];
        for (int i = 0; i < count; i++, at += 4) {
            Actor a = spawn(room[at], room[at + 1]);
            a.setTile(room[at + 2], room[at + 3]);
            a.setSlot(5, 5);
            // turn records the room the actor was placed in.
            a.turn = (byte) layout;
        }
        layoutMap();
    }

    /** Takes a world actor from the pool, registers it unless it is a character, and sets it up. */
    private static Actor spawn(int type, int subtype) {
        Actor a = (Actor) actorList.obtain();
        // Characters (type 1) get no registry slot here; a scene registers the ones it places
        // itself.
        a.actorId = type != 1 ? allocateSlot(a) : -1;
        a.type = (byte) type;
        a.subtype = (byte) subtype;
        a.stage = 2;
        a.isCharacter = false;
        a.controlled = false;
        a.state = 0;
        a.path = null;
        a.moving = false;
        a.speed = 0;
        // A first frame entry of -1 means the type and subtype have no sprite to build.
        if (frames[type][subtype][0] != -1) {
            a.buildSprite(frames, 0);
        }
        // Each spawn adds 1 percent to the loading progress.
        loadStage(1);
        a.applyState();
        // The cursor and health-bar sprites are made by the first spawn and then shared by every
        // room.
        if (cursorSprite == null) {
            cursorSprite = createSprite(39);
            cursorSprite.play();
            showCursor = false;
            cursorTarget = null;
        }
        if (healthBar == null) {
            healthBar = createSprite(31);
        }
        return a;
    }

    /**
     * Moves at once; the time argument does not change the result.
     */
    public static void setCamera(int x, int y, long time) {
        cameraX = x;
        cameraY = y;
        layoutMap();
    }

    public static void layoutMap() {
        // Places the camera cell at the same screen point whatever it is: (cx - cy) * 16 cancels
        // in x, giving 160, and in y 136 + 8 * 8 gives 200.
        originX = 160 - (cameraX - cameraY) * 16;
        originY = 136 - (cameraX + cameraY - 8) * 8;
        refreshRect(0, 0, 352, 416);
    }

    private static void drawMap(Graphics g) {
        g.setColor(background);
        g.fillRect(0, 0, 352, 416);
        if (cells == null) {
            return;
        }
        // Cells are drawn diagonal by diagonal (d = x + y) from the back, so nearer tiles cover
        // farther ones; a 3 by 2 map takes diagonals 0 to 3.
        for (int d = 0; d < mapWidth + mapHeight - 1; d++) {
            for (int x = 0; x < mapWidth; x++) {
                int y = d - x;
                if (y >= 0 && y < mapHeight) {
                    Actor.drawSlot(originX + (x - y) * 16, originY + (x + y) * 8, cells[x][y][0], 0, 0, 352, 416, g);
                }
            }
        }
        g.setClip(0, 0, 352, 416);
        // the actors nearer the viewer are drawn later
        queuedActors = null;
        // Actors are queued in the same diagonal order before any is rendered, so nearer actors
        // cover farther ones.
        Actor.collectActive();
        for (int d = 0; d < mapWidth + mapHeight - 1; d++) {
            for (int i = 0; i < activeCount; i++) {
                if (activeActors[i].tileX + activeActors[i].tileY == d) {
                    Actor.addActor(activeActors[i]);
                }
            }
        }
        for (int i = 0; i < queuedCount; i++) {
            Actor a = queuedActors[i];
            a.render(g, originX + (a.tileX - a.tileY) * 16, originY + (a.tileX + a.tileY) * 8);
        }
        queuedActors = null;
        queuedCount = 0;
    }

    // === Rooms and play ===

    public static void initMenus() {
        menuOpen = false;
        menuPage = 16;
        menuCursor = 17;
        portraitIndex = 0;
        scrollLine = 0;
        itemPage = 0;
        optionCursor = 0;
    }

    public static void initItems() {
        // Needs the level's itemNames; every item starts unowned and the used keys are cleared.
        itemCount = itemNames.length;
        itemOwned = new boolean[itemCount];
        usedKeys = new short[0];
    }

    public static void initSchedule() {
        // the day starts at 10:00
        clockMinutes = 10 * 60;
        // The first minute of the day passes after 100 ms.
        timers[0] = 100;
    }

    public static void initCharacters() {
        // Replaces any earlier characters and player with fresh ones; type 1 gets no registry slot
        // from spawn, so these keep actorId -1.
        for (int i = 0; i < 8; i++) {
            if (characters[i] != null) {
                characters[i].dispose();
            }
            characters[i] = spawn(1, i);
            // These stats give statPercent (50 - 0) * 100 / (100 - 0) = 50.
            characters[i].stats = new int[] {50, 0, 0, 0, 100};
        }
        if (player != null) {
            player.dispose();
        }
        player = spawn(1, 8);
        player.stats = new int[] {50, 0, 0, 0, 100};
        player.enableControl();
    }

    public static byte turnFor(byte mode) {
        // Each quarter of the day is 360 minutes: 600 (10:00) picks quarter 1 and 1300 picks
        // quarter 3.
        return roomPlan[mode][clockMinutes / 360 % 4];
    }

    /** Leaves the current room for room to; the player stands on the spawn point of the way in. */
    public static void changeTurn(int to) {
        int from = currentTurn;
        // Every actor of the old room is unregistered before the new one is built.
        resetActors();
        mapLayout = to;
        currentTurn = to;
        savedTurn = from;
        placeActors(mapData, mapLayout);
        // The player is placed through Actor.attachNearest with the room it came from.
        player.attachNearest(true, from);
        // A tile read from a save overrides that placement once.
        if (restoreX >= 0) {
            player.setTile(restoreX, restoreY);
            player.setSlot(restoreOffsetX, restoreOffsetY);
            restoreX = -1;
        }
        updateHud();
        refreshRect(0, 0, 352, 416);
        // Rooms changed during a scene (state 16) are not saved; only play saves.
        if (gameState == 6) {
            saveGame();
        }
    }

    /**
     * Advances play by one frame and returns the time actually used: with the menu open only the
     * menu reacts and the script and actors get 0 ms; with input locked the player and agents wait
     * but the script and actors still run.
     */
    public static long updateWorld(long elapsed) {
        if (menuOpen) {
            updateMenu();
            elapsed = 0;
        } else if (elapsed != 0 && !inputLocked) {
            Actor.handleInput(elapsed);
            Actor.updateAgents();
        }
        // A frame change of the cursor repaints a 32 by 32 box just above its point.
        if (elapsed != 0 && showCursor && cursorSprite.advanceFrame(elapsed)) {
            refreshRect(cursorX - 16, cursorY - 32, 32, 32);
        }
        updateScript((int) elapsed);
        tickActors(elapsed);
        return elapsed;
    }

    private static void tickActors(long elapsed) {
        // Each registered actor gets the same elapsed time, in registry order.
        for (int i = 0; i <= maxActorIndex; i++) {
            if (actorEnabled[i]) {
                allActors[i].tick(elapsed);
            }
        }
        if (healthBar != null) {
            healthBar.advanceFrame(elapsed);
        }
    }

    private static void updateClock(long elapsed) {
        // One game minute each 100 ms; the loop catches up if more time passed: with 30 ms left
        // and a 100 ms step it goes to -70, adds 100 back to 30 and counts one minute.
        timers[0] -= elapsed;
        while (timers[0] <= 0) {
            // one minute of the game's day every tenth of a second
            timers[0] += 100;
            clockMinutes++;
            // Minute 1440 wraps to 0 and counts a new day.
            if (clockMinutes == 24 * 60) {
                clockMinutes = 0;
                elapsedDays++;
            }
        }
        if (timers[1] > 0) {
            timers[1] -= elapsed;
            // When the message time runs out it is removed through setMessage, which also clears
            // busy.
            if (timers[1] <= 0) {
                timers[1] = 0;
                setMessage(null);
            }
        }
    }

    /** Keeps the cursor on the nearest usable actor next to the player. */
    public static void redrawScene() {
        if (gameState != 6 || menuOpen || player == null) {
            return;
        }
        Actor best = null;
        // Only actors of type 2 to 4 whose front cell lies within 2 steps (Manhattan) of the
        // player qualify; an actor at (5, 5) heading 3 has its front at (6, 5), 1 step from a
        // player at (6, 6). Headings 0 to 3 face x - 1, y - 1, y + 1 and x + 1.
        int bestDistance = 3;
        for (int i = 0; i <= maxActorIndex; i++) {
            Actor a = allActors[i];
            if (actorEnabled[i] && a.type >= 2 && a.type <= 4) {
                int fx = a.tileX + (a.heading == 0 ? -1 : a.heading == 3 ? 1 : 0);
                int fy = a.tileY + (a.heading == 1 ? -1 : a.heading == 2 ? 1 : 0);
                int distance = Math.abs(fx - player.tileX) + Math.abs(fy - player.tileY);
                if (distance < bestDistance) {
                    best = a;
                    bestDistance = distance;
                }
            }
        }
        showCursor = best != null;
        cursorTarget = best;
    }

    public static void interact() {
        // Nothing happens while a message or script keeps busy set.
        if (cursorTarget != null && !busy) {
            player.attachTo(cursorTarget);
        }
    }

    public static void updateHud() {
        // Hides the cursor and repaints the top strip of 32 pixels where the HUD is drawn.
        showCursor = false;
        refreshRect(0, 0, 352, 32);
    }

    public static void triggerEvent(int n) {
        // Event 0 and any number past the table do nothing.
        if (n <= 0 || n >= events.length) {
            return;
        }
        byte[] e = events[n];
        if (e[0] == 1) {
            eventFlags[e[1]] = true;
        } else if (e[0] == 2) {
            // A kind-2 event changes character a's counter by b and shows icon 1 for a gain, 2
            // otherwise.
            characters[e[1]].addCounter(e[2]);
            characters[e[1]].showValue(e[2] > 0 ? 1 : 2);
        } else if (e[0] == 3) {
            itemOwned[e[1]] = true;
            setMessage(text(itemNames[e[1]]));
        }
    }

    public static void useObject(int n) {
        // Kind 1 opens the grid game and kind 2 the target game; kind 3 gives item objects[n][1]
        // and shows its name.
        byte kind = objects[n][0];
        if (kind == 1) {
            startGridGame();
        } else if (kind == 2) {
            startTargetGame();
        } else if (kind == 3) {
            itemOwned[objects[n][1]] = true;
            setMessage(text(itemNames[objects[n][1]]));
        }
    }

    public static void setState(int key) {
        // A key already recorded is left as it is; a new one grows the array by one.
        for (int i = 0; i < usedKeys.length; i++) {
            if (usedKeys[i] == key) {
                return;
            }
        }
        short[] more = new short[usedKeys.length + 1];
        System.arraycopy(usedKeys, 0, more, 0, usedKeys.length);
        more[usedKeys.length] = (short) key;
        usedKeys = more;
    }

    // === Scripts: the scenes and the scripted objects ===

    public static void runSequence(byte[] s) {
        // Replaces any script still running; busy stays set until the script reaches op 0.
        script = s;
        scriptPos = 0;
        scriptWait = 0;
        busy = true;
    }

    public static void showScreen(int n) {
        // Opens a scene with room for five boards, none selected, in the scene state.
        boards = new Actor[5];
        selectedBoard = -1;
        gameState = 16;
        runSequence(scenes[n]);
    }

    /**
     * Runs the script op by op: 0 end, 1 text (id, tenths of a second), 2 board (index, type,
     * subtype, x, y), 3 face (index, heading), 4 select (index), 5 play linked (key high, low),
     * 6 value (index, icon), 7 room (n), 8 wait (tenths of a second).
     */
    private static void updateScript(int elapsed) {
        if (script == null) {
            return;
        }
        // The wait is reduced once per call, then ops run one after another until one sets a new
        // wait: op 1 with 25 waits 2500 ms.
        scriptWait -= elapsed;
        while (script != null && scriptWait <= 0) {
            byte[] s = script;
            int at = scriptPos;
            switch (s[at]) {
                case 0:
                    script = null;
                    busy = false;
                    message = null;
                    // A scene returns to the start room before play resumes; changeTurn runs while
                    // the state is still 16, so it does not save.
                    if (gameState == 16) {
                        changeTurn(startRoom);
                        gameState = 6;
                        // Characters placed by the scene are not disposed by resetActors, so they
                        // are disposed here.
                        for (int i = 0; i < boards.length; i++) {
                            if (boards[i] != null && boards[i].type == 1) {
                                boards[i].dispose();
                            }
                        }
                    }
                    return;
                case 1:
                    message = text(s[at + 1] & 0xFF);
                    scriptWait = s[at + 2] * 100;
                    scriptPos += 3;
                    break;
                case 2: {
                    Actor a = spawn(s[at + 2], s[at + 3]);
                    // Characters come back from spawn without a slot, so the scene registers them
                    // itself.
                    if (a.actorId == -1) {
                        a.actorId = allocateSlot(a);
                    }
                    a.setTile(s[at + 4], s[at + 5]);
                    a.setSlot(5, 5);
                    boards[s[at + 1]] = a;
                    scriptPos += 6;
                    break;
                }
                case 3:
                    Actor.faceBoard(s[at + 1], s[at + 2]);
                    scriptPos += 3;
                    break;
                case 4:
                    Actor.selectBoard(s[at + 1]);
                    scriptPos += 2;
                    break;
                case 5:
                    // The two bytes form a 16-bit key, high byte first.
                    Actor.playLinked((s[at + 1] << 8) + s[at + 2], false);
                    scriptPos += 3;
                    break;
                case 6:
                    boards[s[at + 1]].showValue(s[at + 2]);
                    scriptPos += 3;
                    break;
                case 7:
                    changeTurn(s[at + 1]);
                    scriptPos += 2;
                    break;
                case 8:
                    scriptWait = s[at + 1] * 100;
                    scriptPos += 2;
                    break;
            }
            // Each op asks for a full repaint.
            refreshRect(0, 0, 352, 416);
        }
    }

    // === HUD ===

    public static void initPanels() {
        layoutHud();
    }

    public static void selectHudItem(int item) {
        hudSelection = item;
    }

    public static void layoutHud() {
        // the clock stands right of the badge, as wide as its widest text
        clockX = 40 + (clockGlyphs == null ? 0 : clockGlyphs[0].length * 8);
    }

    /**
     * Zero-pads both parts: minute 605 reads "10:05".
     */
    private static String clockText() {
        int h = clockMinutes / 60;
        int m = clockMinutes % 60;
        return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    }

    private static void drawHud(Graphics g) {
        if (!hudVisible) {
            return;
        }
        g.setColor(0x102030);
        g.fillRect(0, 0, 352, 24);
        badgeSprite.draw(g, 12, 12);
        if (clockVisible) {
            clockSprite.draw(g, 30, 12);
            byte[] glyphs = encodeText(clockText());
            for (int i = 0; i < glyphs.length; i++) {
                // Glyph i of the time goes at x 44 + i * 8, centred on y 6 in the 24-pixel strip
                // (anchor 6 is LEFT | VCENTER); the source x is the glyph index times 8.
                g.drawRegion(hudImage, glyphs[i] * 8, 0, 8, 12, 0, 44 + i * 8, 6, 20);
            }
        }
        g.setColor(0xFFFFFF);
        // Anchor 2 puts the label's left edge at clockX + 16 with its centre on y 12.
        drawString(g, "D" + (elapsedDays + 1), clockX + 16, 12, 2);
    }

    // === In-game menu ===

    public static void openMenu() {
        // Opens the menu on its main page with the first entry highlighted.
        menuOpen = true;
        menuPage = 16;
        menuCursor = 17;
        refreshRect(0, 0, 352, 416);
    }

    private static void updateMenu() {
        // The left soft key goes back one level and closes the menu from the main page; fire on
        // the main page opens the highlighted page, and any keys left are consumed at the end.
        for (int k = 0; k < keyCount; k++) {
            int key = keyCodes[k];
            int step = key == 7 ? -1 : key == 10 ? 1 : 0;
            int side = key == 9 ? -1 : key == 8 ? 1 : 0;
            if (key == 16) {
                if (menuPage == 16) {
                    menuOpen = false;
                } else {
                    menuPage = 16;
                }
            } else if (menuPage == 16) {
                // Up and down cycle 17 to 19: from 17, up gives 17 + (0 - 1 + 3) % 3 = 19.
                menuCursor = 17 + (menuCursor - 17 + step + 3) % 3;
                if (key == 5) {
                    menuPage = menuCursor;
                    scrollLine = 0;
                    optionCursor = 0;
                }
            } else if (menuPage == 18) {
                optionCursor = (optionCursor + step + 4) % 4;
                if (key == 5) {
                    // sound on, sound off, back to the title, exit
                    AppMidlet.handleCommand(optionCursor == 0 ? 1 : optionCursor == 1 ? 2 : optionCursor == 2 ? 3 : 0);
                }
            } else if (menuPage == 19) {
                // Left and right cycle the nine portraits and return to the first line; up and
                // down scroll by one line.
                portraitIndex = (portraitIndex + side + 9) % 9;
                scrollLine = side != 0 ? 0 : scrollLine + step;
            }
        }
        keyCount = 0;
        refreshRect(0, 0, 352, 416);
    }

    private static int menuRowY(int row) {
        // Row 0 is at y 20 and row 6 at y 80.
        return 20 + row * 10;
    }

    public static void drawMenuLine(Graphics g, int textId, int number, int row, boolean highlighted) {
        g.setColor(highlighted ? 0xCC3300 : 0x000000);
        // A number of -1 is left off.
        String s = text(textId) + (number == -1 ? "" : " " + number);
        drawString(g, s, 176, menuRowY(row), 1);
        g.setColor(0x000000);
    }

    public static void drawOptions(Graphics g) {
        // The heading sits on row 0 and the four options on rows 6, 10, 14 and 18 (y 80 to 200),
        // labelled with texts 40 to 43.
        drawMenuLine(g, 102, -1, 0, true);
        for (int i = 0; i < 4; i++) {
            drawMenuLine(g, 40 + i, -1, 6 + 4 * i, optionCursor == i);
        }
    }

    public static void setItemText(int textId) {
        itemText = textId;
    }

    public static void drawItemRow(Graphics g, int row, int item) {
        // A negative row draws nothing but still consumes the pending text.
        if (row >= 0) {
            g.setColor(0x000000);
            drawString(g, text(itemText), 40, menuRowY(row), 4);
        }
        itemText = -1;
    }

    public static void drawBorder(Graphics g, int flags, int x, int y, int w, int h) {
        // Flags 2 and 4 together give grey, 4 alone red, 2 alone blue, neither black; bit 1 adds
        // an arrow above the box and bit 8 one below.
        g.setColor((flags & 6) == 6 ? 0x666666 : (flags & 4) != 0 ? 0xCC3300 : (flags & 2) != 0 ? 0x3366CC : 0x000000);
        // The frame is drawn one pixel outside the box on every side.
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        int cx = x + w / 2;
        if ((flags & 1) != 0) {
            g.fillTriangle(cx - 6, y - 2, cx + 6, y - 2, cx, y - 9);
        }
        if ((flags & 8) != 0) {
            g.fillTriangle(cx - 6, y + h + 2, cx + 6, y + h + 2, cx, y + h + 9);
        }
    }

    public static int statPercent(int[] stats) {
        // The first stat as a percentage between stats[3] and stats[4]: {75, 0, 0, 50, 150} gives
        // (75 - 50) * 100 / 100 = 25.
        return (stats[0] - stats[3]) * 100 / (stats[4] - stats[3]);
    }

    // === Agenda ===

    public static void pauseGame() {
        // Clears every held key so no walking carries on, and sets the soft-key labels back to
        // play.
        keyDown = false;
        for (int k = 0; k < held.length; k++) {
            held[k] = false;
        }
        focus = 0;
    }

    public static void prepareAgenda() {
        focus = 1;
    }

    public static void drawAgendaBase(Graphics g, Image base) {
        g.drawImage(base, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void drawAgendaPages(Graphics g, Image base) {
        // Text starts 16 pixels in from the left and 24 down from the top of the base image
        // centred at (176, 208).
        int left = 176 - base.getWidth() / 2 + 16;
        int top = 208 - base.getHeight() / 2 + 24;
        g.setColor(0x000000);
        drawString(g, text(50) + " " + (elapsedDays + 1) + "  " + clockText(), left, top, 4);
        for (int i = 0; i < 8; i++) {
            // One line a character: its name, then the text 60 + its room in the current quarter,
            // so a character in room 4 gets text 64.
            drawString(g, text(typeTable[1][i][0]) + ": " + text(60 + turnFor((byte) i)), left, top + (i + 2) * lineHeight(), 4);
        }
    }

    public static void drawAgendaClip(Graphics g, Image clip) {
        // The clip is centred on x with its top 180 pixels above the screen centre.
        g.drawImage(clip, 176, 208 - 180, Graphics.HCENTER | Graphics.TOP);
    }

    // === Mini-games ===

    public static void initGrid() {
        // Fresh hole rows and an empty grid; the hit and cursor sprites are made on the first call
        // only.
        holes = new int[9][7];
        activeHoles = 0;
        clearGrid();
        if (hitSprite == null) {
            hitSprite = createSprite(34);
            selectionCursor = createSprite(35);
        }
    }

    public static void clearGrid() {
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                grid[x][y] = 0;
            }
        }
    }

    private static void startGridGame() {
        initGrid();
        // Every hole row starts with no cell (-1).
        for (int h = 0; h < holes.length; h++) {
            holes[h][1] = -1;
        }
        targetKind = Actor.randomBetween(0, 8);
        score = 0;
        hitFlash = false;
        roundTimer = 30000;
        spawnTimer = 0;
        // All 9 cells are reachable and the cursor starts in the centre; the round lasts 30
        // seconds before endRound.
        setRange(0, 9, 4);
        selectionCursor.play();
        previousState = 6;
        gameState = 12;
    }

    private static void updateGridGame(int elapsed) {
        for (int k = 0; k < keyCount; k++) {
            int key = keyCodes[k];
            // Adding 2 modulo 3 steps back one with wrap-around, so left from column 0 gives
            // column 2.
            cursorColumn = (cursorColumn + (key == 9 ? 2 : key == 8 ? 1 : 0)) % 3;
            cursorRow = (cursorRow + (key == 7 ? 2 : key == 10 ? 1 : 0)) % 3;
            // A cell past the reachable range sends the cursor to row 0.
            if (cursorRow * 3 + cursorColumn >= cellCount) {
                cursorRow = 0;
            }
            if (key == 5) {
                // the cell under the cursor is hit and falls at once
                for (int h = 0; h < activeHoles; h++) {
                    int[] hole = holes[h];
                    // Only a hole on the cursor's cell that is not yet hit and whose [2] is still
                    // below [3] + [4] can be hit.
                    if (hole[1] == cursorRow * 3 + cursorColumn && hole[6] == 0 && hole[2] < hole[3] + hole[4]) {
                        hole[6] = 1;
                        hole[2] = hole[3] + hole[4];
                    }
                }
            }
        }
        Actor.updateGrid(elapsed);
        selectionCursor.advanceFrame(elapsed);
        hitSprite.advanceFrame(elapsed);
        spawnTimer -= elapsed;
        // A new hole needs both a kind and an empty cell; the next try comes 250 to 700 ms later
        // whether one was placed or not.
        if (spawnTimer <= 0 && activeHoles < 4) {
            int kind = Actor.pickHoleKind();
            int cell = Actor.pickEmptyCell();
            if (kind != -1 && cell != -1) {
                int[] hole = holes[activeHoles++];
                hole[0] = -(2 + kind);
                hole[1] = cell;
                hole[2] = 0;
                hole[3] = Actor.randomBetween(200, 400);
                hole[4] = Actor.randomBetween(700, 1400);
                hole[5] = 300;
                hole[6] = 0;
                // Kind 1 on cell 7 writes -3 into grid[1][2].
                grid[cell % 3][cell / 3] = hole[0];
            }
            spawnTimer = Actor.randomBetween(250, 700);
        }
        roundTimer -= elapsed;
        // The round ends, the score is paid out and play resumes.
        if (roundTimer <= 0) {
            endRound();
        }
    }

    private static void drawGridGame(Graphics g) {
        g.setColor(0x204020);
        g.fillRect(0, 0, 352, 416);
        int lh = lineHeight();
        // Three rows share the height left after four lines of text: with a 15-pixel line each row
        // is (416 - 60) / 3 = 118 tall and starts at y 40 + 118 * row.
        int cellHeight = (416 - 4 * lh) / 3;
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                int top = 4 * lh / 3 + 20 + y * cellHeight;
                g.setColor(0x103010);
                // Columns stand 118 pixels apart, with 80-pixel boxes at x 18, 136 and 254.
                g.fillRect(18 + x * 118, top, 80, cellHeight - 16);
                int value = grid[x][y];
                if (value != 0) {
                    g.setColor(kindColour(Math.abs(value) - 2));
                    int size = value < 0 ? 20 : 36;
                    g.fillArc(58 + x * 118 - size / 2, top + (cellHeight - 16) / 2 - size / 2, size, size, 0, 360);
                }
            }
        }
        Actor.drawCursor(g);
        g.setColor(kindColour(targetKind));
        g.fillArc(8, 4, 16, 16, 0, 360);
        g.setColor(0xFFFFFF);
        drawString(g, text(51) + " " + score + "   " + roundTimer / 1000, 32, 4, 4);
        if (hitFlash && hitSprite.isActive()) {
            hitSprite.draw(g, 58 + hitColumn * 118, 4 * lh / 3 + 40 + hitRow * cellHeight);
        }
    }

    /**
     * One colour a kind.
     */
    private static final int[] KIND_COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFFFFFF, 0xFF8800};

    private static int kindColour(int kind) {
        // Masking to 7 keeps any kind in range, so kind 8 shares kind 0's colour.
        return KIND_COLOURS[kind & 7];
    }

    private static void startTargetGame() {
        attempts = 0;
        score = 0;
        // The aim starts on lattice column (175 - 35) / 70 = 2 and row (273 - 191) / 41 = 2.
        aimX = 175;
        aimY = 273;
        previousState = 6;
        gameState = 13;
        nextTarget();
    }

    private static void nextTarget() {
        // Each target stays for 1.5 seconds unless fire is pressed first.
        roundTimer = 1500;
        if (Actor.pickTarget()) {
            // A target at (245, 232) is on column 3, row 1.
            targetColumn = (targetPixelX - 35) / 70;
            targetRow = (targetPixelY - 191) / 41;
        }
    }

    private static void updateTargetGame(int elapsed) {
        // The loop stops as soon as the state leaves 13, so no later key acts on another state.
        for (int k = 0; k < keyCount && gameState == 13; k++) {
            int key = keyCodes[k];
            aimX = Math.max(35, Math.min(315, aimX + (key == 9 ? -70 : key == 8 ? 70 : 0)));
            aimY = Math.max(232, Math.min(314, aimY + (key == 7 ? -41 : key == 10 ? 41 : 0)));
            if (key == 5) {
                // A hit needs the aim within 19 pixels of the target on both axes; any fire, hit
                // or miss, brings the next target.
                if (Math.abs(aimX - targetPixelX) < 20 && Math.abs(aimY - targetPixelY) < 20) {
                    score++;
                    attempts = 0;
                    playSound((byte) 3);
                }
                nextTarget();
            }
        }
        roundTimer -= elapsed;
        // A target that times out is replaced by the next.
        if (gameState == 13 && roundTimer <= 0) {
            nextTarget();
        }
    }

    private static void drawTargetGame(Graphics g) {
        g.setColor(0x302020);
        g.fillRect(0, 0, 352, 416);
        g.setColor(0xFFCC00);
        g.fillArc(targetPixelX - 15, targetPixelY - 15, 30, 30, 0, 360);
        g.setColor(0xFFFFFF);
        g.drawLine(aimX - 20, aimY, aimX + 20, aimY);
        g.drawLine(aimX, aimY - 20, aimX, aimY + 20);
        drawString(g, text(51) + " " + score + "   " + text(52) + " " + attempts, 16, 8, 4);
    }

    /** Ends a mini-game: back in play, the score added to the player's stat and shown. */
    public static void endRound() {
        gameState = 6;
        // The score becomes a byte: 3 adds 3 and shows icon 1, and 0 shows icon 2.
        player.addCounter((byte) score);
        player.showValue(score > 0 ? 1 : 2);
        refreshRect(0, 0, 352, 416);
    }
}
