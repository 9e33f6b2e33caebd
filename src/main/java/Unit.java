/*
 * Implements one pooled class that works both as a layered animated sprite and as a map actor that
 * owns such a sprite as its mount, plus static helpers for the actor registry, movement,
 * cutscenes, menus and several screens. A sprite is built by create(), which loads per-kind part
 * images into shared Engine caches; advanceAnimation() then steps its frames and drawSprite()
 * blits the visible layers and records their rectangle. An actor is built by spawn(), which picks
 * its mount and behaviour rows from Engine tables. Each tick runs tickAction() or update(), which
 * follow a direction-code path from findPath() in sub-tile steps of 0..9 and call syncMap() to
 * mark dirty areas. Actors live in Engine's slot arrays through registerActor(), whose 1-based ids
 * are what tile cells and actorById use, and much state is shared through static Engine fields.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields change meaning by role: flags, direction, currentFrame and frameTime are
 * animation state on a sprite, but path index, action state, path and movement remainder on an
 * actor, so the code here uses each instance in only one role.
 */
public final class Unit extends ListNode {

    /**
     * Actor pool. Its prototype has cacheIndex -1, so duplicate() on it returns new Unit(0), a
     * blank without a bounds array; sprites come from Engine.spritePool instead.
     */
    public static Engine pool = new Engine(new Unit(0), 45, 5);
    /**
     * On a sprite, the number of valid entries in selectedSubs. On an actor, the row within its
     * category in mountTable, behaviorData and actionInfo; spawn sets -1 for blank actors, and
     * moveTo and translate then skip the map registry update.
     */
    public byte subCount;
    /**
     * Actor category: -1 is blank, and 0 to 5 select branches in loadBehaviorData, hasAction,
     * tickAction and isWalkable, where category 5 never blocks a tile.
     */
    public byte category;
    /**
     * Movement rate in sub-tile steps per second; 0 stops update() from moving the actor.
     * moveToTile uses 15, or 22 for the player.
     */
    public short speed;
    /**
     * Tile cell on the map grid; moveTo and translate change it together with
     * Engine.moveActorOnMap.
     */
    public byte tileX;
    public byte tileY;
    /**
     * Position inside the tile on each axis, kept in 0..9 with 5 as the centre; crossing below 0
     * or up to 10 carries into the neighbouring tile.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * Direction code 0..3 that attachTo uses to pick the tile an approaching actor stands on and
     * tickAction uses to turn it away afterwards; category 5 spots are also matched on it.
     */
    public byte facing;
    /**
     * Value 2 makes the actor's tile unwalkable in isWalkable unless its category is 5; attachTo
     * drops a category 0 actor on the approach tile to 1, and tickAction state 3 sets it back to
     * 2.
     */
    public byte state;
    /**
     * Index 0 holds the value; addStat clamps it between indices 3 and 4.
     */
    public int[] stats;
    /**
     * Filled by loadBehaviorData for categories 2 to 4: animParam goes to Engine.applyValue,
     * animStart is the animation the approaching actor plays, and animEnd 1 shifts the target's
     * own animation by the actor's param1.
     */
    public byte animParam;
    public byte animStart;
    public byte animEnd;
    /**
     * Destination room for category 2, event id for category 3, and for category 5 spots the value
     * 1 marks a spot that setWaiting offers to the player.
     */
    public byte delay;
    /**
     * For characters, selects the schedule rows in npcSchedule, the wanted room through
     * Engine.roomOf and the pose in Engine.poseAnims.
     */
    public byte param1;
    public byte param2;
    public boolean playerControlled;
    /**
     * Milliseconds left in action states 5 and 7.
     */
    public int countdown;
    /**
     * Set for category 1 actors; makes tick() run tickAction instead of the plain update.
     */
    public boolean scripted;
    public boolean moving;
    /**
     * 1-based actor slot from registerActor, or -1 when unregistered; this is the id stored in
     * tile grid cells.
     */
    public short registryId;
    /**
     * Actor being approached or interacted with during action states 1 to 3.
     */
    public Unit target;
    /**
     * Room the character is currently placed in, set by setWaiting and reset to -1 by resetState
     * and updateAll; updateCamera compares it with Engine.currentRoom.
     */
    public byte targetSlot;
    /**
     * On a sprite, the current animation frame: byte 0 is its duration in tens of milliseconds,
     * then one triple of part image, x offset and y offset per layer. On an actor, the path of
     * direction codes (0 is -x, 1 is -y, 2 is +y, 3 is +x), or pickup data for category 4.
     */
    public byte[] currentFrame;
    /**
     * Palette slot in the shared image cache holding this sprite's recoloured images, or -1 when
     * it uses only slot 0.
     */
    public int imageSlot;
    /**
     * Read only by duplicate(): -1 selects the blank constructor.
     */
    public int cacheIndex;
    /**
     * Last drawn rectangle as x, y, width, height; in bubble state 7 an actor's bounds shares the
     * bubble sprite's array.
     */
    public short[] bounds;
    // animation flags; while walking a path it holds the index of the current step
    public int flags;
    /**
     * Part images indexed by global image number, the same index used in frameInfo and in the
     * cache.
     */
    private Image[] frameImages;
    public int kind;
    /**
     * The animation index is 4 * animGroup + direction, so each group holds four directions.
     */
    private int animGroup;
    private int frameStep;
    /**
     * Milliseconds into the current frame; actors reuse it as the leftover time in update()'s
     * time-to-steps conversion.
     */
    public int frameTime;
    // sprite direction; on actors it also holds the current action state
    public int direction;
    /**
     * Sprite drawn for the actor that carries its animations; setMountFrames rebuilds it.
     */
    public Unit mount;
    /**
     * Part ids currently shown; only layers whose draw map entry is 0 or is listed here get drawn.
     */
    private byte[] selectedSubs;
    /**
     * Layer indices to draw, in layer order, rebuilt by updateFrame.
     */
    private byte[] drawOrder;
    /**
     * Steps lost against blocked tiles; moveSteps makes the actor rest once this reaches 10, and
     * any successful tile crossing resets it.
     */
    public int pendingSteps;

    /**
     * Sprite constructor: allocates bounds and, on first use, creates Engine's per-kind tables
     * sized for 46 kinds, so every kind id given to create must be below 46.
     */
    public Unit() {
        bounds = new short[4];
        if (Engine.spriteParts == null) {
            Engine.spriteParts = new byte[46][][];
            Engine.animData = new byte[46][][][];
            initCaches();
        }
    }

    /**
     * Blank constructor for pooled actors; leaves bounds null and marks cacheIndex -1.
     */
    public Unit(int tag) {
        cacheIndex = -1;
    }

    /**
     * Drops this sprite's image references and gives back its palette slot count.
     */
    private void releaseImages() {
        frameImages = null;
        releaseFrameRef();
    }

    /**
     * Width and height come from the header entry (index 0) of the current animation, read
     * unsigned; x and y are set later by drawSprite.
     */
    private void loadBounds() {
        byte framePtr[] = Engine.animData[kind][4 * animGroup + direction][0];
        bounds[2] = (short) (framePtr[2] & 0xff);
        bounds[3] = (short) (framePtr[3] & 0xff);
    }

    /**
     * Per kind: up to 8 image arrays, one per palette slot, with their palettes and reference
     * counts, the kind's total image count, and transform, width and height per image.
     */
    private static void initCaches() {
        Engine.imageCache = new Image[46][8][];
        Engine.imagePalettes = new short[46][8][];
        Engine.imageRefCounts = new byte[46][8];
        Engine.frameCounts = new byte[46];
        Engine.frameInfo = new byte[46][][];
    }

    /**
     * Resolves every image of the selected parts into frameImages. Global image numbers run part
     * by part: part p starts after the image counts of parts 0..p-1, and each part's byte array
     * holds a leading count of base images and then two bytes per image. Base images live in cache
     * slot 0 and are shared by every sprite of the kind; the rest live in the palette slot found
     * for aux. Engine.loadImages fills the entries, which are then written back to the cache.
     */
    private void loadFrames(byte[] subList, short aux[]) {

        byte cacheIndex = (byte) kind;
        // frameCounts must already hold the kind's image total; it is read before any image is
        // loaded.
        int totalFrames = Engine.frameCounts[cacheIndex] & 0xff;
        frameImages = new Image[totalFrames];

        // Each slot found increments that slot's reference count; releaseFrameRef takes it back
        // when the sprite is released.
        int slot = Engine.paletteSlot((int) cacheIndex, aux);
        imageSlot = slot;

        if (slot != -1) {

            Engine.imageRefCounts[cacheIndex][slot]++;

            if (Engine.imageCache[cacheIndex][slot] == null) {
                Engine.imageCache[cacheIndex][slot] = new Image[totalFrames];
            }
        }

        // Slot 0 is created even when a palette slot exists, because base images are read from it
        // in every case.
        if (Engine.imageCache[cacheIndex][0] == null) {
            Engine.imageCache[cacheIndex][0] = new Image[totalFrames];
        }

        if (Engine.frameInfo[kind] == null) {
            Engine.frameInfo[cacheIndex] = new byte[totalFrames][3];
        }

        // Entries left at -1 mark images of parts that are not selected here.
        short sprites[] = new short[totalFrames];
        short framePtr[] = new short[totalFrames];
        short dict[][] = new short[totalFrames][4];

        for (int i = 0; i < totalFrames; i++) {
            sprites[i] = framePtr[i] = -1;
        }

        // With no part list, parts 1 to n-1 are selected, n being the number of part arrays of the
        // kind.
        if (subList == null) {

            int subTotal = Engine.spriteParts[cacheIndex].length - 1;
            subList = new byte[subTotal];

            // part ids start at one
            byte id = 0;
            while (id < subTotal) {
                subList[id] = (byte) (id + 1);
                id++;
            }
        }

        // The extra pass where sub equals the list length handles part 0, so part 0 is processed
        // in every call.
        for (int sub = 0; sub <= subList.length; sub++) {

            byte id = sub == subList.length ? 0 : subList[sub];

            // Sum of the image counts of lower part ids; with parts 0 and 1 holding 3 and 2
            // images, part 2 starts at image 5.
            short subScope = 0;
            for (int i = 0; i < id; i++) {
                subScope += (Engine.spriteParts[cacheIndex][i].length - 1) / 2;
            }

            // Walks the byte pairs; i = 1, 3, 5 ... gives image number (i - 1) / 2 within the
            // part.
            for (int i = 1; i < Engine.spriteParts[cacheIndex][id].length - 1; i += 2) {

                sprites[subScope] = framePtr[subScope] = subScope;
                dict[subScope][0] = (short) (Engine.spriteParts[cacheIndex][id][i] & 0xff);
                dict[subScope][1] = (short) (Engine.spriteParts[cacheIndex][id][i + 1] & 0xff);
                // Engine.transformFor turns the pair's second byte into the transform cached in
                // frameInfo slot 0, which drawSprite later passes to drawRegion.
                Engine.frameInfo[cacheIndex][subScope][0] = (byte) Engine.transformFor(dict[subScope][1]);
                dict[subScope][2] = 255;
                dict[subScope][3] = 255;

                // Images whose index within the part is below the part's leading count are base
                // images from slot 0; the others come from the palette slot, or stay null when
                // there is none.
                if ((Engine.spriteParts[cacheIndex][id][0] & 0xff) > (i - 1) / 2) {
                    frameImages[subScope] = Engine.imageCache[cacheIndex][0][subScope];
                } else if (slot != -1) {
                    frameImages[subScope] = Engine.imageCache[cacheIndex][slot][subScope];
                }

                subScope++;
            }
        }

        // Fills frameImages for the requested entries; -1 and aux are passed through unchanged.
        Engine.loadImages(cacheIndex, frameImages, sprites, dict, (byte) -1, aux);

        // Writes the images back to the caches and records their width and height, base images to
        // slot 0 and the rest to the palette slot.
        for (int sub = 0; sub <= subList.length; sub++) {

            byte id = sub == subList.length ? 0 : subList[sub];
            short subScope = 0;

            for (int i = 0; i < id; i++) {
                subScope += (Engine.spriteParts[cacheIndex][i].length - 1) / 2;
            }
            for (int i = 0; i < (Engine.spriteParts[cacheIndex][id][0] & 0xff); i++) {

                Engine.imageCache[cacheIndex][0][subScope] = frameImages[subScope];
                if (frameImages[subScope] != null) {
                    Engine.frameInfo[cacheIndex][subScope][1] = (byte) frameImages[subScope].getWidth();
                    Engine.frameInfo[cacheIndex][subScope][2] = (byte) frameImages[subScope].getHeight();
                }
                subScope++;
            }
            // Without a palette slot the non-base images are neither cached nor counted here;
            // subScope is recomputed for the next part anyway.
            if (slot != -1) {
                for (int i = Engine.spriteParts[cacheIndex][id][0] & 0xff; i < (Engine.spriteParts[cacheIndex][id].length - 1) / 2; i++) {

                    Engine.imageCache[cacheIndex][slot][subScope] = frameImages[subScope];
                    if (frameImages[subScope] != null) {

                        Engine.frameInfo[cacheIndex][subScope][1] = (byte) frameImages[subScope].getWidth();
                        Engine.frameInfo[cacheIndex][subScope][2] = (byte) frameImages[subScope].getHeight();
                    }
                    subScope++;
                }
            }
        }
    }

    /**
     * Decrements the palette slot's count; at zero the slot's images and palette are dropped, so
     * the next create for that slot loads them again. Slot 0 is not touched here.
     */
    private void releaseFrameRef() {
        if (imageSlot != -1) {
            Engine.imageRefCounts[kind][imageSlot]--;
            if (Engine.imageRefCounts[kind][imageSlot] == 0) {

                Engine.imageCache[kind][imageSlot] = null;
                Engine.imagePalettes[kind][imageSlot] = null;
            }
        }
    }

    /**
     * Builds a ready sprite of kind kindId showing parts subs recoloured by auxData; -1 yields
     * null. Order matters: animation data must exist before loadFrames, selectedSubs must be
     * allocated before setSubs, and setSubs picks the first frame that loadBounds and drawSprite
     * rely on.
     */
    public static Unit create(int kindId, byte[] subs, short[] auxData) {

        if (kindId == -1) {
            return null;
        }
        // Pooled instances keep old field values, so every animation field is reset below.
        Unit unit = (Unit) Engine.spritePool.obtain();

        unit.kind = (short) kindId;
        unit.animGroup = 0;
        unit.frameStep = 0;
        unit.frameTime = 0;
        unit.direction = 0;
        unit.flags = 0;

        if (Engine.animData[kindId] == null) {
            Engine.loadAnimation(kindId);
        }

        unit.loadFrames(subs, auxData);
        // One entry per optional part, that is every part array except part 0; subs given to
        // setSubs must not be longer.
        unit.selectedSubs = new byte[Engine.spriteParts[kindId].length == 0 ? 0 : Engine.spriteParts[kindId].length - 1];
        unit.setSubs(subs);
        unit.loadBounds();

        return unit;
    }

    /**
     * Returns the sprite to spritePool and then drops its images and palette reference; afterwards
     * frameImages is null, so the sprite cannot be drawn until create sets it up again.
     */
    public final void release() {

        Engine.spritePool.recycle((ListNode) this);

        releaseImages();
    }

    /**
     * Advances the frame clock by dt ms while bit 4 (running) is set and returns whether the frame
     * changed. Several frames may pass in one call: with frames of duration byte 5 (50 ms) and
     * frameTime 0, a dt of 120 steps twice and leaves 20 ms.
     */
    public final boolean advanceAnimation(long dt) {

        if ((flags & 4) == 0) {
            return false;
        }

        frameTime = (int) (frameTime + dt);

        boolean changed = false;

        // The comparison is strict, so a frame is left only after its full duration has passed.
        for (int frameDur = (currentFrame[0] & 0xff) * 10; frameTime > frameDur; frameDur = (currentFrame[0] & 0xff) * 10) {

            changed = true;
            frameStep++;

            frameTime -= frameDur;

            byte frames[][] = Engine.animData[kind][4 * animGroup + direction];

            // Frames start at index 2 of the animation entry, so length - 2 is the frame count,
            // and reaching it wraps to frame 0.
            if (frameStep == frames.length - 2) {

                // Bit 8 marks a play-once run: it clears both running bits and the clock, and the
                // loop then exits because frameTime is 0.
                if ((flags & 8) != 0) {

                    flags &= ~12;
                    frameTime = 0;
                }

                frameStep = 0;
            }

            currentFrame = frames[2 + frameStep];
        }

        return changed;
    }

    /**
     * Draws the layers in drawOrder at destX, destY and records the drawn rectangle in bounds. The
     * header entry gives the rectangle's offset from the anchor point and its size; sprites
     * entirely outside the 240 x 320 screen are skipped and keep the previous x and y in bounds.
     */
    public final void drawSprite(Graphics g, int destX, int destY) {

        byte frame[] = Engine.animData[kind][4 * animGroup + direction][0];

        bounds[2] = (short) (frame[2] & 0xff);
        bounds[3] = (short) (frame[3] & 0xff);

        int left = destX + frame[0];
        int top = destY + frame[1];

        // Bit 2 is cleared on every call, before the visibility test.
        flags &= -3;

        if (left + bounds[2] <= 0 || top + bounds[3] <= 0 || left >= 240 || top >= 320) {
            return;
        }

        bounds[0] = (short) left;
        bounds[1] = (short) top;

        for (int i = 0; i < drawOrder.length; i++) {

            // Layer i's data starts at i * 3 + 1, after the duration byte: part image, then signed
            // x and y offsets.
            int pos = drawOrder[i] * 3 + 1;
            int partId;

            // Image 255 means the layer is empty in this frame.
            if ((partId = currentFrame[pos] & 0xff) != 255) {

                Image img = frameImages[partId];

                int transform = Engine.frameInfo[kind][partId][0] & 0xff;

                int width = Engine.frameInfo[kind][partId][1] & 0xff;
                int height = Engine.frameInfo[kind][partId][2] & 0xff;

                int x_offset = currentFrame[++pos];
                int y_offset = currentFrame[++pos];

                // Anchor 20 is TOP | LEFT; the cached transform rotates or mirrors the region.
                g.drawRegion(img, 0, 0, width, height, transform, destX + x_offset, destY + y_offset, 20);
            }
        }
    }

    /**
     * Tests the last drawn rectangle against x, y, width, height: 1 on overlap, 0 otherwise, and 2
     * while bit 2 of flags is set. Edges count as overlap, so a rectangle starting at x = 10
     * touches bounds that end at 10.
     */
    public final int checkCollision(int x, int y, int width, int height) {

        if ((flags & 2) != 0) {

            return 2;
        }

        if (bounds[0] <= x + width && bounds[0] + bounds[2] >= x && bounds[1] <= y + height && bounds[1] + bounds[3] >= y) {

            return 1;
        } else {

            return 0;
        }
    }

    public final boolean isActive() {

        if ((flags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Changes direction but keeps frame step and time, so a walk cycle carries on after turning.
     */
    public final void setDirection(int dir) {

        direction = (byte) dir;
        updateFrame();
    }

    /**
     * Restarts the group at frame 0; updateFrame reloads the frame and the draw order.
     */
    public final void setAnimGroup(int group) {

        animGroup = (byte) group;
        frameStep = 0;
        frameTime = 0;

        updateFrame();
    }

    /**
     * Splits a flat animation index, e.g. 7 becomes group 1 and direction 3. Direction is set
     * first so the updateFrame inside setAnimGroup reads the new animation, and bounds are then
     * refreshed from its header.
     */
    public final void setAnimIndex(int newAnim) {

        direction = (byte) (newAnim % 4);

        setAnimGroup(newAnim / 4);

        loadBounds();
    }

    /**
     * Sets the running and play-once bits, so the animation stops at its first wrap; loop only
     * adds bit 32.
     */
    public final void restartAnimation(boolean loop) {

        flags |= 12;

        if (loop) {
            flags |= 32;
        }

        frameStep = 0;
        frameTime = 0;
    }

    /**
     * tick() uses this to replay a category 0 actor's idle animation once from the start.
     */
    public final void restart() {
        restartAnimation(true);
    }

    /**
     * Starts a looping run: sets running, clears play-once and rewinds the clock and the step.
     */
    public final void activate() {

        flags |= 4;
        flags &= -9;

        frameTime = 0;
        frameStep = 0;
    }

    /**
     * Freezes the animation on its current frame.
     */
    public final void deactivate() {

        flags &= -5;
    }

    /**
     * Inverse of setAnimIndex.
     */
    public final int getAnimIndex() {

        return 4 * animGroup + direction;
    }

    /**
     * Replaces the shown parts; null leaves only layers whose draw map entry is 0. subs must fit
     * in selectedSubs.
     */
    public final void setSubs(byte[] subs) {

        if (subs != null) {

            subCount = (byte) subs.length;

            for (int i = 0; i < subCount; i++) {

                selectedSubs[i] = subs[i];
            }
        } else {

            subCount = 0;
        }

        updateFrame();
    }

    /**
     * Adds one part id unless it is already listed, then rebuilds the draw order; selectedSubs
     * needs a free entry.
     */
    public final void addSub(int newSub) {

        newSub = newSub & 0xff;

        for (int i = 0; i < subCount; i++) {

            if (selectedSubs[i] == newSub) {
                return;
            }
        }

        selectedSubs[subCount] = (byte) newSub;
        subCount++;

        updateFrame();
    }

    /**
     * Reloads the current frame and builds drawOrder from the draw map, entry 1 of the animation:
     * layer j is kept when its map value is 0 or equals a selected part. Example: map {0, 2, 3, 0}
     * with parts {3} gives layers {0, 2, 3}. Layer order is kept, so lower layers are drawn first.
     */
    private void updateFrame() {

        int animIndex = 4 * animGroup + direction;
        currentFrame = Engine.animData[kind][animIndex][2 + frameStep];

        byte drawMap[] = Engine.animData[kind][animIndex][1];

        byte _temp[] = new byte[drawMap.length];
        int count = 0;

        for (byte j = 0; j < drawMap.length; j++) {

            if (drawMap[j] != 0) {

                for (int i = 0; i < subCount; i++) {

                    if (drawMap[j] == selectedSubs[i]) {

                        _temp[count++] = j;
                        // Ends the inner search once a match is found.
                        i = subCount;
                    }
                }
            } else {

                _temp[count++] = j;
            }
        }

        drawOrder = new byte[count];
        System.arraycopy(_temp, 0, drawOrder, 0, count);
    }

    /**
     * newBlank gives a blank actor and copy a sprite with bounds; duplicate chooses between them
     * by cacheIndex.
     */
    public final ListNode newBlank() {
        return new Unit(0);
    }

    public ListNode copy() {
        return new Unit();
    }

    public ListNode duplicate() {
        return cacheIndex != -1 ? copy() : newBlank();
    }

    /**
     * Releases the mount sprite back to spritePool.
     */
    public void detachMount() {
        if (mount != null) {
            mount.release();
            mount = null;
        }
    }

    /**
     * Folds out-of-range offsets into tile moves, X first and then Y.
     */
    public void applyOffsets() {
        offsetX = normalizeOffset(offsetX, 1, 0);
        offsetY = normalizeOffset(offsetY, 0, 1);
    }

    /**
     * Moves whole tiles while the offset is outside 0..9, 10 sub-steps per tile. Example: 12 on X
     * with the east tile walkable moves one tile east and returns 2; -3 adds 10 and tries the west
     * tile, giving 7. When the next tile is not walkable the offset is clamped to 0 or 9 and the
     * tile stays.
     */
    public byte normalizeOffset(int pixelOffset, int dx, int dy) {
        while (pixelOffset < 0) {
            pixelOffset += 10;
            if (isWalkable(tileX - dx, tileY - dy)) {
                translate(-dx, -dy);
            } else {
                pixelOffset = 0;
                return (byte) pixelOffset;
            }
        }
        while (pixelOffset >= 10) {
            pixelOffset -= 10;
            if (isWalkable(tileX + dx, tileY + dy)) {
                translate(dx, dy);
            } else {
                pixelOffset = 9;
                return (byte) pixelOffset;
            }
        }
        return (byte) pixelOffset;
    }

    /**
     * Walks up to 5 sub-steps along the current path, whose index lives in flags. Steps against a
     * blocked tile add to pendingSteps and store that tile in Engine.blockedX and blockedY, which
     * are cleared here first.
     */
    public void moveSteps(int steps) {
        if (steps > 5) {
            steps = 5;
        }
        int stepY = 0;
        int stepX = 0;
        Engine.blockedX = Engine.blockedY = 0;
        // stepAxis returns its remaining argument as res[0] and the X call gets 0, so steps is 0
        // after one pass; each call goes through at most one branch of stepAxis per axis.
        while (steps != 0 && currentFrame != null) {
            switch (currentFrame[flags]) {
                case 0:
                    stepX = -steps;
                    break;
                case 1:
                    stepY = -steps;
                    break;
                case 2:
                    stepY = steps;
                    break;
                case 3:
                    stepX = steps;
                    break;
            }
            int xResult[] = stepAxis(offsetX, stepX, 1, 0, steps, 0);
            offsetX = (byte) xResult[1];
            int yResult[] = stepAxis(offsetY, stepY, 0, 1, steps, xResult[0]);
            steps = yResult[0];
            offsetY = (byte) yResult[1];
        }
        // Ten or more lost steps mean the way stays blocked, so the actor drops its path through
        // rest().
        if (pendingSteps >= 10) {
            rest();
            pendingSteps = 0;
        }
    }

    /**
     * Moves val by delta on one axis (dlx, dly select X or Y) and returns {remaining, new offset}.
     * Crossing below 0 or up to 10 moves a tile if walkable and sets the offset to 9 or 0; a
     * blocked crossing adds extra to pendingSteps and keeps the offset. Passing the centre 5 snaps
     * to 5 and advances the path, so turns happen only at tile centres. Example: offset 4 with
     * delta 2 becomes 5 and the next step starts; offset 6 with delta 2 just shifts to 8.
     */
    public int[] stepAxis(int val, int delta, int dlx, int dly, int extra, int remaining) {
        int res[] = new int[2];
        res[0] = remaining;
        res[1] = val;
        if (delta != 0) {
            if (val + delta < 0) {
                if (isWalkable(tileX - dlx, tileY - dly)) {
                    translate(-dlx, -dly);
                    val = 9;
                    res[1] = val;
                    val = 0;
                    pendingSteps = val;
                } else {
                    val = extra;
                    pendingSteps += val;
                    val = tileX - dlx;
                    Engine.blockedX = val;
                    val = tileY - dly;
                    Engine.blockedY = val;
                }
            } else if (val + delta >= 10) {
                if (isWalkable(tileX + dlx, tileY + dly)) {
                    translate(dlx, dly);
                    val = 0;
                    res[1] = val;
                    val = 0;
                    pendingSteps = val;
                } else {
                    val = extra;
                    pendingSteps += val;
                    val = tileX + dlx;
                    Engine.blockedX = val;
                    val = tileY + dly;
                    Engine.blockedY = val;
                }
            } else if (val > 5 && val + delta <= 5) {
                val = 5;
                res[1] = val;
                nextFrame();
            } else if (val < 5 && val + delta >= 5) {
                val = 5;
                res[1] = val;
                nextFrame();
            } else {
                // Plain move inside the tile: shiftOffset changes only this axis, and the result
                // is read back from the field it changed.
                val = delta * dlx;
                delta = delta * dly;
                shiftOffset(val, delta);
                val = offsetX * dlx;
                delta = offsetY * dly;
                res[1] = val + delta;
            }
        }
        return res;
    }

    /**
     * Advances the path index; at the end it clears the path and stops moving, otherwise it turns
     * the mount to the new direction. startPath enters with -1, so an empty path ends at once.
     */
    public void nextFrame() {
        flags++;
        if (currentFrame.length == flags) {
            currentFrame = null;
            moving = false;
        } else {
            setMountDirection(currentFrame[flags]);
        }
    }

    /**
     * Plans a path of direction codes from (fx, fy) to (tx, ty) on a 10 x 10 grid, so coordinates
     * must lie in 0..9. Engine.fillDistances fills dist, the start is set to 21 and 0 means
     * unreached, so an unreached goal yields an empty path. The path has 20 - dist[goal] + 1
     * entries and is filled from its end by stepping to the neighbour whose value is one higher.
     * Example: a goal east of the start holding 20 gives score 0 and path {3}.
     */
    public byte[] findPath(int fx, int fy, int tx, int ty) {
        int startx = 0;
        int starty = 0;
        byte dist[][] = new byte[10][10];
        int x = 0;
        int y = 0;
        Engine.fillDistances(registryId, state, fx, fy, 21, dist, startx, starty, fx, fy, 0, false, false);
        dist[fx][fy] = 21;
        tx -= startx;
        ty -= starty;
        if (dist[tx][ty] == 0) {
            return new byte[0];
        }
        byte score = (byte) (20 - dist[tx][ty]);
        byte[] path = new byte[score + 1];
        while (score >= 0 && dist[tx][ty] != 0) {
            byte cellDist = dist[tx][ty];
            // A western neighbour one higher means this cell was entered moving +x, code 3; the
            // other branches map the same way to 0, 2 and 1.
            if (tx != 0 && cellDist == dist[tx - 1][ty] - 1) {
                path[score] = 3;
                tx--;
            } else if (tx != 9 && cellDist == dist[tx + 1][ty] - 1) {
                path[score] = 0;
                tx++;
            } else if (ty != 0 && cellDist == dist[tx][ty - 1] - 1) {
                path[score] = 2;
                ty--;
            } else if (ty != 9 && cellDist == dist[tx][ty + 1] - 1) {
                path[score] = 1;
                ty++;
            }
            score--;
        }

        // When the actor is off the tile centre, a step is put in front so it first reaches centre
        // 5, where stepAxis snaps and the planned path begins. If the first X move already heads
        // toward the centre nothing is added; with no X move it heads to 5 from whichever side it
        // is on. Example: offsetX 3 and path {1, 1} becomes {3, 1, 1}.
        x = -1;
        y = -1;
        if (offsetX != 5) {
            byte firstXDir = -1;
            int k = 0;
            // Leaves firstXDir at the first X code, or at the last entry (-1 for an empty path)
            // when there is none.
            for (; k < path.length && firstXDir != 3 && firstXDir != 0; firstXDir = path[k], k++);
            if (firstXDir == 3) {
                if (offsetX < 5) {
                    x = 3;
                }
            } else if (firstXDir == 0) {
                if (offsetX > 5) {
                    x = 0;
                }
            } else if (offsetX < 5) {
                x = 3;
            } else if (offsetX > 5) {
                x = 0;
            }
            if (x != -1) {
                byte tmpPath[] = new byte[path.length + 1];
                for (int i = 0; i < path.length; i++) {
                    tmpPath[i + 1] = path[i];
                }
                tmpPath[0] = (byte) x;
                path = tmpPath;
            }
        }
        // Same for Y on the possibly extended path, so a Y correction runs before an X one.
        if (offsetY != 5) {
            byte firstYDir = -1;
            int k = 0;
            for (; k < path.length && firstYDir != 2 && firstYDir != 1; firstYDir = path[k], k++);
            if (firstYDir == 2) {
                if (offsetY < 5) {
                    y = 2;
                }
            } else if (firstYDir == 1) {
                if (offsetY > 5) {
                    y = 1;
                }
            } else if (offsetY < 5) {
                y = 2;
            } else if (offsetY > 5) {
                y = 1;
            }
            if (y != -1) {
                byte tmpPath[] = new byte[path.length + 1];
                for (int i = 0; i < path.length; i++) {
                    tmpPath[i + 1] = path[i];
                }
                tmpPath[0] = (byte) y;
                return tmpPath;
            }
        }
        return path;
    }

    /**
     * Advances the mount animation and turns elapsed time into sub-steps: steps = speed *
     * frameTime / 1000, keeping the unused rest. Example: speed 15 and 150 ms give 2 steps and
     * keep 150 - 133 = 17 ms. Returns whether anything changed, after marking the area for redraw.
     */
    public boolean update(long lDelta) {
        boolean returnVal = false;
        if (mount != null) {
            returnVal = mount.advanceAnimation(lDelta);
        }
        if (moving && speed != 0) {
            frameTime = (int) (frameTime + lDelta);
            int ammount = speed * frameTime / 1000;
            frameTime -= (ammount * 1000) / speed;
            if (ammount != 0) {
                moveSteps(ammount);
                returnVal = true;
            }
        }
        if (returnVal) {
            syncMap();
        }
        return returnVal;
    }

    /**
     * Draws the mount at the point projected from the sub-tile offsets: x gains 16 plus 1.6 px per
     * step of offsetX - offsetY, y gains 0.8 px per step of their sum, so the centre 5, 5 gives
     * +16, +8. The overlay is drawn after the mount.
     */
    public void paint(Graphics g, int x, int y) {

        if (mount != null) {
            x += 16 + (16 * offsetX / 10 - 16 * offsetY / 10);
            y += 8 * offsetX / 10 + 8 * offsetY / 10;
            mount.drawSprite(g, x, y);
        }

        paintOverlay(g, x, y);
    }

    /**
     * Moves the actor to an absolute tile, updating the map registry first for non-blank actors.
     */
    public void moveTo(int tx, int ty) {
        if (subCount != -1) {
            Engine.moveActorOnMap(registryId, tileX, tileY, (short) tx, (short) ty);
        }
        tileX = (byte) tx;
        tileY = (byte) ty;
        syncMap();
    }

    /**
     * Sets the offsets directly without carrying into tiles; values are expected in 0..9.
     */
    public void setOffset(int x, int y) {
        offsetX = (byte) x;
        offsetY = (byte) y;
        syncMap();
    }

    /**
     * Relative tile move; a zero move does nothing, not even a redraw.
     */
    public void translate(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            if (subCount != -1) {
                Engine.moveActorOnMap(registryId, tileX, tileY, (short) (tileX + dx), (short) (tileY + dy));
            }
            tileX += dx;
            tileY += dy;
            syncMap();
        }
    }

    /**
     * Adds to the offsets and carries any overflow into tile moves through applyOffsets.
     */
    public void shiftOffset(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            offsetX += dx;
            offsetY += dy;
            applyOffsets();
            syncMap();
        }
    }

    /**
     * Turns only the mount; the actor's own direction field holds its action state.
     */
    public void setMountDirection(byte dir) {
        if (mount != null) {
            mount.setDirection(dir);
        }
        syncMap();
    }

    /**
     * Invalidates the mount's last drawn rectangle, its old position, when partial redraw is on,
     * then the actor's tile.
     */
    public void syncMap() {
        if (mount != null && Engine.partialRedraw()) {
            Engine.invalidate(mount.bounds[0], mount.bounds[1], mount.bounds[2], mount.bounds[3]);
        }
        Engine.invalidateTile(tileX, tileY, false);
    }

    public void refreshMap() {
        Engine.invalidateTile(tileX, tileY, false);
    }

    /**
     * Rebuilds the mount from mountData[category][subCount]. The block holds the sprite kind at 0
     * and the list count at 1, then each part list prefixed by its length, then an aux count
     * followed by high and low bytes per aux value. The list at animIndex is de-duplicated into
     * the part ids. Example: {k, 2, 2, a, b, 1, c, 1, h, l} with animIndex 1 gives parts {c} and
     * one aux value h << 8 | l.
     */
    public void setMountFrames(short[][][] mountData, int animIndex) {
        short[] tmpBlock = mountData[category][subCount];
        int ammount = 0;
        int pointer = 1;
        int idx = 0;
        // pointer lands on each list's length entry and then jumps to its last element; one more
        // step after the loop reaches the aux count.
        for (int i = 0; i < tmpBlock[1]; i++) {
            pointer++;
            if (animIndex == i) {
                idx = pointer;
            }
            ammount += tmpBlock[pointer];
            pointer += tmpBlock[pointer];
        }
        pointer++;
        int count = 0;
        // Sized for the entries of every list, an upper bound for the chosen one.
        byte allImages[] = new byte[ammount];
        int pos = idx;
        int end = tmpBlock[pos];
        for (int i = 0; i < end; i++) {
            pos++;
            int repeated = 0;
            for (int ii = 0; ii < count; ii++) {
                if (tmpBlock[pos] == allImages[ii]) {
                    repeated = 1;
                    break;
                }
            }
            if (repeated == 0) {
                allImages[count] = (byte) tmpBlock[pos];
                count++;
            }
        }
        byte subs[] = new byte[count];
        System.arraycopy(allImages, 0, subs, 0, count);
        short aux[] = new short[tmpBlock[pointer]];
        for (int i = 0; i < tmpBlock[pointer]; i++) {
            aux[i] = (short) (tmpBlock[pointer + 1 + 2 * i] << 8 & 0xff00 | tmpBlock[pointer + 2 * i + 2] & 0xff);
        }
        // The old mount goes back to the pool before the new one is taken.
        if (mount != null) {
            mount.release();
        }
        mount = create(tmpBlock[0], subs, aux);
    }

    /**
     * Returns the mount's collision result only when px <= tileX and py <= tileY and a mount
     * exists; otherwise 2, the same value a sprite with bit 2 set gives.
     */
    public int checkHit(int x, int y, int width, int height, int px, int py) {
        if (px <= tileX && py <= tileY && mount != null) {
            return mount.checkCollision(x, y, width, height);
        }
        return 2;
    }

    /**
     * Starts following a fresh path from the current tile; nextFrame moves the index to 0 and
     * turns the mount, or ends at once on an empty path.
     */
    public void startPath(int destx, int desty) {
        currentFrame = findPath(tileX, tileY, destx, desty);
        flags = -1;
        moving = true;
        nextFrame();
    }

    public void halt() {
        clearState();
    }

    /**
     * Returns the actor to the pool and releases its mount; the callers in this file unregister it
     * from the map first.
     */
    public void clearState() {
        pool.recycle((ListNode) this);
        detachMount();
        currentFrame = null;
        moving = false;
        speed = 0;
    }

    /**
     * Whether the actor offers an action: characters (1) always do, spots (5) and categories 0 or
     * below never, others when their actionInfo row starts with a value other than -1.
     */
    public boolean hasAction() {
        if (category <= 0) {
            return false;
        }
        if (category == 5) {
            return false;
        }
        if (category == 1) {
            return true;
        }
        if (Engine.actionInfo[category][subCount][0] != -1) {
            return true;
        }
        return false;
    }

    /**
     * Scripted actors run the action state machine. An idle category 0 actor with a resting mount
     * replays its idle animation at random: abs(rand % 100000) must fall below 20000 / lDelta,
     * e.g. below 400 for a 50 ms tick, about 0.4% per tick.
     */
    public boolean tick(long lDelta) {
        if (scripted) {
            return tickAction(lDelta);
        }
        if (category == 0 && lDelta != 0 && mount != null && !mount.isActive()) {
            long x = Engine.random.nextInt() % 100000;
            if (Math.abs(x) < 20000L / lDelta) {
                mount.restart();
            }
        }
        return update(lDelta);
    }

    /**
     * Category 4 prefers its second actionInfo value when it is non-zero; categories 0 or below
     * and 1 return 0.
     */
    public int getActionTime() {
        if (category > 0 && category != 1) {
            if (category == 4 && Engine.actionInfo[4][subCount][1] != 0) {
                return Engine.actionInfo[4][subCount][1];
            }
            return Engine.actionInfo[category][subCount][0];
        } else {
            return 0;
        }
    }

    /**
     * Combines category and row into one code with the category in the high byte: category 4, row
     * 7 gives 1031.
     */
    public void applyKind() {
        Engine.recordKind((category << 8) + subCount);
    }

    /**
     * Applies the behaviorData row of the actor's category. Category 1 needs a mount and enters
     * idle action state 0 with scripting on; 2 to 4 read facing and animation bytes, 4 taking its
     * currentFrame from pickupData instead of a delay; 5 reads delay and facing and becomes
     * non-blocking with state 1.
     */
    public void loadBehaviorData() {
        byte[] data = Engine.behaviorData[category][subCount];
        switch (category) {
            case 0:
                if (mount != null) {
                    mount.setAnimIndex(data[0]);
                }
                break;
            case 1:
                mount.activate();
                param1 = data[0];
                param2 = data[1];
                direction = 0;
                playerControlled = false;
                Engine.walkAnimating = false;
                Engine.walkInput = false;
                targetSlot = -1;
                countdown = 0;
                target = null;
                scripted = true;
                break;
            case 2:
            case 3:
            case 4:
                facing = data[0];
                animParam = data[1];
                animStart = data[2];
                animEnd = data[3];
                if (category == 4) {
                    currentFrame = Engine.pickupData[subCount];
                    break;
                }
                delay = data[4];
                break;
            case 5:
                delay = data[0];
                facing = data[1];
                state = 1;
                break;
        }
    }

    /**
     * Takes a blank actor from the pool and sets it up for category cat and row subCount; -1 for
     * either leaves it blank. Category 1 actors are not registered here; spawnUnit and setWaiting
     * register them later. The shared cursor and bubble sprites are created on first spawn, and
     * load progress advances by 2.
     */
    public static Unit spawn(int cat, int subCount) {
        Unit unit = (Unit) pool.obtain();
        short id = -1;
        if (cat != 1) {
            id = registerActor(unit);
        }
        unit.registryId = id;
        if (subCount == -1 || cat == -1) {
            unit.category = -1;
            unit.subCount = -1;
        } else {
            unit.subCount = (byte) subCount;
            unit.category = (byte) cat;
            // State 2 makes the actor block its tile until changed.
            unit.state = 2;
            unit.scripted = false;
            // A first entry of -1 means this row has no mount.
            if (Engine.mountTable[unit.category][unit.subCount][0] != -1) {
                unit.setMountFrames(Engine.mountTable, 0);
            }
            unit.loadBehaviorData();
        }
        Engine.addLoadProgress(1);
        if (Engine.cursorSprite == null) {
            Engine.cursorSprite = Engine.createSprite(39);
            Engine.cursorSprite.activate();
            Engine.cursorVisible = false;
            Engine.cursorTarget = null;
        }
        if (Engine.bubbleSprite == null) {
            Engine.bubbleSprite = Engine.createSprite(31);
        }
        Engine.addLoadProgress(1);
        return unit;
    }

    /**
     * Draws the speech bubble above the mount's top centre in bubble state 7, then the cursor when
     * this actor is the cursor target. In state 7 bounds is pointed at the bubble's bounds, so
     * tickAction can invalidate the bubble area when the timer ends. The cursor position is stored
     * in Engine.cursorX and cursorY.
     */
    public void paintOverlay(Graphics g, int x, int y) {

        if (scripted && direction == 7) {

            x = mount.bounds[0] + mount.bounds[2] / 2;
            y = mount.bounds[1];

            Engine.bubbleSprite.drawSprite(g, x, y);

            bounds = Engine.bubbleSprite.bounds;
        }

        if (!Engine.cursorVisible || Engine.cursorTarget == null || !equals(Engine.cursorTarget)) return;

        if (mount != null) {

            x = mount.bounds[0] + mount.bounds[2] / 2;
            y = mount.bounds[1];
        } else {

            x = x + (16 + (16 * offsetX / 10 - 16 * offsetY / 10));
            y = y + (8 * offsetX / 10 + 8 * offsetY / 10);
        }

        Engine.cursorX = x;
        Engine.cursorY = y;

        Engine.cursorSprite.drawSprite(g, x, y);
    }

    /**
     * Animates the cursor and, when its frame changed, marks its area and its target's tile dirty;
     * cursorTarget must be set while the cursor is visible.
     */
    public static void tickCursor(long dt) {

        if (Engine.cursorVisible && Engine.cursorSprite.advanceAnimation(dt)) {

            Engine.invalidate(Engine.cursorSprite.bounds[0], Engine.cursorSprite.bounds[1], Engine.cursorSprite.bounds[2], Engine.cursorSprite.bounds[3]);

            Engine.invalidateTile(Engine.cursorTarget.tileX, Engine.cursorTarget.tileY, false);
        }
    }

    /**
     * Action state machine for scripted actors, keyed on direction: 0 idle, 1 approaching a
     * target, 2 playing the interaction animations, 3 finishing, 4 walking to a tile, 5 waiting, 7
     * showing a bubble. Returns whether a redraw is needed. An idle player skips update(); its
     * movement comes from pushDirection.
     */
    public boolean tickAction(long lDelta) {
        boolean val = false;
        if (playerControlled && direction == 0) {
            if (lDelta != 0) {
                // walkInput is set by pushDirection and cleared below on each tick, so the walk
                // animation stops on the first tick without input.
                if (Engine.walkAnimating) {
                    if (!Engine.walkInput) {
                        Engine.walkAnimating = false;
                        mount.setAnimGroup(0);
                        mount.activate();
                        val = true;
                    }
                }
            }
            mount.advanceAnimation(lDelta);
            Engine.walkInput = false;
        } else {
            val = update(lDelta);
            switch (direction) {
                case 1:
                    if (Engine.messageShowing) {
                        break;
                    }
                    // On arrival both sides play an animation once: the actor plays the target's
                    // animStart, and a target with a mount plays 1, or 1 + param1 when its animEnd
                    // is 1.
                    if (!moving) {
                        syncMap();
                        mount.setAnimIndex(target.animStart);
                        int index = 1;
                        if (target.mount != null) {
                            if (target.animEnd == 1) {
                                index = 1 + param1;
                            }
                            target.syncMap();
                            target.mount.setAnimIndex(index);
                            target.mount.restartAnimation(false);
                        }
                        mount.restartAnimation(false);
                        speed = 0;
                        direction = 2;
                    }
                    Engine.needsTaskUpdate = true;
                    break;
                case 2:
                    // Waits until both one-shot animations have stopped, then turns the actor away
                    // from the target: facing 0 maps to 3, 1 to 2, 2 to 1 and 3 to 0.
                    if (!mount.isActive() && (target.mount == null || !target.mount.isActive())) {
                        if (target.mount != null) {
                            target.syncMap();
                            target.mount.setAnimIndex(0);
                        }
                        direction = 3;
                        int anim = 0;
                        switch (target.facing) {
                            case 0:
                                anim = 3;
                                break;
                            case 1:
                                anim = 2;
                                break;
                            case 2:
                                anim = 1;
                                break;
                            case 3:
                                anim = 0;
                                break;
                        }
                        syncMap();
                        mount.setAnimGroup(0);
                        setMountDirection((byte) anim);
                        mount.activate();
                    }
                    break;
                case 3: {
                    Engine.walkInput = false;
                    // Effects wait until no message is shown: the player picks up items, goes
                    // through doors to their delay room or triggers events, while another actor
                    // reaching a door is taken off the map.
                    if (!Engine.messageShowing) {
                        direction = 0;
                        if (playerControlled) {
                            int action;
                            switch (target.category) {
                                case 4:
                                    Engine.applyPickup(target.currentFrame);
                                    action = target.animParam;
                                    Engine.applyValue(action);
                                    target.applyKind();
                                    break;
                                case 2:
                                    byte destRoom = target.delay;
                                    action = target.animParam;
                                    Engine.applyValue(action);
                                    Engine.changeRoom(destRoom);
                                    break;
                                case 3:
                                    short eventId = target.delay;
                                    Engine.triggerEvent(eventId);
                                    break;
                            }
                            assignTasks();
                        } else {
                            if (target.category == 2) {
                                resetState();
                            }
                        }
                        target = null;
                    }
                    // Restores blocking for a category 0 actor on this tile, undoing the state 1
                    // set by attachTo.
                    short slot;
                    if ((slot = Engine.actorIdAt(tileX, tileY)) != 0) {
                        Unit unit = Engine.actorById(slot);
                        if (unit.category == 0) {
                            unit.state = 2;
                        }
                    }
                }
                break;
                // Walking to a tile ends once the path is done.
                case 4:
                    if (!moving) {
                        direction = 0;
                        mount.setAnimGroup(0);
                        mount.restartAnimation(true);
                        speed = 0;
                    }
                    Engine.needsTaskUpdate = true;
                    break;
                case 5:
                    countdown -= lDelta;
                    if (countdown <= 0) {
                        countdown = 0;
                        direction = 0;
                    }
                    break;
                // When the bubble time ends, its last area is redrawn and bounds is cleared.
                case 7:
                    countdown -= lDelta;
                    if (countdown <= 0) {
                        countdown = 0;
                        direction = 0;
                        val = true;
                        Engine.invalidate(bounds[0], bounds[1], bounds[2], bounds[3]);
                        bounds = null;
                    }
                    break;
            }
        }
        return val;
    }

    public void markControlled() {
        playerControlled = true;
    }

    /**
     * True in any action state other than 0.
     */
    public boolean isBusy() {
        if (direction != 0) {
            return true;
        }
        return false;
    }

    /**
     * These read the character row (category 1) of actionInfo for this actor's subCount.
     */
    public int getAnimTime() {
        return Engine.actionInfo[1][subCount][0];
    }

    public int getAnimCount() {
        return Engine.actionInfo[1][subCount][2];
    }

    public int getAnimSpeed() {
        return Engine.actionInfo[1][subCount][1];
    }

    public int getAnimExtra() {
        return Engine.actionInfo[1][subCount][3];
    }

    /**
     * Shows the bubble with part value alone for 3800 ms, entering state 7 and sharing the
     * bubble's bounds.
     */
    public void setTimer(int value) {
        countdown = 3800;
        direction = 7;
        Engine.bubbleSprite.setSubs(null);
        Engine.bubbleSprite.addSub(value);
        bounds = Engine.bubbleSprite.bounds;
    }

    /**
     * Sends the actor to the tile beside other on its facing side (0 west, 1 north, 2 south, 3
     * east) and enters approach state 1. A category 0 actor on that tile is made passable so the
     * path can end there. With no path and not already there, the actor rests instead; a busy
     * player is ignored.
     */
    public void attachTo(Unit other) {
        if (playerControlled && direction != 0) {
            return;
        }
        int destX = other.tileX;
        int destY = other.tileY;
        switch (other.facing) {
            case 0:
                destX--;
                break;
            case 1:
                destY--;
                break;
            case 2:
                destY++;
                break;
            case 3:
                destX++;
                break;
        }
        short slot;
        if ((slot = Engine.actorIdAt(destX, destY)) != 0) {
            Unit unit = Engine.actorById(slot);
            if (unit.category == 0) {
                unit.state = 1;
            }
        }
        moveToTile(destX, destY);
        target = other;
        // State 1 replaces the 4 set by moveToTile.
        if (currentFrame != null || tileX == destX && tileY == destY) {
            direction = 1;
            if (playerControlled) {
                Engine.hideActionHint();
            }
        } else {
            rest();
        }
    }

    /**
     * Plans a path and enters state 4 when idle; speed 15, or 22 for the player, and the walk
     * group are set only when a path was found.
     */
    public void moveToTile(int destX, int destY) {
        if (direction != 0) {
            return;
        }
        startPath(destX, destY);
        direction = 4;
        if (moving) {
            speed = 15;
            if (playerControlled) {
                speed = 22;
            }
            mount.setAnimGroup(1);
            mount.activate();
        }
    }

    /**
     * Enters wait state 5 for ammount ms and drops any path; 0 returns to idle on the next tick.
     */
    public void setCountdown(int ammount) {
        countdown = ammount;
        speed = 0;
        direction = 5;
        flags = 0;
        currentFrame = null;
        moving = false;
    }

    /**
     * Holds the actor in state 5 for 999999 ms, about 16.7 minutes, in its idle animation and
     * resets the target's mount to animation 0.
     */
    public void applyLinkedStop() {
        if (direction == 5) {
            return;
        }
        direction = 5;
        countdown = 999999;
        mount.setAnimGroup(0);
        mount.activate();
        speed = 0;
        if (target != null && target.mount != null) {
            target.mount.setAnimIndex(0);
        }
    }

    public void stopAction() {
        setCountdown(0);
    }

    /**
     * Walks the idle player by dx, dy sub-steps. The mount faces the last matching direction, so a
     * diagonal shows the Y facing. The walk animation starts once and tickAction stops it when
     * input ends.
     */
    public void pushDirection(int dx, int dy) {
        if (!playerControlled || direction != 0) {
            return;
        }
        if (dx < 0) {
            mount.setDirection(0);
        }
        if (dx > 0) {
            mount.setDirection(3);
        }
        if (dy < 0) {
            mount.setDirection(1);
        }
        if (dy > 0) {
            mount.setDirection(2);
        }
        shiftOffset(dx, dy);
        Engine.walkInput = true;
        if (!Engine.walkAnimating) {
            Engine.walkAnimating = true;
            mount.setAnimGroup(1);
            mount.activate();
        }
        syncMap();
    }

    /**
     * Replaces the mount with part list val. In game state 6 the scene is fully redrawn before and
     * the screen invalidated after; outside state 7 the swap runs inside a begin and end batch.
     */
    public void playFrame(int val) {
        if (Engine.gameState == 6) {
            Engine.fullRedraw = true;
            Engine.updateScene(0L);
            renderAll();
            Engine.invalidate(0, 0, 240, 320);
            Engine.repaintNow();
        }
        if (Engine.gameState != 7) {
            Engine.beginBatch();
        }
        setMountFrames(Engine.mountTable, val);
        syncMap();
        if (Engine.gameState != 7) {
            Engine.endBatch();
        }
        if (Engine.gameState == 6) {
            Engine.fullRedraw = false;
            Engine.invalidate(0, 0, 240, 320);
        }
        Engine.requestRepaint();
    }

    public int getStat() {
        return stats[0];
    }

    public void setStat(byte ammount) {
        stats[0] = ammount;
    }

    /**
     * Adds to the value and clamps it to stats[3] .. stats[4]; the lower bound is applied first,
     * so the upper one wins if they cross.
     */
    public void addStat(byte ammount) {
        stats[0] += ammount;
        if (stats[0] < stats[3]) {
            stats[0] = stats[3];
        }
        if (stats[0] > stats[4]) {
            stats[0] = stats[4];
        }
    }

    /**
     * Takes the actor off the map and out of the registry but keeps it alive: id and room become
     * -1, action state and path are cleared, and the old tile is redrawn.
     */
    public void resetState() {
        Engine.unregisterActor(registryId);
        registryId = -1;
        targetSlot = -1;
        direction = 0;
        syncMap();
        Engine.refreshTile(tileX, tileY);
        target = null;
        flags = 0;
        currentFrame = null;
        moving = false;
    }

    /**
     * Places the actor on the first matching category 5 spot: for the player a spot with delay 1
     * and the given facing, otherwise delay 0 and that facing, or any facing when it is -2. The
     * spot's tile must be walkable. The actor is registered, centred on the tile, marked present
     * in the current room and left waiting for one tick; nothing happens if no spot matches.
     */
    public void setWaiting(boolean forPlayer, int facing) {
        int[] list = Engine.actorsOfCategory(5);
        int option = -1;
        if (list != null) {
            for (int i = 0; i < list.length && option == -1; i++) {
                boolean meetsConditions = false;
                Unit entry = Engine.actorById(list[i]);
                if (forPlayer) {
                    if (entry.delay == 1 && entry.facing == facing) {
                        meetsConditions = true;
                    }
                } else if (entry.delay == 0 && (facing == -2 || entry.facing == facing)) {
                    meetsConditions = true;
                }
                meetsConditions = meetsConditions & isWalkable(entry.tileX, entry.tileY);
                if (meetsConditions) {
                    option = i;
                }
            }
        }
        if (option != -1) {
            Unit entry = Engine.actorById(list[option]);
            registryId = registerActor(this);
            moveTo(entry.tileX, entry.tileY);
            setOffset(5, 5);
            targetSlot = (byte) Engine.currentRoom;
            direction = 0;
            mount.setAnimGroup(0);
            mount.activate();
            speed = 0;
            currentFrame = null;
            syncMap();
            setCountdown(0);
        }
    }

    /**
     * The player just becomes idle; other actors wait a random 200 to 699 ms (abs of rand % 500,
     * plus 200). The mount returns to its idle group.
     */
    public void rest() {
        if (playerControlled) {
            direction = 0;
        } else {
            int timerVal = Engine.random.nextInt() % 500;
            if (timerVal < 0) {
                timerVal = -timerVal;
            }
            setCountdown(timerVal + 200);
        }
        target = null;
        if (mount != null) {
            mount.setAnimGroup(0);
            mount.activate();
        }
    }

    /**
     * Clears the actor registry: characters are only detached (id and room -1), other non-blank
     * actors go back to the pool, and blank ones are skipped.
     */
    public static void updateAll() {
        Unit unit = Engine.firstActor();
        while (unit != null) {
            if (unit.category != -1) {
                if (unit.category == 1) {
                    Engine.unregisterActor(Engine.currentActorId());
                    unit.registryId = -1;
                    unit.targetSlot = -1;
                } else {
                    Engine.unregisterActor(Engine.currentActorId());
                    unit.halt();
                }
            }
            unit = Engine.nextActor();
        }
    }

    /**
     * Loading screen: background, title image (anchor 17 is TOP | HCENTER), a frame with the
     * loading sprite and title, and a 216 x 40 hint box at y 201. A one-line hint is drawn at the
     * box centre; a longer one is wrapped and centred from 221 - lines * lineHeight / 2, e.g. 207
     * for two lines of 14 px.
     */
    public static void drawBackground(Graphics g) {

        g.setClip(0, 0, 240, 320);
        g.setColor(Engine.menuColors[3]);
        g.fillRect(0, 0, 240, 320);

        g.drawImage(Engine.titleImage, 240 / 2, 15, 17);

        Engine.drawFrame(g, 12, 169, 216, 16);

        g.setClip(0, 0, 240, 320);

        Engine.loadingSprite.drawSprite(g, 192, 169);
        g.setColor(Engine.menuColors[0]);
        g.fillRect(12, 201, 216, 40);
        Engine.drawString(g, Engine.loadingTitleText, 120, 175, 3);

        int lines = Engine.lineCount(Engine.loadingHintText, 216);
        if (!(lines > 1)) {

            Engine.drawString(g, Engine.loadingHintText, 120, 219, 3);
            return;
        }

        Engine.drawWrapped(g, Engine.loadingHintText, 12, 201 + (20 - lines * Engine.lineHeight() / 2) + 0, 216, 20, 0, 17);
    }

    /**
     * Shows the bubble with part anim on cutscene actor unit.
     */
    public static void setActorAnim(int unit, int anim) {
        Engine.cutsceneActors[unit].setTimer(anim);
    }

    /**
     * Creates and registers a character for a cutscene, using the player's row when prefab is -1,
     * with mount list ppos, centred on tile px, py and facing dir, and stores it in slot idxActor.
     */
    public static void spawnUnit(int idxActor, int prefab, int ppos, int dir, int px, int py) {

        prefab = prefab == -1 ? Engine.player.subCount : prefab;
        Unit u = spawn(1, prefab & 0xff);
        u.registryId = registerActor(u);
        u.playFrame(ppos);
        u.moveTo(px, py);
        u.setOffset(5, 5);
        u.mount.setDirection(dir);
        Engine.cutsceneActors[idxActor] = u;
    }

    /**
     * Draws a scrolling item list where args[1] is the 1-based first visible entry. The visible
     * height is 305 minus the title area, at least two lines, and up and down arrows show when
     * entries lie above or below. Each labelled item id of a group is drawn as its label followed
     * by the group's entry text; ids without a label are skipped. Example: args[1] 3 skips the
     * first two labelled entries.
     */
    public static void drawRow(Graphics g, short[] args) {
        int y = 0;

        g.setClip(7, y, 226, 320);
        int col = 1;
        int limit = 305 - Engine.menuY - (Engine.titleHeight + 3);

        if (limit < 2 * Engine.lineHeight()) {
            limit = 2 * Engine.lineHeight();
        }
        if (args[1] > 1) {
            Engine.arrowSprite.setAnimIndex(2);
            Engine.arrowSprite.drawSprite(g, 120, Engine.menuY + Engine.titleHeight);
        }
        if (args[1] < Engine.listLength - limit / Engine.lineHeight() + 1) {
            Engine.arrowSprite.setAnimIndex(3);
            Engine.arrowSprite.drawSprite(g, 120, Engine.menuY + Engine.titleHeight + limit + 6);
        }

        // menuY stays advanced past the title for later drawing.
        Engine.menuY += Engine.titleHeight + 3;

        g.setClip(7, Engine.menuY, 226, limit);
        g.setColor(11197951);
        g.fillRect(7, Engine.menuY, 226, limit);

        y = Engine.menuY;
        int cc = Engine.lineHeight();

        mainloop:
        for (int i = 0, entryCount = Engine.itemEntries.length; i < entryCount; i++) {
            for (int j = 0, groupSize = Engine.itemGroups[i].length; j < groupSize;
                 j++) {
                int idx = -1;
                int id = Engine.itemGroups[i][j];
                for (int k = 0; idx == -1 && k < Engine.itemLabels.length; k++) {
                    if (Engine.itemLabels[k][0] == id) {
                        idx = k;
                    }
                }
                if (idx != -1) {

                    // Once the area is full, the rest of this group is skipped, and every later
                    // group stops at the same test.
                    if (y > Engine.menuY + limit - cc) {
                        continue mainloop;
                    }

                    if (col < args[1]) {
                        col++;
                    } else {
                        Engine.drawString(g, Engine.itemLabels[idx][1], 8, y, 20);
                        Engine.drawString(g, Engine.itemEntries[i][1], 8 + Engine.textWidth(Engine.itemLabels[idx][1]) + 5, y, 20);
                        y += cc;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the active list when one exists, then ticks each used actor slot up to
     * maxActorIndex.
     */
    public static void tickAll(long dt) {

        if (Engine.activeActors != null) {
            Engine.updateActiveList();
        }

        for (int i = 0; i <= Engine.maxActorIndex; i++) {
            if (Engine.actorSlotUsed[i]) {
                Engine.actors[i].tick(dt);
            }
        }
    }

    /**
     * Menu carousel input. While the selector sprite's one-shot animation runs, input is ignored;
     * when it stops, the sprite loops animation 0, the preview and hint follow menuIndex and input
     * is accepted again. Key 5 sets mode 1, keys 8 and 9 move the selection and 16 opens the
     * selected slot.
     */
    public static void updateMenu(long dt) {

        Engine.pollKeys();

        Engine.menuSprites[0].advanceAnimation(dt);
        if (!Engine.menuSprites[0].isActive()) {
            Engine.menuSprites[0].setAnimIndex(0);
            Engine.menuSprites[0].activate();
            Engine.menuPreview.setAnimIndex(Engine.menuIndex);
            Engine.menuReady = true;
            Engine.menuHint = Engine.menuHints[0][Engine.menuIndex];
            return;
        }
        if (Engine.menuReady == false) {
            return;
        }

        for (int i = 0; i < Engine.keyCount; i++) {
            switch (Engine.keyBuffer[i]) {
                case 5:
                    Engine.menuMode = 1;
                    Engine.menuTimer = 0;
                    break;
                case 9:
                    Engine.menuIndex -= 2;
                    // falls through: one step forward after two back
                case 8:
                    Engine.menuIndex++;
                    // Wraps the index; with 4 slots, index 0 and key 9 give -1 and then 3.
                    Engine.menuIndex = Engine.menuIndex < 0 ? Engine.menuIndex + Engine.menuSlots.length : Engine.menuIndex;
                    Engine.menuIndex %= Engine.menuSlots.length;
                    Engine.menuSprites[0].setAnimIndex(3);
                    Engine.menuSprites[0].restartAnimation(false);
                    Engine.menuHint = -1;
                    Engine.menuReady = false;
                    Engine.invalidate(57, 114, 125, 16);
                    // Skips consumeKeys, so later keys in the buffer are still read in this pass.
                    continue;
                case 16:
                    Engine.menuMode = 2;
                    Engine.menuSprites[0].setAnimIndex(2);
                    Engine.menuSprites[0].restartAnimation(false);
                    Engine.menuTimer = 450;
                    Engine.menuScroll = 240 + 30;
                    Engine.menuOffset = 0;
                    Engine.menuCursor = 0;
                    Engine.menuItemCount = Engine.menuSlots[Engine.menuIndex].length;
                    for (int j = 0; j < Engine.menuItemCount; j++) {
                        Engine.menuSprites[j].setAnimIndex(1);
                        Engine.menuSprites[j].deactivate();

                        // Locked entries show icon 10.
                        Engine.menuIcons[j] = Engine.menuUnlocked[Engine.menuIndex][j] ? Engine.menuSlots[Engine.menuIndex][j] : 10;
                        Engine.refreshMenuItem();
                    }
                    Engine.menuHint = -1;
                    Engine.invalidate(57, 114, 125, 16);
                    break;
                default:
                    continue;
            }
            Engine.consumeKeys();
        }
    }

    /**
     * Paints the agenda page into a 240 x 320 off-screen image that is allocated once and reused.
     * If a resource fails to load, the exception is ignored and the image keeps its old content.
     */
    public static void loadBackground() {
        try {
            Image base = Image.createImage("/AGENDA_BASE.png");
            Image pince = Image.createImage("/AGENDA_PINCE.PNG");
            if (Engine.agendaImage == null) {
                Engine.agendaImage = Image.createImage(240, 320);
            }
            Graphics g = Engine.agendaImage.getGraphics();
            g.setColor(0xFFFFDD);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            Engine.drawAgendaLeft(g, base);
            Engine.drawAgendaRight(g, base);
            Engine.drawAgendaClip(g, pince);
        } catch (IOException ex) {

        }
    }

    /**
     * Marks every used actor's mount area and tile dirty.
     */
    public static void renderAll() {
        for (int i = 0; i <= Engine.maxActorIndex; i++) {
            if (Engine.actorSlotUsed[i]) {
                Engine.actors[i].syncMap();
            }
        }
    }

    /**
     * Sets a cutscene prop's mount to animation abs(turnInfo); a negative value loops it and any
     * other plays it once, so animation 0 only plays once.
     */
    public static void startLevel(int id, int turnInfo) {
        Unit u = Engine.cutsceneProps[id];
        u.mount.setAnimIndex(Math.abs(turnInfo));
        if (turnInfo < 0) {
            u.mount.activate();
        } else {
            u.mount.restartAnimation(false);
        }
    }

    /**
     * Turns a cutscene actor's mount.
     */
    public static void setFacing(int id, int dir) {
        Unit target = Engine.cutsceneActors[id];
        target.setMountDirection((byte) dir);
    }

    /**
     * A tile is walkable when it lies inside the map, entries 2 and 5 of its cell are 0, and any
     * actor in entry 4 is a category 5 spot or not in state 2. The grid is indexed row first.
     */
    public static boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= Engine.mapWidth || y >= Engine.mapHeight) {
            return false;
        }
        short[] e = Engine.tileGrid[y][x];

        if (e[2] != 0) {
            return false;
        }

        if (e[4] != 0) {
            Unit u = Engine.actorById(e[4]);
            if (u.category != 5) {
                if (u.state == 2) {
                    return false;
                }
            }
        }

        if (e[5] != 0) {
            return false;
        }

        return true;
    }

    /**
     * Resets cutscene state and picks the script for level 0..4; other levels leave no script.
     * Scene 1 is then entered.
     */
    public static void startGame(int level) {
        Engine.scriptStep = 0;
        Engine.scriptTimer = 0;
        Engine.gameState = 16;
        Engine.scriptIndex = -1;
        Engine.cutsceneActors = new Unit[5];
        Engine.cutsceneProps = new Unit[10];

        Engine.script = null;
        Engine.scriptDone = false;
        Engine.resetCutscene();
        Engine.setHighlighted((Unit) null);
        Engine.hideActionHint();

        switch (level) {
            case 0:
                Engine.script = Engine.cutsceneScript0;
                break;
            case 1:
                Engine.script = Engine.cutsceneScript1;
                break;
            case 2:
                Engine.script = Engine.cutsceneScript2;
                break;
            case 3:
                Engine.script = Engine.cutsceneScript3;
                break;
            case 4:
                Engine.script = Engine.cutsceneScript4;
                break;
        }
        Engine.changeScene(1);
    }

    /**
     * Returns a value in fromNorm .. toNorm - 1, e.g. 3, 8 gives 3 to 7; toNorm must exceed
     * fromNorm, since equal values divide by zero.
     */
    public static int randomRange(int fromNorm, int toNorm) {
        return fromNorm + Math.abs(Engine.random.nextInt() % (toNorm - fromNorm));
    }

    /**
     * Intro: while introTime is under 800 a zoomed image, then a page with header, rules, wrapped
     * intro text, two list boxes and a photo box. Layout hangs off the text height h = lines *
     * lineHeight + lineHeight / 2: the boxes start at 17 + (2 + h + 26) and their height is
     * rounded down to a multiple of 4. Example: 3 lines of 14 px give h 49, top 94 and height 204.
     */
    public static void drawScene(Graphics g) {
        if (!Engine.introLoaded) {
            Engine.loadIntro();
        }
        if (Engine.introTime < 800) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);

            Engine.drawZoomed(g, Engine.introImage, 240 / 2, 320 / 2, 240 * Engine.introZoom * 2 / 100, 320 * Engine.introZoom * 2 / 100 / 3);
            return;
        }
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFDD);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(Engine.headerImage, 94, 20, 0);
        g.setColor(0);
        // Two single pixels at the header's sides.
        g.fillRect(83, 27, 1, 1);
        g.fillRect(155, 27, 1, 1);

        g.setClip(13, 17, 240 - 13 * 2, 320 - 17 * 2);
        g.setColor(0xFF0000);
        g.fillRect(14, 37, 240 - 14 * 2, 2);
        g.setColor(2245717);
        g.fillRect(14, 39, 240 - 14 * 2, 2);
        Engine.drawWrapped(g, Engine.introText, 18, 43, 203, Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2, 0, 1);
        Engine.drawListBox(g, 17, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26), 101,
                (286 - (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) - 2) / 4 * 4, 10, 67, 80);
        Engine.drawListBox(g, 240 / 2 + 2, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26), 101,
                (286 - (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) - 2) / 4 * 4, 16, 80, 67);
        g.setColor(0xFFFFDD);
        g.setClip(240 / 2 + 2, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1, 35, 20);
        g.fillRect(240 / 2 + 2, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1, 35 - 1, 20);
        g.setColor(12303274);
        // Without a photo, a placeholder of four triangles is drawn in the 32 x 18 box.
        if (Engine.photoImage != null) {
            g.drawImage(Engine.photoImage, 240 / 2 + 2, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1, 0);
        } else {
            g.setColor(7911167);
            g.fillRect(240 / 2 + 2, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1, 35 - 3, 20 - 2);
            g.setColor(11464430);
            g.fillTriangle(122, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1,
                    122, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 9,
                    138, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 9);
            g.fillTriangle(138, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1,
                    138, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 9,
                    154, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1);
            g.fillTriangle(138, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 9,
                    154, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 18,
                    154, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 9);
            g.fillTriangle(122, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 18,
                    138, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 18,
                    138, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 9);
        }

        g.drawRect(240 / 2 + 2, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1, 35 - 3, 20 - 2);
        Engine.iconSprite.setAnimIndex(Engine.iconIndex);
        Engine.iconSprite.drawSprite(g, 138, 17 + (2 + (Engine.lineCount(Engine.introText, 203) * Engine.lineHeight() + Engine.lineHeight() / 2) + 26) + 32 - 1 + 9);
    }

    /**
     * Snapshots used actor slots into activeActors. drawQueue is allocated only when null, sized
     * by the count at that time.
     */
    public static void collectActive() {
        Engine.activeActors = new Unit[Engine.maxActorIndex + 1];
        Engine.activeCount = 0;
        for (int i = 0; i <= Engine.maxActorIndex; i++) {
            if (Engine.actorSlotUsed[i]) {
                Engine.activeActors[Engine.activeCount] = Engine.actors[i];
                Engine.activeCount++;
            }
        }
        if (Engine.drawQueue != null) {
            return;
        }
        Engine.drawQueue = new Unit[Engine.activeCount];
        Engine.drawQueueSize = 0;
    }

    /**
     * Outside menus in play state 6, highlights the actor near the player and shows the action
     * hint, or hides it; setNearby gets the id or -1.
     */
    public static void assignTasks() {
        if (!Engine.inMenu && Engine.gameState == 6) {
            Engine.nearbyActorId = Engine.findNearby(Engine.player, 16);
            int type;
            if (Engine.nearbyActorId != 0) {
                Engine.setHighlighted(Engine.actorById(Engine.nearbyActorId));
                Engine.showActionHint();
                type = Engine.nearbyActorId;
            } else {
                Engine.hideActionHint();
                type = -1;
            }
            Engine.setNearby(type);
        }
    }

    /**
     * Each actor from Engine.actorsOfKind(1047) has entry 4 of its tile cell cleared and is
     * unregistered and returned to the pool.
     */
    public static void applyLinked() {
        int[] rel;
        if ((rel = Engine.actorsOfKind(1047)) == null || rel.length == 0) {
            return;
        }
        for (int i = 0; i < rel.length; i++) {
            Unit other = Engine.actorById(rel[i]);
            Engine.tileGrid[other.tileY][other.tileX][4] = 0;
            Engine.unregisterActor(other.registryId);
            other.halt();
        }
    }

    /**
     * Draws up to four result rows from args[1], 25 px apart, then a totals row if menuY is still
     * at most 283; otherwise a down arrow, with hiddenRows counting what is left. Example:
     * stopping with i = 2 stores 3.
     */
    public static void drawStats(Graphics g, short[] args) {
        int hidden;
        if (args[1] != 0) {
            g.setClip(0, 0, 240, 320);
            Engine.arrowSprite.setAnimIndex(2);
            Engine.arrowSprite.drawSprite(g, 120, Engine.menuY + Engine.titleHeight);
        }
        Engine.menuY += Engine.titleHeight;
        int i = args[1];
        for (; i < 4; i++) {
            drawStatRow(g, Engine.menuY, i, 2);
            Engine.menuY += 25;
            if (Engine.menuY > 283) {
                break;
            }
        }
        if (Engine.menuY <= 283) {
            drawStatRow(g, Engine.menuY, -1, 4);
            hidden = 0;
        } else {
            g.setClip(0, 0, 240, 320);
            Engine.arrowSprite.setAnimIndex(3);
            Engine.arrowSprite.drawSprite(g, 120, Engine.menuY);
            hidden = 1 + (4 - i);
        }
        Engine.hiddenRows = hidden;
    }

    /**
     * One 22 px row in colour col with top and bottom lines in col + 1. j of -1 draws the totals
     * row, summing the first score of every row; otherwise the portrait, the text whose id is the
     * unit's getAnimTime() value (the player when there are no contestants), the score and the
     * formatted time.
     */
    public static void drawStatRow(Graphics g, int y, int j, int col) {
        g.setClip(0, 0, 240, 320);
        g.setColor(Engine.rowColors[col]);
        g.fillRect(17, y, 240 - 17 * 2, 22);
        g.setColor(Engine.rowColors[col + 1]);
        g.fillRect(17, y, 240 - 17 * 2, 1);
        g.fillRect(17, y + 22 - 1, 240 - 17 * 2, 1);
        if (j != -1) {
            Engine.drawPortrait(g, j, 20, y + 2);
            Unit unit = Engine.contestants == null ? Engine.player : Engine.contestants[j];
            Engine.drawString(g, unit.getAnimTime(), 42, y - 1, 20);
            Engine.drawString(g, 23, 42, y + 18, 68);
            Engine.drawNumber(g, Engine.scores[j][0], 220, y - 1, 24);
            Engine.drawNumber(g, Engine.formatTime(Engine.scores[j][1]), 220, y + 18, 72);
        } else {
            Engine.drawString(g, 90, 20, y + 2, 20);
            int total = 0;
            for (int k = 0; k < Engine.scores.length; k++) {
                total += Engine.scores[k][0];
            }
            Engine.drawNumber(g, total, 220, y + 18, 72);
        }
    }

    /**
     * Dialogue panel: frame, corners, scroll track and wrapped text in a 187 x 120 area.
     * textScroll is clamped to 0 .. lineCount - 120 / lineHeight with the max applied last, so
     * short text gives 0. An arrow that is not needed is hidden by painting the background colour
     * over it, sized from imageSizes; icon and title are drawn only when not negative.
     */
    public static void drawPanel(Graphics g) {

        g.setClip(10, 157, 225, 157);

        g.setColor(Engine.menuColors[0]);
        g.fillRect(12, 160, 216, 147);
        g.setColor(0xFFFFFF);

        g.fillRect(12, 163, 216, 11);
        g.setColor(0x000000);
        g.fillRect(228, 165, 4, 142);

        g.fillRect(34, 308, 194, 4);
        g.setColor(Engine.menuColors[3]);
        g.fillRect(12, 161, 216, 2);
        g.fillRect(12, 174, 216, 2);
        g.fillRect(12, 305, 216, 2);
        g.fillRect(13, 160, 3, 146);
        g.fillRect(230 - 5, 160, 2, 146);
        g.setColor(Engine.menuColors[1]);
        g.fillRect(12, 160, 216, 1);
        g.fillRect(12, 160, 1, 146);
        g.setColor(Engine.menuColors[3]);
        g.fillRect(230 - 3, 160, 1, 146);
        g.fillRect(17, 307, 211, 1);
        g.setClip(10, 157, 225, 157);

        Engine.drawCorner(g, 0, 10, 157);
        Engine.drawCorner(g, 1, 234, 157);
        Engine.drawCorner(g, 2, 10, 313);
        Engine.drawCorner(g, 3, 234, 313);

        g.setClip(10, 157, 225, 157);
        g.setColor(16777215);
        g.fillRect(215, 179, 6, 123);
        g.setColor(Engine.menuColors[0]);
        g.fillRect(215 + 2, 179 + 9, 6 - 4, 105);

        Engine.drawCorner(g, 4, 214, 179);
        Engine.drawCorner(g, 5, 214, 302);

        g.setClip(10, 157, 225, 157);
        Engine.textScroll = Math.min(Engine.textScroll, Engine.lineCount(Engine.dialogText, 187) - 120 / Engine.lineHeight());
        Engine.textScroll = Math.max(0, Engine.textScroll);
        boolean up = Engine.textScroll > 0;
        boolean down = Engine.textScroll < Engine.lineCount(Engine.dialogText, 187) - 120 / Engine.lineHeight();

        g.setColor(Engine.menuColors[3]);
        int x = Engine.imageSizes[22];
        int y = Engine.imageSizes[23];
        if (!up) {
            g.fillRect(215, 180, x - 2, y - 2);
        }
        x = Engine.imageSizes[27];
        y = Engine.imageSizes[28];
        if (!down) {
            g.fillRect(215, 303 - y, x - 2, y - 2);
        }
        if (Engine.dialogIcon >= 0) {
            g.setClip(10, 157, 224, 156);
            Engine.iconSprite.setAnimIndex(Engine.dialogIcon);
            Engine.iconSprite.drawSprite(g, 23, 168);
        }
        if (Engine.dialogTitle >= 0) {
            Engine.drawString(g, Engine.dialogTitle, 36, 162, 20);
        }
        Engine.drawWrapped(g, Engine.dialogText, 20, 179, 187, 120, Engine.textScroll, 20);
    }

    /**
     * While swing is non-zero, counts menuTimer down to 0 and scales swing to 90 * menuTimer / 450
     * keeping its sign (225 ms gives 45), setting each of four contestants' pose. Otherwise only
     * the current contestant's mount is animated.
     */
    public static void updateBars(long dt) {

        if (Engine.swing != 0) {
            Engine.menuTimer -= dt;
            if (Engine.menuTimer < 0) {
                Engine.menuTimer = 0;
            }
            int val = 90 * Engine.menuTimer / 450;
            Engine.swing = Engine.swing < 0 ? -val : val;
            if (Engine.contestants != null) {
                for (int i = 0; i < 4; i++) {
                    Engine.contestants[i].mount.setAnimIndex(Engine.poseAnims[Engine.contestants[i].param1]);
                }
                return;
            }
        } else if (Engine.contestants != null) {
            Engine.contestants[Engine.currentContestant].mount.advanceAnimation(dt);
        }
    }

    /**
     * Reads keys for the idle player when input is free. Codes 0 to 3 are single directions and 7
     * to 10 diagonals; 16 opens the pause menu and stops reading, 30 opens the agenda and 5
     * interacts. Movement runs at 22 sub-steps per second split across both axes.
     */
    public static void updatePlayer(long dt) {
        if (Engine.player.direction != 0) {
            return;
        }
        if (Engine.inputLocked || Engine.dialogActive) {
            return;
        }

        int dirX = 0;
        int dirZ = 0;

        for (int i = 0; i < Engine.keyCount; i++) {
            int val;

            if ((val = Engine.keyBuffer[i]) == 7 || val == 9 || val == 2) {
                dirX--;
            }
            if (val == 7 || val == 8 || val == 0) {
                dirZ--;
            }
            if (val == 8 || val == 10 || val == 3) {
                dirX++;
            }
            if (val == 9 || val == 10 || val == 1) {
                dirZ++;
            }

            if (val == 16) {

                Engine.openPauseMenu();

                break;
            }

            if (val == 30) {
                Engine.prepareAgenda();
                Engine.previousState = Engine.gameState;
                Engine.savedSoftKeys = Engine.softKeys;
                Engine.gameState = 10;
                Engine.resetSoftKeys();
                loadBackground();
                Engine.playSound((byte) 16);
            }
            if (val == 5) {
                Engine.interact();
                Engine.needsTaskUpdate = false;
            }
        }
        if (dirX != 0 || dirZ != 0) {
            // Time becomes steps as 22 * ms / 1000 and unused time stays in the accumulator.
            // Rounding loss in the split is given back: 3 steps on a diagonal become -1, -1 and
            // one step's time, 45 ms, is returned.
            Engine.moveAccumulator = (int) (Engine.moveAccumulator + dt);
            int speed = 22 * Engine.moveAccumulator / 1000;
            Engine.moveAccumulator -= (speed * 1000) / 22;
            int factorX = Math.abs(dirX) + Math.abs(dirZ);
            dirX = (dirX * speed) / factorX;
            dirZ = (dirZ * speed) / factorX;
            speed -= Math.abs(dirX) + Math.abs(dirZ);
            Engine.moveAccumulator += (speed * 1000) / 22;
            Engine.player.pushDirection(dirX, dirZ);
            Engine.needsTaskUpdate = true;
        }
        // If the player has left state 0 during this call, task hints are not refreshed.
        if (Engine.player.direction != 0) {
            return;
        }
        if (Engine.needsTaskUpdate) {
            assignTasks();
            Engine.needsTaskUpdate = false;
        }
    }

    /**
     * Releases the mini-game's three sprites, invalidates the whole screen and rebuilds the
     * current room.
     */
    public static void unloadLevel() {
        Engine.boardSprite.release();
        Engine.boardSprite = null;

        Engine.pieceSprite.release();
        Engine.pieceSprite = null;

        Engine.markerSprite.release();
        Engine.markerSprite = null;

        Engine.invalidate(0, 0, 240, 320);
        Engine.miniGameState = -1;

        Engine.buildRoom(Engine.roomData, Engine.roomIndex);
    }

    /**
     * Picks a free cell of the 3 x 3 board, scanning from a random start and wrapping; pick 7 is x
     * 2, y 1, read as board[1][2]. Returns -1 when no cell is 0.
     */
    public static int pickRandomFree() {

        int num = Math.abs(Engine.random.nextInt() % (3 * 3));

        for (int i = 0; i < (3 * 3); i++) {

            int pick = (num + i) % (3 * 3);
            int x = pick / 3;
            int y = pick % 3;

            int elected = Engine.board[y][x];
            if (elected == 0) {
                return pick;
            }
        }
        return -1;
    }

    /**
     * In menus time stands still (dt 0) except in modes 10 to 12; outside menus a non-zero dt with
     * free input drives the player, the character schedules and the cursor. The scene updates on
     * every call, and in state 6 effects and scrolling follow. Returns the dt used.
     */
    public static long updateWorld(long dt) {
        if (Engine.inMenu) {
            Engine.updateMenuState(dt);
            if (Engine.menuMode != 11 && Engine.menuMode != 10 && Engine.menuMode != 12) {
                dt = 0;
            }
        } else if (dt != 0) {
            if (!Engine.inputLocked) {
                updatePlayer(dt);
                updateCamera();
                tickCursor(dt);
            }
        }
        Engine.updateScene(dt);
        if (Engine.gameState == 6) {
            Engine.updateEffects(dt);
            Engine.scrollView();
        }
        return dt;
    }

    /**
     * Takes the first free slot below maxActors and returns its index plus one, so 0 never names
     * an actor; -1 when full. maxActorIndex tracks the highest slot ever used.
     */
    public static short registerActor(Unit u) {
        short count = -1;
        short i = -1;
        while (count == -1) {
            if (++i == Engine.maxActors) {
                return -1;
            }
            if (!Engine.actorSlotUsed[i]) {
                count = i;
            }
        }

        Engine.actorSlotUsed[count] = true;
        Engine.actors[count] = u;

        if (count > Engine.maxActorIndex) {
            Engine.maxActorIndex = count;
        }

        count++;
        return count;
    }

    /**
     * Chooses a spawn cell; once the attempt counter passes 5 the mini-game ends with no target. n
     * in 0..11 is walked through columnRanges entries {first row, row count} until it fits.
     * Example: ranges {0, 4}, {1, 3} and n 5 give column 1, row 2, at x 168 and y 177. The counts
     * must cover 12.
     */
    public static boolean pickSpawnPoint() {
        Engine.spawnAttempts++;
        if (Engine.spawnAttempts > 5) {
            Engine.targetCol = -1;
            Engine.targetRow = -1;
            Engine.endMiniGame();
            return false;
        } else {
            int n = Engine.random.nextInt() % 12;

            if (n < 0) {
                n += 12;
            }

            int num = n;
            int col = 0;
            int row = -1;

            while (row < 0) {
                int t = Engine.columnRanges[col][0];
                int u = Engine.columnRanges[col][1];

                if (num < u) {
                    row = t + num;
                } else {
                    num -= u;
                    col++;
                }
            }
            Engine.spawnX = 24 + (4 - col) * 48;
            Engine.spawnY = 145 + (3 - row) * 32;
            return true;
        }
    }

    /**
     * Loads a level in a fixed order: tiles, objects, room, actors, level, characters, dialogues,
     * inventory, intro and HUD, adding 55 progress units itself, plus 10 on resume. Resuming
     * restores the save and enters the saved room from the start room; a new game starts cutscene
     * 0.
     */
    public static void startGame(boolean resume) {
        Engine.resetInput();
        Engine.stopMusic();
        Engine.beginBatch();
        Engine.clearTexts();
        Engine.freeImages();
        Engine.loadLevelData(3 + Engine.level);
        Engine.initProgress(0, 9, 0);
        Engine.frameCounter = 0;
        Engine.loadTiles();

        Engine.addLoadProgress(5);
        Engine.loadObjects();

        Engine.addLoadProgress(5);
        Engine.buildRoom(Engine.roomData, Engine.roomIndex);
        Engine.initRooms();
        Engine.addLoadProgress(5);
        Engine.random = new Random();
        Engine.initActors();
        Engine.gameOver = false;
        Engine.loadLevel(Engine.level);
        Engine.addLoadProgress(5);
        Engine.currentRoom = -1;
        Engine.initNpcs();
        Engine.addLoadProgress(25);
        Engine.initDialogs();
        Engine.dialogStep = 0;
        Engine.initInventory();
        Engine.addLoadProgress(5);
        Engine.restoreFlag = false;
        Engine.loadIntro();
        Engine.initHud();
        if (Engine.loadingSprite == null) {
            Engine.loadingSprite = Engine.createSprite(28);
            Engine.loadingSprite.setAnimIndex(1);
            Engine.loadingSprite.activate();
        }
        Engine.inMenu = false;
        Engine.hudVisible = true;
        Engine.soundOn = true;
        Engine.hudDirty = false;
        Engine.questFlags = new boolean[8];
        Engine.levelFlags = new boolean[4];
        Engine.setHighlighted((Unit) null);
        Engine.hideActionHint();

        Engine.addLoadProgress(5);
        if (resume) {
            Engine.loadSave(Engine.level);
            if (Engine.restoreFlag) {
                Engine.player.playFrame(1);
            }
            Engine.addLoadProgress(10);
            // currentRoom holds the saved room here; it is swapped for the start room so
            // changeRoom moves from there to the saved one.
            int last = Engine.currentRoom;
            Engine.currentRoom = Engine.startRoom;
            Engine.changeRoom(last);

            Engine.centerView(4, 4, 0L);

            Engine.updateScene(0L);
            Engine.scrollView();
            Engine.finishLoading();
            Engine.gameState = 6;
        } else {
            Engine.finishLoading();
            startGame(0);
        }
        Engine.requestRepaint();
    }

    /**
     * Runs the room schedule for the idle ones among the eight characters not controlled by the
     * player. A character wanted in the current room but absent enters while fewer than two are
     * present; one present and wanted here picks an activity; one present but wanted elsewhere
     * walks to a door leading there.
     */
    public static void updateCamera() {
        Unit unit = null;
        for (int i = 0; i < 8; i++) {
            Unit u = Engine.npcs[i];
            if (!u.playerControlled) {
                if (!u.isBusy()) {
                    byte wantedRoom = Engine.roomOf(u.param1);
                    if (wantedRoom == Engine.currentRoom || u.targetSlot != Engine.currentRoom) {
                        if (wantedRoom == Engine.currentRoom && u.targetSlot != Engine.currentRoom) {
                            int free = 0;
                            for (int j = 0; j < 8; j++) {
                                if (Engine.npcs[j].targetSlot == Engine.currentRoom) {
                                    free++;
                                }
                            }
                            if (free < 2) {
                                u.setWaiting(false, -2);
                            }
                        } else if (u.targetSlot == Engine.currentRoom) {

                            // n in 0..99 picks the first entry of the character's threshold row
                            // that is at least n, and such an entry must exist.
                            int n = Engine.random.nextInt() % 100;

                            if (n < 0) {
                                n = -n;
                            }

                            int roll = 0;
                            int value = -1;
                            while (value == -1) {
                                if (Engine.npcSchedule[u.param1 * 2][roll] >= n) {
                                    value = roll;
                                } else {
                                    roll++;
                                }
                            }

                            int index = value;
                            boolean completed = false;

                            while (!completed) {
                                int option = Engine.npcSchedule[2 * u.param1 + 1][index];

                                // Option -42 waits 7 to 9 seconds, -41 does nothing, -40 walks to
                                // a random walkable tile, and any other value approaches the first
                                // actor of that kind; when none exists the previous option is
                                // tried, and below index 0 the character waits.
                                if (option == -42) {
                                    int timer = Math.abs(Engine.random.nextInt() % 3) + 7;
                                    u.setCountdown(timer * 1000);
                                    completed = true;
                                } else if (option == -41) {
                                    completed = true;
                                } else if (option == -40) {
                                    while (!completed) {
                                        int x = Engine.random.nextInt() % Engine.mapWidth;
                                        int y = Engine.random.nextInt() % Engine.mapHeight;
                                        // Negative remainders are clamped to 0.
                                        x = x < 0 ? 0 : x;
                                        y = y < 0 ? 0 : y;
                                        if (isWalkable(x, y)) {

                                            try {
                                                u.moveToTile(x, y);
                                            } catch (Exception e) {
                                            }
                                            completed = true;
                                        }
                                    }
                                } else {
                                    int[] targets = Engine.actorsOfKind(option);

                                    if (targets != null && targets.length != 0) {
                                        unit = Engine.actorById(targets[0]);
                                        try {
                                            u.attachTo(unit);
                                        } catch (Exception e) {
                                        }
                                        completed = true;
                                    }
                                }

                                if (!completed) {
                                    index--;
                                    if (index < 0) {
                                        int seconds = Math.abs(Engine.random.nextInt() % 3) + 7;
                                        u.setCountdown(seconds * 1000);
                                        completed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // A door's delay holds its destination room.
                        int[] targets = Engine.actorsOfCategory(2);
                        if (targets != null) {
                            int k = 0;
                            while (k < targets.length) {
                                unit = Engine.actorById(targets[k]);
                                if (wantedRoom == unit.delay) {
                                    k = targets.length;
                                }
                                k++;
                            }
                            // no door leads to the wanted room: fall back to the first one
                            if (k == targets.length) {
                                unit = Engine.actorById(targets[0]);
                            }
                            u.attachTo(unit);
                        }
                    }
                }
            }
        }
    }
}
