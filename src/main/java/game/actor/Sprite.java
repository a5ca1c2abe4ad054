/*
 * A sprite for a tile-based 2D level, with a frame from a SpriteSet, fixed-point position (10
 * fractional bits) and velocity. parseHeader loads it from a level record, update moves it, and
 * the collide methods test the tile map and adjust the step. setFrame sets the flip bits, hit box
 * and animation counters together, and bumps a serial that isNewEncounter uses so one attacking
 * frame hits only once. Sprites live in the Hud.sprites slots that deactivate clears, and kill
 * marks them in level.stats so they are not loaded again.
 */
package game.actor;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
  public boolean active;
  protected int type;
  protected SpriteSet sheet;
  protected boolean looping;
  protected int flags;
  protected int frameIndex;
  protected boolean frameEnded;
  protected int frameTick;
  protected short frameCount;
  protected int boxLeft;
  protected int boxRight;
  protected int boxTop;
  protected int boxBottom;
  public int index;
  public int x;
  public int y;
  public int dx;
  public int dy;
  public int vx;
  public int vy;
  public int ax;
  public int ay;
  public int maxVx;
  public int maxVy;
  public int paletteIndex;
  public int variant;
  public int state;
  public int direction;
  public int priority;
  public int stateTimer;
  protected int collisionMask;
  protected Level level;
  /**
   * Each sprite's serial starts a million past the last, so the frame counts of different sprites
   * do not collide.
   */
  private static int nextId = 0;
  private int serial;
  private int lastSerial;
  public boolean visible = true;
  
  public Sprite( int type, SpriteSet sheet )
  {
    this.type = type;
    this.sheet = sheet;
    active = false;
    looping = true;
    level = Level.EMPTY;
    serial = nextId;
    nextId += 1000000;
  }
  
  /**
   * Returns false for a sprite already marked seen, unless it is type 13, which loads on frame 4.
   * Byte 5 holds the frame in its low 6 bits, with bit 7 for the horizontal flip and bit 6 for the
   * vertical flip, moved into the top byte as setFrame expects.
   */
  public boolean parseHeader( byte[] data )
  {
    int removedFlag = 0;
    if( ( index < level.stats.size && level.stats.seen[index] ) )
      if( type != 13 )
        return false;
      else
        removedFlag = 1;
    int frame;
    if( removedFlag != 0 )
      frame = 4;
    else
      frame = ( data[5] & 0x3F );
   
    setFrame( frame | ( data[5] & 0x80 ) << 24 | ( data[5] & 0x40 ) << 24 );
   

    // Record position is in pixels, two bytes each at offsets 1 and 3, converted to fixed point.
    int pixelX = GameMIDlet.readValue( data, 1, 2 );
    int pixelY = GameMIDlet.readValue( data, 3, 2 );
    x = ( pixelX << 10 );
    y = ( pixelY << 10 );
    variant = ( data[6] );
    paletteIndex = ( 0 );
    dy = ( 0 );
    dx = ( 0 );
    vy = ( 0 );
    vx = ( 0 );
    ax = ( 0 );
    ay = ( 0 );
    // Speed caps of 15 px per tick.
    maxVx = ( 0x3C00 );
    maxVy = ( 0x3C00 );
    stateTimer = ( 0 );
    looping = ( true );
    priority = ( Hud.priorities[type] );
    return true;
  }
  
  public final void deactivate()
  {
    active = false;
    Hud.sprites[index] = null;
  }
  
  /**
   * Marking seen makes parseHeader refuse this record if the level is loaded again.
   */
  public final void kill()
  {
    deactivate();
    if( index < level.stats.size )
      level.stats.seen[index] = true;
  }
  
  /**
   * The top byte holds direction and flip bits and the low 24 bits the frame. A flip mirrors the
   * box: left -4 and right 6 become -6 and 4.
   */
  public final void setFrame( int value )
  {
    flags = value;
    direction = ( value & 0xFF000000 );
    int frame = ( value &= 0xFFFFFF );
    frameIndex = frame;
    // An out-of-range frame still sets frameIndex but keeps the old box and animation counters.
    if( ( frame < 0 ) || ( frame >= sheet.getSeqCount() ) )
      return;
    if( ( flags & 0x80000000 ) == 0 )
    {
      boxLeft = sheet.boxLeft[frame];
      boxRight = sheet.boxRight[frame];
    }
    else
    {
      boxLeft = -sheet.boxRight[frame];
      boxRight = -sheet.boxLeft[frame];
    }
    if( ( flags & 0x40000000 ) == 0 )
    {
      boxTop = sheet.boxTop[frame];
      boxBottom = sheet.boxBottom[frame];
    }
    else
    {
      boxTop = -sheet.boxBottom[frame];
      boxBottom = -sheet.boxTop[frame];
    }
    frameCount = sheet.getSeqLength( frame );
    frameTick = 0;
    frameEnded = false;
    serial += 1;
  }
  
  /**
   * frameEnded stays true after the first pass until the next setFrame; a looping frame wraps to
   * tick 0, a non-looping one holds its last tick.
   */
  public final void advanceFrame()
  {
    frameTick += 1;
    if( frameTick >= frameCount )
    {
      if( looping )
        frameTick = 0;
      else
        frameTick -= 1;
      frameEnded = true;
    }
  }
  
  public final boolean isFrameEnded()
  {
    return frameEnded;
  }
  
  public void update()
  {
    advanceFrame();
    // The step is taken from speed before acceleration is added, and speed is clamped only on the
    // side the acceleration pushes toward.
    dx = vx;
    dy = vy;
    vx += ax;
    if( ( ax > 0 ) && ( vx > maxVx ) )
      vx = maxVx;
    if( ( ax < 0 ) && ( vx < -maxVx ) )
      vx = -maxVx;
    vy += ay;
    if( ( ay > 0 ) && ( vy > maxVy ) )
      vy = maxVy;
    if( ( ay < 0 ) && ( vy < -maxVy ) )
      vy = -maxVy;
    x += dx;
    y += dy;
  }
  
  public void think()
  {
  }
  
  /**
   * Skips drawing for one call when visible is false, then sets it back to true. stateTimer is
   * counted down here, once per paint, which is what AiSprite's death state waits on.
   */
  public void paint( Graphics gfx, int camX, int camY )
  {
    if( !visible )
    {
      visible = true;
      return;
    }
    // blink while the timer runs: draw only on odd ticks
    if( ( stateTimer != 0 ) && ( ( --stateTimer <= 0 ) || ( ( stateTimer & 1 ) == 0 ) ) )
      return;
    int screenX = ( x >> 10 ) - camX;
    int screenY = ( y >> 10 ) - camY;
    int flipXBit = ( flags & 0x80000000 );
    int flipYBit = ( flags & 0x40000000 );
    int offRight;
    int offLeft;
    if( flipXBit != 0 )
    {
      offRight = -sheet.boundsLeft;
      offLeft = -sheet.boundsRight;
    }
    else
    {
      offRight = sheet.boundsRight;
      offLeft = sheet.boundsLeft;
    }
    // Drawn only if its bounds fit within the 176 by 172 screen; a sprite partly off screen is
    // skipped.
    if( ( screenX + offLeft < 0 ) || ( screenX + offRight > 176 ) )
      return;
    int offBottom;
    int offTop;
    if( flipYBit != 0 )
    {
      offBottom = -sheet.boundsTop;
      offTop = -sheet.boundsBottom;
    }
    else
    {
      offBottom = sheet.boundsBottom;
      offTop = sheet.boundsTop;
    }
    if( ( screenY + offTop < 0 ) || ( screenY + offBottom > 172 ) )
      return;
    sheet.draw( gfx, screenX, screenY, flags, frameTick, variant, paletteIndex );
  }
  
  /**
   * All edges are inclusive pixel coordinates, so boxes that only touch count as overlapping.
   */
  public final boolean overlapsRect( int left, int top, int right, int bottom )
  {
    int boxX0 = ( x >> 10 ) + boxLeft;
    int boxX1 = ( x >> 10 ) + boxRight;
    int boxY0 = ( y >> 10 ) + boxTop;
    int boxY1 = ( y >> 10 ) + boxBottom;
    if( ( boxX1 < left ) || ( boxX0 > right ) || ( boxY1 < top ) || ( boxY0 > bottom ) )
      return false;
    return true;
  }
  
  public final boolean overlaps( Sprite other )
  {
    // A box of zero width or height on either sprite never overlaps.
    if( ( boxLeft == boxRight ) || ( boxTop == boxBottom ) || ( other.boxLeft == other.boxRight ) || ( other.boxTop == other.boxBottom ) )
      return false;
    int otherLeft = ( other.x >> 10 ) + other.boxLeft;
    int otherRight = ( other.x >> 10 ) + other.boxRight;
    return overlapsRect( otherLeft, ( other.y >> 10 ) + other.boxTop, otherRight, ( other.y >> 10 ) + other.boxBottom );
  }
  
  public boolean collideLeftWall()
  {
    if( dx > 0 )
      return false;
    // Scans 8 px tile columns from the current left edge back to the target one. Rows are inset
    // one pixel from top and bottom so floor and ceiling tiles are not treated as walls; tile
    // value 1 is solid.
    int leftTile = ( ( x + dx >> 10 ) + boxLeft ) >> 3;
    int startTile = ( ( x >> 10 ) + boxLeft ) >> 3;
    int top = ( ( y + dy >> 10 ) + boxTop + 1 ) >> 3;
    int bottom = ( ( y + dy >> 10 ) + boxBottom - 1 ) >> 3;
    for( int ty = top; ty <= bottom; ty++ )
      for( int tx = startTile; tx >= leftTile; tx-- )
      {
        if( tileAt( tx, ty ) == 1 )
        {
          vx = 0;
          x &= ~0x3FF;
          // Snaps x to a whole pixel and sets dx so the left edge lands at tile pixel tx * 8 + 8,
          // just past the tile. For tx 5 that is pixel 48.
          dx = ( ( ( tx << 3 ) + 8 << 10 ) - ( x + ( boxLeft << 10 ) ) );
          return true;
        }
      }
    return false;
  }
  
  public boolean collideRightWall()
  {
    if( dx < 0 )
      return false;
    int startTile = ( ( x >> 10 ) + boxRight ) >> 3;
    int endTile = ( ( x + dx >> 10 ) + boxRight ) >> 3;
    int top = ( ( y + dy >> 10 ) + boxTop + 1 ) >> 3;
    int bottom = ( ( y + dy >> 10 ) + boxBottom - 1 ) >> 3;
    for( int ty = top; ty <= bottom; ty++ )
      for( int tx = startTile; tx <= endTile; tx++ )
      {
        if( tileAt( tx, ty ) == 1 )
        {
          vx = 0;
          x &= ~0x3FF;
          // Places the right edge at pixel tx * 8 - 1, just before the tile: for tx 6 that is 47.
          dx = ( ( ( tx << 3 ) - 1 << 10 ) - ( x + ( boxRight << 10 ) ) );
          return true;
        }
      }
    return false;
  }
  
  /**
   * Unlike the wall checks, y is not snapped to a whole pixel.
   */
  public boolean collideCeiling()
  {
    if( dy > 0 )
      return false;
    int startTile = ( ( y >> 10 ) + boxTop ) >> 3;
    int endTile = ( ( y + dy >> 10 ) + boxTop ) >> 3;
    int left = ( ( x + dx >> 10 ) + boxLeft + 1 ) >> 3;
    int right = ( ( x + dx >> 10 ) + boxRight - 1 ) >> 3;
    for( int tx = left; tx <= right; tx++ )
      for( int ty = startTile; ty >= endTile; ty-- )
      {
        if( tileAt( tx, ty ) == 1 )
        {
          vy = 0;
          // Places the top edge at pixel ty * 8 + 9: for ty 3 that is 33.
          dy = ( ( ( ty << 3 ) + 9 << 10 ) - ( y + ( boxTop << 10 ) ) );
          return true;
        }
      }
    return false;
  }
  
  protected final boolean hasFlag( int mask )
  {
    if( ( collisionMask & mask ) != 0 )
      return true;
    return false;
  }
  
  protected int getDamage()
  {
    return 0;
  }
  
  protected boolean canInteract( Sprite elem )
  {
    return false;
  }
  
  protected void onHit( Sprite elem )
  {
  }
  
  protected boolean isCollidable()
  {
    return true;
  }
  
  /**
   * Sprites with collisionMask 0 skip the check. For every other active sprite that overlaps, the
   * other sprite decides through canInteract, and onHit runs only when it reports a hit.
   */
  protected final void checkHits()
  {
    if( collisionMask == 0 )
      return;
    for( int idx = 0; idx < Hud.count; idx++ )
    {
      Sprite other;
      if( ( ( other = Hud.sprites[idx] ) != null ) && ( ( other != this ) && ( other.active ) ) )
        if( overlaps( other ) )
          if( other.canInteract( this ) )
            onHit( other );
    }
  }
  
  /**
   * Stores just one serial, so hits from two sprites in turn each count as new.
   */
  protected final boolean isNewEncounter( Sprite other )
  {
    if( other.serial != lastSerial )
    {
      lastSerial = other.serial;
      return true;
    }
    return false;
  }
  
  /**
   * Converts tile coordinates to pixels, since getTile takes pixel positions.
   */
  protected final int tileAt( int tileX, int tileY )
  {
    return Hud.tiles.getTile( tileX << 3, tileY << 3 );
  }
}
