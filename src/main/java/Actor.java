/*
 * Implements both a map actor that walks tile paths and runs an interaction state machine, and the
 * pooled animated sprite it draws through. One class plays both roles, so fields change meaning:
 * timer holds a sprite's image class, path its current frame, type its allowed-part count. A tick
 * runs tick or updateState, then update, which advances the sprite and turns elapsed time into
 * sub-tile steps. advance and tryStep move the 0..9 offsets and call move to cross tiles,
 * reporting each change to GameCanvas. Static helpers drive menus, HUD setup, a pop-up grid game,
 * agent scheduling, key input and new-game setup through GameCanvas shared state.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance is either a world actor that owns a sprite Actor in its sprite field, or that sprite
 * itself. Sprites come from create() through GameCanvas.actorPool and go back through destroy().
 * buildSprite and releaseSprite destroy the old sprite before replacing or dropping it.
 */
public final class Actor extends ListNode {

    // Core fields
    public short actorId;          // id in the actor registry and on the map, -1 = none
    public int elapsedMs;          // movement time accumulator
    public int frameIndex;         // current frame index in anim; blocked-step counter while walking
    public byte[] path;            // walk path, or current frame data for sprites
    public int pathIndex;          // position in path
    public boolean moving;          // movement flag

    public byte subtype;           // variant within the type
    public byte type;              // actor type; number of allowed parts for sprites

    public byte tileX;             // map X
    public byte tileY;             // map Y

    public byte offsetX;           // sub-tile offset (0-9)
    public byte offsetY;

    public byte heading;           // facing direction (0-3)

    /**
     * Passed to GameCanvas.fillDistances by findPath. applyState sets it to 1 on type 5 actors. On
     * type 0 actors, attachTo writes 1 and state 3 of updateState writes 2 when a character heads
     * for or stands on their tile.
     */
    public byte stage;
    public short speed;            // steps per second, 0=stopped

    public Actor sprite;           // renderable block

    public boolean isCharacter;    // a character (type 1): runs updateState
    /**
     * For types 2 to 4, applyState loads counterA to counterC from the frame table, and counterD
     * too for types 2 and 3. State 1 plays counterB as the character's action, and counterC == 1
     * selects action 1 + mode for the target. State 3 passes counterA to triggerEvent and counterD
     * to changeTurn or useObject. On type 5 spawn points, counterD 1 marks a player point and 0
     * any other.
     */
    public byte counterA;
    public byte counterB;
    public byte counterC;
    public byte counterD;

    /**
     * Loaded from the frame table for characters. It indexes the schedule rows mode*2 and
     * mode*2+1, is mapped to a wanted turn by turnFor, and is added to 1 to form a target's action
     * when its counterC is 1.
     */
    public byte mode;
    public byte modeArg;
    public boolean controlled;     // the player's actor, moved by the keys
    public byte turn;             // turn this actor was placed in (or -1)

    public int[] stats;    // [0]=counter value, [3]/[4]=its lower and upper limits

    // countdown in ms; table index for sprites
    public int timer;
    public int frameTimerMs;               // sprite frame timer

    public short[] bounds; // bounding box {x,y,w,h}
    public int state;              // 0=idle, 7=value popup; animation row for sprites
	/**
	 * The object a character walks to and acts on in states 1 to 3. attachTo sets it after
	 * startMove; it is cleared on return to idle, on leaving the room and when state 3 finishes.
	 */
	private Actor target;          // move source/target actor
    /**
     * duplicate() uses it to pick the constructor. The value -1, set by Actor(int), yields
     * createBlank(). Any other value, including the default 0 left by the no-argument constructor,
     * yields createNew().
     */
    public int spawnIndex;

    public int direction;          // internal direction index (0-3)
    public int flags;              // 2=not drawn, 4=playing, 8=stop at end
    /**
     * Palette slot returned by GameCanvas.findEmptySlot, or -1 when none was found. releaseImages
     * decrements that slot's reference count only when it is not -1.
     */
    public int imageSlot;          // selected image bank slot

    /**
     * Rebuilt by rebuildFrames: indices of the current animation's parts whose id is 0 or appears
     * among the first type entries of allowedIds. draw paints only these parts.
     */
    public byte[] visibleParts;    // filtered part indices
    public byte[] allowedIds;      // allowed part ids [0..type-1]
    public Image[] images; // loaded frame images

    /**
     * Leaves bounds null and spawnIndex 0, unlike Actor(int). draw and updateFrame write into
     * bounds, so only instances with a bounds array can serve as sprites.
     */
    public Actor() {}

    // === Public methods ===

    /**
     * Creates a new instance for pooling.
     */
    public ListNode createNew() {
        return new Actor();
    }

    /**
     * Releases the sprite back to the pool.
     */
    private void releaseSprite() {
        // Destroying first returns the sprite to the pool and drops its image references. Nulling
        // the field stops later calls from reaching the pooled instance.
        if (sprite != null) {
            sprite.destroy();
            sprite = null;
        }
    }

    /**
     * Normalizes both offsets, cascading to neighbor tiles.
     */
    private void normalizeOffsets() {
        // X is settled before Y, so a diagonal overflow first moves the actor horizontally and
        // then tests the vertical neighbour from the new tile.
        offsetX = stepAxis(offsetX, 1, 0);
        offsetY = stepAxis(offsetY, 0, 1);
    }

    /**
     * Normalizes one axis offset; cascades to neighbor tile if out of range.
     */
    private byte stepAxis(int offset, int dx, int dy) {
        while (offset < 0) {
            offset += 10;
            if (GameCanvas.isFree(tileX - dx, tileY - dy)) {
                move(-dx, -dy);
            } else {
                offset = 0;
            }
        }

        while (offset >= 10) {
            offset -= 10;
            if (GameCanvas.isFree(tileX + dx, tileY + dy)) {
                move(dx, dy);
            } else {
                offset = 9;
            }
        }

        return (byte) offset;
    }

    /**
     * Moves the actor along its path using sub-tile steps.
     */
    private void advance(int step) {
        // Capping at 5 means a forward step from below the centre never reaches 10, and a backward
        // step from above it never drops under 0. tryStep therefore snaps to the centre and takes
        // the next path direction before any tile-edge test. For example, offset 4 plus 5 gives 9,
        // which is caught as crossing 5.
        if (step > 5) {
            step = 5;
        }

        int stepX = 0;
        int stepY = 0;

        // Cleared on each call. tryStep writes the blocked neighbour's coordinates here, so
        // afterwards they name the tile that stopped the walk, or stay 0.
        GameCanvas.probeX = 0;
        GameCanvas.probeY = 0;

        // tryStep passes rem through unchanged and both calls receive 0, so step becomes 0 after
        // the first pass and the body runs once per call. Direction codes are 0 = -x, 1 = -y, 2 =
        // +y, 3 = +x. Only the matching axis gets a non-zero delta, so the other tryStep returns
        // at once.
        while (step != 0 && path != null) {
            byte current = path[pathIndex];

            switch (current) {
                case 0:
                    stepX = -step;
                    break;

                case 1:
                    stepY = -step;
                    break;

                case 2:
                    stepY = step;
                    break;

                case 3:
                    stepX = step;
                    break;
            }

            int amount = step;
            int[] result = tryStep(offsetX, stepX, 1, 0, amount, 0);
            offsetX = (byte) result[1];

            result = tryStep(offsetY, stepY, 0, 1, amount, result[0]);
            offsetY = (byte) result[1];
            step = result[0];
        }

        // blocked for too long: give up walking
        if (frameIndex >= 10) {
            returnToIdle();
            frameIndex = 0;
        }
    }

    /**
     * Advances one axis: normalizes offset crossing tile boundaries.
     * Returns {remainingAmount, newOffset}.
     */
    private int[] tryStep(int offset, int delta, int ax, int ay, int amount, int rem) {
        // Returns {rem, new offset}, and rem is only passed through. Edge crossings are tested
        // before the centre, so |delta| is kept at most 5 by advance for the centre snap to be
        // seen.
        int[] result = new int[2];
        result[0] = rem;
        result[1] = offset;

        if (delta == 0) return result;

        // Leaving through the low edge enters the neighbour at offset 9 and the high edge at 0, so
        // the actor keeps travelling the same way. For example, offset 2 with delta -4 moves one
        // tile back and lands at 9. A blocked neighbour leaves the offset as it was.
        if (offset + delta < 0) {
            int tx = tileX - ax;
            int ty = tileY - ay;

            if (GameCanvas.isFree(tx, ty)) {
                move(-ax, -ay);
                result[1] = 9;
                frameIndex = 0;
            } else {
                frameIndex += amount;
                GameCanvas.probeX = tx;
                GameCanvas.probeY = ty;
            }
            return result;
        }

        if (offset + delta >= 10) {
            int tx = tileX + ax;
            int ty = tileY + ay;

            if (GameCanvas.isFree(tx, ty)) {
                move(ax, ay);
                result[1] = 0;
                frameIndex = 0;
            } else {
                frameIndex += amount;
                GameCanvas.probeX = tx;
                GameCanvas.probeY = ty;
            }
            return result;
        }

        // Crossing the centre from either side snaps to exactly 5 and switches to the next path
        // direction, so turns happen at tile centres. For example, offset 3 with delta +4 stops at
        // 5 rather than 7.
        if (offset > 5 && offset + delta <= 5) {
            result[1] = 5;
            nextPathStep();
            return result;
        }

        if (offset < 5 && offset + delta >= 5) {
            result[1] = 5;
            nextPathStep();
            return result;
        }

        // An ordinary move within the tile: nudge updates the field itself. The product with (ax,
        // ay) reads back whichever axis changed, and advance then stores that value again.
        nudge(delta * ax, delta * ay);
        result[1] = offsetX * ax + offsetY * ay;
        return result;
    }

    /**
     * Advances to the next path step, stopping if path ends.
     */
    private void nextPathStep() {
        // Expects a non-null path. startPath sets pathIndex to -1 so the first call lands on index
        // 0. An empty route ends the walk at once with moving false.
        pathIndex++;

        if (path.length == pathIndex) {
            path = null;
            moving = false;
            return;
        }

        setFacing(path[pathIndex]);
    }

    /**
     * Fills a distance map from (x0,y0) and backtracks from (targetX,targetY),
     * generating a direction sequence; a first step toward the tile center is
     * prepended when the actor is off-center.
     */
    private byte[] findPath(int x0, int y0, int targetX, int targetY) {
        // The grid is fixed at 10 by 10 cells, indexed [x][y]. The start cell is forced to 21
        // after filling. Backtracking from the target moves at each step to a neighbour one
        // higher, so a target holding 20 yields a one-step route and 0 means unreachable.
        byte[][] dist = new byte[10][10];

        GameCanvas.fillDistances(actorId, stage, x0, y0, 21, dist, 0, 0, x0, y0, 0, false, false);
        dist[x0][y0] = 21;

        int x = targetX;
        int y = targetY;

        if (dist[x][y] == 0) {
            return new byte[0];
        }

        // The route length is 21 minus the target's value. Writing from the end backwards turns
        // the climb toward the start into forward directions: a neighbour one higher on the left
        // means the walk goes +x (3). A target equal to the start gives v = -1 and an empty route.
        byte v = (byte) (20 - dist[x][y]);
        byte[] route = new byte[v + 1];

        while (v >= 0 && dist[x][y] != 0) {
            int cell = dist[x][y];

            if (x != 0 && cell == dist[x - 1][y] - 1) {
                route[v] = 3;
                x--;
            } else if (x != 9 && cell == dist[x + 1][y] - 1) {
                route[v] = 0;
                x++;
            } else if (y != 0 && cell == dist[x][y - 1] - 1) {
                route[v] = 2;
                y--;
            } else if (y != 9 && cell == dist[x][y + 1] - 1) {
                route[v] = 1;
                y++;
            }

            v--;
        }

        // An off-centre actor gets one extra leading step toward the tile centre. If the route's
        // first horizontal move heads for the centre from this side, it is repeated as a centring
        // step. If it moves away from the centre (3 with offsetX above 5, or 0 below), nothing is
        // added. With no horizontal move, the actor steps toward 5. For example, offsetX 3 and
        // route {1, 3} becomes {3, 1, 3}.
        if (offsetX != 5) {
            byte align = -1;

            for (int k = 0; k < route.length && align != 3 && align != 0; k++) {
                align = route[k];
            }

            if (align == 3) {
                if (offsetX < 5) {
                    align = 3;
                } else {
                    align = -1;
                }
            } else if (align == 0) {
                if (offsetX > 5) {
                    align = 0;
                } else {
                    align = -1;
                }
            } else {
                if (offsetX < 5) {
                    align = 3;
                } else if (offsetX > 5) {
                    align = 0;
                } else {
                    align = -1;
                }
            }

            if (align != -1) {
                byte[] extended = new byte[route.length + 1];

                for (int k = 0; k < route.length; k++) {
                    extended[k + 1] = route[k];
                }

                extended[0] = align;
                route = extended;
            }
        }

        // The same centring for Y, with 2 = +y and 1 = -y. This pass runs after the X pass, so a
        // vertical centring step ends up in front of a horizontal one.
        if (offsetY != 5) {
            byte align = -1;

            for (int k = 0; k < route.length && align != 2 && align != 1; k++) {
                align = route[k];
            }

            if (align == 2) {
                if (offsetY < 5) {
                    align = 2;
                } else {
                    align = -1;
                }
            } else if (align == 1) {
                if (offsetY > 5) {
                    align = 1;
                } else {
                    align = -1;
                }
            } else {
                if (offsetY < 5) {
                    align = 2;
                } else if (offsetY > 5) {
                    align = 1;
                } else {
                    align = -1;
                }
            }

            if (align != -1) {
                byte[] extended = new byte[route.length + 1];

                for (int k = 0; k < route.length; k++) {
                    extended[k + 1] = route[k];
                }

                extended[0] = align;
                route = extended;
            }
        }

        return route;
    }

    /**
     * Advances the sprite animation and the walk movement.
     */
    private boolean update(long elapsed) {
        boolean advanced = false;

        if (sprite != null) {
            // A sprite frame change alone also counts as an update and triggers the refresh below.
            advanced = sprite.advanceFrame(elapsed);
        }

        if (moving && speed != 0) {
            // elapsedMs carries over any time smaller than one step. Worked example: with
            // speed 15 and 100 ms, 15*100/1000 = 1 step, and 100 - 1000/15 = 34 ms carries
            // over.
            int ticks = (int) (elapsedMs + elapsed);
            int stepCount = speed * ticks / 1000;
            ticks -= stepCount * 1000 / speed;
            elapsedMs = ticks;

            if (stepCount != 0) {
                advance(stepCount);
                advanced = true;
            }
        }

        if (advanced) {
            updateSprite();
        }

        return advanced;
    }

    /**
     * Each unit of offsetX moves the sprite 1.6 px right and 0.8 px down; each unit of offsetY
     * moves it 1.6 px left and 0.8 px down. At the centre (5, 5) the shift is (16, 8). drawPanels
     * gets the shifted position only when a sprite exists.
     */
    public final void render(Graphics g, int x, int y) {
        if (sprite != null) {
            x = x + (16 + 16 * offsetX / 10 - 16 * offsetY / 10);
            y = y + (8 * offsetX / 10 + 8 * offsetY / 10);
            sprite.draw(g, x, y);
        }
        drawPanels(g, x, y);
    }

    /**
     * Moves the actor to a new tile.
     */
    public final void setTile(int x, int y) {
        // Actors with subtype -1 move without updating the map marks. Otherwise moveMark receives
        // the old and new tile before the fields change.
        if (subtype != -1) {
            GameCanvas.moveMark(actorId, (short) tileX, (short) tileY, (short) x, (short) y);
        }
        this.tileX = (byte) x;
        this.tileY = (byte) y;
        updateSprite();
    }

    /**
     * Sets the offset within the tile without changing tile coordinates.
     */
    public final void setSlot(int x, int y) {
        // Does not normalise, so callers pass values in 0..9. attachNearest uses (5, 5) to stand
        // on the tile centre.
        offsetX = (byte) x;
        offsetY = (byte) y;
        updateSprite();
    }

    /**
     * Moves the actor one or more tiles in any direction.
     */
    private void move(int x, int y) {
        // A relative move. moveMark again gets the old position before tileX and tileY change, and
        // the byte fields wrap if the sum leaves the byte range.
        if (x == 0 && y == 0) {
            return;
        }

        if (subtype != -1) {
            GameCanvas.moveMark(actorId, (short) tileX, (short) tileY, (short) (tileX + x), (short) (tileY + y));
        }

        tileX += x;
        tileY += y;
        updateSprite();
    }

    /**
     * Adjusts the offset by a delta within the current tile.
     */
    private void nudge(int x, int y) {
        if (x == 0 && y == 0) {
            return;
        }

        // nudge can push the offset out of 0..9. normalizeOffsets() then wraps it into the neighbour
        // tile, or clamps it when that tile is blocked.
        offsetX += (byte) x;
        offsetY += (byte) y;
        normalizeOffsets();
        updateSprite();
    }

    public final void setFacing(byte direction) {
        // The sprite rebuilds its frame and visible parts for the new direction. updateSprite runs
        // even without a sprite, so the map cell is still refreshed.
        if (sprite != null) {
            sprite.setHeading(direction);
        }
        updateSprite();
    }

    /**
     * Invalidates the actor's screen rectangle and the cell it occupies.
     */
    public final void updateSprite() {
        // The rectangle is the sprite's bounds as last set by draw and updateFrame, so this
        // refreshes where it was painted. updateCell marks the occupied tile either way.
        if (sprite != null && GameCanvas.hasView()) {
            short[] box = sprite.getBounds();
            GameCanvas.refreshRect(box[0], box[1], box[2], box[3]);
        }
        GameCanvas.updateCell(tileX, tileY, false);
    }

    public final void refresh() {
        GameCanvas.updateCell(tileX, tileY, false);
    }

    /**
     * Rebuilds the sprite from the frame table entry of the given variant.
     */
    public void buildSprite(short frames[][][], int variant) {
        // frames[type][subtype] holds the class at [0] and the variant count at [1]. Then comes
        // one length-prefixed list of part ids per variant, then a palette count followed by
        // (high, low) byte pairs. For example, in {c, 2, 2, a, b, 1, a, 1, h, l} variant 0 lists a
        // and b, variant 1 lists a, and the single palette entry is h << 8 | l.
        short items[] = frames[type][subtype];
        short frameCount = 0;
        short pos = 1;
        short index = 0;

        for (int i = 0; i < items[1]; i++) {
            short start = (short) (pos + 1);

            if (variant == i) {
                index = start;
            }
            frameCount += items[start];
            pos = (short) (start + items[start]);
        }

        short paletteStart = (short) (pos + 1);
        // frameCount, the sum of all variant lengths, bounds the deduplicated list, so the array
        // has room for any one variant.
        byte[] parts = new byte[frameCount];
        short partCount = 0;
        short cursor = index;
        short entryCount = items[cursor];

        for (int i = 0; i < entryCount; i++) {
            cursor++;
            boolean duplicate = false;

            // Repeated part ids in the variant's list are kept once, in first-seen order, through
            // a linear scan.
            for (int j = 0; j < partCount; j++) {
                if (items[cursor] == parts[j]) {
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) {
                parts[partCount] = (byte) items[cursor];
                partCount++;
            }
        }

        byte[] usedParts = new byte[partCount];
        System.arraycopy(parts, 0, usedParts, 0, partCount);

        short[] palette = new short[items[paletteStart]];

        for (int i = 0; i < items[paletteStart]; i++) {
            palette[i] = (short) (items[paletteStart + 1 + 2 * i] << 8 & 0xff00 | items[paletteStart + 2 * i + 2] & 0xff);
        }

        // The old sprite goes back to the pool before its replacement is taken. create returns
        // null when the class entry is -1, leaving the actor without a sprite.
        if (sprite != null) {
            sprite.destroy();
        }

        sprite = Actor.create(items[0], usedParts, palette);
    }

    /**
     * Returns the sprite's overlap result only when the cell (x, y) is at or before the actor's
     * tile on both axes. Otherwise, or without a sprite, it returns 2, the same code a sprite
     * reports when flagged not drawn.
     */
    public final int hitTest(int pointerX, int pointerY, int targetX, int targetY, int x, int y) {
        if (x <= tileX && y <= tileY) {
            if (sprite != null) {
                return sprite.hitTest(pointerX, pointerY, targetX, targetY);
            }
            return 2;
        }

        return 2;
    }

    // === Path and movement control ===

    /**
     * Computes a path to the target and starts walking it.
     */
    private void startPath(int x0, int y0) {
        // findPath works from the current tile. nextPathStep then moves to index 0 and faces the
        // first direction, or ends the walk at once when the route is empty, as for an unreachable
        // target or the actor's own tile.
        path = findPath(tileX, tileY, x0, y0);
        pathIndex = -1;
        moving = true;
        nextPathStep();
    }

    // === Input and control ===

    public final void dispose() {
        stop();
    }

    /**
     * Stops all movement and removes the actor from the active list.
     */
    private void stop() {
        // The actor leaves the update list before its sprite is released, and the movement fields
        // are cleared so no walk carries on.
        GameCanvas.actorList.remove(this);
        releaseSprite();

        path = null;
        moving = false;
        speed = 0;
    }

    // === Queries ===

    /**
     * Returns whether this actor can be picked up and carried.
     */
    public final boolean isMovable() {
        // Types 0 and below and type 5 never move, and characters (type 1) always do. Other types
        // are movable when the first type-table value for their subtype is not -1.
        if (type <= 0) {
            return false;
        }
        if (type == 5) {
            return false;
        }
        if (type == 1) {
            return true;
        }
        return GameCanvas.typeTable[type][subtype][0] != -1;
    }

    /**
     * Advances the actor state machine by one time step.
     */
    public final boolean tick(long elapsed) {
        // Characters run their state machine instead, which calls update itself.
        if (isCharacter) {
            return updateState(elapsed);
        }

        // Idle type-0 actors start a one-shot animation at random. The chance per tick is (20000 /
        // elapsed) in 100000, for example 400 in 100000 at 50 ms. The elapsed != 0 test also
        // guards the division.
        if (type == 0 && elapsed != 0) {
            if (sprite != null && !sprite.isActive()) {
                int chance = Math.abs(GameCanvas.random.nextInt() % 100000);
                if (chance < 20000L / elapsed) {
                    sprite.startLoop();
                }
            }
        }

        return update(elapsed);
    }

    /**
     * Returns the cost value of this actor from the type table.
     */
    public final int getCost() {
        // Non-positive types and characters cost nothing. Type 4 uses its second table value when
        // that is non-zero; otherwise the first table value is used.
        if (type <= 0 || type == 1) {
            return 0;
        }

        if (type == 4 && GameCanvas.typeTable[4][subtype][1] != 0) {
            return GameCanvas.typeTable[4][subtype][1];
        }

        return GameCanvas.typeTable[type][subtype][0];
    }

    // === Map state ===

    /**
     * Registers this actor's type and variant as the current map state.
     */
    private void setMapState() {
        // Packs type above subtype: type 4, subtype 3 gives 4 * 256 + 3 = 1027.
        GameCanvas.setState((type << 8) + subtype);
    }

    /**
     * Applies default parameters depending on the actor's type.
     */
    public void applyState() {
        // data comes from the frame table for this type and subtype, and its layout depends on the
        // type, as the cases show. Characters reset all interaction state and the shared key
        // flags, and expect a built sprite because play() is called on it directly. Type 4 returns
        // before counterD and keeps its sequence from pathTable in path, which state 3 hands to
        // runSequence.
        byte[] data = GameCanvas.frameTable[type][subtype];

        switch (type) {
            case 0:
                if (sprite != null) {
                    sprite.setAction(data[0]);
                }
                break;

            case 1:
                sprite.play();
                mode = data[0];
                modeArg = data[1];
                target = null;
                controlled = false;
                isCharacter = true;
                turn = -1;
                timer = 0;
                GameCanvas.keyDown = false;
                GameCanvas.keyTapped = false;
                state = 0;
                break;

            case 2:
            case 3:
            case 4:
                heading = data[0];
                counterA = data[1];
                counterB = data[2];
                counterC = data[3];
                if (type == 4) {
                    path = GameCanvas.pathTable[subtype];
                    return;
                }
                counterD = data[4];
                break;

            case 5:
                counterD = data[0];
                heading = data[1];
                stage = 1;
                break;
        }
    }

    // === Rendering ===

    private void drawPanels(Graphics g, int x, int y) {
        // State 7 draws the value popup centred on the sprite's top edge. Its rectangle is kept in
        // bounds so state 7 can refresh it when the timer expires.
        if (isCharacter && state == 7) {
            short[] box = sprite.getBounds();
            x = box[0] + box[2] / 2;
            y = box[1];
            GameCanvas.healthBar.draw(g, x, y);
            bounds = GameCanvas.healthBar.getBounds();
        }

        // The cursor sits over the sprite's top centre or, without a sprite, at the offset
        // position. Its position is published in cursorX and cursorY.
        if (GameCanvas.showCursor && GameCanvas.cursorTarget != null && equals(GameCanvas.cursorTarget)) {
            if (sprite != null) {
                short[] box = sprite.getBounds();
                x = box[0] + box[2] / 2;
                y = box[1];
            } else {
                x = x + (16 + 16 * offsetX / 10 - 16 * offsetY / 10);
                y = y + (8 * offsetX / 10 + 8 * offsetY / 10);
            }

            GameCanvas.cursorX = x;
            GameCanvas.cursorY = y;
            GameCanvas.cursorSprite.draw(g, x, y);
        }
    }

    // === State machine ===

    private boolean updateState(long elapsed) {
        boolean dirty = false;

        // The player's idle actor is moved by moveBy, not by path walking. moveBy sets keyTapped
        // on every call and this branch clears it each tick. So keyDown with keyTapped false means
        // no move arrived since the last tick, and the walking animation is replaced by the
        // standing one.
        if (controlled && state == 0) {
            if (elapsed != 0 && GameCanvas.keyDown && !GameCanvas.keyTapped) {
                GameCanvas.keyDown = false;
                sprite.setState(0);
                sprite.play();
                dirty = true;
            }
            sprite.advanceFrame(elapsed);
            GameCanvas.keyTapped = false;
            return dirty;
        }

        // States: 1 walks to a target, 2 plays the interaction, 3 applies its effect, 4 is a plain
        // walk, 5 waits, 7 shows a value popup. Walking for all of them is done by update here.
        dirty = update(elapsed);

        switch (state) {
            default:
                break;

            // Runs only while GameCanvas.busy is false. On arrival the character plays the
            // target's counterB action, and the target plays action 1, or 1 + mode when its
            // counterC is 1 (mode 2 gives 3). setLooping(false) sets playing and stop-at-end, so
            // each plays once.
            case 1: {
                if (!GameCanvas.busy) {
                    if (!moving) {
                        updateSprite();
                        sprite.setAction(target.counterB);

                        if (target.sprite != null) {
                            int action = 1;
                            if (target.counterC == 1) {
                                action = 1 + mode;
                            }
                            target.updateSprite();
                            target.sprite.setAction(action);
                            target.sprite.setLooping(false);
                        }

                        sprite.setLooping(false);
                        speed = 0;
                        state = 2;
                    }
                    GameCanvas.dirty = true;
                }
                break;
            }

            case 2:
                // Waits until both one-shot animations have stopped. Then the target returns to
                // action 0 and the character turns against the target's heading (0 and 3 swap, 1
                // and 2 swap), facing the object it stands in front of.
                if (sprite.isActive() || (target.sprite != null && target.sprite.isActive())) {
                    break;
                }

                if (target.sprite != null) {
                    target.updateSprite();
                    target.sprite.setAction(0);
                }

                state = 3;

                int facing = 0;
                if (target.heading == 0) {
                    facing = 3;
                } else if (target.heading == 1) {
                    facing = 2;
                } else if (target.heading == 2) {
                    facing = 1;
                } else if (target.heading == 3) {
                    facing = 0;
                }

                updateSprite();
                sprite.setState(0);
                setFacing((byte) facing);
                sprite.play();
                break;

            case 3:
                // Effects apply only for the controlled actor. Type 2 passes counterD to
                // changeTurn after triggering counterA. Type 3 uses counterD as the object. Type 4
                // runs its sequence, then records its map state. Any other character reaching a
                // type-2 target frees its map slot.
                GameCanvas.keyTapped = false;
                if (!GameCanvas.busy) {
                    state = 0;

                    if (controlled) {
                        switch (target.type) {
                            case 2: {
                                byte value = target.counterD;
                                GameCanvas.triggerEvent(target.counterA);
                                GameCanvas.changeTurn(value);
                                break;
                            }
                            case 3:
                                GameCanvas.useObject(target.counterD);
                                break;
                            case 4:
                                GameCanvas.runSequence(target.path);
                                GameCanvas.triggerEvent(target.counterA);
                                target.setMapState();
                                break;
                        }
                        GameCanvas.redrawScene();
                    } else if (target.type == 2) {
                        leaveRoom();
                    }
                    target = null;
                }

                // Runs on every tick in state 3, even while busy: a type-0 actor on this tile gets
                // stage 2, where attachTo set 1 when the walk began.
                short id = GameCanvas.tileActorId(tileX, tileY);
                if (id != 0) {
                    Actor guard = GameCanvas.getActor(id);
                    if (guard.type == 0) {
                        guard.stage = 2;
                    }
                }
                break;

            case 4:
                // While walking, the dirty value from update is returned and the switch is left.
                // On arrival the character goes idle with the standing action.
                if (moving) {
                    GameCanvas.dirty = true;
                    return dirty;
                }
                state = 0;
                sprite.setState(0);
                sprite.setLooping(true);
                speed = 0;
                GameCanvas.dirty = true;
                break;

            case 5:
                // Counts down by elapsed milliseconds and clamps at 0, so startWait(0) returns to
                // idle on the next tick.
                timer -= elapsed;
                if (timer <= 0) {
                    timer = 0;
                    state = 0;
                }
                break;

            case 7:
                // Refreshes the popup rectangle kept by drawPanels, then drops it.
                timer -= elapsed;
                if (timer <= 0) {
                    timer = 0;
                    state = 0;
                    dirty = true;
                    GameCanvas.refreshRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                    bounds = null;
                }
                break;
        }

        return dirty;
    }

    /**
     * Makes this actor the one the keys move.
     */
    public final void enableControl() {
        controlled = true;
    }

    /**
     * Returns true if the actor is not idle.
     */
    public final boolean isBusy() {
        return state != 0;
    }

    // === Character sheet texts ===

    public final int getNameText() {
        return GameCanvas.typeTable[1][subtype][0];
    }

    public final int getBioText() {
        return GameCanvas.typeTable[1][subtype][2];
    }

    public final int getDefensePower() {
        return GameCanvas.typeTable[1][subtype][1];
    }

    public final int getRange() {
        return GameCanvas.typeTable[1][subtype][3];
    }

    /** Shows a value popup above this actor for a fixed time. */
    public final void showValue(int value) {
        // Shows the popup for 3800 ms in state 7. healthBar is a sprite whose allowed parts are
        // reset to just this value, so only its parts with that id or with id 0 are drawn.
        timer = 3800;
        state = 7;
        GameCanvas.healthBar.setAllowed(null);
        GameCanvas.healthBar.addAllowed(value);
        bounds = GameCanvas.healthBar.getBounds();
    }

    /**
     * Walks to the tile in front of the target object.
     */
    public final void attachTo(Actor actor) {
        // Ignored while the controlled actor is in the middle of an action.
        if (controlled && state != 0) {
            return;
        }

        // The character's goal is the tile in front of the object, one step along its heading (0 =
        // -x, 1 = -y, 2 = +y, 3 = +x). A type-0 actor on that tile gets stage 1.
        int x = actor.tileX;
        int y = actor.tileY;

        switch (actor.heading) {
            case 0:
                x--;
                break;
            case 1:
                y--;
                break;
            case 2:
                y++;
                break;
            case 3:
                x++;
                break;
        }

        int guardId = GameCanvas.tileActorId(x, y);
        if (guardId != 0) {
            Actor guard = GameCanvas.getActor(guardId);
            if (guard.type == 0) {
                guard.stage = 1;
            }
        }

        // startMove sets state 4 and only runs from state 0; target is assigned after it. A found
        // route, or already standing on the goal, promotes the actor to state 1. Otherwise the
        // attempt ends in returnToIdle, which also clears target.
        startMove(x, y);
        target = actor;

        if (path != null || tileX == x && tileY == y) {
            state = 1;
            if (controlled) {
                GameCanvas.updateHud();
            }
        } else {
            returnToIdle();
        }
    }

    public final void startMove(int targetX, int targetY) {
        // Ignored unless idle. State 4 is set even when no route exists; moving is then false, and
        // the next updateState leaves state 4 at once.
        if (state != 0) {
            return;
        }

        startPath(targetX, targetY);
        state = 4;

        // Animation row 1 is used while walking and row 0 when standing.
        if (moving) {
            // The controlled actor walks faster, at 22 steps per second instead of 15.
            speed = 15;
            if (controlled) {
                speed = 22;
            }
            sprite.setState(1);
            sprite.play();
        }
    }

    /**
     * Begins a waiting period of the given length and drops the current path.
     */
    public final void startWait(int delay) {
        // Also drops the path, so a walk in progress stops where it is, possibly off the tile
        // centre.
        timer = delay;
        speed = 0;
        state = 5;
        pathIndex = 0;
        path = null;
        moving = false;
    }

    public final void startSleep() {
        // An actor already waiting keeps its timer. Otherwise the wait lasts 999999 ms, and the
        // target's sprite is reset to action 0.
        if (state == 5) {
            return;
        }

        state = 5;
        timer = 999999;
        sprite.setState(0);
        sprite.play();
        speed = 0;

        if (target != null && target.sprite != null) {
            target.sprite.setAction(0);
        }
    }

    /**
     * Enters the waiting state with no delay.
     */
    public final void resetWait() {
        startWait(0);
    }

    /**
     * Moves the player by the given offset, facing that way.
     */
    public final void moveBy(int dx, int dy) {
        // Only the controlled actor in idle state 0 can be moved directly.
        if (!controlled || state != 0) {
            // The heading checks run in order, so vertical wins on a diagonal: dx -1, dy 1 ends
            // facing 2. dx and dy are offset units passed straight to nudge.
            return;
        }

        if (dx < 0) {
            sprite.setHeading(0);
        }
        if (dx > 0) {
            sprite.setHeading(3);
        }
        if (dy < 0) {
            sprite.setHeading(1);
        }
        if (dy > 0) {
            sprite.setHeading(2);
        }

        nudge(dx, dy);
        // keyTapped marks that a move came in this tick. The walking animation starts only on the
        // first move after keyDown was cleared, so a held key does not restart it.
        GameCanvas.keyTapped = true;

        if (!GameCanvas.keyDown) {
            GameCanvas.keyDown = true;
            sprite.setState(1);
            sprite.play();
        }

        updateSprite();
    }

    // === Map rendering ===

    /**
     * Rebuilds the sprite for the given variant and redraws the screen.
     */
    public final void setVariant(int variant) {
        // In gameState 6 the world is paused, updated with 0 ms, cleared, refreshed over the full
        // 352 by 416 area and flushed before the sprite is rebuilt. It is then unpaused with
        // another full refresh. In gameState 7 the beginDraw and endDraw pair is skipped.
        if (GameCanvas.gameState == 6) {
            GameCanvas.paused = true;
            GameCanvas.updateWorld(0L);
            GameCanvas.clearScreen();
            GameCanvas.refreshRect(0, 0, 352, 416);
            GameCanvas.flushFrame();
        }

        if (GameCanvas.gameState != 7) {
            GameCanvas.beginDraw();
        }

        buildSprite(GameCanvas.frames, variant);
        updateSprite();

        if (GameCanvas.gameState != 7) {
            GameCanvas.endDraw();
        }

        if (GameCanvas.gameState == 6) {
            GameCanvas.paused = false;
            GameCanvas.refreshRect(0, 0, 352, 416);
        }

        GameCanvas.swapFrame();
    }

    // === Stats and tiles ===

    /** Returns the current counter value stored on this actor. */
    public final int getCounter() {
        return stats[0];
    }

    /**
     * Sets the counter to a fixed value.
     */
    public final void setCounter(byte value) {
        // Stores the value without the clamping that addCounter applies.
        stats[0] = value;
    }

    /**
     * Adjusts the counter by a delta, clamped between stats[3] and stats[4].
     */
    public final void addCounter(byte delta) {
        // Clamps after adding: with limits 0 and 100, 95 + 10 gives 100 and 5 - 10 gives 0.
        stats[0] += delta;

        if (stats[0] < stats[3]) {
            stats[0] = stats[3];
        }
        if (stats[0] > stats[4]) {
            stats[0] = stats[4];
        }
    }

    /**
     * Frees this actor's map slot and clears its movement.
     */
    private void leaveRoom() {
        // The map slot is freed before actorId is cleared to -1. updateSprite and markTile then
        // run on the tile the actor still holds.
        GameCanvas.freeSlot(actorId);
        actorId = -1;
        turn = -1;
        state = 0;
        updateSprite();
        GameCanvas.markTile(tileX, tileY);
        target = null;
        pathIndex = 0;
        path = null;
        moving = false;
    }

    /**
     * Places this actor on the first free type-5 point that matches.
     */
    public final void attachNearest(boolean player, int assoc) {
        // Scans type-5 points in list order and takes the first match whose tile is free. The
        // player needs counterD 1 and a heading equal to assoc. Others need counterD 0 and either
        // that heading or assoc -2 for any heading. Finding none leaves the actor untouched.
        int[] ids = GameCanvas.findActors(5);
        int found = -1;

        if (ids != null) {
            for (int i = 0; i < ids.length && found == -1; i++) {
                boolean matched = false;
                Actor candidate = GameCanvas.getActor(ids[i]);

                if (player) {
                    if (candidate.counterD == 1 && candidate.heading == assoc) {
                        matched = true;
                    }
                } else if (candidate.counterD == 0 && (assoc == -2 || candidate.heading == assoc)) {
                    matched = true;
                }

                if (matched && GameCanvas.isFree(candidate.tileX, candidate.tileY)) {
                    found = i;
                }
            }
        }

        if (found != -1) {
            Actor candidate = GameCanvas.getActor(ids[found]);
            // A found point allocates a map slot and stands the actor on the tile centre in the
            // current turn. It ends in startWait(0), state 5 with a zero timer, which returns to
            // idle on the next tick.
            actorId = GameCanvas.allocateSlot(this);
            setTile(candidate.tileX, candidate.tileY);
            setSlot(5, 5);
            turn = (byte) GameCanvas.currentTurn;
            state = 0;
            sprite.setState(0);
            sprite.play();
            speed = 0;
            path = null;
            updateSprite();
            startWait(0);
        }
    }

    /**
     * Returns to idle, waiting a random delay unless controlled.
     */
    private void returnToIdle() {
        // The player simply goes idle. Others wait 200 to 699 ms: nextInt() % 500 lies in
        // -499..499, and its absolute value is added to 200.
        if (controlled) {
            state = 0;
        } else {
            int delay = GameCanvas.random.nextInt() % 500;
            if (delay < 0) {
                delay = -delay;
            }
            startWait(delay + 200);
        }

        target = null;

        if (sprite != null) {
            sprite.setState(0);
            sprite.play();
        }
    }

    public Actor(int param) {
        spawnIndex = -1;
        bounds = new short[4];
        // The first construction allocates the shared per-class tables, 46 classes, used by the
        // sprite methods; later constructions reuse them.
        if (GameCanvas.frameTableInit == null) {
            GameCanvas.frameTableInit = new byte[46][][];
            GameCanvas.imageFrames = new byte[46][][][];
            initImageTables();
        }
    }

    /**
     * Factory method for pool: returns a new default instance.
     */
    public final ListNode createBlank() {
        return new Actor(0);
    }

    /**
     * spawnIndex decides which constructor the new node comes from; no field is copied.
     */
    public ListNode duplicate() {
        if (spawnIndex != -1) {
            return createNew();
        }
        return createBlank();
    }


    public void unloadImages() {
        images = null;
        releaseImages();
    }

    public void updateFrame() {
        int compositeIndex = 4 * state + direction;
        // imageFrames[class][4 * state + direction] holds a header at [0] (x offset, y offset,
        // width, height), the part ids at [1] and one frame per entry from [2]. Only the unsigned
        // width and height are read here.
        byte[] frameData = GameCanvas.imageFrames[timer][compositeIndex][0];
        bounds[2] = (short) (frameData[2] & 0xFF);
        bounds[3] = (short) (frameData[3] & 0xFF);
    }

    public static void initImageTables() {
        // Each class gets eight palette slots. loadImages keeps images shared by every palette in
        // slot 0 and counts references per slot in imageCounts.
        GameCanvas.imageCache = new Image[46][8][];
        GameCanvas.imageRefs = new short[46][8][];
        GameCanvas.imageCounts = new byte[46][8];
        GameCanvas.imageCountByType = new byte[46];
        GameCanvas.imageMeta = new byte[46][][];
    }

    /**
     * Called from create after timer holds the class. For each part, the first n images are shared
     * through cache slot 0, where n is byte 0 of that part's table. The rest belong to the palette
     * slot chosen by findEmptySlot, whose reference count goes up. Part 0 is also processed,
     * through the extra pass where k equals parts.length.
     */
    public void loadImages(byte[] parts, short[] palette) {
        byte cls = (byte) timer;
        int count = GameCanvas.imageCountByType[cls] & 0xFF;
        this.images = new Image[count];
        int slot = GameCanvas.findEmptySlot(cls, palette);
        this.imageSlot = slot;
        if (slot != -1) {
            GameCanvas.imageCounts[cls][slot]++;
            if (GameCanvas.imageCache[cls][slot] == null) {
                GameCanvas.imageCache[cls][slot] = new Image[count];
            }
        }
        if (GameCanvas.imageCache[cls][0] == null) {
            GameCanvas.imageCache[cls][0] = new Image[count];
        }
        if (GameCanvas.imageMeta[this.timer] == null) {
            GameCanvas.imageMeta[cls] = new byte[count][3];
        }
        short[] ids = new short[count];
        short[] order = new short[count];
        short[][] regions = new short[count][4];
        for (int k = 0; k < count; k++) {
            ids[k] = -1;
            order[k] = -1;
        }
        if (parts == null) {
            // null parts stands for every part from 1 up; for example, a class table of four
            // entries gives {1, 2, 3}.
            int partCount = GameCanvas.frameTableInit[cls].length - 1;
            parts = new byte[partCount];
            for (byte k = 0; k < partCount; k++) {
                parts[k] = (byte) (k + 1);
            }
        }
        for (int k = 0; k <= parts.length; k++) {
            byte part = 0;
            if (k != parts.length) {
                part = parts[k];
            }
            short offset = 0;
            // A part's images start after those of all lower-numbered parts. Each table holds a
            // count byte and then two bytes per image, so it has (length - 1) / 2 images. For
            // example, part tables of lengths 5 and 7 put part 2's images from index 2 + 3 = 5.
            for (int j = 0; j < part; j++) {
                offset += (GameCanvas.frameTableInit[cls][j].length - 1) / 2;
            }
            for (int j = 1; j < GameCanvas.frameTableInit[cls][part].length - 1; j += 2) {
                ids[offset] = offset;
                order[offset] = offset;
                // The two bytes per image fill the region origin and, through transformOf, the
                // transform kept in imageMeta[...][0]. The region size is set to 255 both ways.
                regions[offset][0] = (short) (GameCanvas.frameTableInit[cls][part][j] & 0xFF);
                regions[offset][1] = (short) (GameCanvas.frameTableInit[cls][part][j + 1] & 0xFF);
                GameCanvas.imageMeta[cls][offset][0] = (byte) GameCanvas.transformOf(regions[offset][1]);
                regions[offset][2] = 255;
                regions[offset][3] = 255;
                if ((GameCanvas.frameTableInit[cls][part][0] & 0xFF) > (j - 1) / 2) {
                    this.images[offset] = GameCanvas.imageCache[cls][0][offset];
                } else if (slot != -1) {
                    this.images[offset] = GameCanvas.imageCache[cls][slot][offset];
                }
                offset++;
            }
        }
        // The image array goes to loadImageSet together with the ids, regions and palette.
        // Afterwards the shared and palette-slot caches are written back, and each present image's
        // width and height are stored as bytes that draw reads unsigned.
        GameCanvas.loadImageSet(cls, this.images, ids, regions, (byte) -1, palette);
        for (int k = 0; k <= parts.length; k++) {
            byte part = 0;
            if (k != parts.length) {
                part = parts[k];
            }
            short offset = 0;
            for (int j = 0; j < part; j++) {
                offset += (GameCanvas.frameTableInit[cls][j].length - 1) / 2;
            }
            for (int j = 0; j < (GameCanvas.frameTableInit[cls][part][0] & 0xFF); j++) {
                GameCanvas.imageCache[cls][0][offset] = this.images[offset];
                if (this.images[offset] != null) {
                    GameCanvas.imageMeta[cls][offset][1] = (byte) this.images[offset].getWidth();
                    GameCanvas.imageMeta[cls][offset][2] = (byte) this.images[offset].getHeight();
                }
                offset++;
            }
            if (slot != -1) {
                for (int j = GameCanvas.frameTableInit[cls][part][0] & 0xFF; j < (GameCanvas.frameTableInit[cls][part].length - 1) / 2; j++) {
                    GameCanvas.imageCache[cls][slot][offset] = this.images[offset];
                    if (this.images[offset] != null) {
                        GameCanvas.imageMeta[cls][offset][1] = (byte) this.images[offset].getWidth();
                        GameCanvas.imageMeta[cls][offset][2] = (byte) this.images[offset].getHeight();
                    }
                    offset++;
                }
            }
        }
    }

    public void releaseImages() {
        // Only the palette slot is reference-counted. When its count reaches 0 its images and refs
        // are dropped, while the shared slot 0 stays cached.
        if (this.imageSlot != -1) {
            GameCanvas.imageCounts[timer][this.imageSlot]--;
            if (GameCanvas.imageCounts[timer][this.imageSlot] == 0) {
                GameCanvas.imageCache[timer][this.imageSlot] = null;
                GameCanvas.imageRefs[timer][this.imageSlot] = null;
            }
        }
    }

    public static Actor create(int cls, byte[] parts, short[] palette) {
        // The order matters. timer holds the class before loadImages. The class frames exist
        // before setAllowed rebuilds the visible parts. allowedIds, sized to the class's part
        // count without part 0, exists before setAllowed copies into it.
        if (cls == -1) {
            return null;
        }
        Actor actor = (Actor) GameCanvas.actorPool.obtain();
        actor.timer = cls;
        actor.state = 0;
        actor.frameIndex = 0;
        actor.frameTimerMs = 0;
        actor.direction = 0;
        actor.flags = 0;

        if (GameCanvas.imageFrames[cls] == null) {
            GameCanvas.initFrames(cls);
        }

        actor.loadImages(parts, palette);
        actor.allowedIds = new byte[GameCanvas.frameTableInit[cls].length == 0 ? 0 : GameCanvas.frameTableInit[cls].length - 1];
        actor.setAllowed(parts);
        actor.updateFrame();

        return actor;
    }

    public void destroy() {
        GameCanvas.actorPool.remove(this);
        this.unloadImages();
    }

    public boolean advanceFrame(long elapsed) {
        // Only playing sprites (flag 4) advance. Each frame's byte 0 is its duration in 10 ms
        // units, and the loop may pass several frames per call. With 50 ms frames and 120 ms
        // pending, two frames pass and 20 ms remain. A timer exactly equal to the duration waits
        // for the next call.
        if ((this.flags & 4) == 0) {
            return false;
        }
        this.frameTimerMs = (int) (this.frameTimerMs + elapsed);
        int duration = (this.path[0] & 0xFF) * 10;
        boolean changed = false;
        while (this.frameTimerMs > duration) {
            changed = true;
            this.frameIndex++;
            this.frameTimerMs -= duration;
            int anim = 4 * this.state + this.direction;
            byte[][] animData = GameCanvas.imageFrames[this.timer][anim];
            // After the last frame (entry count minus the header and part-id entries), playback
            // wraps to frame 0. With stop-at-end set it also stops, clearing flags 4 and 8 and the
            // timer, so a one-shot rests on frame 0.
            if (this.frameIndex == animData.length - 2) {
                if ((this.flags & 8) != 0) {
                    this.flags &= ~0xc;
                    this.frameTimerMs = 0;
                }
                this.frameIndex = 0;
            }
            this.path = animData[2 + this.frameIndex];
            duration = (this.path[0] & 0xFF) * 10;
        }
        return changed;
    }

    public void draw(Graphics g, int x, int y) {
        int anim = 4 * this.state + this.direction;
        byte[] animData = GameCanvas.imageFrames[this.timer][anim][0];
        this.bounds[2] = (short) (animData[2] & 0xFF);
        this.bounds[3] = (short) (animData[3] & 0xFF);
        // The header's signed offsets place the box, but part images are drawn relative to x and
        // y. A box fully outside the 352 by 416 area draws nothing and keeps its old position in
        // bounds. Clearing flag 2 here means hitTest no longer returns 2.
        int left = x + animData[0];
        int top = y + animData[1];
        this.flags &= -3;
        if (left + this.bounds[2] <= 0 || top + this.bounds[3] <= 0 || left >= 352 || top >= 416) {
            return;
        }
        this.bounds[0] = (short) left;
        this.bounds[1] = (short) top;
        int i = 0;
        while (i < this.visibleParts.length) {
            // Each frame stores a duration byte, then (image index, x, y) for every part. Index
            // 255 means the part shows nothing in this frame. Anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            int at = 1 + 3 * this.visibleParts[i];
            int imageIndex = 255 & this.path[at];
            if (imageIndex != 255) {
                Image image = this.images[imageIndex];
                int transform = GameCanvas.imageMeta[this.timer][imageIndex][0] & 0xFF;
                g.drawRegion(image, 0, 0, GameCanvas.imageMeta[this.timer][imageIndex][1] & 0xFF, GameCanvas.imageMeta[this.timer][imageIndex][2] & 0xFF, transform, x + this.path[++at], y + this.path[++at], 20);
            }
            ++i;
        }
    }

    public int hitTest(int x, int y, int width, int height) {
        // Returns 2 for a sprite flagged not drawn, 0 when its last bounds miss the rectangle, and
        // 1 on overlap. Touching edges count as overlap.
        if ((this.flags & 2) != 0) {
            return 2;
        }
        if (this.bounds[0] > x + width || this.bounds[0] + this.bounds[2] < x || this.bounds[1] > y + height || this.bounds[1] + this.bounds[3] < y) {
            return 0;
        }
        return 1;
    }

    public short[] getBounds() {
        return this.bounds;
    }

    public boolean isActive() {
        if ((this.flags & 4) != 0) {
            return true;
        }
        return false;
    }

    public void setHeading(int direction) {
        this.direction = (byte) direction;
        this.rebuildFrames();
    }

    public void setState(int state) {
        // Changing the animation row restarts it at frame 0 with a zero timer.
        this.state = (byte) state;
        this.frameIndex = 0;
        this.frameTimerMs = 0;
        this.rebuildFrames();
    }

    public void setAction(int action) {
        // An action packs direction and animation row: action 6 gives row 1, direction 2.
        // updateFrame then refreshes the box size for the new animation.
        this.direction = (byte) (action % 4);
        this.setState(action / 4);
        this.updateFrame();
    }

    public void setLooping(boolean once) {
        // Sets playing (4) and stop-at-end (8) so the animation runs once from frame 0; passing
        // true also sets 32.
        this.flags |= 12;
        if (once) {
            this.flags |= 32;
        }
        this.frameIndex = 0;
        this.frameTimerMs = 0;
    }

    public void startLoop() {
        this.setLooping(true);
    }

    public void play() {
        // Starts playback from frame 0 and clears stop-at-end, so the animation repeats until
        // stopped.
        this.flags |= 4;
        this.flags &= -9;
        this.frameTimerMs = 0;
        this.frameIndex = 0;
    }

    public void stopPlayback() {
        this.flags &= -5;
    }

    public int getFrameIndexCombined() {
        return 4 * this.state + this.direction;
    }

    public void setAllowed(byte[] ids) {
        // type counts the allowed ids. null allows none, leaving only parts with id 0 visible. ids
        // has to fit allowedIds, which was sized when the sprite was created.
        if (ids != null) {
            this.type = (byte) ids.length;
            int i = 0;
            while (i < this.type) {
                this.allowedIds[i] = ids[i];
                ++i;
            }
        } else {
            this.type = 0;
        }
        this.rebuildFrames();
    }

    public void addAllowed(int id) {
        // Ignores an id that is already allowed; otherwise appends it, within the capacity of the
        // class's part count.
        int value = id & 255;
        int j = 0;
        while (j < this.type) {
            if (this.allowedIds[j] == value) {
                return;
            }
            ++j;
        }
        this.allowedIds[this.type] = (byte) value;
        ++this.type;
        this.rebuildFrames();
    }

    public void rebuildFrames() {
        int anim = 4 * this.state + this.direction;
        // path is pointed at the current frame. Parts with id 0 are always visible; others are
        // visible only when their id is allowed. For example, ids {0, 2, 3} with {3} allowed give
        // visible indices {0, 2}. Setting j to type ends the inner search after a match.
        this.path = GameCanvas.imageFrames[this.timer][anim][2 + this.frameIndex];
        byte[] partIds = GameCanvas.imageFrames[this.timer][anim][1];
        byte[] visible = new byte[partIds.length];
        int count = 0;
        byte k = 0;
        while (k < partIds.length) {
            if (partIds[k] != 0) {
                int j = 0;
                while (j < this.type) {
                    if (partIds[k] == this.allowedIds[j]) {
                        visible[count++] = k;
                        j = this.type;
                    }
                    ++j;
                }
            } else {
                visible[count++] = k;
            }
            ++k;
        }
        this.visibleParts = new byte[count];
        System.arraycopy(visible, 0, this.visibleParts, 0, count);
    }

    public static void playLinked(int key, boolean once) {
        // Uses the first actor registered for the key and leaves it alone while its sprite is
        // playing. Otherwise it plays action 1 with the given looping flag.
        int[] ids = GameCanvas.actorsForKey(key);
        Actor actor = GameCanvas.getActor(ids[0]);

        if (actor.sprite.isActive()) {
            return;
        }

        actor.sprite.setAction(1);
        actor.sprite.setLooping(once);
    }

    public static void updateGame(long elapsed) {
        GameCanvas.updateTitle();
        // Nothing else happens while the current animation of playerActors[0] runs. When it stops,
        // the idle action loops, and the current choice and its hint are shown.
        GameCanvas.playerActors[0].advanceFrame(elapsed);
        if (!GameCanvas.playerActors[0].isActive()) {
            GameCanvas.playerActors[0].setAction(0);
            GameCanvas.playerActors[0].play();
            GameCanvas.titleSprite.setAction(GameCanvas.selection);
            GameCanvas.selectionShown = true;
            GameCanvas.hintText = GameCanvas.hintTexts[0][GameCanvas.selection];
            return;
        }
        // Keys: 5 sets menuPhase 1, 8 and 9 step the choice forward and back with wrap-around, and
        // 16 confirms it. The step keys skip the final repaint through continue and refresh only
        // the hint strip.
        if (GameCanvas.selectionShown) {
            for (int i = 0; i < GameCanvas.keyCount; i++) {
                switch (GameCanvas.keyCodes[i]) {
                    case 5:
                        GameCanvas.menuPhase = 1;
                        GameCanvas.menuTimer = 0;
                        break;
                    case 9:
                        // falls through to step one choice back
                        GameCanvas.selection -= 2;
                    case 8:
                        GameCanvas.selection++;
                        // Wrap-around with 3 choices: from 0, key 9 gives -2, then -1, then 2.
                        if (GameCanvas.selection < 0) {
                            GameCanvas.selection += GameCanvas.choiceSets.length;
                        }
                        GameCanvas.selection %= GameCanvas.choiceSets.length;
                        GameCanvas.playerActors[0].setAction(3);
                        GameCanvas.playerActors[0].setLooping(false);
                        GameCanvas.hintText = -1;
                        GameCanvas.selectionShown = false;
                        GameCanvas.refreshRect(113, 162, 125, 16);
                        continue;
                    case 16:
                        GameCanvas.menuPhase = 2;
                        GameCanvas.playerActors[0].setAction(2);
                        GameCanvas.playerActors[0].setLooping(false);
                        GameCanvas.menuTimer = 450;
                        GameCanvas.revealTimer = 270;
                        GameCanvas.revealIndex = 0;
                        GameCanvas.revealCount = 0;
                        // Confirming resets one actor per choice of the chosen set to action 1,
                        // stopped. It records each choice's value, or 10 when that choice is
                        // disabled, and break leads to repaintAll.
                        GameCanvas.choiceCount = GameCanvas.choiceSets[GameCanvas.selection].length;
                        for (int k = 0; k < GameCanvas.choiceCount; k++) {
                            GameCanvas.playerActors[k].setAction(1);
                            GameCanvas.playerActors[k].stopPlayback();
                            GameCanvas.choiceValues[k] = GameCanvas.choiceEnabled[GameCanvas.selection][k] ? GameCanvas.choiceSets[GameCanvas.selection][k] : 10;
                            GameCanvas.refreshChoice();
                        }
                        GameCanvas.hintText = -1;
                        GameCanvas.refreshRect(113, 162, 125, 16);
                        break;
                    default:
                        continue;
                }
                GameCanvas.repaintAll();
            }
        }
    }

    public static void selectBoard(int x) {
        Actor board = GameCanvas.boards[x];
        GameCanvas.selectedBoard = x;

        // The board stays selected only while its sprite plays an animation row of 1 or above
        // (combined index 4 or more); otherwise the selection is set to -1.
        if (board.sprite.isActive() && board.sprite.getFrameIndexCombined() >= 4) {
            return;
        }

        GameCanvas.selectedBoard = -1;
    }

    /**
     * Collects the enabled actors into the active list.
     */
    public static void collectActive() {
        // Indices run up to maxActorIndex inclusive. queuedActors is allocated once, sized by the
        // active count of the first call, and addActor appends to it.
        GameCanvas.activeActors = new Actor[GameCanvas.maxActorIndex + 1];
        GameCanvas.activeCount = 0;
        for (int i = 0; i <= GameCanvas.maxActorIndex; i++) {
            if (GameCanvas.actorEnabled[i]) {
                GameCanvas.activeActors[GameCanvas.activeCount] = GameCanvas.allActors[i];
                GameCanvas.activeCount++;
            }
        }
        if (GameCanvas.queuedActors == null) {
            GameCanvas.queuedActors = new Actor[GameCanvas.activeCount];
            GameCanvas.queuedCount = 0;
        }
    }

    /**
     * Creates the HUD sprites and text glyphs.
     */
    public static void initHud() {
        // The sprites are created only once, while the glyph strings and the HUD image are rebuilt
        // on each call. The HUD image uses a one-entry palette picked by the save slot.
        GameCanvas.beginDraw();
        if (GameCanvas.badgeSprite == null) {
            GameCanvas.badgeSprite = GameCanvas.createSprite(33);
        }
        if (GameCanvas.portraitSprite == null) {
            GameCanvas.portraitSprite = GameCanvas.createSprite(32);
        }
        GameCanvas.digitGlyphs = GameCanvas.encodeText("0123456789:AMP%");
        GameCanvas.percentGlyphs = new byte[3][];
        GameCanvas.percentGlyphs[0] = GameCanvas.encodeText("0%");
        GameCanvas.percentGlyphs[1] = GameCanvas.encodeText("00%");
        GameCanvas.percentGlyphs[2] = GameCanvas.encodeText("100%");
        GameCanvas.clockGlyphs = new byte[3][];
        GameCanvas.clockGlyphs[0] = GameCanvas.encodeText("99:99AM");
        GameCanvas.clockGlyphs[1] = GameCanvas.encodeText("HHH:MM");
        GameCanvas.clockGlyphs[2] = GameCanvas.encodeText("HH:MM");
        short[] palette = new short[1];
        palette[0] = GameCanvas.slotPalettes[GameCanvas.saveSlot];
        GameCanvas.hudImage = GameCanvas.createGlyphs((short) 25088, (byte) -1, palette);
        GameCanvas.selectHudItem(-1);
        GameCanvas.layoutHud();
        GameCanvas.hudSelection = -1;
    }

    public static void faceBoard(int index, int direction) {
        Actor board = GameCanvas.boards[index];
        board.setFacing((byte) direction);
    }

    public static void addActor(Actor actor) {
        // Appends at queuedCount into the array sized by the first collectActive call.
        GameCanvas.queuedActors[GameCanvas.queuedCount] = actor;
        GameCanvas.queuedCount++;
    }

    public static void drawCursor(Graphics g) {
        if (GameCanvas.selectionCursor.isActive()) {
            // Cells are 118 px apart horizontally from x 58. Rows start below four text lines and
            // split the remaining height into three. With 12 px lines, the first row is at y 85
            // and rows are 122 px apart.
            GameCanvas.selectionCursor.draw(g,
                    58 + GameCanvas.cursorColumn * 118,
                    4 * GameCanvas.lineHeight() / 3 + 69 + GameCanvas.cursorRow * ((416 - 4 * GameCanvas.lineHeight()) / 3));
        }
    }

    /**
     * Advances the pop-up cells by the elapsed time and counts the visible ones.
     */
    public static void updateGrid(int elapsed) {
        GameCanvas.clearGrid();
        GameCanvas.targetShown = 0;
        GameCanvas.othersShown = 0;
        // Each hole is {kind, cell, time, rise, stay, fall, hit}. kind is negated while rising or
        // falling and positive while fully shown. A retired hole is swapped with the last active
        // one, and h is stepped back so the swapped-in hole is processed in this pass.
        for (int h = 0; h < GameCanvas.activeHoles; h++) {
            int[] hole = GameCanvas.holes[h];
            int kind = Math.abs(hole[0]);
            int cell = hole[1];
            int time = hole[2] + elapsed;
            int rise = hole[3];
            int stay = hole[4];
            int fall = hole[5];
            hole[2] = time;
            if (time < rise) {
                hole[0] = kind * -1;
            } else if (time < rise + stay) {
                hole[0] = kind;
            } else if (time < rise + stay + fall) {
                hole[0] = kind * -1;
                // In the fall window the fall length is zeroed. A hole with its hit flag set
                // scores +1 for the target kind or -1 for others, floored at 0, and flashes
                // hitSprite at its cell. It then gets fall 200 and time rise + stay - 200. A hole
                // without a hit is retired at once.
                hole[5] = 0;
                if (hole[6] > 0) {
                    if (kind == 2 + GameCanvas.targetKind) {
                        GameCanvas.score++;
                        GameCanvas.hitFlash = true;
                        GameCanvas.hitSprite.setAction(0);
                        GameCanvas.hitSprite.startLoop();
                    } else {
                        GameCanvas.hitFlash = true;
                        GameCanvas.hitSprite.setAction(1);
                        GameCanvas.hitSprite.startLoop();
                        GameCanvas.score--;
                    }
                    GameCanvas.hitColumn = cell % 3;
                    GameCanvas.hitRow = cell / 3;
                    GameCanvas.score = (byte) Math.max(0, GameCanvas.score);
                    hole[6] = 0;
                    hole[5] = 200;
                    hole[2] = rise + stay + fall - 200;
                } else {
                    hole[0] = 0;
                    hole[6] = 0;
                    hole[1] = -1;
                    hole[2] = 0;
                    GameCanvas.activeHoles--;
                    GameCanvas.holes[h] = GameCanvas.holes[GameCanvas.activeHoles];
                    GameCanvas.holes[GameCanvas.activeHoles] = hole;
                    h--;
                }
            } else {
                hole[0] = 0;
                hole[6] = 0;
                hole[1] = -1;
                hole[2] = 0;
                GameCanvas.holes[h] = GameCanvas.holes[GameCanvas.activeHoles - 1];
                GameCanvas.holes[GameCanvas.activeHoles - 1] = hole;
                h--;
                GameCanvas.activeHoles--;
            }
            // Retired holes still clear their old cell here, because hole[0] is 0 and the cell was
            // read before hole[1] was reset. Column is cell % 3 and row is cell / 3, so cell 7 is
            // column 1, row 2.
            int row = cell / 3;
            int column = cell % 3;
            GameCanvas.grid[column][row] = hole[0];
            if (kind == 2 + GameCanvas.targetKind) {
                GameCanvas.targetShown++;
            } else if (kind >= 2) {
                GameCanvas.othersShown++;
            }
        }
    }

    public static void loadScreens() {
        try {
            // The agenda image is allocated once and repainted on every call. An IOException from
            // loading is ignored, which skips the drawing that follows it.
            Image base = Image.createImage("/AGENDA_BASE.png");
            Image pince = Image.createImage("/AGENDA_PINCE.PNG");

            if (GameCanvas.agendaImage == null) {
                GameCanvas.agendaImage = Image.createImage(352, 416);
            }

            Graphics g = GameCanvas.agendaImage.getGraphics();
            g.setColor(16777181);
            g.setClip(0, 0, 352, 416);
            g.fillRect(0, 0, 352, 416);

            GameCanvas.drawAgendaBase(g, base);
            GameCanvas.drawAgendaPages(g, base);
            GameCanvas.drawAgendaClip(g, pince);
        } catch (IOException e) {
        }
    }

    public static void drawSlot(int xPos, int yPos, int unit, int pX, int pY, int pW, int pH, Graphics g) {
        short[] layers = GameCanvas.slotLayers[unit];

        // The base tile is clipped to its 32 by 16 cell inside the given rectangle; the column
        // tiles below use only the rectangle as clip.
        g.setClip(xPos, yPos, 32, 16);
        g.clipRect(pX, pY, pW, pH);

        if (layers[0] != 255) {
            Image img = GameCanvas.tileImages[layers[0]];
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                    GameCanvas.transformOf(GameCanvas.tileInfo[layers[0]][1]),
                    xPos, yPos, 20);
        }

        yPos += 8;

        g.setClip(pX, pY, pW, pH);

        // layers holds the base tile at [0], the left and right column lengths at [1] and [2],
        // then the left tiles followed by the right ones. Column tiles stack 15 px apart, starting
        // 8 px below the top, with the right column 16 px over. The value 255 marks an empty
        // layer.
        for (int i = 0; i < layers[1]; ++i) {
            if (layers[3 + i] != 255) {
                Image img = GameCanvas.tileImages[layers[3 + i]];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        GameCanvas.transformOf(GameCanvas.tileInfo[layers[3 + i]][1]),
                        xPos, yPos + i * 15, 20);
            }
        }

        int base = 3 + layers[1];

        for (int i = 0; i < layers[2]; ++i) {
            if (layers[base + i] != 255) {
                Image img = GameCanvas.tileImages[layers[base + i]];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        GameCanvas.transformOf(GameCanvas.tileInfo[layers[base + i]][1]),
                        xPos + 16, yPos + i * 15, 20);
            }
        }

        yPos -= 8;

        // Overlays are (tile, x offset, y offset) triples drawn relative to the cell's top-left
        // corner.
        short[] overlays = GameCanvas.slotOverlays[unit];

        for (int i = 0; i < overlays.length; i += 3) {
            if (overlays[i] != 255) {
                Image img = GameCanvas.tileImages[overlays[i]];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        GameCanvas.transformOf(GameCanvas.tileInfo[overlays[i]][1]),
                        xPos + overlays[i + 1], yPos + overlays[i + 2], 20);
            }
        }
    }

    /**
     * Returns the smallest non-zero timer value, or 0 if none is set.
     */
    public static int minPendingTime() {
        int min = 0;
        for (int i = 0; i < GameCanvas.timers.length; i++) {
            // Zero means unset; for example, timers {0, 300, 120} give 120. Values are cast to int
            // before comparing.
            if (GameCanvas.timers[i] != 0L) {
                min = min == 0 ? (int) GameCanvas.timers[i] : Math.min(min, (int) GameCanvas.timers[i]);
            }
        }
        return min;
    }

    /**
     * Draws the loading screen, filling the logo according to the progress.
     */
    public static void drawLoading(Graphics g) {
        int progress = GameCanvas.loadProgress;
        Image logo = GameCanvas.loadingImage;
        g.setColor(1140377);
        g.setClip(0, 0, 352, 416);
        g.fillRect(0, 0, 352, 416);
        g.setColor(16733440);
        // empty is the unfilled height from the logo's top. Below half progress, the left half
        // fills upward from the bottom. From half on, the left half of the lower part stays full
        // and the upper part fills at full width from empty. For a height of 100, progress 30
        // fills left rows 70..99, and progress 80 fills rows 20..50 at full width plus the lower
        // left half. The logo is drawn over the fill.
        int empty = (100 - progress) * logo.getHeight() / 100;
        if (empty <= logo.getHeight() / 2) {
            g.fillRect((352 - logo.getWidth()) / 2, (416 - logo.getHeight()) / 2 + empty, logo.getWidth(),
                    logo.getHeight() / 2 - empty + 1);
            g.fillRect((352 - logo.getWidth()) / 2, (416 - logo.getHeight()) / 2 + logo.getHeight() / 2,
                    logo.getWidth() / 2 + 1, logo.getHeight() / 2);
        } else {
            g.fillRect((352 - logo.getWidth()) / 2, (416 - logo.getHeight()) / 2 + empty,
                    logo.getWidth() / 2 + 1, logo.getHeight() - empty);
        }
        g.drawImage(logo, (352 - logo.getWidth()) / 2, (416 - logo.getHeight()) / 2, 0);
    }

    /**
     * Reads the pressed keys and moves the player accordingly.
     */
    public static void handleInput(long elapsed) {
        // Keys are read only while the player is idle and neither inputLocked nor dialogOpen is
        // set.
        if (GameCanvas.player.state == 0 && !GameCanvas.inputLocked && !GameCanvas.dialogOpen) {
            int dx = 0;
            int dy = 0;
            for (int k = 0; k < GameCanvas.keyCount; k++) {
                int key = GameCanvas.keyCodes[k];
                // Keys 2, 0, 3 and 1 move along one axis (-x, -y, +x, +y). Keys 7, 8, 9 and 10
                // move along both; for example, 7 gives -x and -y. Opposite keys cancel. Key 16
                // opens the menu and stops reading further keys.
                if (key == 7 || key == 9 || key == 2) {
                    dx--;
                }
                if (key == 7 || key == 8 || key == 0) {
                    dy--;
                }
                if (key == 8 || key == 10 || key == 3) {
                    dx++;
                }
                if (key == 9 || key == 10 || key == 1) {
                    dy++;
                }
                if (key == 16) {
                    GameCanvas.openMenu();
                    break;
                }
                // Key 30 pauses the game and switches to gameState 10, saving the previous state
                // and focus, then prepares and paints the agenda screens.
                if (key == 30) {
                    GameCanvas.pauseGame();
                    GameCanvas.previousState = GameCanvas.gameState;
                    GameCanvas.savedFocus = GameCanvas.focus;
                    GameCanvas.gameState = 10;
                    GameCanvas.prepareAgenda();
                    loadScreens();
                    GameCanvas.playSound((byte) 16);
                }
                if (key == 5) {
                    GameCanvas.interact();
                    GameCanvas.dirty = false;
                }
            }
            if (dx != 0 || dy != 0) {
                // Steps come at 22 per second, the controlled actor's walking speed, and time
                // short of a step carries over in moveTimer. The timer only advances while a
                // direction is held.
                GameCanvas.moveTimer = (int) (GameCanvas.moveTimer + elapsed);
                int steps = 22 * GameCanvas.moveTimer / 1000;
                GameCanvas.moveTimer -= steps * 1000 / 22;
                int total = Math.abs(dx) + Math.abs(dy);
                // Steps are split across the axes by truncating division. For example, dx -1, dy 1
                // and 3 steps give stepX -1 and stepY 1, and the one leftover step returns 45 ms
                // (1000 / 22).
                int stepX = dx * steps / total;
                int stepY = dy * steps / total;
                // steps lost to rounding go back into the timer
                int leftover = steps - (Math.abs(stepX) + Math.abs(stepY));
                GameCanvas.moveTimer += leftover * 1000 / 22;
                GameCanvas.player.moveBy(stepX, stepY);
                GameCanvas.dirty = true;
            }
            // If the player left state 0 during this call, the redraw is skipped. Otherwise a
            // pending redraw is done once and dirty is cleared.
            if (GameCanvas.player.state != 0) {
                return;
            }
            if (GameCanvas.dirty) {
                GameCanvas.redrawScene();
                GameCanvas.dirty = false;
            }
        }
    }

    /**
     * Picks a kind for the next pop-up cell, or -1 if none fits.
     */
    public static int pickHoleKind() {
        // Once seven other kinds are up, only the target kind is offered. Otherwise the scan
        // starts at a random kind and wraps through all eight. It skips kinds already on a hole
        // (compared as 2 + kind), and skips the target kind once two targets show.
        if (GameCanvas.othersShown >= 7) {
            return GameCanvas.targetKind;
        }
        int start = randomBetween(0, 8);
        for (int i = 0; i < 8; i++) {
            boolean unused = true;
            int kind = Math.abs((start + i) % 8);
            for (int h = 0; h < GameCanvas.activeHoles; h++) {
                if (2 + kind == Math.abs(GameCanvas.holes[h][0])) {
                    unused = false;
                }
            }
            if ((kind != GameCanvas.targetKind || GameCanvas.targetShown < 2) && unused) {
                return kind;
            }
        }
        return -1;
    }

    /**
     * Draws the current page of the in-game menu.
     */
    public static void drawMenuPage(Graphics g) {
        switch (GameCanvas.menuPage) {
            case 16:
                GameCanvas.drawMenuLine(g, 97, -1, 0, true);
                GameCanvas.drawMenuLine(g, 98, -1, 6, GameCanvas.menuCursor == 17);
                GameCanvas.drawMenuLine(g, 102, -1, 10, GameCanvas.menuCursor == 18);
                GameCanvas.drawMenuLine(g, 153, -1, 14, GameCanvas.menuCursor == 19);
                return;
            case 17: {
                GameCanvas.drawMenuLine(g, 98, -1, 0, true);
                int row = 5;
                for (int i = 0; i < GameCanvas.itemCount; i++) {
                    if (GameCanvas.itemOwned[i]) {
                        GameCanvas.setItemText(GameCanvas.itemNames[i]);
                        GameCanvas.drawItemRow(g, row, i);
                        row += 3;
                    }
                }
                row += 2;
                GameCanvas.drawMenuLine(g, 101, 1 + GameCanvas.itemPage, row, false);
                row += 2;
                GameCanvas.drawMenuLine(g, 100, -1, row, false);
                return;
            }
            case 18:
                GameCanvas.drawOptions(g);
                return;
            case 19: {
                GameCanvas.drawMenuLine(g, 153, -1, 0, true);
                g.setClip(16, 19, 321, 382);
                Actor character = null;
                if (GameCanvas.portraitIndex != 8) {
                    character = GameCanvas.characters[GameCanvas.portraitIndex];
                }
                GameCanvas.portraitSprite.setAction(GameCanvas.portraitIndex);
                GameCanvas.portraitSprite.draw(g, 176, 29 + GameCanvas.headerOffset + 18);
                int lineHeight = GameCanvas.lineHeight();
                int gap = 4 * lineHeight / 6 + 4 - 2;
                int textTop = 10 + GameCanvas.headerOffset + 36 - lineHeight / 2 + gap * 2 + 8;
                int textHeight = (386 - textTop - (gap * 3 - 1) - 20) / lineHeight * lineHeight + 1;
                boolean canScrollUp;
                boolean canScrollDown;
                if (GameCanvas.portraitIndex != 8) {
                    GameCanvas.scrollLine = Math.min(GameCanvas.scrollLine,
                            GameCanvas.countLines(character.getBioText(), 321) - textHeight / lineHeight);
                    GameCanvas.scrollLine = Math.max(0, GameCanvas.scrollLine);
                    canScrollUp = GameCanvas.scrollLine > 0;
                    canScrollDown = GameCanvas.scrollLine < GameCanvas.countLines(character.getBioText(), 321) - textHeight / lineHeight;
                    GameCanvas.drawText(g, character.getNameText(), 176, 29 + GameCanvas.headerOffset + 36 - lineHeight / 2, 3);
                    GameCanvas.drawTextBlock(g, character.getBioText(), 16, 19 + textTop, 321, textHeight, GameCanvas.scrollLine, 3);
                } else {
                    GameCanvas.scrollLine = Math.min(GameCanvas.scrollLine,
                            GameCanvas.countLines(163, 321) - textHeight / lineHeight);
                    GameCanvas.scrollLine = Math.max(0, GameCanvas.scrollLine);
                    canScrollUp = GameCanvas.scrollLine > 0;
                    canScrollDown = GameCanvas.scrollLine < GameCanvas.countLines(163, 321) - textHeight / lineHeight;
                    GameCanvas.drawText(g, 162, 176, 29 + GameCanvas.headerOffset + 36 - lineHeight / 2, 3);
                    GameCanvas.drawTextBlock(g, 163, 16, 19 + textTop, 321, textHeight, GameCanvas.scrollLine, 3);
                }
                int arrows = 0;
                if (canScrollUp) {
                    arrows = 1;
                }
                if (canScrollDown) {
                    arrows |= 8;
                }
                GameCanvas.drawBorder(g, arrows, 16, 19 + textTop, 321, textHeight);
                GameCanvas.drawBorder(g, GameCanvas.portraitIndex == 0 ? 4 : GameCanvas.portraitIndex == 8 ? 2 : 6,
                        158, 29 + GameCanvas.headerOffset, 36, 36);
                if (GameCanvas.showAffinity && GameCanvas.player.mode != GameCanvas.portraitIndex && GameCanvas.portraitIndex != 8) {
                    GameCanvas.drawItemRow(g, -1, -1);
                    GameCanvas.drawText(g, 164, 56, 19 + (textTop + textHeight) + 3 * gap, 4);
                    int percent = GameCanvas.statPercent(GameCanvas.characters[GameCanvas.portraitIndex].stats);
                    GameCanvas.drawText(g,
                            percent < 6 ? 165 : percent < 21 ? 166 : percent < 46 ? 167 : percent < 71 ? 168 : percent < 96 ? 169 : 170,
                            59 + GameCanvas.textWidth(164), 19 + (textTop + textHeight) + 3 * gap, 4);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Picks a random target position; gives up after five attempts.
     */
    public static boolean pickTarget() {
        // Counts attempts across calls. The sixth call clears the target, ends the round and
        // returns false.
        GameCanvas.attempts++;
        if (GameCanvas.attempts > 5) {
            GameCanvas.targetColumn = -1;
            GameCanvas.targetRow = -1;
            GameCanvas.endRound();
            return false;
        }
        int roll = GameCanvas.random.nextInt() % 12;
        if (roll < 0) {
            roll += 12;
        }
        int left = roll;
        int row = 0;
        int slot = -1;
        // The roll, 0..11, is walked through the row ranges, so the row sizes have to cover all 12
        // values. With sizes 3 and 4, roll 5 gives row 1 at offset 2, so slot is that row's start
        // + 2. With a start of 0 this gives x 35 + 3 * 70 = 245 and y 191 + 41 = 232.
        while (slot < 0) {
            int start = GameCanvas.rowRanges[row][0];
            int size = GameCanvas.rowRanges[row][1];
            if (left < size) {
                slot = start + left;
                continue;
            }
            left -= size;
            row++;
        }
        GameCanvas.targetPixelX = 35 + (4 - row) * 70;
        GameCanvas.targetPixelY = 191 + (3 - slot) * 41;
        return true;
    }

    /**
     * Returns a random empty grid cell, or -1 if all are taken.
     */
    public static int pickEmptyCell() {
        // Scans all nine cells from a random start, wrapping, so any empty cell is found. Cell c
        // is column c % 3, row c / 3.
        int start = Math.abs(GameCanvas.random.nextInt() % 9);
        for (int i = 0; i < 9; i++) {
            int cell = (start + i) % 9;
            int row = cell / 3;
            int column = cell % 3;
            if (GameCanvas.grid[column][row] == 0) {
                return cell;
            }
        }
        return -1;
    }

    public static int randomBetween(int low, int high) {
        // Gives low..high-1, since the remainder lies within ±(high-low-1) before abs, and high
        // has to exceed low. For example, randomBetween(0, 8) yields 0..7.
        return low + Math.abs(GameCanvas.random.nextInt() % (high - low));
    }

    /**
     * Gives every idle character its next task for the current turn.
     */
    public static void updateAgents() {
        Actor target = null;
        // Looks at the eight characters, skipping the player and busy ones. A character in the
        // current turn that wants another turn walks to a type-2 actor whose counterD is that
        // turn. One wanted now but absent is placed at a free non-player spawn point if fewer than
        // two are present. One already present follows its schedule.
        for (int i = 0; i < 8; i++) {
            Actor agent = GameCanvas.characters[i];
            if (!agent.controlled && !agent.isBusy()) {
                byte wanted = GameCanvas.turnFor(agent.mode);
                if (wanted != GameCanvas.currentTurn && agent.turn == GameCanvas.currentTurn) {
                    int[] ids = GameCanvas.findActors(2);
                    if (ids != null) {
                        int k;
                        // A match sets k to ids.length, and the loop's k++ moves it one past, so k
                        // equals ids.length only when no actor matched.
                        for (k = 0; k < ids.length; k++) {
                            target = GameCanvas.getActor(ids[k]);
                            if (wanted == target.counterD) {
                                k = ids.length;
                            }
                        }
                        // no match found: fall back to the first one
                        if (k == ids.length) {
                            target = GameCanvas.getActor(ids[0]);
                        }
                        agent.attachTo(target);
                    }
                } else {
                    if (wanted == GameCanvas.currentTurn && agent.turn != GameCanvas.currentTurn) {
                        int present = 0;
                        for (int j = 0; j < 8; j++) {
                            if (GameCanvas.characters[j].turn == GameCanvas.currentTurn) {
                                present++;
                            }
                        }
                        if (present < 2) {
                            agent.attachNearest(false, -2);
                        }
                        continue;
                    }
                    if (agent.turn == GameCanvas.currentTurn) {
                        // Row mode*2 holds cumulative thresholds: the first entry at or above a
                        // roll of 0..99 wins. For example, {40, 70, 100} and roll 55 pick index 1.
                        // The row has to reach 99 for the search to end.
                        int roll = GameCanvas.random.nextInt() % 100;
                        if (roll < 0) {
                            roll = -roll;
                        }
                        int index = 0;
                        int choice = -1;
                        while (choice == -1) {
                            if (GameCanvas.schedule[agent.mode * 2][index] >= roll) {
                                choice = index;
                                continue;
                            }
                            index++;
                        }
                        boolean done = false;
                        while (!done) {
                            // Action codes: -42 waits 7 to 9 s, -41 does nothing, -40 walks to a
                            // random free tile, and any other value is a key whose first actor is
                            // the target. If the action fails, earlier choices are tried in turn.
                            short action = GameCanvas.schedule[agent.mode * 2 + 1][choice];
                            if (action == -42) {
                                agent.startWait((Math.abs(GameCanvas.random.nextInt() % 3) + 7) * 1000);
                                done = true;
                            } else if (action == -41) {
                                done = true;
                            } else if (action == -40) {
                                // Retries random tiles until a free one is found. Negative
                                // remainders clamp to 0, so tiles on the x = 0 and y = 0 edges
                                // come up more often. Exceptions from startMove or attachTo still
                                // count as done.
                                while (!done) {
                                    int x = GameCanvas.random.nextInt() % GameCanvas.mapWidth;
                                    int y = GameCanvas.random.nextInt() % GameCanvas.mapHeight;
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    if (y < 0) {
                                        y = 0;
                                    }
                                    if (GameCanvas.isFree(x, y)) {
                                        try {
                                            agent.startMove(x, y);
                                        } catch (Exception e) {}
                                        done = true;
                                    }
                                }
                            } else {
                                int[] ids = GameCanvas.actorsForKey(action);
                                if (ids != null && ids.length != 0) {
                                    target = GameCanvas.getActor(ids[0]);
                                    try {
                                        agent.attachTo(target);
                                    } catch (Exception e) {}
                                    done = true;
                                }
                            }
                            if (!done && --choice < 0) {
                                agent.startWait((Math.abs(GameCanvas.random.nextInt() % 3) + 7) * 1000);
                                done = true;
                            }
                        }
                    }
                }
            }
        }
    }

    public static void newGame(boolean resume) {
        // Initialisation runs in this fixed sequence. random is replaced before the schedule is
        // built, and currentTurn is set to -1 before the characters are initialised.
        GameCanvas.resetInput();
        GameCanvas.resetTimers();
        GameCanvas.beginDraw();
        GameCanvas.clearQueues();
        initHud();
        GameCanvas.loadStage(1);
        GameCanvas.loadLevel(3 + GameCanvas.saveSlot);
        GameCanvas.loadStage(25);
        GameCanvas.loadStage(7);
        GameCanvas.setRange(0, 9, 0);
        GameCanvas.levelIndex = 0;
        GameCanvas.resetMap();
        GameCanvas.resetActors();
        GameCanvas.placeActors(GameCanvas.mapData, GameCanvas.mapLayout);
        GameCanvas.initMenus();
        GameCanvas.loadStage(2);
        GameCanvas.random = new Random();
        GameCanvas.initSchedule();
        GameCanvas.gameOver = false;
        GameCanvas.loadProfile(GameCanvas.saveSlot);
        GameCanvas.loadStage(2);
        GameCanvas.currentTurn = -1;
        GameCanvas.initCharacters();
        GameCanvas.loadStage(13);
        GameCanvas.initItems();
        GameCanvas.elapsedDays = 0;
        GameCanvas.initGrid();
        GameCanvas.loadStage(9);
        // hasSave is cleared here, so the variant rebuild below happens only if it is true again
        // after loadSave.
        GameCanvas.hasSave = false;
        GameCanvas.initSounds();
        GameCanvas.initPanels();
        if (GameCanvas.clockSprite == null) {
            GameCanvas.clockSprite = GameCanvas.createSprite(28);
            GameCanvas.clockSprite.setAction(1);
            GameCanvas.clockSprite.play();
        }
        GameCanvas.menuOpen = false;
        GameCanvas.hudVisible = true;
        GameCanvas.clockVisible = true;
        GameCanvas.alarmOn = false;
        GameCanvas.eventFlags = new boolean[8];
        GameCanvas.tutorialFlags = new boolean[4];
        GameCanvas.setMessage(null);
        GameCanvas.updateHud();
        if (resume) {
            GameCanvas.loadSave(GameCanvas.saveSlot);
            if (GameCanvas.hasSave) {
                GameCanvas.player.setVariant(1);
            }
            // currentTurn is first set to savedTurn. changeTurn then moves from it to the turn
            // that was current right after loading.
            int turn = GameCanvas.currentTurn;
            GameCanvas.currentTurn = GameCanvas.savedTurn;
            GameCanvas.changeTurn(turn);
            GameCanvas.setCamera(4, 4, 0L);
            GameCanvas.updateWorld(0L);
            GameCanvas.layoutMap();
            GameCanvas.startMusic();
            GameCanvas.gameState = 6;
        } else {
            GameCanvas.startMusic();
            GameCanvas.showScreen(0);
        }
        GameCanvas.swapFrame();
    }
}
