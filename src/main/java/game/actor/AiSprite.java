/*
 * Runs five kinds of enemy sprite, chosen by type, once per frame. parseHeader reads a level
 * record into patrol limits, lives and timers. think then sends types 1, 3 and 4 to a ground state
 * machine and types 2 and 5 to a flying one; both use state 0 for idle or aiming, 1 for attack
 * recovery, 5 for attack launch, 6 for hit reaction and 7 for dying. targetDirection ranks where
 * the target is, attackStep turns that into frames and ammo use, and canInteract and takeDamage
 * move the sprite into state 6. Positions and speeds are fixed point with 10 fractional bits, so
 * 1024 is one pixel.
 */
package game.actor;

final public class AiSprite extends Sprite {
  /**
   * One row per type 1 attack frame 8 to 11, indexed by frameIndex - 8: pixel offsets x and y,
   * speeds x and y in pixels per tick, and extra frame flags. Row 0 fires up at 10 px per tick,
   * rows 1 and 2 fire forward, and row 3 fires down with the vertical flip bit set.
   */
  final private static int[][] spawnOffsets = { { -6, -56, 0, -10, 0 }, { 28, -26, 10, 0, 1 }, { 28, -15, 10, 0, 1 }, { 4, 4, 0, 10, 0x40000000 }, };
  final static private int[][] throwOffsets = { { 0, -32 }, { 0, -24 } };
  /**
   * Type 5 shot: 16 px ahead, 0 px down, no extra flags, horizontal speed 8192 (8 px per tick)
   * before the facing sign is applied.
   */
  final static private int[] shotOffsets = { 16, 0, 0, 8192 };
  int lives;
  int facingSign;
  /**
   * Tested as "cooldown-- < 0", so a value of n fires on the (n + 2)-th check: 0 fires on the
   * second call.
   */
  int cooldown;
  int range;
  int trigger;
  int mode;
  /**
   * Last result of targetDirection; a change in it cancels the current attack.
   */
  int targetCode;
  int lastTargetCode;
  int reloadTime;
  int savedDirection;
  /**
   * State saved by takeDamage so the hit and melee states can return to state 8 instead of 0.
   */
  int stateBeforeHit;
  int maxCooldown;
  int ammo;
  boolean isBlocking;
  /**
   * Patrol bounds in fixed point. Type 2 uses leftLimit instead as its count of shots left in a
   * burst.
   */
  int leftLimit;
  int rightLimit;
  int spread;
  boolean turnAround;
  boolean attackActive;
  Player target;
  EnemyUnit partner;
  
  public AiSprite( int type, SpriteSet sprites )
  {
    super( type, sprites );
    collisionMask = 1;
  }
  
  public final boolean parseHeader( byte[] data )
  {
    if( !super.parseHeader( data ) )
      return false;
    cooldown = 0;
    ammo = 0;
    maxCooldown = 4;
    // Both limits start at the spawn point, so an enemy with range 0 has no patrol span.
    leftLimit = x;
    rightLimit = x;
    state = 0;
    switch( type )
    {
    case 1:
    case 3:
      // Divides the type 1 vertical sight band in targetDirection, so a larger value narrows it.
      spread = ( 1 + GameMIDlet.random( 3 ) );
      range = ( data[7] & 0xFF );
      trigger = data[8];
      mode = data[9];
      ammo = data[10];
      // Lives are one more than mode, so mode 0 dies from a single hit of 1.
      lives = ( mode + 1 );
      // The patrol extends range pixels (range << 10) only in the facing direction, from the spawn
      // x.
      if( range > 0 )
      {
        if( direction == 0 )
          rightLimit = ( x + ( range << 10 ) );
        else
          leftLimit = ( x - ( range << 10 ) );
        // Trigger 22 starts the enemy in state 8, walking, with targetDirection blind except at
        // close range.
        if( trigger == 22 )
          state = 8;
      }
      break;
    case 2:
      byte partnerIndex = data[7];
      reloadTime = data[8];
      range = data[9];
      // The same byte fills range and leftLimit; updateFlying counts leftLimit down per shot and
      // refills it from range.
      leftLimit = data[9];
      partner = null;
      if( Hud.sprites[partnerIndex] != null )
        partner = (EnemyUnit) Hud.sprites[partnerIndex];
      break;
    case 4:
      range = ( data[7] & 0xFF );
      // Short records have no trigger byte, so trigger defaults to 0.
      if( data.length > 8 )
        trigger = data[8];
      else
        trigger = 0;
      lives = 2;
      if( range > 0 )
        if( trigger == 22 )
        {
          // Trigger 22 lets a type 4 enemy span the whole level, inset by its box so the box stays
          // inside.
          leftLimit = ( level.levelLeft - ( boxLeft << 10 ) );
          rightLimit = ( level.levelLeft + level.levelWidth - ( boxRight << 10 ) );
        }
        else if( direction == 0 )
          rightLimit = ( x + ( range << 10 ) );
        else
          leftLimit = ( x - ( range << 10 ) );
      break;
    case 5:
      reloadTime = data[7];
      lives = 1;
      // Type 5 waits through this cooldown before its first shot.
      cooldown = 5;
      break;
    }
    // Kept so a stationary enemy, one with range 0, can return to its spawn facing after turning
    // to attack.
    savedDirection = direction;
    target = level.player;
    attackActive = false;
    isBlocking = false;
    return true;
  }
  
  /**
   * facingSign must be set before the update methods run, because their offsets and speeds are
   * multiplied by it. The last check lets the target react through onHit when it shows frame 23
   * within 10 px vertically and 25 px horizontally of a living enemy.
   */
  final public void think()
  {
    
    facingSign = ( direction == 0 ? 1 : -1 );
    switch( type )
    {
    case 1:
    case 3:
    case 4:
      updateGround();
      break;
    case 2:
    case 5:
      updateFlying();
    }
    if( ( state != 6 ) && ( state != 7 ) && ( lives > 0 ) && ( target.frameIndex == 23 ) && ( Math.abs( target.y - y ) <= 10240 ) && ( Math.abs( target.x - x ) <= 25600 ) )
      target.onHit( this );
  }
  
  /**
   * Each tick, first checks whether the target is seen and starts an attack when it is, then
   * advances the state machine. Type 4 also hurts itself by 10 and calls target.canInteract on
   * contact.
   */
  final private void updateGround()
  {
    targetCode = targetDirection();
    if( targetCode != lastTargetCode )
    {
      attackActive = false;
      lastTargetCode = targetCode;
    }
    if( targetCode > 0 )
    {
      if( ( direction == 0 ) && ( x > target.x ) || ( direction != 0 ) && ( x < target.x ) )
        turnAround = true;
      else
        turnAround = false;
      // An attack starts once per new target code. When the target is very close and the enemy is
      // not blocking, cooldown 0 makes the first strike come after two checks.
      if( !attackActive )
      {
        vx = 0;
        attackActive = true;
        if( ( targetCode == 4 ) && ( !isBlocking ) )
          cooldown = ( 0 );
        else
          cooldown = maxCooldown;
        state = 0;
      }
    }
    else
    {
      attackActive = false;
    }
    switch( state )
    {
    case 0:
      if( attackActive )
      {
        if( turnAround )
          direction ^= 0x80000000;
        attackStep();
        break;
      }
      // Only enemies with a patrol range leave idle to walk once the cooldown expires.
      if( cooldown-- < 0 )
      {
        if( range > 0 )
          state = 4;
      }
      // Stationary enemies redraw with savedDirection, undoing any turn made while attacking.
      if( frameIndex != 0 )
        setFrame( 0x0 | ( range > 0 ? direction : savedDirection ) );
      break;
    // Recovery after an attack; type 3 waits twice as long (16) before attacking again, and
    // maxCooldown keeps that value for the next attack.
    case 1:
      if( isFrameEnded() )
      {
        state = 0;
        cooldown = 8;
        if( type == 3 )
          cooldown = 16;
        maxCooldown = cooldown;
        setFrame( ( frameIndex == 8 ? 0 : 4 ) | direction );
      }
      else if( ( type == 3 ) && ( frameTick == 2 ) )
      {
        int side = ( frameIndex == 8 ? 0 : 1 );
        // Type 3 throws one arcing projectile on tick 2 of the attack frame. Frame 8 uses
        // throwOffsets row 0, any other frame uses row 1.
        launchProjectile( Projectile.spawn( 10, 0x6 | direction,
            ( x + ( throwOffsets[side][0] << 10 ) * facingSign ),
            ( y + ( throwOffsets[side][1] << 10 ) ), 25, null ) );
      }
      isBlocking = false;
      break;
    // Pause at a patrol end: after 15, so 17 checks, the enemy turns and walks back.
    case 2:
      if( cooldown-- < 0 )
      {
        state = 4;
        direction ^= 0x80000000;
        setFrame( 0x0 | direction );
      }
      break;
    // Walks at 4 px per tick until it passes the limit it faces. State 8 then widens both limits
    // to the level edges inset by 20 px and becomes normal patrol; state 4 stops and pauses.
    case 4:
    case 8:
      vx = ( 4096 * facingSign );
      isBlocking = false;
      if( ( ( facingSign > 0 ) && ( x > rightLimit ) ) || ( ( facingSign < 0 ) && ( x < leftLimit ) ) )
      {

        if( state == 8 )
        {
          leftLimit = level.levelLeft + 20480;
          rightLimit = ( level.levelLeft + level.levelWidth - 20480 );
          stateBeforeHit = 0;
          state = 4;
        }
        else
        {
          state = 2;
          vx = 0;
          cooldown = 15;
        }
        setFrame( 0x0 | direction );
      }
      else
      {
        if( frameIndex != 3 )
          setFrame( 0x3 | direction );
      }
      break;
    // On melee frame 7 the enemy blocks and strikes while the frame plays. From frames 0 or 8 to
    // 11 it fires and moves to recovery.
    case 5:
      maxCooldown = 8;
      if( frameIndex == 7 )
      {
        isBlocking = true;
        if( overlaps( target ) )
          target.canInteract( this );
        if( isFrameEnded() )
        {
          state = ( stateBeforeHit == 8 ? stateBeforeHit : 0 );
          setFrame( 0x0 | direction );
        }
      }
      else
      {
        if( type == 1 )
        {
          // Example: frame 11 gives row 3, a shot 4 px ahead and 4 px below moving down at 10 px
          // per tick.
          int idx = frameIndex - 8;
          Projectile attack;
          if( ( attack = Projectile.spawn( 10, spawnOffsets[idx][4] | direction,
              x + ( spawnOffsets[idx][0] << 10 ) * facingSign,
              y + ( spawnOffsets[idx][1] << 10 ), 25, null ) ) != null )
          {
            // Speed is set only when the spawned projectile is not blocked; the state still moves
            // to recovery.
            if( !attack.blocked )
            {
              attack.vx = ( spawnOffsets[idx][2] << 10 ) * facingSign;
              attack.vy = ( spawnOffsets[idx][3] << 10 );
            }
            state = 1;
            setFrame( frameIndex | direction );
          }
        }
        else if( type == 3 )
        {
          // Type 3 picks throw frame 8 when coming from frame 0 and frame 9 from any other frame;
          // the throw itself happens in state 1.
          setFrame( ( frameIndex == 0 ? 8 : 9 ) | direction );
          state = 1;
          cooldown = 16;
          maxCooldown = cooldown;
        }
      }
      break;
    // Hit reaction: when it ends, a living enemy goes back to 0 or 8, and a dead one starts the
    // death frames with a 10 tick blink timer.
    case 6:
      if( isFrameEnded() )
      {
        if( lives > 0 )
        {
          isBlocking = false;
          state = ( stateBeforeHit == 8 ? stateBeforeHit : 0 );
          setFrame( 0x0 | direction );
        }
        else
        {
          state = 7;
          setFrame( 0x1 | direction );
          stateTimer = ( 10 );
        }
      }
      break;
    case 7:
      if( isFrameEnded() )
      {
        // Death runs frame 1 then frame 2 and ends only once paint has counted stateTimer down to
        // 1 or less.
        if( frameIndex == 1 )
          setFrame( 0x2 | direction );
        else if( ( frameIndex == 2 ) && ( stateTimer <= 1 ) )
        {
          // Sprites with an index past the stats table are counted in pending instead of seen.
          if( index >= level.stats.size )
            level.stats.pending -= 1;
          level.stats.kills += 1;
          kill();
        }
      }
      break;
    }
    if( ( type == 4 ) && ( state != 6 ) && ( state != 7 ) && ( target.health > 0 ) && ( overlaps( target ) ) )
    {
      takeDamage( 10, 0 );
      target.canInteract( this );
    }
  }
  
  /**
   * Handles the flying types. Type 2 fires through its partner unit in bursts of range shots with
   * reloadTime between bursts. Type 5 turns to face the target and fires one shot each time its
   * cooldown runs out.
   */
  private void updateFlying()
  {
    // A type 2 enemy dies with its partner, since a hit of 10 takes more than its lives.
    if( ( type == 2 ) && ( partner != null ) && ( partner.health <= 0 ) )
    {
      takeDamage( 10, 0 );
      partner = null;
      return;
    }
    int xShot, yShot;
    switch( state )
    {
    case 0:
      if( frameIndex != 0 )
        setFrame( 0x0 | direction );

      // Type 2 leaves idle as soon as the target is seen; type 5 turns first and waits out its
      // cooldown.
      if( targetDirection() > 0 )// player in range
        if( type == 5 )
        {
          if( ( direction == 0 ) && ( x > target.x ) || ( direction != 0 ) && ( x < target.x ) )
          {
            direction ^= 0x80000000;
            setFrame( frameIndex | direction );
          }
          if( cooldown-- < 0 )
          {
            state = 5;
          }
        }
        else
          state = 5;
      break;
    // Recovery ends after the cooldown, which is set to 5 before the next idle wait.
    case 1:
      if( cooldown-- < 0 )
      {
        cooldown = ( 5 );
        state = 0;
      }
      else if( isFrameEnded() )
      {
        setFrame( 0x0 | direction );
      }
      break;
    case 5:
      // If no projectile is spawned, the enemy stays in state 5 and tries again next tick.
      if( type == 5 )
      {
        xShot = x + ( shotOffsets[0] << 10 ) * facingSign;
        yShot = y + ( shotOffsets[1] << 10 );
        Sprite shot;
        if( ( shot = Projectile.spawn( 16, shotOffsets[2] | direction, xShot,
            yShot, 1, null ) ) != null )
        {
          shot.vx = ( shotOffsets[3] * facingSign );
          state = 1;
          cooldown = 12;
          setFrame( 3 | direction );
        }
      }
      else if( type == 2 )
      {
        // Each shot the partner fires uses up one from the leftLimit counter; a failed tryFire
        // leaves the count unchanged.
        if( ( partner != null ) && ( partner.tryFire() ) )
        {
          setFrame( 3 | direction );
          leftLimit -= 1;
        }
        if( leftLimit <= 0 )
        {
          leftLimit = ( range );
          cooldown = ( reloadTime );
          state = 1;
        }
      }
      break;
    case 6:
      if( isFrameEnded() )
      {
        if( lives > 0 )
        {
          cooldown = ( 5 );
          state = 0;
          setFrame( 0x0 | direction );
        }
        else
        {
          state = 7;
          setFrame( 0x1 | direction );
          stateTimer = ( 10 );
        }
      }
      break;
    case 7:
      if( isFrameEnded() )
        if( frameIndex == 1 )
          setFrame( 2 | direction );
        else if( ( frameIndex == 2 ) && ( stateTimer <= 1 ) )
        {
          level.stats.kills += 1;
          kill();
        }
      break;
    }
  }
  
  // 4: target very close, 2: above, 3: below, 1: in sight, 0: none
  final private int targetDirection()
  {
    // Returns 0 while attacking, recovering, hit or dying, so updateGround cancels the attack and
    // waits for the state to end.
    if( ( state == 6 ) || ( state == 7 ) || ( state == 5 ) || ( state == 1 )
        || ( target.health <= 0 ) )
      return 0;
    int divA = 2;
    int divB = 2;
    if( direction == 0 )
      divA = 1;
    else
      divB = 1;
    // Range is lopsided toward the facing side. With direction 0 and levelWidth 1000, rangeLeft =
    // 900 / 2 = 450 and rangeRight = 900 / 1 = 900.
    int rangeLeft = ( level.levelWidth * 9 / 10 / ( 2 / divA ) );
    int rangeRight = ( level.levelWidth * 9 / 10 / ( 2 / divB ) );
    int rangeUp = 20480;
    int rangeDown = 20480;
    switch( type )
    {
    case 1:
    case 3:
      // Close range is 30 px either side and 20 px up or down. Target frames 23 and 24 don't
      // count.
      int xMin = x - 30720;
      int xMax = x + 30720;
      int yMin = y - 20480;
      int yMax = y + 20480;
      if( ( target.x > xMin ) && ( target.x < xMax ) && ( target.y > yMin )
          && ( target.y < yMax ) && ( target.frameIndex != 23 )
          && ( target.frameIndex != 24 ) )
        return 4;
      // While walking in state 8, only close range is tested.
      if( state == 8 )
        return 0;
      // With a trigger, type 3 sees as far vertically as level.nearRange. Type 1 checks a narrow
      // column, a quarter of the horizontal range divided by spread, for a target between a
      // quarter and the whole of nearRange above (2) or below (3).
      if( trigger > 0 )
      {
        if( type == 3 )
        {
          rangeUp = level.nearRange;
          rangeDown = level.nearRange;
        }
        else
        {
          int halfLeft = rangeLeft >> 2;
          int halfRight = rangeRight >> 2;
          int nearUp = level.nearRange;
          int nearDown = level.nearRange;
          if( target.x >= x - halfLeft / spread
              && target.x <= x + halfRight / spread )
            if( ( target.y > y - nearUp ) && ( target.y < y - ( nearUp >> 2 ) ) )
              return 2;
            else if( ( target.y < y + nearDown )
                && ( target.y > y + ( nearDown >> 2 ) ) )
              return 3;
        }
      }
    }
    // General sight: the lopsided horizontal range and 20 px vertically, or nearRange for type 3
    // with a trigger.
    if( ( target.x >= x - rangeLeft ) && ( target.x <= x + rangeRight )
        && ( target.y >= y - rangeUp ) && ( target.y <= y + rangeDown ) )
      return 1;
    return 0;
  }
  
  /**
   * Takes damage only from a sprite whose collisionMask has bit 2, once per frame of that sprite
   * (see isNewEncounter), and never while dying. Types 10 and 12 always hurt and report a hit;
   * type 0 hurts only on its frame 24 and reports no hit.
   */
  protected final boolean canInteract( Sprite elem )
  {
    if( ( elem.hasFlag( 2 ) ) && ( isNewEncounter( elem ) ) && ( state != 7 ) )
    {
      switch( elem.type )
      {
      case 0:
        if( elem.frameIndex == 24 )
          takeDamage( elem.getDamage(), elem.direction );
        break;
      case 10:
      case 12:
        takeDamage( elem.getDamage(), elem.direction );
        return true;
      }
      return false;
    }
    return false;
  }
  
  /**
   * Ignores hits of 0 or less. Types 1 and 3 play frame 6 when the attacker's direction equals
   * their own and frame 5 otherwise. Type 4 changes state only on the fatal hit, spawning two type
   * 12 projectiles at (-5, -10) px and (+5, -20) px.
   */
  final private void takeDamage( int hit, int src )
  {
    if( hit <= 0 )
      return;
    lives -= hit;
    vx = ( 0 );
    stateBeforeHit = state;
    switch( type )
    {
    case 1:
    case 3:
      state = 6;
      if( src == direction )
        setFrame( 6 | direction );
      else
        setFrame( 5 | direction );
      break;
    case 2:
      state = 6;
      setFrame( 4 | direction );
      break;
    case 4:
      if( lives <= 0 && state != 6 && state != 7 )
      {
        Projectile.spawn( 12, 0, x - 5120, y - 10240, 0, null );
        Projectile.spawn( 12, 0, x + 5120, y - 20480, 0, null );
        state = 6;
        setFrame( 0 | direction );
      }
      break;
    case 5:
      state = 6;
      setFrame( 1 | direction );
    }
  }
  
  /**
   * Sets a lobbed arc that covers the horizontal distance to the target in count ticks at 5 px per
   * tick. The arc peaks after about half the ticks, with gravity speed and the starting rise
   * capped at 15 px per tick.
   */
  final public void launchProjectile( Projectile projectile )
  {
    if( projectile == null )
      return;
    int total = 0;
    int distance;
    int count;
    int half = ( ( count = ( ( distance = Math.max( 40960,
        Math.abs( target.x - projectile.x ) ) ) / 5120 ) ) >>> 1 );
    int step = 0;
    for( ; step < half; step++ )
      total += step;
    // Example: distance 40960 gives count 8, half 4, total 0+1+2+3 = 6, speed 15360 / 6 = 2560 and
    // maxSpeed 3 * 2560 = 7680. The 40 px minimum keeps half at least 4, so total is never 0.
    int speed = ( ( ( distance >>> 2 ) * 3 >>> 1 ) / total );
    int maxSpeed = Math.min( 15360, ( half - 1 ) * speed );
    projectile.vx = ( facingSign * 5120 );
    projectile.vy = ( -maxSpeed );
    projectile.ay = ( speed );
    projectile.maxVy = ( maxSpeed );
    projectile.timer = ( count );
  }
  
  /**
   * Chooses the attack frame for the current target code and spends the cooldown and ammo. State 5
   * launches the strike once both run out.
   */
  final private void attackStep()
  {
    if( targetCode == 4 )
    {
      vx = ( 0 );
      // Because of short-circuit evaluation, cooldown is spent only after ammo has already gone
      // below 0.
      if( --ammo < 0 && --cooldown < 0 )
      {
        state = 5;
        setFrame( 0x7 | direction );
        return;
      }
      setFrame( 0x0 | direction );
      return;
    }
    switch( type )
    {
    case 1:
      // Target codes 1, 2 and 3 map to frames 9 (or random 9/10), 8 (shoot up) and 11 (shoot
      // down), matching spawnOffsets rows.
      int[] animStates = { 9, 10, 8, 11 };
      // The frame is chosen only at the start of a cooldown. On other ticks the current frame is
      // reapplied so a turn shows, but this resets frameTick.
      if( targetCode == 1 )
        if( cooldown == maxCooldown )
        {
          if( mode > 0 )
            setFrame( animStates[GameMIDlet.random( 2 )] | direction );
          else
            setFrame( animStates[0] | direction );
        }
        else
          setFrame( frameIndex | direction );
      else
        setFrame( animStates[targetCode] | direction );
      if( target.frameIndex != 24 )
        if( cooldown-- < 0 )
        {
          // With mode 1, aiming frame 10 ends the attack without firing, and the next
          // targetDirection result starts a new one.
          if( ( mode == 1 ) && ( frameIndex == animStates[mode] ) )
          {
            attackActive = false;
            return;
          }
          if( --ammo < 0 )
          {
            state = 5;
            return;
          }
        }
    // Type 1 falls through into this empty case.
    case 2:
    default:
      break;
    case 3:
      // Type 3 aims with frame 0 or 4, which state 5 turns into throw frame 8 or 9.
      int[] aniStates = { 0, 4 };
      if( cooldown == maxCooldown )
        if( mode > 0 )
          setFrame( aniStates[GameMIDlet.random( 2 )] | direction );
      if( target.frameIndex != 24 )
        if( cooldown-- < 0 )
        {
          if( ( mode == 1 ) && ( frameIndex == aniStates[mode] ) )
          {
            attackActive = false;
            return;
          }
          if( --ammo < 0 )
          {
            state = 5;
            return;
          }
        }
      break;
    // Type 4 has no ranged attack; once it sees the target it walks toward it and hurts itself on
    // contact.
    case 4:
      state = 4;
      setFrame( 3 | direction );
    }
  }
  
  /**
   * Only melee frame 7 hurts; canInteract in other sprites reads this value.
   */
  final protected int getDamage()
  {
    if( frameIndex == 7 )
      return 1;
    return 0;
  }
  
}
