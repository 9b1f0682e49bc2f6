/**
 * Runs a boss-style enemy whose frame logic is a state machine on subState: 0 idle, 1 path move, 2
 * charge, 3 minion launch, 4 kicked, 5 recoil, 6 stun, 7 dead. act picks the behaviour, findLink
 * tests collisions at the next-frame position, and advance then applies the speeds and hands the
 * deferred ones to setVelocity, so act must run before advance each frame. A static stage counter
 * starts at 3 and drops on each accepted hit in attemptBounce; every per-stage table is indexed by
 * it and reaching 0 kills the actor. saveState builds a pool of three minions that case 3 launches
 * at the player and updateMinion steers until they leave view.
 */
public final class HeroSprite extends Actor {
   /**
    * Per-stage tables, all read as table[stage]; stage 3 is full strength, so harder values sit at
    * the high end.
    */
   private static int[] animFrames = {0, 6, 5, 4};
   private static int[] chargeSpeedPercent = {0, 16, 12, 8};
   private static int[] stateTimerInit = {0, 30, 40, 50};
   private static int[] dropTimerInit = {0, 15, 20, 25};
   private static int[] counterInit = {0, 20, 20, 20};
   private static int[] kickTimerInit = {0, 64, 74, 94};
   private static int[] stunTimerInit = {0, 60, 70, 80};
   private static int[] bounceLimit = {0, 3, 2, 1};
   private static int[] spawnAnims = {4, 4, 2, 0};
   private static byte[] maskIndexes = {2, 2, 1, 0};

   /**
    * Pixel X where a charge should end, kept 72 px short of the player; -1 until handleEnemy first
    * sets it.
    */
   private int stopX;
   /**
    * Static, so it is shared by every instance and reset to 3 by each saveState call.
    */
   private static int stage;
   /**
    * Remaining launch cycles in state 3; idle is taken once it drops below zero.
    */
   private int dropCounter;
   private Actor[] minions;
   private int minionIndex;
   private int bounceCount;
   /**
    * Set by fallBackToIdle when moveTo changed the speeds mid-frame, cleared at the start of every
    * act.
    */
   private boolean restorePending;
   private int savedSpeedX;
   private int savedSpeedY;
   private int prevSpeedX;
   private int prevSpeedY;

   public HeroSprite() {
      this.stopX = -1;
   }

   public final void saveState(int value) {
      // Captured before super.saveState runs, so the maximum is the health held on entry.
      this.maxHealth = this.health;
      super.saveState(value);
      this.clipEnabled = false;
      stage = 3;
      Sprite2.acquire(7);
      this.minions = new Actor[3];

      // Minions get linkIds 100 to 102 and start hidden and not alive; case 3 revives them rather
      // than allocating new ones.
      for(int i = 0; i < this.minions.length; ++i) {
         Actor minion = this.minions[i] = new Actor();
         minion.mode = 26;
         minion.linkId = (short)(100 + i);
         minion.setTypeId((short)7);
         minion.subState = 0;
         minion.alive = false;
         minion.animator.playing = false;
         EntityManager.registerEntity(minion, minion.mode);
      }

      this.minionIndex = 0;
      this.bounceCount = 0;
   }

   public final void act(Actor other) {
      PlayerSprite player = (PlayerSprite)other;
      // Timers count past zero into negatives, so states key actions to exact values such as 0, -3
      // or -10.
      --stateTimer;
      this.restorePending = false;
      this.animator.maskIndex = maskIndexes[stage];
      switch(this.subState) {
      case 0:
         this.handleEnemy(player);
         break;
      case 1:
         this.superTryMove();
         if (!this.handleEnemy(player)) {
            if (this.moveResult != 2) {
               this.snapToTarget();
            }

            if (this.moveResult == 2) {
               this.fallBackToIdle();
            }
         }
         break;
      case 2:
         if (stateTimer == 0) {
            this.setAnimIfChanged(animFrames[stage]);
            // The multiply runs before the shift: at stage 3, 16 * 36 = 576, shifted to 16.16 and
            // divided by 100 gives about 5.76 px per frame.
            this.moveX = (chargeSpeedPercent[stage] * 36 << 16) / 100;
            this.faceTarget(player);
         }

         if (stateTimer < 0) {
            // Reads as (not handled and within 18 px of stopX) or blocked; handleEnemy runs every
            // frame here, so stopX and facing follow the player during the charge.
            if (!this.handleEnemy(player) && Math.abs((this.posX >> 16) - this.stopX) < 18 || this.tryMove()) {
               this.moveX = 0;
               this.subState = 3;
               stateTimer = stateTimerInit[stage];
               this.dropCounter = counterInit[stage];
               this.setAnimIfChanged(7);
               break;
            }
         }

         // The hit box grows as the wind-up ends: at stateTimer 7 reach is 1 (18 px wide), at 1 it
         // is 7 (126 px), and from 0 on it stays 6 (108 px).
         if (stateTimer < 8) {
            int reach = 6;
            if (stateTimer > 0) {
               reach = 8 - stateTimer;
            }

            int width = reach * 18;
            // Facing right the box starts 36 px ahead of the origin; facing left it ends 36 px
            // behind it.
            int left = (this.posX >> 16) + (this.animator.mirror == 0 ? 36 : -36 - width);
            int playerX = player.posX >> 16;
            int playerY = player.posY >> 16;
            int top = (this.posY >> 16) - 72;
            if (Sprite2.overlapsRect(player.animator, playerX, playerY, left, top, width, 36)) {
               if (player.subState != 4 && player.subState != 3 && player.subState != 8 && player.subState != 11) {
                  player.takeDamage(2);
               } else {
                  player.takeMinorDamage(2);
               }
            }
         }
         break;
      case 3:
         if (!this.handleEnemy(player)) {
            if (stateTimer == 0) {
               // With counterInit 20 the counter passes 19 down to 0 on twenty cycles, so at most
               // twenty launches occur before idle.
               if (--this.dropCounter < 0) {
                  this.fallBackToIdle();
               } else {
                  this.setAnim(9);
               }
            }

            // Three frames after the launch animation starts, the timer is reloaded with the
            // per-stage drop delay.
            if (stateTimer == -3) {
               stateTimer = dropTimerInit[stage];
               Actor minion = this.minions[this.minionIndex % 3];
               // A slot still in flight is skipped without advancing minionIndex, so the same slot
               // is retried next cycle.
               if (!minion.alive) {
                  minion.alive = true;
                  minion.animator.playing = true;
                  minion.setAnimIfChanged(0);
                  ++this.minionIndex;
                  minion.subState = 2;
                  minion.clipEnabled = false;
                  // aim one tile (36 px in 16.16 fixed point) above the target
                  minion.savedPosX = other.posX;
                  minion.savedPosY = other.posY - 2359296;
                  // The minion appears 6 px behind the facing direction, 24 px above the top edge,
                  // moving up one tile per frame.
                  int offsetX = this.animator.mirror == 0 ? -6 : 6;
                  minion.posX = this.posX + (offsetX << 16);
                  minion.posY = (this.topEdge() - 24) << 16;
                  minion.setVelocity(0, -2359296);
                  minion.heading = 0;
                  // Number of frames updateMinion spends homing before the minion flies on
                  // unguided.
                  minion.stateTimer = 15;
               }
            }
         }
         break;
      case 4:
         if (stateTimer == 0) {
            this.setAnim(14);
         }

         if (stateTimer == -10) {
            this.fallBackToIdle();
         }
         break;
      case 5:
      case 6:
         if (stateTimer <= 0 && !this.handleEnemy(player)) {
            this.moveX = 0;
            this.subState = 3;
            stateTimer = stateTimerInit[stage];
            this.dropCounter = counterInit[stage];
            this.setAnimIfChanged(7);
         }
      }

      // Run after the state logic so collisions use the speeds chosen this frame.
      this.findLink();
      // The post-moveTo speeds are kept for advance, while the pre-moveTo speeds are restored for
      // this frame's position step.
      this.prevSpeedX = this.moveX;
      this.prevSpeedY = this.moveY;
      if (this.restorePending) {
         this.moveX = this.savedSpeedX;
         this.moveY = this.savedSpeedY;
      }

   }

   public final void advance() {
      this.posX += this.moveX;
      super.posY += this.moveY;
      // Applies the speeds act chose before any restore, so a new path speed takes effect from the
      // next frame.
      this.setVelocity(this.prevSpeedX, this.prevSpeedY);
   }

   private void fallBackToIdle() {
      // Walks on to the next path cell when one exists; -1 from nextCell or a negative targetCell
      // means no path, and the actor goes idle.
      if (this.targetCell >= 0) {
         short nextCell = Level2.nextCell(this.targetCell);
         if (nextCell != -1) {
            this.restorePending = true;
            this.savedSpeedX = this.moveX;
            this.savedSpeedY = this.moveY;
            this.moveTo(nextCell, super.targetSpeed);
            this.setAnimIfChanged(2);
            return;
         }
      }

      this.subState = 0;
      this.setAnimIfChanged(0);
      this.moveX = 0;
   }

   public final void snapToTarget() {
      if (this.targetCell >= 0) {
         int targetX = Level2.tileX(this.targetCell);
         // Arrival also counts when movement has already stopped; moveResult 2 is what case 1 in
         // act reads to leave the path move.
         if (this.moveX == 0 || targetX == this.posX >> 16) {
            this.moveX = 0;
            this.moveResult = 2;
            return;
         }

         // Snaps when the tile is within one frame's velocity, so the actor never steps past it.
         if (Math.abs(targetX - (this.posX >> 16)) <= Math.abs(this.velX >> 16)) {
            this.posX = targetX << 16;
            this.moveX = 0;
            this.moveResult = 2;
         }
      }

   }

   private void faceTarget(Actor target) {
      if (target.posX < this.posX) {
         this.animator.mirror = 1;
         // Only the sign of moveX changes; a zero speed stays zero.
         this.moveX = -Math.abs(this.moveX);
      } else {
         this.animator.mirror = 0;
         this.moveX = Math.abs(this.moveX);
      }

   }

   public final void setSubState(int state, int unused) {
      this.subState = (byte)state;
   }

   public final Actor findLink() {
      for(int i = 0; i < EntityManager.allCount; ++i) {
         Actor entity;
         // Skips entities sharing this linkId, off-screen entities and those in mode 32, then
         // tests overlap at the position after this frame's move.
         if ((entity = EntityManager.getEntity(i)).linkId != this.linkId && entity.onScreen && entity.mode != 32) {
            int nextX = (this.posX >> 16) + (this.moveX >> 16);
            int nextY = (super.posY >> 16) + (this.moveY >> 16);
            int entityX = entity.posX >> 16;
            int entityY = entity.posY >> 16;
            if (Sprite2.intersects(this.animator, nextX, nextY, entity.animator, entityX, entityY)) {
               boolean handled = false;
               switch(entity.mode) {
               // Only a mode 25 entity in subState 5 reacts: it detonates, and this actor enters
               // the kicked state 4 with the per-stage kick timer; the fall-through then returns
               // that entity.
               case 25:
                  if (entity.subState == 5) {
                     EntityManager.detonate(entity);
                     this.setAnimIfChanged(11);
                     this.moveX = 0;
                     this.subState = 4;
                     stateTimer = kickTimerInit[stage];
                     GameEngine.vibrateIfEnabled(500);
                     handled = true;
                  }
               default:
                  if (handled) {
                     return entity;
                  }
               }
            }
         }
      }

      return null;
   }

   private boolean handleEnemy(PlayerSprite player) {
      int anim;
      // Player subState 16 forces idle and reports the frame as handled.
      if (player.subState == 16) {
         if (this.subState != 0) {
            this.subState = 0;
            this.moveX = 0;
            this.setAnim(0);
         }

         return true;
      } else if (Math.abs((player.posX >> 16) - (this.posX >> 16)) < 500 && Math.abs((player.posY >> 16) - (super.posY >> 16)) < 36) {
         this.faceTarget(player);
         if (this.tryMove()) {
            // Already launching, so returning false lets case 3 keep counting; any other state is
            // switched into state 3.
            if (this.subState == 3) {
               return false;
            } else {
               this.moveX = 0;
               this.subState = 3;
               stateTimer = stateTimerInit[stage];
               this.dropCounter = counterInit[stage];
               this.setAnimIfChanged(7);
               return true;
            }
         } else {
            // stopX is clamped so it never lies behind the current position; a player closer than
            // 72 px gives a zero-length charge.
            if ((this.posX >> 16) < player.posX >> 16) {
               this.stopX = (player.posX >> 16) - 72;
               if (this.stopX < this.posX >> 16) {
                  this.stopX = this.posX >> 16;
               }
            } else {
               this.stopX = (player.posX >> 16) + 72;
               if (this.stopX > this.posX >> 16) {
                  this.stopX = this.posX >> 16;
               }
            }

            if (this.subState != 2) {
               this.subState = 2;
               anim = this.animator.getAnimIndex();
               if (anim != 9 && anim != 8) {
                  this.setAnimIfChanged(3);
               } else {
                  this.setAnimIfChanged(10);
               }

               // Starts the nine-frame wind-up that case 2 counts down before moving.
               stateTimer = 9;
               this.moveX = 0;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public final boolean tryMove() {
      boolean blocked = false;
      int step;
      // Probes at least 2 px ahead in the facing direction, even when standing still.
      if (Math.abs(step = this.moveX >> 16) < 2) {
         if (this.animator.mirror == 1) {
            step = -2;
         } else {
            step = 2;
         }
      }

      int newX;
      // blocked by a wall: snap against the 36 px tile edge
      if (Level2.tileMap.findTile(this.leftEdge() + step, this.topEdge() + 2, this.rightEdge() + step, (super.posY >> 16) - 1, this.moveX > 0, 983040) != 0) {
         if (this.moveX > 0) {
            // Example: rightEdge 100 and step 5 probe pixel 105, which floors to the tile boundary
            // 72; the actor is placed so its right edge ends 1 px short of it.
            newX = (this.rightEdge() + step) / 36 * 36 - this.animator.getRight() - 1;
            this.posX = newX << 16;
         } else if (this.moveX < 0) {
            newX = ((this.leftEdge() + step) / 36 + 1) * 36 - this.animator.getLeft() + 1;
            this.posX = newX << 16;
         }

         blocked = true;
      } else {
         // no ground ahead: stop at the ledge
         if (step > 0 && Level2.tileMap.getTileFlags(this.rightEdge() + step, (super.posY >> 16) + 1, 13565952) == 0) {
            newX = (this.rightEdge() + step) / 36 * 36 - this.animator.getRight() - 1;
            this.posX = newX << 16;
            this.moveX = 0;
            return true;
         }

         if (step < 0 && Level2.tileMap.getTileFlags(this.leftEdge() + step, (super.posY >> 16) + 1, 13565952) == 0) {
            newX = ((this.leftEdge() + step) / 36 + 1) * 36 - this.animator.getLeft() + 1;
            this.posX = newX << 16;
            this.moveX = 0;
            blocked = true;
         }
      }

      return blocked;
   }

   public final boolean takeDamage(int amount) {
      super.health -= amount;
      // Health clamps to -1, and the death event fires only when deathEventId is set.
      if (this.health < 0) {
         this.health = -1;
         this.setAnimIfChanged(1);
         this.subState = 7;
         this.setAnimIfChanged(1);
         if (this.deathEventId >= 0) {
            Level2.setScriptHold(false);
            Level2.holdScript(false, (short)-2);
            this.lastCell = -1;
            Level2.startEvent(this.deathEventId);
         }

         return true;
      } else {
         return false;
      }
   }

   public final boolean attemptBounce(int direction) {
      // While charging, each bounce below the per-stage limit gives a 16-frame recoil in state 5;
      // reaching the limit resets the count and stuns in state 6, and both end in state 3 via act.
      if (this.subState == 2) {
         if (this.bounceCount >= bounceLimit[stage]) {
            this.bounceCount = 0;
            stateTimer = stunTimerInit[stage];
            this.setVelocity(0, 0);
            this.subState = 6;
            this.setAnimIfChanged(16);
         } else {
            ++this.bounceCount;
            stateTimer = 16;
            this.setVelocity(0, 0);
            this.subState = 5;
            this.setAnimIfChanged(15);
         }

         return true;
      } else if (this.subState != 4) {
         return false;
      } else if (stateTimer <= 0) {
         return false;
      } else if (direction > 0 && this.animator.mirror == 1) {
         return false;
      } else if (direction < 0 && this.animator.mirror == 0) {
         return false;
      } else {
         this.bounceCount = 0;
         // Stage falls 3 to 2 to 1 to 0, so the third accepted hit sets health 0 and takeDamage(1)
         // drives it to -1.
         --stage;
         if (stage == 0) {
            this.health = 0;
            this.takeDamage(1);
         } else {
            stateTimer = 8;
            this.setAnimIfChanged(13);
         }

         GameEngine.vibrateIfEnabled(500);
         return true;
      }
   }

   public final void reset(int x, int y) {
   }

   public static void updateMinion(Actor minion, Actor target) {
      --minion.stateTimer;
      int dx;
      switch(minion.subState) {
      case 2:
         if (minion.stateTimer > 0) {
            dx = minion.savedPosX - minion.posX >> 16;
            int dy = minion.savedPosY - minion.posY >> 16;
            // Squared distances avoid a square root; getting this close ends homing early by
            // zeroing the timer.
            if (dx * dx + dy * dy < 2592) {
               minion.stateTimer = 0;
               return;
            }

            GameScreen.moveTowards(minion, minion.savedPosX, minion.savedPosY, 5, 45);
            // Headings below 180 give mirror 1, 180 and up give mirror 0.
            minion.animator.mirror = (byte)(1 - minion.heading / 180);
            dx = 180 - Math.abs(minion.heading - 180);
            dx += 15;
            // Picks a 30-degree band from the angular distance to heading 0: heading 0 gives 15/30
            // = 0, 90 gives 105/30 = 3, 180 gives 195/30 = 6.
            minion.animator.maskIndex = (byte)(dx / 30);
            return;
         }

         // moved past the target on either axis
         if (minion.velX < 0 && target.posX > minion.posX || minion.velX > 0 && target.posX < minion.posX
               || minion.velY < 0 && target.posY - 2359296 < minion.posY || minion.velY > 0 && target.posY - 2359296 > minion.posY) {
            minion.clipEnabled = true;
            // A minion still within 72 px of the camera view keeps flying with clipping off.
            if (minion.isOnScreen(Level2.cameraX, Level2.cameraY, 72)) {
               minion.clipEnabled = false;
               return;
            }

            // Only on the frame the timer reads exactly zero does an off-screen minion get a fresh
            // aim and two more homing frames; otherwise it is reset.
            if (minion.stateTimer == 0) {
               minion.savedPosX = target.posX;
               minion.savedPosY = target.posY - 2359296;
               minion.stateTimer = 2;
               return;
            }

            EntityManager.resetEntity(minion);
            return;
         }

         return;
      case 3:
         if (minion.stateTimer <= 0) {
            EntityManager.resetEntity(minion);
            return;
         }
         break;
      default:
         // Minions in other states are reset as soon as they leave the view with no margin.
         if (!minion.isOnScreen(Level2.cameraX, Level2.cameraY, 0)) {
            EntityManager.resetEntity(minion);
         }
      }

   }

   public final void release() {
      super.release();
      // The pool is dropped after release, so the minions are not used again unless saveState
      // runs.
      EntityManager.releaseEntities(this.minions);
      this.minions = null;
   }

   public static void spawnAt(Actor actor, int offsetX, int offsetY) {
      // Offsets are pixels, shifted into 16.16 fixed point before being added.
      actor.posX += offsetX << 16;
      actor.posY += offsetY << 16;
      actor.mode = 8;
      actor.subState = 0;
      // The spawn animation follows the shared stage, so a weaker boss spawns with a different
      // animation.
      actor.setAnimIfChanged(spawnAnims[stage]);
      actor.alive = true;
      actor.delay = 1;
   }

   private boolean superTryMove() {
      return super.tryMove();
   }
}
