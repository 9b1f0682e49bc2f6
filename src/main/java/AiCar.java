/**
 * Runs an enemy as a per-tick state machine kept in subState. It can walk between linked cells,
 * wait, fire projectiles from a fixed pool of seven actors, watch for the player's companion car
 * heading at it, and launch that car from its own position. saveState must run first because it
 * builds and registers the pool that act fires from and release frees. Each act call decrements
 * stateTimer once, and the branch for the current state may then pick a new state and timer. act
 * and advance share the saved move fields, so a cell hand-off computed in act only takes effect on
 * the following tick.
 */
public final class AiCar extends Actor {
   private Actor[] pool;
   private int spawnIndex;
   private int spawnDelay;
   private boolean overridden;
   private int savedMoveX;
   private int savedMoveY;
   private int prevMoveX;
   private int prevMoveY;

   /**
    * Sets the fire delay to 80 ticks and records the current health as the maximum before the
    * superclass runs, then builds the pool.
    */
   public final void saveState(int value) {
      this.spawnDelay = 80;
      this.maxHealth = this.health;
      super.saveState(value);
      Sprite2.acquire(6);
      this.pool = new Actor[7];

      // Each pooled projectile starts dead with its animation stopped and gets a link id from 100
      // to 106, so it stays registered but idle until state 3 revives it.
      for(int index = 0; index < this.pool.length; ++index) {
         this.pool[index] = new Actor();
         this.pool[index].mode = 27;
         this.pool[index].linkId = (short)(index + 100);
         this.pool[index].setTypeId((short)6);
         this.pool[index].subState = 0;
         this.pool[index].alive = false;
         this.pool[index].animator.playing = false;
         EntityManager.registerEntity(this.pool[index], this.pool[index].mode);
      }

      // Firing starts from pool slot 0; spawnIndex only grows and is reduced modulo 7 when it is
      // used.
      this.spawnIndex = 0;
      this.clipEnabled = false;
   }

   public final void act(Actor other) {
      PlayerSprite player = (PlayerSprite)other;
      --this.stateTimer;
      // overridden and the saved moves are cleared on every call; only the cell hand-off in state
      // 1 sets them, and the tail of act reads them.
      this.overridden = false;
      this.savedMoveX = 0;
      this.savedMoveY = 0;
      switch(this.subState) {
      case 1:
         this.savedMoveX = this.moveX;
         this.savedMoveY = this.moveY;
         // While moveResult is not 2 the actor keeps snapping toward targetCell; a result of 2
         // triggers the hand-off below.
         if (this.moveResult != 2) {
            this.snapToTarget();
         }

         if (this.moveResult == 2) {
            short linked;
            // A linked next cell (anything but -1) keeps the actor walking; moveTo overwrites
            // moveX and moveY, so the old values are saved first and restored after the switch,
            // and facing follows the new horizontal direction.
            if ((linked = Level2.nextCell(this.targetCell)) != -1) {
               this.overridden = true;
               this.savedMoveX = this.moveX;
               this.savedMoveY = this.moveY;
               this.moveTo(linked, this.targetSpeed);
               if (this.moveX < 0) {
                  this.animator.mirror = 1;
                  break;
               }

               if (this.moveX > 0) {
                  this.animator.mirror = 0;
               }
               break;
            }

            // With no next cell the walk ends: a remembered lastCell releases its held script and
            // returns to idle state 0, otherwise state 4 starts the firing cycle; either way the
            // actor turns to face the player.
            if (this.lastCell >= 0) {
               Level2.holdScript(false, this.lastCell);
               this.lastCell = -1;
               this.subState = 0;
            } else {
               this.subState = 4;
            }

            this.targetCell = -1;
            this.moveResult = 0;
            if (player.posX < this.posX) {
               this.animator.mirror = 1;
            } else {
               this.animator.mirror = 0;
            }
         }
         break;
      case 2:
         // Runs only while the player is not in subState 16, has health and is active; otherwise
         // the increment below cancels the decrement at the top of act, which freezes the timer.
         if (player.subState != 16 && player.health > 0 && player.active) {
            Actor car;
            // The companion counts as incoming when it is on screen and animating, its center lies
            // between this actor's top and bottom edges, and it is left of this actor moving right
            // or right of it moving left.
            if (PlayerSprite.companion.onScreen && (car = PlayerSprite.companion).animator.playing && this.topEdge() < car.centerY() && car.centerY() < this.bottomEdge()
                  && (car.posX < this.posX && car.velX > 0 || car.posX > this.posX && car.velX < 0)) {
               this.subState = 5;
               int distance;
               // distance is the horizontal gap in steps of 27 pixels (1769472 is 27 in 16.16)
               // minus one; a 108 pixel gap gives 4 - 1 = 3, so animation 4 starts and is advanced
               // 7 - 3 = 4 frames, matching its frame to how close the car is.
               if ((distance = Math.abs(car.posX - this.posX) / 1769472 - 1) <= 7) {
                  this.animator.playAnimation(4);

                  for(int step = 0; step < 7 - distance; ++step) {
                     this.animator.advance();
                  }
               }
               break;
            }

            // With no incoming car, the timer reaching zero starts the aim state 3 for 9 ticks.
            if (this.stateTimer == 0) {
               this.subState = 3;
               this.setAnimIfChanged(2);
               this.stateTimer = 9;
            }
            break;
         }

         ++this.stateTimer;
         break;
      case 3:
         // maskIndex 1 is set in state 5 when the car is caught; while it holds, the actor
         // switches to the launch state 6 if the player overlaps it vertically, is within three
         // quarters of the screen width, and is on the side the actor faces.
         if (this.animator.maskIndex == 1 && player.bottomEdge() > this.topEdge() && player.topEdge() < this.bottomEdge()) {
            int playerX = player.posX >> 16;
            if (Math.abs(playerX - (this.posX >> 16)) < GameCore.screenWidth * 3 / 4
                  && (player.posX < this.posX && this.animator.mirror == 1 || player.posX > this.posX && this.animator.mirror == 0)) {
               this.subState = 6;
               this.stateTimer = 8;
               this.setAnimIfChanged(2);
               break;
            }
         }

         if (this.stateTimer == 0) {
            if (player.subState != 16) {
               // fire the next projectile from the pool
               int slot = this.spawnIndex % 7;
               // side is +1 when facing right (mirror 0) and -1 when facing left; the shot spawns
               // 30 pixels ahead and 60 pixels up (3932160 is 60 in 16.16), moves 10 pixels per
               // tick, lives 22 ticks and gets heading 90 or 270 to match.
               int side = this.animator.mirror == 0 ? 1 : -1;
               this.pool[slot].posX = this.posX + (side * 30 << 16);
               this.pool[slot].posY = this.posY - 3932160;
               this.pool[slot].setVelocity(side * 655360, 0);
               this.pool[slot].setAnimIfChanged(0);
               this.pool[slot].clipEnabled = false;
               this.pool[slot].alive = true;
               this.pool[slot].health = 1;
               this.pool[slot].stateTimer = 22;
               this.pool[slot].heading = side == 1 ? 90 : 270;
               // Slots wrap after seven shots, so the eighth shot reuses the first pooled actor
               // whatever its state.
               ++this.spawnIndex;
            }

            // The reload delay is spawnDelay, ten ticks longer when GameCore.getAudioFlag(4)
            // returns 0, and the timer is reset and control returns to wait state 2 even when no
            // shot was fired.
            this.stateTimer = this.spawnDelay;
            if (GameCore.getAudioFlag(4) == 0) {
               this.stateTimer += 10;
            }

            this.subState = 2;
         }
         break;
      case 4:
         this.subState = 2;
         // Re-entering the wait uses an eighth of the normal delay: with the default 80 the timer
         // becomes 10, or 90 / 8 = 11 with the extra ten.
         this.stateTimer = this.spawnDelay > 0 ? this.spawnDelay : 80;
         if (GameCore.getAudioFlag(4) == 0) {
            this.stateTimer += 10;
         }

         this.stateTimer /= 8;
         break;
      case 5:
         // Tracking stops, going to state 4, when the player's maskIndex is nonzero or when the
         // companion is no longer on screen and approaching.
         if (player.animator.maskIndex != 0) {
            this.subState = 4;
            break;
         }

         if (PlayerSprite.companion.onScreen) {
            Car car = PlayerSprite.companion;
            if (this.topEdge() < car.centerY() && car.centerY() < this.bottomEdge() && (car.posX < this.posX && car.velX > 0 || car.posX > this.posX && car.velX < 0)) {
               int distance;
               // Animation 4 is restarted only if it is not already playing, so its frames are not
               // rewound every tick.
               if ((distance = Math.abs(car.posX - this.posX) / 1769472 - 1) <= 7 && this.animator.getAnimIndex() != 4) {
                  this.animator.playAnimation(4);

                  for(int step = 0; step < 7 - distance; ++step) {
                     this.animator.advance();
                  }
               }

               // A distance of 0 means a gap of 27 to 53 pixels: the car is caught and stopped
               // with halt, and maskIndex 1 arms the launch check in state 3.
               if (distance == 0) {
                  this.animator.maskIndex = 1;
                  this.subState = 4;
                  car.halt();
               }
               break;
            }
         }

         this.subState = 4;
         break;
      case 6:
         if (player.subState != 16 && player.health > 0) {
            // After the 8 tick wind-up the companion is launched from 16 pixels below this actor's
            // center in its facing direction, the player is told to wait for it and the mask is
            // cleared.
            if (this.stateTimer == 0) {
               this.subState = 4;
               PlayerSprite.companion.launch(this.posX >> 16, this.centerY() + 16, this.animator.mirror);
               player.waitForCompanion(this);
               this.animator.maskIndex = 0;
            }
            break;
         }

         this.subState = 4;
         break;
      default:
         break;
      }

      // prevMove keeps the moves computed this tick for advance to install as velocity; after a
      // cell hand-off the current move reverts to the pre-moveTo values, so the new direction
      // starts one tick later.
      this.prevMoveX = this.moveX;
      this.prevMoveY = this.moveY;
      if (this.overridden) {
         this.moveX = this.savedMoveX;
         this.moveY = this.savedMoveY;
      }
   }

   /**
    * A delay of zero or less falls back to 80, and entering state 4 also stops the actor.
    */
   public final void setSubState(int state, int delay) {
      this.subState = (byte)state;
      this.spawnDelay = delay > 0 ? delay : 80;
      if (this.subState == 4) {
         this.setVelocity(0, 0);
      }

   }

   /**
    * Applies the current move, then loads the moves act saved this tick as the velocity for the
    * next one.
    */
   public final void advance() {
      this.posX += this.moveX;
      this.posY += this.moveY;
      this.setVelocity(this.prevMoveX, this.prevMoveY);
   }

   /**
    * Health of exactly zero still returns false; only a drop below zero clamps it to -1, plays
    * animation 5, enters state 7 and returns true.
    */
   public final boolean takeDamage(int amount) {
      this.health -= amount;
      if (this.health < 0) {
         this.health = -1;
         this.setAnimIfChanged(5);
         this.subState = 7;
         return true;
      } else {
         return false;
      }
   }

   public final void reset(int x, int y) {
   }

   /**
    * Hands the pool back to EntityManager and drops it, so state 3 of act cannot fire after this.
    */
   public final void release() {
      super.release();
      EntityManager.releaseEntities(this.pool);
      this.pool = null;
   }
}
