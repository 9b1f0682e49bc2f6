/**
 * Drives the player's companion car as a state machine in subState, advanced once per frame by
 * update. launch places it beside the launching actor and sends it flying along a row; during the
 * flight it tests the tile ahead with collides and sprite contact with other entities through
 * findLink. When its flight timer runs out or it leaves the view, it re-enters from a side and
 * homes in on the player, who takes it back through holdCompanion. setState and halt both turn off
 * the key prompt unless the player is in subState 15 or 20.
 */
public final class Car extends Actor {
   private boolean hasTarget = false;
   private int direction;
   public int timer;
   private int launchX;
   private boolean fromLeft;

   /**
    * Starts with mode -1, type 2, zero health, off screen and with no delay.
    */
   public Car(short id) {
      this.mode = -1;
      this.typeId = 2;
      this.posX = 0;
      this.posY = 0;
      this.flags = 0;
      this.paletteShift = 0;
      this.delay = -1;
      this.subState = 0;
      this.health = 0;
      this.onScreen = false;
      this.startAnim = 0;
   }

   /**
    * Resets to the halted state with clipping on, animator offsets zeroed and the flight timer at
    * -1.
    */
   public final void saveState(int value) {
      this.halt();
      this.clipEnabled = true;
      this.animator.offsetY = 0;
      this.animator.offsetX = 0;
      this.timer = -1;
   }

   public final void launch(int x, int y, int mirror) {
      this.onScreen = true;
      this.alive = true;
      this.subState = 1;
      this.timer = 20;
      // direction is +1 for mirror 0 and -1 otherwise; the car appears 36 pixels ahead of x and 15
      // above y moving 27 pixels per tick (1769472 in 16.16), and launchX keeps the start for
      // onHitBy calls in findLink.
      this.direction = mirror == 0 ? 1 : -1;
      // positions are 16.16 fixed point
      this.posX = x + this.direction * 36 << 16;
      this.posY = y - 15 << 16;
      this.launchX = this.posX;
      this.setVelocity(this.direction * 1769472, 0);
      this.animator.playing = true;
      this.animator.playAnimation(0);
      this.animator.advance();
      // The leading edge on the side of travel is tested at once, so a car launched into a wall
      // goes straight to state 3 instead of flying.
      int centerY = this.centerY();
      int edgeX;
      if (this.moveX > 0) {
         edgeX = this.rightEdge();
      } else {
         edgeX = this.leftEdge();
      }

      if (collides(edgeX, centerY)) {
         this.setState((byte)3);
      } else {
         this.findLink();
      }
   }

   public final void update(PlayerSprite player) {
      --this.stateTimer;
      --this.timer;
      switch(this.subState) {
      case 1:
         // After 20 ticks of flight the car turns back: beyond either side of the camera it waits
         // in state 2 remembering that side, otherwise it heads for the player at 25 pixels per
         // tick from 72 pixels above the player's position.
         if (this.timer <= 0) {
            this.hasTarget = false;
            if (this.posX >> 16 < Level2.cameraX) {
               this.subState = 2;
               this.fromLeft = true;
               return;
            }

            if (this.posX >> 16 > Level2.cameraX + GameEngine.viewWidth) {
               this.subState = 2;
               this.fromLeft = false;
               return;
            }

            if (this.posX < player.posX) {
               this.fromLeft = true;
               this.heading = 90;
               this.setVelocity(1638400, 0);
            } else {
               this.fromLeft = false;
               this.heading = 270;
               this.setVelocity(-1638400, 0);
            }

            this.subState = 4;
            this.posY = player.posY - 4718592;
            this.onScreen = true;
            this.animator.playing = true;
            this.animator.playAnimation(1);
            this.animator.advance();
            return;
         }

         if (this.timer == 0) {
            this.setState((byte)3);
            return;
         }

         if (!this.alive) {
            return;
         }

         // Moves by velX directly instead of through advance, then checks visibility with a 20
         // pixel margin; leaving the view records which side of the player it is on for re-entry.
         this.moveX = this.velX;
         this.posX += this.moveX;
         this.isOnScreen(Level2.cameraX, Level2.cameraY, 20);
         if (!this.onScreen) {
            this.fromLeft = this.posX < player.posX;
            this.setState((byte)2);
            this.hasTarget = false;
            return;
         }

         int centerY = this.centerY();
         int edgeX;
         if (this.moveX > 0) {
            edgeX = this.rightEdge();
         } else {
            edgeX = this.leftEdge();
         }

         // A solid tile at the leading edge ends the flight in state 3; otherwise findLink
         // resolves contact with entities.
         if (collides(edgeX, centerY)) {
            this.setState((byte)3);
            return;
         }

         this.findLink();
         return;
      case 2:
         // timer is not reset on entering state 2, so re-entry comes on the first tick the flight
         // timer from state 1 is at or below zero, 36 pixels outside the view on the remembered
         // side.
         if (this.timer <= 0) {
            this.subState = 4;
            if (this.fromLeft) {
               this.posX = Level2.cameraX - 36 << 16;
               this.heading = 90;
               this.setVelocity(1638400, 0);
            } else {
               this.posX = Level2.cameraX + GameEngine.viewWidth + 36 << 16;
               this.heading = 270;
               this.setVelocity(-1638400, 0);
            }

            this.posY = player.posY - 4718592;
            this.onScreen = true;
            this.animator.playing = true;
            this.animator.playAnimation(1);
            break;
         }

         return;
      case 3:
         // State 3 coasts on its velocity until the car leaves the view, then waits in state 2 the
         // same way an off-screen flight does.
         this.advance();
         this.isOnScreen(Level2.cameraX, Level2.cameraY, 20);
         if (!this.onScreen) {
            this.fromLeft = this.posX < player.posX;
            this.setState((byte)2);
            this.hasTarget = false;
            return;
         }

         return;
      case 4:
         // dx is in pixels and dy compares center rows; within 18 pixels (squared 324), or one
         // tick after a snap, the player takes the car back and it goes idle.
         int dx = player.posX - this.posX >> 16;
         int dy = player.centerY() - this.centerY();
         if (dx * dx + dy * dy < 324 || this.hasTarget) {
            player.holdCompanion();
            this.subState = 0;
            this.animator.playing = false;
            break;
         }

         // Within a squared distance of 3888 the car jumps halfway toward the player and sets
         // hasTarget, so the next tick completes the pickup whatever the distance; at 40 pixels
         // apart, 1600 < 3888 and the gap becomes 20.
         if (dx * dx + dy * dy < 3888) {
            this.posX = (this.posX + player.posX) / 2;
            this.posY = (this.centerY() + player.centerY()) / 2 << 16;
            this.hasTarget = true;
            break;
         }

         // Farther away it steers toward a point 36 pixels above the player's position and then
         // moves.
         GameScreen.moveTowards(this, player.posX, player.posY - 2359296, 5, 70);
         this.advance();
         break;
      default:
         return;
      }

      // Only the cases that break rather than return advance the animation this tick.
      this.animator.advance();
   }

   private static boolean collides(int x, int y) {
      // Any nonzero tile flag at the point counts as a collision.
      return Level2.tileMap.getTileFlags(x, y, 983040) != 0;
   }

   private void setState(byte state) {
      // State 3 keeps the animation running and switches it to animation 1; any other state stops
      // the animation and zeroes stateTimer.
      if (state == 3) {
         this.setAnimIfChanged(1);
         this.subState = state;
      } else {
         this.animator.playing = false;
         this.subState = state;
         this.stateTimer = 0;
      }

      if (GameEngine.player.subState != 15 && GameEngine.player.subState != 20) {
         GameScreen.setKeyPromptPlaying(false);
      }

   }

   public final void halt() {
      this.alive = false;
      this.onScreen = false;
      this.animator.playing = false;
      this.subState = 0;
      if (GameEngine.player.subState != 15 && GameEngine.player.subState != 20) {
         GameScreen.setKeyPromptPlaying(false);
      }

   }

   public final Actor findLink() {
      // Contact is tested only during flight state 1, over every registered entity that is on
      // screen and not mode 32, comparing sprites at pixel positions.
      if (this.subState != 1) {
         return null;
      } else {
         for(int index = 0; index < EntityManager.allCount; ++index) {
            Actor other;
            if ((other = EntityManager.getEntity(index)).onScreen && other.mode != 32
                  && Sprite2.intersects(this.animator, this.posX >> 16, this.posY >> 16, other.animator, other.posX >> 16, other.posY >> 16)) {
               boolean hit;
               // Only a result marked as a hit ends the scan and returns that entity; modes 5, 13
               // and 14 react without stopping it, so later overlapping entities are still handled
               // in the same call.
               switch(other.mode) {
               case 5:
                  // Mode 5 is struck unless it shows animation 9 or 15 or has negative health,
                  // with launchX and 35 passed to onHitBy.
                  if (other.animator.getAnimIndex() != 9 && other.animator.getAnimIndex() != 15 && other.health >= 0) {
                     ((EnemyActor)other).onHitBy(this.launchX, 35);
                  }

                  hit = false;
                  break;
               case 6:
                  // Mode 6 takes 999 damage and stops the car only while alive with positive
                  // health; mode 7 always does, and modes 8 and 9 stop the car without any damage.
                  if (other.alive && other.health > 0) {
                     other.takeDamage(999);
                     this.setState((byte)3);
                     hit = true;
                  } else {
                     hit = false;
                  }
                  break;
               case 7:
                  other.takeDamage(999);
                  this.setState((byte)3);
                  hit = true;
                  break;
               case 8:
               case 9:
                  this.setState((byte)3);
                  hit = true;
                  break;
               // Mode 13 is cast to HeroSprite and given the car's horizontal velocity for
               // attemptBounce; the car then coasts in state 3.
               case 13:
                  ((HeroSprite)other).attemptBounce(this.velX);
                  this.setState((byte)3);
                  hit = false;
                  break;
               case 14:
                  // Mode 14 takes 999 damage unless it is in subState 99, and the car keeps
                  // flying.
                  if (other.subState != 99) {
                     other.takeDamage(999);
                  }

                  hit = false;
                  break;
               default:
                  hit = false;
                  break;
               }

               if (hit) {
                  return other;
               }
            }
         }

         return null;
      }
   }
}
