/*
 * Pooled game actor that doubles as an animated sprite. A sprite instance holds per-type frame
 * data, loaded images and a list of visible parts. A map actor holds a grid cell, a sub-cell
 * offset from 0 to 9 on each axis, a walk path and an interaction state, and draws itself through
 * another Character kept in visual. Each tick, update goes to updateState for scripted actors or
 * updateMovement otherwise: time becomes steps, stepPath shifts the offset and crosses cells, and
 * advancePath turns the visual at each cell centre. Static helpers at the end load image records,
 * pack data and the map table, and read or write saved state in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Character extends Node
{
  public int    typeId;     // type id
  public short  slotId;    // map slot id

  public short[] bounds;   // frame bounds
  /**
   * Indexed by the image number stored in each frame part; filled by buildImages through
   * loadImages and dropped on release.
   */
  private Image[] images;  // frame images

  public boolean moving;   // is walking
  public int     moveTimer;
  public int     frameTime;   // animation time, also position in the walk path
  private int    frameIndex;  // current animation frame
  private int    animSet;    // current animation group

  public byte cellX;     // grid x position
  public byte cellY;     // grid y position

  public int state;      // current state

  private int animIndex;  // current direction
  /**
   * Holds different lists by role: on a sprite, the part indices to draw, built by refreshPath; on
   * an actor, direction codes 0 (-x), 1 (-y), 2 (+y), 3 (+x) walked in order; for a kind 4 target,
   * script data.
   */
  public byte[] path;    // current walk path
  /**
   * Current frame of the current animation: byte 0 is its duration in tens of milliseconds, then
   * one triple of image index, x offset and y offset per part.
   */
  private byte[] frameData;
  public short speed;    // current speed
  public byte kind;      // action type id
  
  public int moveDir;        
  /**
   * Number of valid entries in allowedIds on a sprite; on an actor it is also the second index
   * into actionTable, actionData and scriptPaths, and a value of -1 stops setPosition and moveBy
   * from updating the map.
   */
  public byte allowedCount;              
  private byte[] allowedIds;  
  public byte actionParamA;     
  public byte actionParamB;   
  public byte actionParamE;   
  public byte actionParamC;
  
  public byte lastSlot;        
  public byte actionParamD;                 
  /**
   * Animation bits: 4 lets frames advance, 8 stops them after one pass, 0x20 is set by
   * startAnim(true), and drawFrame clears 2 on every call.
   */
  public int flags;
  
  public Character target; 
  
  /**
   * Sprite drawn for this actor; replaced by loadSpritePath, released by releaseVisual or stop,
   * and turned by setChildFrame.
   */
  public Character visual;          
  public byte pendingFlag;

  public boolean controlled;

  /**
   * Kept in 0..9 by updateOffsets; 5 is the cell centre, where path steps change direction.
   */
  public byte offsetX;
  public byte offsetY;
  public boolean scripted;
  public byte actionParamF;
  /**
   * stats[0] is read as health, and addHealth clamps it between stats[3] and stats[4].
   */
  public int[] stats;


  private void clearImages()
  {
    images = null;
  }

  public Node createInstance()
  {
    return new Character();
  }

  public Character()
  {
    bounds = new short[4];
    // The first instance allocates the 20-entry type tables and fills the sprite tables once;
    // animations are loaded per type later, by create.
    if(GameData.spriteTables == null)
    {
      GameData.spriteTables = new byte[20][][];
      GameData.animations = new byte[20][][][];
      
      GameData.loadSpriteTables();
    }
    
  }

  /**
   * Copies only width and height from entry 0 of the current animation; drawFrame fills in left
   * and top when it draws.
   */
  private void loadFrameBounds()
  {
    byte[] frame_bounds =
      GameData.animations[typeId][(animSet * 4) + animIndex][0];

    bounds[2] = (short)(frame_bounds[2] & 0xff);
    bounds[3] = (short)(frame_bounds[3] & 0xff);
  }

  /**
   * Works out which image ids the chosen sprite tables need, then loads them. Each table holds,
   * after its first byte, pairs of (image record, cell), and ids run across tables in order, so a
   * table's first id is the sum of pairs in all earlier tables: with tables of length 5 and 3,
   * table 0 gives ids 0 and 1 and table 1 gives id 2. Ids not reached stay -1 and loadImages skips
   * them.
   */
  private void buildImages(byte[] actions, short[] data)
  {
		int i;
		int j;

		images =
	      new Image[GameData.imageCounts[(byte) typeId] & 0xff];

	    short[] images_ids = new short[GameData.imageCounts[(byte) typeId] & 0xff];
	    
	    
	    short[] palette_ids = new short[GameData.imageCounts[(byte) typeId] & 0xff];
	    short[][] sprite_details =
	      new short[GameData.imageCounts[(byte) typeId] & 0xff][4];

	    for(int k = 0; k < (GameData.imageCounts[(byte) typeId] & 0xff); k++)
	    {
	      images_ids[k] = -1;
	      palette_ids[k] = -1;
	    }

	    // With no actions every table from 1 to length-1 is used; for four tables that is {1, 2,
	    // 3}.
	    if(actions == null)
	    {
	      actions = new byte[GameData.spriteTables[(byte) typeId].length - 1];
	      for(i = 0; i < actions.length; i++)
	        actions[i] = (byte)i;
	      for(i = 0; i < actions.length; i++)
	        actions[i] += 1;
	    }

	    // The extra pass, with i equal to actions.length, reads table 0, so its images are loaded
	    // whatever actions lists.
	    for(i = 0; i < actions.length + 1; i++)
	    {
	      int tableIndex = 0;

	      if(i != actions.length)
	        tableIndex = actions[i];

	      int count = 0;
	      for(j = 0; j < tableIndex; j++)
	        count += (GameData.spriteTables[(byte)typeId][j].length - 1) / 2;

	      for(j = 1; j < GameData.spriteTables[(byte)typeId][tableIndex].length - 1; j += 2)
	      {
	        images_ids[count] = (short)count;
	        palette_ids[count] = (short)count;

	        sprite_details[count][0] = (short)
	          (GameData.spriteTables[(byte)typeId][tableIndex][j] & 0xff);

	        sprite_details[count][1] = (short)
	          (GameData.spriteTables[(byte)typeId][tableIndex][j + 1] & 0xff);

	        // 255 in both palette slots tells loadImages to build no palette of its own for this
	        // image.
	        sprite_details[count][2] = (short) (255);
	        sprite_details[count][3] = (short) (255);


	        count++;
	      }
	    }

	    loadImages((byte)typeId, images,
	      images_ids, sprite_details, (byte)-1, data);

  }

  /**
   * Takes an instance from the pool and resets its animation state; typeId -1 gives null.
   * allowedIds gets one slot per table after table 0, so actions must not be longer than that.
   * setAllowed comes after allowedIds is allocated and the type's animations are loaded, because
   * refreshPath reads both.
   */
  public static Character create(int typeId, byte[] actions, short[] data)
  {
    Character result;

    if(typeId == -1)
      return(null);

    result = (Character)GameData.characterPool.obtain();
    result.typeId = (short)typeId;
    result.animSet = 0;
    result.animIndex = 0;
    result.frameTime = 0;
    result.frameIndex = 0;
    result.flags = 0;

    if(GameData.animations[typeId] == null)
      GameData.loadAnimations(typeId);

    result.buildImages(actions, data);

    
    if(GameData.spriteTables[typeId].length == 0)
      result.allowedIds = new byte[0];
    else
      result.allowedIds = new byte[GameData.spriteTables[typeId].length - 1];


    result.setAllowed(actions);

      result.loadFrameBounds();

    
    return(result);
  }

  public final void release()
  {
    GameData.characterPool.free(this);
    clearImages();
  }


  /**
   * Adds elapsed ms to frameTime and steps through as many frames as it covers, carrying the
   * remainder; returns whether the frame changed. With every duration byte 12 (120 ms) and
   * frameTime 250, two frames pass and 10 ms remain. On wrapping past the last frame, at index
   * length-2, a play-once animation clears bits 4 and 8 and its time, so it rests on frame 0 and
   * further calls return false.
   */
  public final boolean advanceFrames(long ms)
  {
    // check walking and need animating (0x04 animating, 0x08 play once)

    if((flags & 4) == 0)
      return(false);

    // increment animation time etc

    frameTime += ms;

    int animLength = (frameData[0] & 0xff) * 10;

    boolean changedFrame = false;

    while(frameTime > animLength)
    {
      changedFrame = true;

      frameIndex++;


      frameTime -= animLength;

      byte[][] animation = GameData.animations[typeId][(animSet * 4) + animIndex];

      if(frameIndex == animation.length - 2)
      {
        if((flags & 8) != 0)
        {
          flags &= ~0x0c;
          frameTime = 0;
        }

        frameIndex = 0;
      }


      frameData = animation[2 + frameIndex];


      animLength = (frameData[0] & 0xff) * 10;
    }

    return(changedFrame);
  }

  

  
  
  
  /**
   * Places the frame box at the animation's offset from x, y. Drawing is skipped when the box lies
   * wholly left of or above 0, or at or past x 176 or y 208. Otherwise each part listed in path is
   * drawn: part p reads its triple at frameData[p*3+1], so part 2 uses bytes 7, 8 and 9, and image
   * index 0xff hides the part in this frame. Parts are placed from x, y, not from the box.
   */
  public final void drawFrame(Graphics g, int x, int y)
  {
    byte[][] animation;
    int index;

    index = (animSet * 4) + animIndex;
    animation = GameData.animations[typeId][index];
    bounds[2] = (short)(animation[0][2] & 0xff);
    bounds[3] = (short)(animation[0][3] & 0xff);

    (index) = animation[0][0] + x;
    int bounds_y = animation[0][1] + y;

    flags &= ~2;

    if((index + bounds[2] <= 0) || (bounds_y + bounds[3] <= 0) ||
      (index >= 176) || (bounds_y >= 208))
      return;

    // Left and top are stored only when the box is visible, so drawOverlay reads the last drawn
    // position.
    bounds[0] = (short)index;
    bounds[1] = (short)bounds_y;

    for(int i = 0; i < path.length; i++)
    {
      int diff = (path[i] * 3) + 1;

      int image_index = (frameData[diff] & 0xff);

      if(image_index != 0xff)
        g.drawImage(images[image_index],
          x + (frameData[diff + 1]),
          y + (frameData[diff + 2]), Graphics.LEFT | Graphics.TOP);
    }
  }

  public final boolean isActive()
  {
    return((flags & 4) != 0);
  }

  /**
   * Changes direction without resetting time or frame, then rebuilds frameData and the part list
   * for the new animation.
   */
  public final void setAnimIndex(int index)
  {
    this.animIndex = (byte)index;
    refreshPath();
  }

  /**
   * Restarts at frame 0 so that frameData is taken from the new group's frames.
   */
  public final void setAnimGroup(int group)
  {
    this.animSet = (byte)group;
    this.frameIndex = 0;
    this.frameTime = 0;
    refreshPath();
  }

  /**
   * Splits a combined number into group and direction, four directions per group: frame 6 gives
   * group 1, direction 2. animIndex is set before setAnimGroup so that its refreshPath sees both
   * new values.
   */
  public final void setFrame(int frame)
  {
    int group = frame / 4;
    this.animIndex = (byte)(frame % 4);
    setAnimGroup(group);
    loadFrameBounds();
  }


  /**
   * Plays the current animation once from frame 0; advanceFrames clears the bits at its end, which
   * isActive then reports.
   */
  public final void startAnim(boolean setDefault)
  {
    flags |= 0x0c;

    if(setDefault)
      flags |= 0x20;

    frameIndex = 0;
    frameTime = 0;
  }

  /**
   * Loops the current animation from frame 0; clearing bit 8 keeps advanceFrames from stopping it.
   */
  public final void activate()
  {
    flags |= 4;
    flags &= ~8;

    frameTime = 0;
    frameIndex = 0;
  }

  /**
   * Replaces the allowed ids with allow, or with none for null, then rebuilds the part list.
   */
  public final void setAllowed(byte[] allow)
  {
    if(allow == null)
      allowedCount = 0;
    else
    {
      allowedCount = (byte)allow.length;
      for(int k = 0; k < allowedCount; k++)
        allowedIds[k] = allow[k];
    }

    refreshPath();
  }

  

  /**
   * Adds one id if absent and rebuilds the part list; allowedCount must be below allowedIds.length
   * for the append.
   */
  public final void allow(int id)
  {
    id &= 0xff;

    for(int k = 0; k < allowedCount; k++)
    {
      if(allowedIds[k] == id)
        return;
    }

    allowedIds[allowedCount] = (byte)id;
    allowedCount++;

    refreshPath();
  }

  /**
   * Entry 1 of the animation gives each part a gate id: 0 draws the part always, any other value
   * draws it only when that id is allowed. With gates {0, 3, 5} and allowed {5}, path becomes {0,
   * 2}. frameData is also reloaded for the current frame.
   */
  private void refreshPath()
  {
    frameData = GameData.animations[typeId][
      (animSet * 4) + animIndex][2 + frameIndex];

    byte[] zp = GameData.animations[typeId][(animSet * 4) + animIndex][1];

    byte[] p = new byte[zp.length];
    int count = 0;

    for(byte k = 0; k < zp.length; k++)
    {
      if(zp[k] == 0)
      {
        p[count++] = k;
      }
      else
        for(int j = 0; j < allowedCount; j++)
        {

          if(zp[k] == allowedIds[j])
          {
            p[count++] = k;
            // Ends the inner loop at the first match, so each part is listed once.
            j = allowedCount;
          }
        }
    }

    path = new byte[count];

    System.arraycopy(p, 0, path, 0, count);
  }


  /**
   * Instances made here carry moveDir -1, which create uses to choose how new nodes are built.
   */
  public Character(int unused)
  {
	  super();
    this.moveDir = -1;
  }
  
  public final Node newBlank()
  {
    return new Character(0);
  }

  /**
   * Instances from the no-argument constructor give a new one through createInstance; those marked
   * with -1 give another marked one through newBlank.
   */
  public Node create()
  {
    if(this.moveDir != -1)
      return createInstance();

    return newBlank();
  }
  

  /**
   * Returns the visual to the pool and drops the reference, so it cannot be released twice.
   */
  public void releaseVisual()
  {
    if(this.visual != null)
    {
      this.visual.release();
      this.visual = null;
    }
  }
  
  public void updateOffsets()
  {
    offsetX = this.adjustOffset(offsetX, 1, 0);
    offsetY = this.adjustOffset(offsetY, 0, 1);
  }
  
  
  /**
   * Turns each 10 below 0, or at or above 10, into one cell move along the given axis. Offset -3
   * becomes 7 with the cell one step back, and 12 becomes 2 with the cell one step on. If that
   * neighbour is not walkable, the offset is pinned to 0 or 9 and the cell stays.
   */
  public byte adjustOffset(int testOffset,
    int directionOffsetX, int directionOffsetY)
  {
    byte offset;
    offset = (byte)testOffset;

    while(offset < 0)
    {
      offset += 10;

      if(!GameData.isWalkable(cellX - directionOffsetX,
        cellY - directionOffsetY))
      {
        offset = 0;
        break;
      }

      moveBy(-directionOffsetX, -directionOffsetY);
    }

    while(offset >= 10)
    {
      offset -= 10;
      if(!GameData.isWalkable(cellX + directionOffsetX,
        cellY + directionOffsetY))
      {
        offset = 9;
        break;
      }

      moveBy(directionOffsetX, directionOffsetY);
    }

    return(offset);
  }
  
  
  /**
   * Moves up to 5 offset units in the direction of the path entry at index frameTime. Both
   * stepPath calls return the step value they were given, which starts at 0, so steps ends at 0
   * and the body runs once per call. When blocked moves have added 10 or more to animSet, the
   * actor gives up through randomizeWait.
   */
  public void moveAlongPath(int steps)
  {

    int subStepX = 0;
    int subStepY = 0;

    if(steps > 5) 
      steps = 5;

    // Cleared first, so the blocked cell seen afterwards comes only from this call.
    GameData.blockedX = 0;
    GameData.blockedY = 0;
   
  
    while(steps != 0 && this.path != null)
    {
      byte pathStep = path[frameTime];
      
      // Codes 0 and 3 move on x, codes 1 and 2 on y; the other axis keeps 0, so its stepPath call
      // returns at once.
      switch(pathStep)
      {
        case 0:
          subStepX = -steps;
          break;
        case 1:
          subStepY = -steps;
          break;
        case 2:
          subStepY = steps;
          break;
        case 3:
          subStepX = steps;
          break;
        default:
      }

      
      int[] stepAndOffsetX =
        stepPath(offsetX, subStepX, 1, 0, steps, 0);

      this.offsetX = (byte)stepAndOffsetX[1];

      int[] stepAndOffsetY =
        stepPath(offsetY, subStepY, 0, 1, steps, stepAndOffsetX[0]);

      steps = stepAndOffsetY[0];

      this.offsetY = (byte)stepAndOffsetY[1];
    }

    
    if(animSet >= 10)
    {
      randomizeWait();
      this.animSet = 0;
    }
  }

  /**
   * Applies subTime to one axis offset and returns {frameStep unchanged, new offset}. Leaving the
   * cell moves to the neighbour if it is walkable, entering at the far edge (9 or 0) and clearing
   * animSet. Otherwise the offset stays, animSet grows by steps and the blocked cell goes to
   * GameData. Crossing the centre snaps to 5 and takes the next path entry. At 3 units from the
   * centre along +x: 5 to 8, then 8 leaves for the next cell at 0, then 0 to 3, then 3 to 6 snaps
   * to 5.
   */
  public int[] stepPath(int frameOffset, int subTime,
    int directionOffsetX, int directionOffsetY,
    int steps, int frameStep)
  {
    int[] return_values = new int[2];
    
    // 0 - passed-through step value
    // 1 - new offset

    return_values[0] = frameStep;
    return_values[1] = frameOffset;

    if(subTime == 0)
      return(return_values);

    if((frameOffset + subTime) < 0)
    {
      if((GameData.isWalkable(cellX - directionOffsetX,
        cellY - directionOffsetY)))
      {
        moveBy(-directionOffsetX, -directionOffsetY);

        return_values[1] = 9;

        this.animSet = 0;

      }
      else
      {
        this.animSet += steps;

        GameData.blockedX = cellX - directionOffsetX;
        GameData.blockedY = cellY - directionOffsetY;

      }

      return(return_values);
    }


    if((frameOffset + subTime) >= 10)
    {
      if((GameData.isWalkable(cellX + directionOffsetX,
        cellY + directionOffsetY)))
      {
        moveBy(directionOffsetX, directionOffsetY);

        return_values[1] = 0;

        this.animSet = 0;

      }
      else
      {
        this.animSet += steps;

        GameData.blockedX = cellX + directionOffsetX;
        GameData.blockedY = cellY + directionOffsetY;
      }

      return(return_values);
    }

    int newOffset = frameOffset + subTime;

    // Only strict crossings snap, so a move starting exactly at 5 takes the nudge branch and can
    // leave the centre.
    if(frameOffset > 5 && newOffset <= 5)
    {
      return_values[1] = 5;

      advancePath();

      return(return_values);
    }
    else if(frameOffset < 5 && newOffset >= 5)
    {
      return_values[1] = 5;

      advancePath();

      return(return_values);
    }
    else
    {
      // Only one direction offset is 1, so this moves one axis; nudgeOffset may also normalise the
      // offset, and the value is read back after that.
      this.nudgeOffset(directionOffsetX * subTime,
        directionOffsetY * subTime);
      
      return_values[1] = (directionOffsetX * offsetX);
      return_values[1] += (directionOffsetY * offsetY);
    }
    
    return(return_values);
  }
  
  /**
   * Moves to the next path entry and turns the visual toward it; past the last entry the walk ends
   * with path null and moving false.
   */
  public void advancePath()
  {
    this.frameTime ++;

    if(this.path.length == this.frameTime)
    {
      this.path = null;
      this.moving = false;
    }
    else
    {
      
      this.setChildFrame(path[frameTime]);
    }
  }
  
  /**
   * Builds the direction list from start to end on a 10 by 10 grid. The trace-back needs the flood
   * fill to leave the start at 21 and each reachable cell one below its neighbour nearer the
   * start; 0 means unreachable and gives an empty path. An end cell of 18 is 3 steps away, so 3
   * entries are filled, from the last back to the first.
   */
  public byte[] findPath(int start_x, int start_y, int end_x, int end_y)
  {
    int path_index = 0;
    byte frame = 0;
    byte[][] frames;
    byte step_index;
    byte[] newPath;

    end_x -= frame;
    end_y -= frame;

    frames = new byte[10][10];
    GameData.floodFill(slotId, pendingFlag,
      start_x, start_y, 21, frames, frame, frame,
      start_x, start_y, 0, false, false);

    frames[start_x][start_y] = 21;

    if(frames[end_x][end_y] == 0)
    {
      return(new byte[0]);
    }
    
    // find shortest path back to
    // starting cell

    step_index = (byte)(20 - frames[end_x][end_y]);
    newPath = new byte[step_index + 1];

    for(step_index = (byte)(20 - frames[end_x][end_y]);
      (step_index >= 0) && (frames[end_x][end_y] != 0);
      step_index --)
    {
      byte cellValue = frames[end_x][end_y];

      // A neighbour one higher lies one step nearer the start, so the move from it into this cell
      // is stored: from x-1 it is +x (3), from x+1 it is -x (0), from y-1 it is +y (2), from y+1
      // it is -y (1).
      if((end_x != 0) && (cellValue ==
        frames[end_x - 1][end_y] - 1))
      {
        newPath[step_index] = 3;
        end_x --;
      }
      else if((end_x != 9) && (cellValue ==
        frames[end_x + 1][end_y] - 1))
      {
        newPath[step_index] = 0;
        end_x ++;
      }
      else if((end_y != 0) && (cellValue ==
        frames[end_x][end_y - 1] - 1))
      {
        newPath[step_index] = 2;
        end_y --;
      }
      else if((end_y != 9) && (cellValue ==
        frames[end_x][end_y + 1] - 1))
      {
        newPath[step_index] = 1;
        end_y ++;
      }
    }

    // When off centre on x, a first move toward the centre is prepended, but only if it goes the
    // same way as the path's first horizontal move or the path has none. With offsetX 3 and path
    // {2, 3} the result is {3, 2, 3}.
    byte previous_ft = -1;
    
    if(offsetX != 5)
    {
      byte list_ft = -1;
      byte list_index = 0;

      while((list_index < newPath.length) && 
        (list_ft != 3) && (list_ft != 0))
      {
        list_ft = newPath[list_index];
        list_index ++;
      }

      if(list_ft == 3)
      {
        if(offsetX < 5)
          previous_ft = 3;
      }
      else if(list_ft == 0)
      {
        if(offsetX > 5)
          previous_ft = 0;
      }
      else 
      {
        if(offsetX < 5)
          previous_ft = 3;
        else if(offsetX > 5)
          previous_ft = 0;
      }

      if(previous_ft != -1)
      {
        byte[] movePath = new byte[newPath.length + 1];

        list_index = 0;

        while(list_index < newPath.length)
        {
          movePath[list_index + 1] = newPath[list_index];
          list_index ++;
        }

        movePath[0] = previous_ft;

        newPath = movePath;
      }
    }

    // Same for y; because it is prepended after the x step, a y centring move runs first.
    previous_ft = -1;

    if(offsetY != 5)
    {
      byte list_ft = -1;
      byte list_index = 0;

      while((list_index < newPath.length) && 
        (list_ft != 2) && (list_ft != 1))
      {
        list_ft = newPath[list_index];
        list_index ++;
      }

      if(list_ft == 2)
      {
        if(offsetY < 5)
          previous_ft = 2;
      }
      else if(list_ft == 1)
      {
        if(offsetY > 5)
          previous_ft = 1;
      }
      else 
      {
        if(offsetY < 5)
          previous_ft = 2;
        else if(offsetY > 5)
          previous_ft = 1;
      }

      if(previous_ft != -1)
      {
        byte[] movePath = new byte[newPath.length + 1];

        list_index = 0;

        while(list_index < newPath.length)
        {
          movePath[list_index + 1] = newPath[list_index];
          list_index ++;
        }

        movePath[0] = previous_ft;

        newPath = movePath;
      }
    }

    return(newPath);
  }
  
  
  
  
  /**
   * Advances the visual's animation and turns time into whole steps at speed steps per second,
   * keeping the unused time. At speed 15 and 100 ms, steps is 1 and 1000/15 = 66 ms is used,
   * leaving 34. The cell is marked for redraw when the frame or the position changed.
   */
  public boolean updateMovement(long ms)
  {
    int steps;

    boolean changed_frame = false;
    if(this.visual != null)
    	changed_frame = this.visual.advanceFrames(ms);

    if(this.moving && this.speed != 0)
    {
      int speed = this.speed;
      moveTimer += ms;

      // get steps to walk
      steps = (speed * (moveTimer)) / 1000;
      
      // calculate new time
      moveTimer -= (steps * 1000) / this.speed;

      // for slow movement steps may be zero
      if(steps != 0)
      {
        moveAlongPath(steps);

        changed_frame = true;
      }
    }

    
    if(changed_frame)
      syncMap();

    return(changed_frame);
  }

  
  
  /**
   * Converts the offsets to pixels, x from their difference and y from their sum: x = 12 +
   * 12*offsetX/10 - 12*offsetY/10, y = 6*offsetX/10 + 6*offsetY/10, so the centre 5, 5 gives 12,
   * 6. The overlay comes last so it reads the visual's freshly stored bounds.
   */
  public void paintWithVisual(Graphics g, int x, int y)
  {
    int tileX, tileY;

    if(this.visual != null)
    {
      tileX = 12 * 1;
      tileX += 12 * offsetX / 10;
      tileX -= 12 * offsetY / 10;
      tileY =
        (6 * offsetX / 10) +
        (6 * offsetY / 10) + 0;

      x += tileX;
      y += tileY;

      this.visual.drawFrame(g, x, y);
    }
    
    drawOverlay(g, x, y);
  }
  
  /**
   * The map entry moves before the cell fields change, because moveOnMap takes both the old and
   * the new coordinates.
   */
  public void setPosition(int x, int y)
  {
    if(this.allowedCount != -1)
      GameData.moveOnMap(this.slotId, (short)this.cellX, (short)this.cellY,
        (short)x, (short)y);

    this.cellX = (byte)x;
    this.cellY = (byte)y;
    syncMap();
  }
  
  public void setOffset(int x, int y)
  {
    this.offsetX = (byte)x;
    this.offsetY = (byte)y;
    syncMap();
  }
  
  /**
   * Relative form of setPosition; a zero move does nothing, not even a redraw mark.
   */
  public void moveBy(int x, int y)
  {
    if((x != 0) || (y != 0))
    {
      if(this.allowedCount != -1)
        GameData.moveOnMap(this.slotId, (short)this.cellX,
          (short)this.cellY, (short)(this.cellX + x), (short)(this.cellY + y));

      this.cellX += x;
      this.cellY += y;
      syncMap();
    }
  }
  

  /**
   * Adds to the offsets and then normalises them, which may carry the actor into a neighbouring
   * cell.
   */
  public void nudgeOffset(int dx, int dy)
  {
    if((dx != 0) || (dy != 0))
    {
      this.offsetX += (byte)dx;
      this.offsetY += (byte)dy;
      updateOffsets();
      syncMap();
    }
  }
  
  /**
   * Direction codes double as visual animation indices, so the sprite faces the way of the path
   * entry.
   */
  public void setChildFrame(byte newdir)
  {
    if(this.visual != null)
      this.visual.setAnimIndex(newdir);
    syncMap();
  }
  

  
  public void syncMap()
  {
    GameData.markDirty(cellX, cellY, false);
  }
  
  
  /**
   * Reads table[kind][allowedCount]: details[0] is the sprite type and details[1] the profile
   * count; each profile follows as a length and that many ids, then a colour count and high/low
   * byte pairs. The chosen profile's ids are copied without duplicates, keeping their order, so
   * {4, 7, 4} gives {4, 7}. The old visual is released before a new one is created from these ids
   * and colours.
   */
  public void loadSpritePath(short[][][] table, int profile_id)
  {

    short[] details;
    byte[] links;
    byte[] lpath;
    short[] colours;

    int offset = 0;
    int data_index = 1;
    short total = 0;

    details = table[kind][allowedCount];

    for(int k = 0; k < details[1]; k ++)
    {
      data_index ++;

      if(profile_id == k)
        offset = data_index;

      total += details[data_index];
      data_index += details[data_index];
    }

    data_index ++;

    links = new byte[total];
    int array_index = 0;
    int link_count = details[offset];
    offset ++;

    for(int k = 0; k < link_count; k ++)
    {
      boolean found = false;

      for(int j = 0;j < array_index; j++)
      {
        if(details[offset] == links[j])
        {
          found = true;
          j = array_index;
        }
      }

      if(!found)
      {
        links[array_index] = (byte)details[offset];
        array_index ++;
      }

      offset ++;
    }

    lpath = new byte[array_index];

    System.arraycopy(links, 0, lpath, 0, array_index);

    colours = new short[details[data_index]];

    for(int colour_index = 0; colour_index <
      details[data_index]; colour_index ++)
    {
      // Each pair joins into one 16-bit value: 0x12 and 0x34 give 0x1234.
      colours[colour_index] = (short)((0xFF00 &
          (details[data_index + 1 + (colour_index * 2)] << 8)) |
          (0xFF & (details[data_index + 2 + (colour_index * 2)])));
    }

    if(this.visual != null)
      this.visual.release();

    this.visual =
      Character.create(details[0], lpath, colours);
  }
  
  /**
   * frameTime starts at -1 so advancePath raises it to 0 and turns toward the first step; an empty
   * path from an unreachable end stops the walk at once.
   */
  public void startPathTo(int endx, int endy)
  {
    this.path = findPath(this.cellX, this.cellY, endx, endy);
    this.frameTime = -1;
    this.moving = true;
    advancePath();
  }
  
  public void resetState()
  {
    stop();
  }
  
  /**
   * Takes the actor out of the active list, releases its visual and halts any walk.
   */
  public void stop()
  {
    GameData.activeList.free(this);
    releaseVisual();
    path = null;
    moving = false;
    speed = 0;
  }
  
  /**
   * Kind 5 and kinds 0 or below have none, kind 1 always has one, and other kinds have one unless
   * the first actionTable entry for kind and allowedCount is -1.
   */
  public boolean hasAction()
  {
    if(this.kind <= 0)
      return(false);

    if(this.kind == 5)
      return(false);

    if(this.kind == 1)
      return(true);

    if(GameData.actionTable[this.kind][allowedCount][0] == -1)
      return(false);

    return(true);
  }
  
  /**
   * Actors made scripted by runKindAction kind 1 run the interaction state machine; others only
   * animate and walk.
   */
  public boolean update(long ms)
  {
    if(this.scripted)
      return(updateState(ms));

    return(updateMovement(ms));
  }
  
  
  
  /**
   * Returns 0 for kind 1 or below, otherwise the first actionTable entry for kind and
   * allowedCount.
   */
  public int getActionId()
  {
    if(kind <= 0 || kind == 1)
      return(0);
    
    return(GameData.actionTable[kind][allowedCount][0]);
  }
  
  /**
   * Packs kind into the high byte and allowedCount into the low one: kind 2 with allowedCount 7
   * gives 519.
   */
  public void markSeen()
  {
    GameData.setSeen((kind << 8) + allowedCount);
  }
  
  /**
   * The actionData entry is read before the switch, so it must exist for every kind, including
   * those the switch ignores. Kind 1 makes the actor scripted, idle and not controlled, and resets
   * the shared walk and wait state. Kinds 2 and 4 store the parameters that moveToward and
   * updateState read from a target. Kind 5 sets the values that findAndAttach matches.
   */
  public void runKindAction()
  {

    byte[] data = GameData.actionData[this.kind][allowedCount];

    switch(kind)
    {
      case 0:
        if(visual != null)
        {
          visual.setFrame(data[0]);
        }
        break;
        
      case 1:
        
        this.visual.activate();
        this.actionParamF = data[0];
        state = 0;
        controlled = false;

        GameData.walkAnimating = false;
        GameData.moveHeld = false;
        this.lastSlot = -1;
        
        GameData.waitTimer = 0;

        target = null;

        this.scripted = true;
        
        
        break;
      case 2:
      case 4:
        this.actionParamA = data[0];
        this.actionParamB = data[1];
        this.actionParamC = data[2];
        this.actionParamD = data[3];
                
        // For kind 4 the path field holds script data, which updateState passes to runScript.
        if(kind == 4)
          this.path = GameData.scriptPaths[allowedCount];
        else
          this.actionParamE = data[4];
        
        break;
        
      case 5:
        this.actionParamE =
          data[0];
        this.actionParamA = data[1];
        this.pendingFlag = 1;
        break;

      default:
        break;
    }

    
  }
  
  /**
   * In state 7 draws the talk icon at the top centre of the visual box and publishes its bounds.
   * The marker goes over the marked character, at the visual's top centre or, without a visual, at
   * the offset position worked out as in paintWithVisual.
   */
  public void drawOverlay(Graphics g, int x, int y)
  {
    int arrow_x = -1;
    int arrow_y = -1;

    if(this.scripted)
    {
      if(this.state == 7)
      {
        arrow_x = this.visual.bounds[0] +
          (this.visual.bounds[2] / 2);
        arrow_y = this.visual.bounds[1];

        GameData.talkIcon.drawFrame(g, arrow_x, arrow_y);

        GameData.talkIconBounds = GameData.talkIcon.bounds;
      }
    }

    if(GameData.showMarker && GameData.markedCharacter != null)
    { 
      if(this.equals(GameData.markedCharacter))
      {
        if(visual != null)
        {
          arrow_x = this.visual.bounds[0] + (this.visual.bounds[2] / 2);
          arrow_y = this.visual.bounds[1];
        }
        else
        {
          arrow_x = 12 * 1;
          arrow_x += 12 * offsetX / 10;
          arrow_x -= 12 * offsetY / 10;
          arrow_y =
            (6 * offsetX / 10) +
            (6 * offsetY / 10) + 0;

          arrow_x += x;
          arrow_y += y;
        }
                
        GameData.marker.drawFrame(g, arrow_x, arrow_y);
      }
    }
  }
  
  /**
   * Interaction steps: 1 walks to the target and starts both animations, 2 waits for them and
   * turns to face the target, 3 runs the target's action once no dialog is up, 4 ends a plain
   * walk, and 5 and 7 count down waitTimer. A controlled actor idle in state 0 only animates; its
   * movement comes from moveInput.
   */
  public boolean updateState(long ms)
  {
    boolean changed_frame = false;

    if(this.controlled && this.state == 0)
    {

      // A zero-length tick leaves the walk animation as it is; otherwise, once input stops, the
      // standing loop replaces it.
      if(ms != 0)
      {
        if(GameData.walkAnimating && !GameData.moveHeld)
        {
          GameData.walkAnimating = false;
          this.visual.setAnimGroup(0);
          this.visual.activate();
          changed_frame = true;
        }
      }
        
      this.visual.advanceFrames(ms);
      // Cleared every tick, so moveInput must run each tick to keep the walk animation going.
      GameData.moveHeld = false;
      
    }
    else
    {
      changed_frame = this.updateMovement(ms);

      switch(state)
      {
        case 0:
          break;

        case 1:
          if(!GameData.dialogActive)
          {
            if(!moving)
            {
              syncMap();

              // The actor takes frame target.actionParamC, and the target's visual goes to frame
              // 1, or to 1 + actionParamF when its actionParamD is 1; both play once, which state
              // 2 waits for.
              this.visual.setFrame(target.actionParamC);

              if(target.visual != null)
              {
                int openFrame = 1;

                if(target.actionParamD == 1)
                  openFrame += this.actionParamF;


 
                target.syncMap();
  
                target.visual.setFrame(openFrame);
              
                target.visual.startAnim(false);
              }
            
              this.visual.startAnim(false);

              speed = 0;

              state = 2;
            }

            GameData.needsRepaint = true;
          }
          break;

        case 2:
          if(!this.visual.isActive() && (target.visual == null ||
            !target.visual.isActive()))
          {
            if(target.visual != null)
            {
              target.syncMap();
              
              target.visual.setFrame(0);
            }
            
            
            state = 3;

            byte new_anim = 0;

            // Maps the side the actor stands on, as chosen in moveToward, to the direction facing
            // the target: standing at x-1 (0) it faces +x (3), and at y-1 (1) it faces +y (2).
            switch(target.actionParamA)
            {
              case 0:
                new_anim = 3;
                break;
              case 1:
                new_anim = 2;
                break;
              case 2:
                new_anim = 1;
                break;
              case 3:
                new_anim = 0;
                break;
            }
            
            syncMap();

            this.visual.setAnimGroup(0);
            this.setChildFrame(new_anim);
            this.visual.activate();

          }
          break;

        case 3:
        {
          GameData.moveHeld = false;

          if(!GameData.dialogActive)
          {
  
            state = 0;
        
            if(controlled)
            {
              switch(target.kind)
              {
                case 2:
                  
                  // Read into a local before runAction, so the transition uses the value held
                  // before the action runs.
                  byte action_e = target.actionParamE;
                  
                  GameData.runAction(target.actionParamB);
                  GameData.runTransition(action_e);
                  
                  break;
             
                case 4:
                  GameData.runScript(target.path);
                  GameData.runAction(target.actionParamB);
                  target.markSeen();
                  break;
              }

              GameData.endInteraction();
            }
            else if(target.kind == 2)
            {
              // A non-controlled actor leaving a kind 2 target gives up its slot and map cell.
              detach();
            }

            target = null;
          }

          // Runs on every tick in state 3, dialog or not: a kind 0 slot under the actor gets
          // pendingFlag 2.
          short target_id = GameData.slotAt(this.cellX, this.cellY);
          if(target_id != 0)
          {
          	Character target_slot = GameData.getSlot(target_id);
          	
            if(target_slot.kind == 0)
              target_slot.pendingFlag = 2;
          }

          break;
        }
        
        case 4:
          
          if(!moving)
          {
            state = 0;

            this.visual.setAnimGroup(0);
            // Plays the standing animation once, with bit 0x20 set.
            this.visual.startAnim(true);
            speed = 0;
          }
          GameData.needsRepaint = true;
          break;

        case 5:
          GameData.waitTimer -= ms;
          if(GameData.waitTimer <= 0)
          {
            GameData.waitTimer = 0;
            state = 0;
          }
          break;

        case 7:
          GameData.waitTimer -= ms;
          if(GameData.waitTimer <= 0)
          {
            GameData.waitTimer = 0;
            state = 0;

            // Ending the talk wait reports a change and clears the published icon bounds.
            changed_frame = true;
            GameData.talkIconBounds = null;
          }
          break;

      }
    }

    return(changed_frame);
  }
  
  
  public void enablePlayerControl()
  {
    this.controlled = true;
  }
  
  
  public boolean isBusy()
  {
    if(state != 0)
      return(true);
    
    return(false);
  }
  
  /**
   * Reads the kind 1 row of actionTable whatever this actor's kind is.
   */
  public int getSecondaryValue()
  {
    int action_a = 0;

    action_a = GameData.actionTable[1][allowedCount][0];

    return(action_a);
  }
  
  public void startTimedAction(int part_id)
  {
    // Shows the talk icon with only part part_id visible for 3.8 s (state 7).
    GameData.waitTimer = 3800;
    state = 7;
    GameData.talkIcon.setAllowed(null);
    GameData.talkIcon.allow(part_id);

    GameData.talkIconBounds = GameData.talkIcon.bounds;
  }
  
  /**
   * Picks the cell next to the target given by target.actionParamA (0 is x-1, 1 is y-1, 2 is y+1,
   * 3 is x+1), walks there and enters state 1. A kind 0 slot on that cell gets pendingFlag 1. If
   * the walk ends with no path while the actor is not on that cell, the target is unreachable and
   * the actor waits instead.
   */
  public void moveToward(Character target)
  {
    if(controlled)
      if(this.state != 0)
        return;

    int target_x = target.cellX;
    int target_y = target.cellY;

    short stance_id = -1;

    switch(target.actionParamA)
    {
      case 0:
        target_x --;
        break;
      case 1:
       target_y --; 
        break;
      case 2:
        target_y ++;
        break;
      case 3:
        target_x ++;
        break;
    }

    stance_id = GameData.slotAt(target_x, target_y);
    if(stance_id != 0)
    {
      Character stance_slot = GameData.getSlot(stance_id);
      if(stance_slot.kind == 0)
      {
        stance_slot.pendingFlag = 1;
      }
    }

    startPathWalk(target_x, target_y);

    this.target = target;
    
    if(path == null && (this.cellX != target_x || this.cellY != target_y))
    {
      // can not reach target_x / target_y
      randomizeWait();
      return;
    }

    
    state = 1;

    if(controlled)
    {
      GameData.beginInteraction();
    }
  }
  
  /**
   * Ignored unless idle. Sets state 4 even when no walk starts; only a started walk gets speed 15,
   * or 22 when controlled, and the looping walk animation of group 1.
   */
  public void startPathWalk(int endx, int endy)
  {
    if(state != 0)
      return;

    startPathTo(endx, endy);

    state = 4;

    if(moving)
    {
      speed = 15;
      if(controlled)
        speed = 22;
      this.visual.setAnimGroup(1);
      this.visual.activate();
    }
  }
  
  /**
   * Halts any walk and waits ms in state 5; with 0 the wait ends on the next updateState tick,
   * since the timer is already at 0.
   */
  public void startWait(int ms)
  {
    GameData.waitTimer = ms;

    speed = 0;
    state = 5;

    frameTime = 0;
    this.path = null;
    this.moving = false;
  }
  
  /**
   * Waits 999999 ms in state 5 with the standing loop and puts the target's visual back to frame
   * 0; a call while already waiting changes nothing.
   */
  public void startIndefiniteWait()
  {
    if(state == 5)
      return;

    state = 5;
    GameData.waitTimer = 999999;
    this.visual.setAnimGroup(0);
    this.visual.activate();
    speed = 0;


    if(target != null)
      if(target.visual != null)
        target.visual.setFrame(0);
  }
  
  public void startIdle()
  {
    startWait(0);
  }

  /**
   * Works only for a controlled idle actor. The last nonzero axis sets the facing, so y wins when
   * both are given. The offset is nudged by the input and may cross cells, and the walk loop
   * starts once, until updateState sees the input stop.
   */
  public void moveInput(int move_x, int move_y)
  {
    if(!this.controlled || this.state != 0)
      return;


    if(move_x < 0)
      this.visual.setAnimIndex(0);

    if(move_x > 0)
      this.visual.setAnimIndex(3);

    
    if(move_y < 0)
      this.visual.setAnimIndex(1);

    if(move_y > 0)
      this.visual.setAnimIndex(2);
        
    nudgeOffset(move_x, move_y);

    GameData.moveHeld = true;

    if(!GameData.walkAnimating)
    {
      GameData.walkAnimating = true;
      this.visual.setAnimGroup(1);
      this.visual.activate();
    }

    syncMap();
    
  }
  
  public int getStat()
  {
    return(stats[0]);
  }
  
  public void setHealth(byte new_health)
  {
    stats[0] = new_health;
  }
   
  /**
   * Adds dr and clamps: with stats[0] 8, stats[3] 0, stats[4] 10 and dr 5, the result is 10.
   */
  public void addHealth(byte dr)
  {
    stats[0] += dr;
    
    if(stats[0] < stats[3])
      stats[0] = stats[3];
    
    if(stats[0] > stats[4])
      stats[0] = stats[4];
  }
  
  /**
   * Frees the map slot, clears the cell, sets slotId and lastSlot to -1, and drops the target and
   * the walk.
   */
  public void detach()
  {
    GameData.freeSlot(this.slotId);
    this.slotId = -1;
    this.lastSlot = -1;
    
    this.state = 0;

    this.syncMap();
    GameData.clearCell(this.cellX, this.cellY);
    this.target = null;

    this.frameTime = 0;
    this.path = null;
    this.moving = false;
  }
  
  
  /**
   * Takes the first walkable kind 5 slot that matches. With pending_link it needs actionParamE 1
   * and actionParamA equal to pending_stance; without it, actionParamE 0 and actionParamA equal to
   * pending_stance, where -2 accepts any. On a match the actor takes a new slot, stands at that
   * cell's centre (5, 5), idles and enters a zero wait; with no match nothing changes.
   */
  public void findAndAttach(boolean pending_link, int pending_stance)
  {
    int combatant_index = -1;

    int[] combatants = GameData.slotsOfKind(5);

    if(combatants != null)
    {
      for(int k = 0; k < combatants.length && combatant_index == -1; k ++)
      {
        
        boolean stance_ok = false;

        Character stance_slot = null;
        
        stance_slot = GameData.getSlot(combatants[k]);

        if(pending_link)
          stance_ok = (stance_slot.actionParamE == 1) && (stance_slot.actionParamA == pending_stance);
        else
          stance_ok = (stance_slot.actionParamE == 0) && 
            ((pending_stance == -2) || (stance_slot.actionParamA == pending_stance));

        stance_ok &= GameData.isWalkable(stance_slot.cellX, stance_slot.cellY);
        
        if(stance_ok)
          combatant_index = k;
      }
    }


    if(combatant_index != -1)
    {
      Character stance_slot = GameData.getSlot(combatants[combatant_index]);

      this.slotId = GameData.addSlot(this);

      this.setPosition(stance_slot.cellX, stance_slot.cellY);

      this.setOffset(5, 5);

      this.lastSlot = (byte)GameData.lastSlotIndex;

      this.state = 0;

      this.visual.setAnimGroup(0);
      this.visual.activate();
      speed = 0;
      path = null;

      this.syncMap();

      startWait(0);
    }
  }
  
  
  /**
   * A controlled actor goes idle at once. Others wait 200 to 699 ms, as nextInt()%500 lies in
   * -499..499 and its absolute value is added to 200. The target is dropped and the visual returns
   * to the standing loop.
   */
  public void randomizeWait()
  {
    if(controlled)
    {
      state = 0;
    }
    else
    {
      int wait_time = (GameData.random.nextInt() % 500);
      if(wait_time < 0)
        wait_time = -wait_time;

      wait_time += 200;

      startWait(wait_time);
    }

    this.target = null;

    if(this.visual != null)
    {
      this.visual.setAnimGroup(0);
      this.visual.activate();
    }
  }



  /**
   * Builds, from the type's image resource, each listed image that is still null; the resource is
   * cached whole in GameData.imageData. The stream is read forward only: a header whose total
   * length is the short after its first byte, then records each prefixed by a short length.
   * Records are reached by counting from the first, so entries must come in nondecreasing record
   * order. Each needed record goes into GameData.readBuffer before buildImage makes the cell. Any
   * exception ends loading and returns what was built.
   */
  public static Image[] loadImages(byte type,
    Image[] images, short[] image_index, short[][] image_data,
    byte player, short[] player_data)
  {
      int data_offset;
      int offset;
      int p_index;
      int length;
          
		if(GameData.imageData == null)
			GameData.imageData = new byte[100][];
			
		try
		{
			DataInputStream din;

      String path = "/im";

      // Types 1 to 9 get a leading zero, so type 7 opens /im07 and type 12 opens /im12.
      if(type > 0 && type < 10)
        path += "0";

      path += type + "";
      

			if(GameData.imageData[type] == null)
			{
				din = new DataInputStream(
					Class.forName("M").getResourceAsStream(path));

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				byte[] temp_buf = new byte[1024];
				int read = 0;
				while((read = din.read(temp_buf)) > 0)
				{
					baos.write(temp_buf, 0, read);
				}

				GameData.imageData[type] = baos.toByteArray();
				din.close();
			}

			ByteArrayInputStream imbais = new ByteArrayInputStream(
				GameData.imageData[type]);
				
			din = new DataInputStream(imbais);
      imbais.close();
			

			int totalCells = 0;
			din.skip(1);
			totalCells = din.readShort();

      din.skip(totalCells - 3);

      // index of the next record in the stream
      data_offset = 0;

      int last_type = -1;

      for(int k = 0; k < image_index.length; k++)
      {
        if(image_index[k] == -1)
          continue;

        if(images[image_index[k]] != null)
        {
          continue;
        }

        if(image_data[image_index[k]][0] != last_type)
        {
          last_type = image_data[image_index[k]][0];

          // Skips whole records up to the wanted one; each skipped record is its short length
          // followed by that many bytes.
          while(data_offset != last_type)
          {
            offset = din.readShort();
            data_offset ++;
            din.skip(offset);
          }

          length = din.readShort();
          p_index = 0;
          while(p_index < length)
          {
            p_index += din.read(GameData.readBuffer, p_index, length - p_index);
          }

          data_offset ++;
        }

        short cell_index = image_data[image_index[k]][1];

        short[] palette = player_data;

        // A caller palette wins; otherwise one entry is made from the two palette bytes only when
        // neither is 255, so images set up by buildImages get none.
        if(player_data == null && image_data[image_index[k]][2] != 255 &&
          image_data[image_index[k]][3] != 255)
        {
          palette = new short[1];
          palette[0] = (short)
            ((image_data[image_index[k]][2] << 8) + image_data[image_index[k]][3]);
        }

            images[image_index[k]] = GameData.buildImage(player, palette, (byte)cell_index);

      }

			din.close();

			System.gc();
		}
		catch(Exception ex)
		{
		}

    return(images);
  }
  
  
  /**
   * Writes the bytes to record index, creating the store if needed; a new store first gets five
   * empty records so that IDs 1 to 5 exist for setRecord. Any failure returns false after an
   * attempt to close the store.
   */
  public static boolean saveRecord(int index, ByteArrayOutputStream baos)
	{
		boolean success = false;
		RecordStore rs = null;

		try
		{
			byte[] data = baos.toByteArray();

			rs = RecordStore.openRecordStore("SPICYRMS", true);

			//the first time around, allocate five blank records
			if(rs.getNextRecordID() == 1)
			{
				for(int i = 0; i < 5; i++)
					rs.addRecord(null, 0, 0);
			}

			rs.setRecord(index, data, 0, data.length);
			rs.closeRecordStore();

			success = true;
		}
		catch(Exception ex)
		{
			try { rs.closeRecordStore(); } catch(Exception e) { }
		}

		return(success);
	}
  
  public static void readAll(DataInputStream din) throws IOException
  {
    GameData.readHeader(din);
    GameData.readObjects(din);
    GameData.readActions(din);
    GameData.readSprites(din);
    GameData.readScripts(din);
  }

  
  /**
   * Loads the pack resource once: a count byte, then each entry as a short length and its bytes.
   * Each entry is read in a loop because read may return fewer bytes than asked. A failure keeps
   * what was read so far.
   */
  public static void loadPackData()
  {
    if(GameData.packData != null)
      return;

    try
    {
      DataInputStream packDin;
      int read;

      int packsElements = 0;
      int offset;
      byte[] packData;

      packDin =  new DataInputStream(Class.forName("M").
        getResourceAsStream("/pa"));

      packsElements = packDin.read();
      GameData.packData = new byte[packsElements][];

      for(int k = 0; k < packsElements; k++)
      {
        offset = packDin.readShort();

        packData = new byte[offset];
        GameData.packData[k] = packData;

        int bytes_read = 0;

        while(bytes_read < offset)
        {
          read = packDin.read(packData,
            bytes_read, offset - bytes_read);

          bytes_read += read;
        }
      }

      packDin.close();
    }
    catch(Exception ex)
    {
    }
  }
  
  /**
   * Reads map height, width and a three-byte background colour packed high byte first, so bytes
   * 0x10, 0x20, 0x30 give 0x102030. Two bytes per cell then fill elements 0 and 2 of
   * mapCells[x][y], row by row. An element 2 byte of 0xff is stored as -1 and then turned to -2.
   */
  public static void readTable(DataInputStream din)
  {
    try
    {
      GameData.mapHeight = din.readByte();
      GameData.mapWidth = din.readByte();
  
      GameData.backgroundColor = 0;
      for(int i = 0; i < 3; i++)
      {
        GameData.backgroundColor <<= 8;
        GameData.backgroundColor += din.readByte() & 0xFF;
      }
      
      GameData.mapCells = new short[GameData.mapWidth][GameData.mapHeight][6];
  
      for(int i = 0; i < GameData.mapHeight; i++)
        for(int j = 0; j < GameData.mapWidth; j++)
        {
          GameData.mapCells[j][i][0] = (short)din.readUnsignedByte();
          GameData.mapCells[j][i][2] = (short)din.readUnsignedByte();
          if(GameData.mapCells[j][i][2] == 0xff)
            GameData.mapCells[j][i][2] = -1;
        }

      for(int i = 0; i < GameData.mapHeight; i++)
        for(int j = 0; j < GameData.mapWidth; j++)
        {
          if(GameData.mapCells[j][i][2] < 0)
            GameData.mapCells[j][i][2] = -2;
        }
  
      // element 3: high byte = difference to the next row,
      // low byte = difference to the next column
      for(int i = 0; i < GameData.mapHeight - 1; i++)
        for (int j = 0; j < GameData.mapWidth - 1; j++)
        {
          // With element 2 of 4 here and 6 in the next column, the low byte is (byte)-2, that is
          // 0xFE.
          byte xd1 =
            (byte)(GameData.mapCells[j][i][2] - GameData.mapCells[j + 1][i][2]);
          byte yd1 =
            (byte)(GameData.mapCells[j][i][2] - GameData.mapCells[j][i + 1][2]);
  
          GameData.mapCells[j][i][3] =
            (short)(((GameData.mapCells[j][i][3] >>> 8) & 0xff) << 8 | (xd1 & 0xff));
  
          GameData.mapCells[j][i][3] =
            (short)((yd1 & 0xff) << 8 | (GameData.mapCells[j][i][3] & 0xff));
        }
  
      // Edge cells have no neighbour on one side, so that byte holds value + 2, which is the value
      // minus -2: the outside acts as a cell of -2. The corner cell gets value + 2 in both bytes.
      for(int i = 0; i < GameData.mapWidth; i++)
      {
        GameData.mapCells[i][GameData.mapHeight - 1][3] = (short)
          ((((byte)(GameData.mapCells[i][GameData.mapHeight - 1][2] + 2)) & 0xff) << 8 |
          (GameData.mapCells[i][GameData.mapHeight - 1][3] & 0xff));
  
        if(i != GameData.mapWidth - 1)
        {
          byte index_diff = (byte)(GameData.mapCells[i][GameData.mapHeight - 1][2] -
            GameData.mapCells[i + 1][GameData.mapHeight - 1][2]);
  
          GameData.mapCells[i][GameData.mapHeight - 1][3] = (short)
            (((GameData.mapCells[i][GameData.mapHeight - 1][3] >>> 8) & 0xff) << 8 |
            (index_diff & 0xff));
        }
      }
  
      for(int i = 0; i < GameData.mapHeight; i++)
      {
        byte height_value = (byte)(GameData.mapCells[GameData.mapWidth - 1][i][2] + 2);

        GameData.mapCells[GameData.mapWidth - 1][i][3] = (short)
          (((GameData.mapCells[GameData.mapWidth - 1][i][3] >>> 8) & 0xff) << 8 |
          (height_value & 0xff));
  
        if(i != GameData.mapHeight - 1)
        {
          byte height_diff = (byte)(GameData.mapCells[GameData.mapWidth - 1][i][2] -
            GameData.mapCells[GameData.mapWidth - 1][i + 1][2]);
  
          GameData.mapCells[GameData.mapWidth - 1][i][3] = (short)
            ((height_diff & 0xff) << 8 |
            (GameData.mapCells[GameData.mapWidth - 1][i][3] & 0xff));
        }
      }
    }
    catch(IOException ioe)
    {
    }
  }
  
  /**
   * Opens the store only when listRecordStores names it, so reading never creates it. Returns null
   * when the store or the record is missing, or when any call fails.
   */
  public static ByteArrayInputStream openRecord(int index)
  {
    ByteArrayInputStream bais = null;

    String[] recordStores = null;
    RecordStore rs;

    try
    {
      recordStores = RecordStore.listRecordStores();
    }
    catch(Exception ex)
    {
    }

    if(recordStores != null)
    {
      byte[] recordData;
      int k;

      try
      {
        for(k = 0; k < recordStores.length; k++)
          if(recordStores[k].compareTo("SPICYRMS") == 0)
          {
            rs = RecordStore.openRecordStore("SPICYRMS", false);

            recordData = rs.getRecord(index);

            if(recordData != null)
              bais = new ByteArrayInputStream(recordData);

            rs.closeRecordStore();

            break;
          }
      }
      catch(Exception ex)
      {
      }
    }

    return(bais);
  }
  
  public static void loadRecord(int index)
  {
    try
    {
      // Save slot index is kept in record index + 2, so slot 0 reads record 2, while record 1
      // holds the main state read by loadMainRecord.
      ByteArrayInputStream bais =
        openRecord(index + 2);

      if(bais != null)
      {
        DataInputStream dis =
          new DataInputStream(bais);

        GameData.readGameState(dis);

        dis.close();
        bais.close();
      }
    }
    catch(IOException ioe)
    {
    }
  }
  
  public static void loadMainRecord()
  {
    try
    {
      ByteArrayInputStream bais = openRecord(1);

      if(bais != null)
      {
        DataInputStream dis =
          new DataInputStream(bais);

        GameData.readMainState(dis);

        dis.close();
        bais.close();
      }
    }
    catch(IOException ioe)
    {
    }

  }
  
}
