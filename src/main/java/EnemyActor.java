/**
 * Runs one enemy's behaviour each tick as a state machine keyed on subState, covering path patrol,
 * chasing, attacks that differ by variant, hit reactions, dying and running to level event cells.
 * act() clears per-tick flags, runs the current state's case, then keeps the resulting step in
 * prevSpeedX/Y, so advance() must run after act to apply that step and restore the velocity.
 * Movement helpers work on 16.16 fixed-point positions (posX >> 16 is whole pixels) against a
 * 36-pixel tile grid and stop at walls and ledges. Sensing helpers scan EntityManager's actors and
 * the tile map and often change subState, targetX or stateTimer as a side effect, so the order of
 * calls inside a case matters.
 */
public final class EnemyActor extends Actor {

	/**
	 * Animation that a state-5 recoil switches to when stateTimer reaches 6; handleCollision sets
	 * it to 11 or 12 before entering state 5.
	 */
	private int nextAnim;
	/**
	 * Poses chooseRandomPose picks from; variant 4 uses attackPoses instead, and repeated entries
	 * make those poses come up more often.
	 */
	private static int[] idlePoses = new int[] { 10, 11, 10, 13 };
	private static int[] attackPoses = new int[] { 12, 10, 11, 12, 10, 13, 12 };
	/**
	 * Step left at the end of act, which advance() restores as the velocity after moving.
	 */
	private int prevSpeedX;
	private int prevSpeedY;
	/**
	 * Path cell to run to for a level event, or -1 for none; state 7 clears it on arrival, so each
	 * event is triggered once.
	 */
	private short eventCell = -1;
	private short eventId = -1;
	/**
	 * Path cell to go back to after a detour; searchForTarget copies it into targetCell and
	 * saveState clears it.
	 */
	private short resumeCell = -1;
	/**
	 * Destination x in whole pixels, not fixed point, used by the walking states 10, 22 and 23.
	 */
	private int targetX = -1;
	/**
	 * Becomes stateTimer when state 10 arrives and switches to state 11, so it sets how long the
	 * enemy stands before searching again.
	 */
	private int arrivalScore = -1;
	/**
	 * When set during a tick, the end of act puts back savedSpeedX/Y, so a new moveTo does not
	 * change this tick's step.
	 */
	private boolean useSavedSpeed;
	private int savedSpeedX;
	private int savedSpeedY;
	/**
	 * Tick of the last move start or event, used by state 14 to time its turning; handleCollision
	 * sets it 25 ticks ahead to delay the first turn.
	 */
	private int lastEventTick;
	/**
	 * Set by tryMove when it stops at a ledge; cleared at the start of every act so it only
	 * reports this tick.
	 */
	private boolean atLedge;

	@Override
	public final void saveState(int state) {
		// The current health becomes the maximum, so the health bar in draw is scaled against
		// health at the time of saving.
		maxHealth = health;
		super.waitTicks = 0;
		resumeCell = -1;
		// A nonzero subState is moved into variant and the enemy restarts in state 0.
		if (subState != 0) {
			variant = subState;
			subState = 0;
		}
		super.saveState(state);
	}

	@Override
	public final void resetAnimator() {
		super.resetAnimator();
		if (variant != 4 || variant != 4) {
			return;
		}
		// Variant 4 shows maskIndex 0 when facing right (mirror 0) and 1 when mirrored, matching
		// the check at the end of act.
		if (animator.mirror == 0) {
			if (animator.maskIndex == 0) {
				return;
			}
			animator.maskIndex = 0;
			return;
		} else {
			if (animator.maskIndex == 1) {
				return;
			}
			animator.maskIndex = 1;
			return;
		}
	}

	// Per-tick AI update, dispatched on the current sub-state.
	@Override
	public final void act(Actor other) {

		// The argument must be a PlayerSprite; anything else throws ClassCastException here.
		PlayerSprite player = (PlayerSprite) other;
		// The timer is decremented before the switch, so checks such as stateTimer == 13 see the
		// value after this tick's decrement.
		stateTimer--;
		// Per-tick flags start cleared so only what this tick's state sets is acted on after the
		// switch.
		this.useSavedSpeed = false;
		this.savedSpeedX = 0;
		this.savedSpeedY = 0;
		this.atLedge = false;

		// A dead enemy is forced into state 15 whatever it was doing, and shows animation 6 unless
		// one of the listed hit or death animations is already showing.
		if (this.health <= 0) {
			if (this.subState != 15) {
				this.subState = 15;
			}
			int animIndex = this.animator.getAnimIndex();
			if (!this.animator.playing == false && animIndex != 6 && animIndex != 1 && animIndex != 15 && animIndex != 4 && animIndex != 5) {
				this.setAnimIfChanged(6);
			}
		}

		switch (this.subState) {
		case 0:
			// Idle: base Actor movement runs first, and only once the vertical step is zero,
			// meaning standing, and the player is not engaged does patrolling start.
			this.superTryMove();
			if (this.moveY == 0 && !this.handleContact(player)) {
				this.resumePatrol();
			}
			break;

		case 1:
			this.superTryMove();
			// Since && binds tighter than ||, tryMove only runs when the vertical step is zero; a
			// wall, something blocking the next step or engaging the player ends the patrol tick.
			if (this.moveY == 0 && this.tryMove() || this.findNearbyTarget(true, player) != null
					|| this.handleContact(player)) {
				break;
			}
			if (this.atLedge) {
				this.searchForTarget(false);
				break;
			}
			// Keeps the step from before snapToTarget in case a later branch needs to restore it.
			this.savedSpeedX = this.moveX;
			this.savedSpeedY = this.moveY;
			if (this.moveResult != 2) {
				this.snapToTarget();
			}
			// moveResult 2 means snapToTarget found the target cell reached or movement stopped.
			if (this.moveResult == 2) {
				// Asks the level for the cell after the current one; -1 means the path has ended.
				short nextCell = Level2.nextCell(this.targetCell);
				if (nextCell != -1) {
					this.useSavedSpeed = true;
					this.savedSpeedX = this.moveX;
					this.savedSpeedY = this.moveY;
					this.moveTo(nextCell, this.targetSpeed);
					lastEventTick = GameEngine.tickCount;
					this.setAnimIfChanged(2);
					this.resumeCell = nextCell;
					break;
				}
				// Sets moveResult to 1 and snaps again; if it stays 1 the cell was not reached, so
				// the enemy heads to the same cell again.
				if (this.targetCell >= 0) {
					this.moveResult = 1;
					this.snapToTarget();
					if (this.moveResult == 1) {
						this.useSavedSpeed = true;
						this.savedSpeedX = this.moveX;
						this.savedSpeedY = this.moveY;
						this.moveTo(this.targetCell, this.targetSpeed);
						lastEventTick = GameEngine.tickCount;
						this.setAnimIfChanged(2);
						this.resumeCell = this.targetCell;
						break;
					}
				}
				// At the end of the path the hold on the last cell's script is released before the
				// enemy looks for the player.
				if (this.lastCell >= 0) {
					Level2.holdScript(false, this.lastCell);
					this.lastCell = -1;
				}
				this.searchForTarget(true);
				this.targetCell = -1;
			}
			break;

		case 2:
			if (player.posX < this.posX) {
				this.animator.mirror = 1;
			} else {
				this.animator.mirror = 0;
			}
			// With 13 ticks left the strike is decided: if another enemy holds the player, this
			// one joins in state 16; otherwise it starts animation 7, or chases when out of reach.
			if (this.stateTimer == 13) {
				if (this.canAttackTarget(player, true)) {
					if (player.subState == 15 && player.grabbed != null && player.grabbed.linkId != this.linkId) {
						this.subState = 16;
						player.downedId = this.linkId;
						this.stateTimer = 0;
						break;
					}
					this.setAnim(7);
				} else {
					this.tryChase(50);
				}
			}
			// The hit lands on the tick stateTimer is 10, for 30 damage.
			if (this.stateTimer == 10) {
				this.tryAttackTarget(player, 30);
				break;
			}
			// Setting stateTimer to 10 does not repeat the strike, because the next tick
			// decrements it to 9 before the 13 and 10 checks; the enemy just waits about ten ticks
			// before trying again.
			if (!this.handleCollision(player) && this.stateTimer < 0) {
				if (this.canAttackTarget(player, true)) {
					if (!this.tryStartAttack(player)) {
						this.stateTimer = 10;
					}
					break;
				}
				this.tryChase(50);
			}
			break;

		case 3:
			if (!this.tryMove() && this.findNearbyTarget(true, player) == null) {
				if (this.canAttackTarget(player, false)) {
					if (this.atLedge) {
						this.startStandingAttack();
						break;
					}
					if (!this.handleCollision(player)) {
						this.tryStartAttack(player);
					}
					break;
				}
				if (this.atLedge) {
					this.searchForTarget(false);
				}
			}
			break;

		case 4:
			// Because stateTimer - 1 == 3, this runs when stateTimer is 4. If the pushed mode-7
			// leader overlaps a point 6 px ahead, it is destroyed with 999 damage, the player
			// releases its push and the link is dropped.
			if (this.stateTimer - 1 == 3) {
				if (this.leader != null && this.leader.mode == 7) {
					int offset = this.animator.mirror == 0 ? 6 : -6;
					if (Sprite2.intersects(this.animator, (this.posX >> 16) + offset, this.posY >> 16,
							this.leader.animator, this.leader.posX >> 16, this.leader.posY >> 16)) {
						this.leader.takeDamage(999);
						player.releasePush(player.pushTargetId);
						if (this.leader.linkId == player.pathIndex) {
							player.pathIndex = -1;
						}
						this.leader = null;
					}
				}
				break;
			}
			// After the push frame the enemy goes back to chasing.
			if (this.stateTimer <= 0) {
				this.tryChase(50);
			}
			break;

		// Recoil after touching the player; starts at 16 ticks. At 6 it switches to nextAnim; at
		// 4, if the sprites overlap and the player's takeDamage(15) returns true, it rests.
		case 5:
			if (this.stateTimer < 0) {
				if (!this.handleCollision(player)) {
					this.tryChase(50);
				}
			} else if (this.stateTimer == 6) {
				this.setAnimIfChanged(this.nextAnim);
			} else if (this.stateTimer - 1 == 3) {
				if (Sprite2.intersects(player.animator, player.posX >> 16, player.posY >> 16, this.animator,
						this.posX >> 16, this.posY >> 16) && player.takeDamage(15)) {
					this.beginRest();
				}
			}
			// The recoil can move the enemy into a wall, so it is pushed back out every tick.
			this.snapToWall();
			break;

		case 6:
			// Guard state set from setSubState; it ends only after the timer runs out and the
			// player is in neither state 15 nor 20.
			if (this.stateTimer < 0 && (player.subState != 15 && player.subState != 20)) {
				this.resumePatrol();
			}
			break;

		case 7:
			// Running to the event cell. handleCollision is only called when the player is
			// attackable, because || stops at the first true operand.
			if (this.findNearbyTarget(true, player) == null
					&& (!this.canAttackTarget(player, false) || !this.handleCollision(player))) {
				int cellX = Level2.tileX(this.targetCell);
				// Arrival means the remaining distance is at most one velocity step, so the enemy
				// snaps onto the cell instead of overshooting.
				if (Math.abs(cellX - (this.posX >> 16)) <= Math.abs(this.velX >> 16)) {
					this.posX = cellX << 16;
					this.moveX = 0;
					GameEngine.vibrateIfEnabled(500);
					Level2.startEvent(this.eventId);
					// Counts the triggered event in the level statistics, then stands for 20 ticks
					// in state 11.
					GameEngine.levelStats[5]++;
					this.eventCell = -1;
					this.stateTimer = 20;
					this.subState = 11;
					lastEventTick = GameEngine.tickCount;
					this.setVelocity(0, 0);
					this.setAnimIfChanged(8);
					this.faceToward(GameEngine.player);
				}
			}
			break;

		case 8:
			// Pins a player that another enemy holds. While contact still holds at timer 0, the
			// timer restarts at 26, so the pin repeats.
			if (this.stateTimer <= 0) {
				if (!this.handleCollision(player)) {
					this.tryChase(50);
					break;
				}
				if (this.subState == 8) {
					this.stateTimer = 26;
				}
				break;
			}
			if (this.stateTimer == 6) {
				this.chooseRandomPose();
				break;
			}
			// As in state 5, this is the tick stateTimer is 4, when contact deals 15 damage.
			if (this.stateTimer - 1 == 3) {
				if (Sprite2.intersects(player.animator, player.posX >> 16, player.posY >> 16, this.animator,
						this.posX >> 16, this.posY >> 16) && player.takeDamage(15)) {
					this.beginRest();
				}
			}
			break;

		case 9:
			// Rest set by beginRest; searching starts once the 30 ticks have passed.
			if (this.stateTimer < 0) {
				this.searchForTarget(false);
			}
			break;

		case 10:
			// Walking to targetX; attacking takes over when the player is in reach, and a ledge
			// stop makes it search again.
			if (this.findNearbyTarget(true, player) == null && !this.tryMove()) {
				if (this.canAttackTarget(player, true)) {
					if (this.atLedge) {
						this.startStandingAttack();
					} else {
						if (this.handleCollision(player)) {
							break;
						}
						if (this.tryStartAttack(player)) {
							this.moveX = 0;
							break;
						}
					}
				} else if (this.atLedge) {
					this.searchForTarget(false);
					break;
				}
				// With speed 20 the step is 471859, so velX >> 16 is 7; at x 297 with targetX 300
				// the gap of 3 is within one step, so it snaps to 300.
				if (Math.abs(this.targetX - (this.posX >> 16)) <= Math.abs(this.velX >> 16)) {
					this.posX = this.targetX << 16;
					this.moveX = 0;
					this.setAnimIfChanged(0);
					this.subState = 11;
					// An arrivalScore of 0 makes state 11 search on the next tick, since the timer
					// drops to -1.
					this.stateTimer = this.arrivalScore;
				}
			}
			break;

		case 11:
			// Waiting: handleBlocked may start an attack or event run; otherwise it faces the
			// player until the timer runs out and then searches.
			if (!this.handleBlocked(player)) {
				if (this.stateTimer < 0) {
					this.searchForTarget(true);
					break;
				}
				this.faceToward(player);
			}
			break;

		case 12:
			// Wind-up that acts only on the exact tick stateTimer reaches 0: event run, attack,
			// run at the player in state 3, or chase.
			if (!this.handleCollision(player) && this.stateTimer == 0) {
				if (this.canAttackTarget(player, true)) {
					if (!this.tryRunToEvent() && !this.tryStartAttack(player)) {
						if (this.tryMoveTo(player.posX >> 16, (short) 20)) {
							this.subState = 3;
							this.setAnimIfChanged(3);
						}
					}
					break;
				}
				this.tryChase(50);
			}
			break;

		case 13:
			// Hit stun entered from takeDamage. After it, unless handled or chasing, the enemy
			// retreats 108 px (three tiles) away from the player in state 22.
			if (this.stateTimer < 0) {
				if (!this.handleBlocked(player) && !this.tryChase(50)) {
					if (this.posX < player.posX) {
						this.targetX = (this.posX >> 16) - 108;
					} else {
						this.targetX = (this.posX >> 16) + 108;
					}
					this.tryMoveTo(this.targetX, (short) 10);
					this.subState = 22;
					this.setAnimIfChanged(2);
				}
				break;
			}
			// Slow the horizontal movement down towards zero
			if (this.moveX < 0) {
				// 235929 is 3.6 px in 16.16, so a step of 18 px would stop after five ticks;
				// clamping keeps the step from changing sign.
				this.moveX += 235929;
				if (this.moveX > 0) {
					this.moveX = 0;
				}
			}
			if (this.moveX > 0) {
				this.moveX -= 235929;
				if (this.moveX < 0) {
					this.moveX = 0;
				}
			}
			if (this.moveX != 0) {
				this.tryMove();
				this.findNearbyTarget(false, player);
			}
			this.snapToWall();
			break;

		case 14:
			// Looking around; patrol resumes after the timer, and while the player is in state 15
			// the enemy keeps facing it.
			if (!this.handleContact(player)) {
				if (this.stateTimer < 0) {
					this.resumePatrol();
					break;
				}
				this.findNearbyTarget(true, player);
				if (player.subState == 15) {
					this.faceToward(player);
					break;
				}
				// Look around by turning every 25 ticks
				if (lastEventTick + 25 < GameEngine.tickCount) {
					this.animator.mirror = (byte) (1 - this.animator.mirror);
					lastEventTick = GameEngine.tickCount;
					this.moveX = 0;
				}
			}
			break;

		case 15:
			// Dying: once the timer runs out, mode 32 is set, which every actor scan in this class
			// skips; until then the enemy slides to a halt.
			if (this.stateTimer < 0) {
				this.mode = 32;
				this.alive = false;
				this.animator.playing = false;
			}
			if (this.moveX < 0) {
				this.moveX += 235929;
				if (this.moveX > 0) {
					this.moveX = 0;
				}
			}
			if (this.moveX > 0) {
				this.moveX -= 235929;
				if (this.moveX < 0) {
					this.moveX = 0;
				}
			}
			if (this.moveX != 0) {
				this.tryMove();
			}
			break;

		case 16:
			// The player takes 30 damage on the tick stateTimer is 10; downedId is cleared when
			// this state ends so another enemy can take that slot.
			if (this.stateTimer == 10) {
				player.takeDamage(30);
			}
			if (this.stateTimer < 0 && player.subState != 15) {
				this.resumePatrol();
				player.downedId = -1;
			}
			break;

		case 17:
			// Delayed removal that also starts the death event, clearing deathEventId so it fires
			// once.
			if (this.stateTimer < 0) {
				this.mode = 32;
				this.subState = 15;
				this.alive = false;
				this.animator.playing = false;
				if (this.deathEventId >= 0) {
					Level2.startEvent(this.deathEventId);
					this.deathEventId = -1;
				}
			}
			break;

		case 18:
			// Standing attack from startStandingAttack, starting at 25 ticks. At 15 it strikes or
			// searches, at 0 it repeats with 16 while the player stays in reach, and the hit frame
			// depends on variant.
			if (!this.handleCollision(player)) {
				if (this.stateTimer == 15) {
					// Except for variant 2, a player in state 5 is not struck.
					boolean skipAttack = this.variant != 2 && player.subState == 5;
					if (!skipAttack && this.canAttackTarget(player, false)) {
						this.setAnimIfChanged(7);
						break;
					}
					this.searchForTarget(false);
					break;
				}
				if (this.stateTimer <= 0) {
					if (this.canAttackTarget(player, false)) {
						this.stateTimer = 16;
						break;
					}
					this.searchForTarget(false);
					break;
				}
				// Variant 1 hits for 30 and variant 3 for 7 at 12 ticks, variant 2 launches a
				// projectile at 9, and any other variant hits for 20 at 7.
				if (this.variant == 1) {
					if (this.stateTimer == 12) {
						this.tryAttackTarget(player, 30);
					}
					break;
				}
				if (this.variant == 3) {
					if (this.stateTimer == 12) {
						this.tryAttackTarget(player, 7);
					}
					break;
				}
				if (this.variant == 2) {
					if (this.stateTimer == 9) {
						EntityManager.launchProjectile(player, this);
					}
					break;
				}
				if (this.stateTimer == 7) {
					this.tryAttackTarget(player, 20);
				}
				break;
			}
			// Returning here skips the end-of-tick bookkeeping, so prevSpeedX/Y keep the previous
			// tick's values.
			return;

		case 19:
			// Variant-3 attack: after the strike starts at 13, a hit for 7 is tried on each tick
			// from 12 down to 5, up to eight hits.
			if (player.posX < this.posX) {
				this.animator.mirror = 1;
			} else {
				this.animator.mirror = 0;
			}
			if (this.stateTimer == 13) {
				if (this.canAttackTarget(player, true)) {
					this.setAnim(7);
					break;
				}
				this.tryChase(50);
				break;
			}
			if (this.stateTimer < 13 && this.stateTimer > 4) {
				this.tryAttackTarget(player, 7);
				break;
			}
			if (!this.handleCollision(player) && this.stateTimer < 0) {
				if (this.canAttackTarget(player, true)) {
					if (!this.tryStartAttack(player)) {
						this.stateTimer = 10;
					}
					break;
				}
				this.tryChase(50);
			}
			break;

		case 20:
			// Variant-4 sweep, started at 29 ticks by tryStartAttack; when it ends without a new
			// attack the enemy walks to the player's x with arrivalScore 0.
			if (player.posX < this.posX) {
				this.animator.mirror = 1;
			} else {
				this.animator.mirror = 0;
			}
			if (!this.handleCollision(player) && this.stateTimer <= 0 && !this.tryStartAttack(player)) {
				this.targetX = player.posX >> 16;
				this.tryChase(0);
			}
			if (3 <= this.stateTimer && this.stateTimer <= 17) {
				// Sweep area grows with the animation progress
				int progress = 29 - this.stateTimer - 11;
				int centerX = this.posX >> 16;
				int width = Math.min(progress * 126 / 7, 126);
				int leftX;
				if (this.animator.mirror == 1) {
					leftX = centerX - width;
					width = progress > 12 ? width * (16 - progress) / 4 : width;
				} else {
					leftX = centerX + (progress > 12 ? width * (16 - progress) / 4 : 0);
				}
				if (Sprite2.overlapsRect(player.animator, player.posX >> 16, player.posY >> 16, leftX,
						this.centerY() - 9, width, 18)) {
					player.takeMinorDamage(2);
				}
			}
			break;

		case 21:
			// After its timer this state turns into a 6-tick wind-up in state 12.
			if (this.stateTimer <= 0) {
				this.subState = 12;
				this.stateTimer = 6;
				this.setAnimIfChanged(8);
			}
			break;

		case 22:
			// Retreat or side step: faces the direction of motion, and when stopped faces the
			// player and searches.
			if (this.velX < 0) {
				this.animator.mirror = 1;
			} else if (this.velX > 0) {
				this.animator.mirror = 0;
			} else {
				this.faceToward(player);
				this.searchForTarget(true);
			}
			// A player in reach breaks off the retreat to chase with arrivalScore 0.
			if (this.canAttackTarget(player, true)) {
				if (!this.handleCollision(player)) {
					this.tryChase(0);
				}
				break;
			}
			if (!this.tryMove()) {
				// If stopped by a linked actor in mode 9 or 7 the enemy turns and searches; any
				// other linked actor just ends the tick.
				Actor blocker = this.findLink();
				if (blocker != null) {
					if (blocker.mode != 9 && blocker.mode != 7) {
						break;
					}
					this.faceToward(player);
					this.searchForTarget(false);
					break;
				}
				if (Math.abs(this.targetX - (this.posX >> 16)) <= Math.abs(this.velX >> 16)) {
					this.searchForTarget(false);
				}
			}
			break;

		case 23:
			// Moving to the bounceOff destination; within 18 px it searches. A stopped enemy
			// restarts the move, and within 36 px of either level edge tryMove is not called.
			if (Math.abs(this.targetX - (this.posX >> 16)) <= 18) {
				this.searchForTarget(false);
				break;
			}
			if (this.moveX == 0) {
				this.tryMoveTo(this.targetX, (short) 10);
				break;
			}
			if (this.posX >> 16 <= 36 || this.posX >> 16 >= Level2.getWidth() - 36) {
				break;
			}
			this.tryMove();
			break;

		default:
			break;
		}
		// The step left by this tick is kept for advance, before any saved step is put back.
		this.prevSpeedX = this.moveX;
		this.prevSpeedY = this.moveY;
		if (this.useSavedSpeed) {
			this.moveX = this.savedSpeedX;
			this.moveY = this.savedSpeedY;
		}
		// Keeps the variant-4 mask matched to the facing each tick, as resetAnimator does.
		if (this.variant == 4) {
			if (this.animator.mirror == 0) {
				if (this.animator.maskIndex != 0) {
					this.animator.maskIndex = 0;
				}
			} else {
				if (this.animator.maskIndex != 1) {
					this.animator.maskIndex = 1;
				}
			}
		}
	}

	// Hits the actor in front, or else damages the nearest actor in the attack area.
	private boolean tryAttackTarget(Actor actor, int damage) {
		// Actors in states 7, 17, 5, 14 or 16, or showing animation 39 (set below when a hit is
		// blocked), cannot be struck.
		if (actor.subState != 7 && actor.subState != 17 && actor.subState != 5 && actor.subState != 14
				&& actor.subState != 16 && actor.animator.getAnimIndex() != 39) {
			// The beam is 4 px tall at three quarters of the sprite's height and starts 36 px
			// ahead; with a viewWidth of 240, rectW would be 192 - 36 = 156.
			int rectX = (this.posX >> 16) + 36;
			int rectY = (this.posY >> 16) - this.animator.getHeight() * 3 / 4 - 2;
			int rectW = (GameEngine.viewWidth << 2) / 5 - 36;
			int rectH = 4;
			if (this.animator.mirror == 1) {
				rectX = (this.posX >> 16) - 240;
			}
			boolean hit;
			// If the intended target is not in the beam, the nearest other on-screen actor in it
			// takes 30 damage, but only when no wall tile lies between the two along the beam row.
			if (Sprite2.overlapsRect(actor.animator, actor.posX >> 16, actor.posY >> 16, rectX, rectY, rectW, rectH)) {
				hit = true;
			} else {
				int targetIndex = -1;
				int nearestDistance = Integer.MAX_VALUE;

				for (int currIndex = 0; currIndex < EntityManager.allCount; currIndex++) {
					Actor other = EntityManager.getEntity(currIndex);
					if (other.linkId != this.linkId && other.onScreen && other.mode != 32) {
						if (Sprite2.overlapsRect(other.animator, other.posX >> 16, other.posY >> 16, rectX, rectY, rectW, rectH)) {
							int distance = Math.abs(other.posX - this.posX);
							if (distance < nearestDistance) {
								nearestDistance = distance;
								targetIndex = currIndex;
							}
						}
					}
				}

				if (targetIndex >= 0) {
					Actor target = EntityManager.getEntity(targetIndex);

					int leftX = target.posX >> 16;
					int rightX = this.posX >> 16;
					if (target.posX >> 16 > this.posX >> 16) {
						leftX = this.posX >> 16;
						rightX = target.posX >> 16;
					}
					if (Level2.tileMap.findTile(leftX, rectY, rightX, rectY + rectH, true, 983040) == 0) {
						target.takeDamage(30);
					}
				}

				hit = false;
			}
			if (hit) {
				// An actor in state 13 that faces this enemy takes no damage.
				if (actor.subState == 13) {
					if (actor.posX < this.posX && actor.animator.mirror == 0) {
						return true;
					}
					if (actor.posX > this.posX && actor.animator.mirror == 1) {
						return true;
					}
				}
				// A guarding actor facing this one blocks the hit
				if (actor.subState == 6 && actor.animator.maskIndex != 0 && actor.velX == 0
						&& (actor.posX < this.posX && actor.animator.mirror == 0
								|| actor.posX > this.posX && actor.animator.mirror == 1)) {
					// The blocking actor shows animation 39 for 6 ticks, which also makes further
					// strikes skip it.
					actor.stateTimer = 6;
					actor.setAnimIfChanged(39);
					GameEngine.vibrateIfEnabled(100);
					return true;
				}
				actor.takeDamage(damage);
			}
		}
		// Returns true only when the hit was deflected; a landed hit also returns false.
		return false;
	}

	private void resumePatrol() {
		// With a path target the enemy goes back to patrol at speed 10.
		if (this.targetCell >= 0) {
			this.subState = 1;
			this.targetSpeed = 10;
			return;
		}
		this.searchForTarget(true);
		// searchForTarget may have chosen state 10 or 14; in state 14 this replaces its 50-tick
		// look-around with 250.
		this.stateTimer = 250;

	}

	public final void searchForTarget(boolean mayApproach) {

		// Does nothing while stunned, dying or dead.
		if (this.subState == 13 || this.subState == 15) {
			return;
		}
		if (this.health <= 0) {
			return;
		}
		// A remembered detour cell becomes the path target again.
		if (this.resumeCell >= 0) {
			this.targetCell = this.resumeCell;
		}
		faceToward(GameEngine.player);
		this.targetX = GameEngine.player.posX >> 16;
		if (mayApproach) {
			// The player counts as on the same row when the feet differ by at most 1 px.
			boolean sameRow = Math.abs((GameEngine.player.posY >> 16) - (this.posY >> 16)) <= 1;
			if (sameRow) {
				// The walk starts only if no actor in a 36 px tall band between the two blocks it
				// and tryMoveTo accepts the move.
				if (!isBlockedBy(GameEngine.player, 36)) {
					if (this.tryMoveTo(this.targetX, (short) 10)) {
						this.subState = 10;
						this.arrivalScore = 0;
						this.setAnimIfChanged(2);
						return;
					}
				}
			}
		}
		// Otherwise the enemy stands and looks around in state 14 for 50 ticks, with moveResult 2
		// marking the path step as done.
		this.moveResult = 2;
		this.stateTimer = 50;
		this.moveX = 0;
		this.subState = 14;
		this.setAnimIfChanged(0);

	}

	/**
	 * A 30-tick rest in state 9, after which the enemy searches again.
	 */
	public final void beginRest() {
		this.stateTimer = 30;
		this.subState = 9;
		this.setAnimIfChanged(0);
	}

	// Stops at a ledge in the facing direction when there is nothing to stand on.
	private boolean stopAtLedge() {
		// Only acts at least 18 px inside both level edges.
		boolean inBounds = this.posX >> 16 >= 18;

		if (inBounds) {
			inBounds = this.posX >> 16 <= Level2.getWidth() - 18;
		}

		if (!inBounds)
			return false;
		if (this.animator.mirror == 0) {

			// Looks at the floor half a tile ahead; a platform found by isSolidAt counts as floor
			// and the enemy is placed on it.
			if (Level2.tileMap.getTileFlags(this.rightEdge() + 18, (this.posY >> 16) + 1, 13565952) == 0) {
				if (!this.isSolidAt(this.rightEdge() + 18 + 1)) {
					// Snaps to the tile boundary before the gap: with rightEdge 100, (118 / 36) *
					// 36 is 108, so the right edge ends at 107.
					this.posX = (this.rightEdge() + 18) / 36 * 36 - this.animator.getRight() - 1 << 16;
					this.moveX = 0;
					this.waitTicks = 1;

				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {

			if (this.animator.mirror != 1) {
				return false;
			}
			if (Level2.tileMap.getTileFlags(this.leftEdge() - 18, (this.posY >> 16) + 1, 13565952) == 0) {
				if (!this.isSolidAt(this.leftEdge() - 18 - 1)) {
					this.posX = ((this.leftEdge() - 18) / 36 + 1) * 36 - this.animator.getLeft() + 1 << 16;
					this.moveX = 0;
					this.waitTicks = -1;

				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		// Stopping at a ledge starts a standing attack and returns true, which makes tryMoveTo
		// give up.
		startStandingAttack();
		return true;
	}

	/**
	 * Returns true whenever the player is attackable. Otherwise nothing changes except what
	 * canAttackTarget itself sets.
	 */
	private boolean handleContact(PlayerSprite player) {
		int approaching = 0;
		if (this.canAttackTarget(player, true)) {
			if (this.atLedge) {
				this.startStandingAttack();
			} else {
				if (this.variant != 4) {
					approaching = 0;
					// Within 72 px and on the same row the enemy walks to the player; otherwise it
					// stops and winds up in state 12 (6 ticks for variants 1 and 3, 20 for
					// others).
					if (Math.abs((player.posX >> 16) - (this.posX >> 16)) <= 72) {
						if (Math.abs((player.posY >> 16) - (this.posY >> 16)) <= 1) {
							this.targetX = player.posX >> 16;
							if (this.tryMoveTo(this.targetX, (short) 10)) {

								this.subState = 10;
								this.arrivalScore = 0;
								this.setAnimIfChanged(2);
								approaching = 1;
							}
						}
					}
					if (approaching == 0) {
						this.moveX = 0;
						this.setAnimIfChanged(8);

						if (this.variant == 1 || this.variant == 3) {
							this.stateTimer = 6;
						} else {
							this.stateTimer = 20;
						}
						this.subState = 12;
					}
				} else {
					// Variant 4 always walks toward the target x that setTargetX chose.
					this.tryChase(0);
				}
			}
			return true;
		}
		return false;
	}

	private boolean handleBlocked(PlayerSprite player) {
		// When the player is attackable, collision, event run, attack and running at the player in
		// state 3 are tried in order, and true is returned even if none started.
		if (this.canAttackTarget(player, true)) {
			boolean handled = this.handleCollision(player);
			if (!handled) {
				handled = this.tryRunToEvent();
				if (!handled) {
					handled = this.tryStartAttack(player);
					if (!handled) {
						handled = this.tryMoveTo(player.posX >> 16, (short) 20);
						if (handled) {
							this.subState = 3;
							this.setAnimIfChanged(3);

						}
					}
				}
			}
			return true;
		}
		// Otherwise only a pending event run can handle the tick.
		return this.tryRunToEvent();
	}

	private void startStandingAttack() {
		this.setAnimIfChanged(8);
		this.stateTimer = 25;
		this.subState = 18;
	}

	/**
	 * Returns true when contact with the player changed this enemy's state. A player in state 16
	 * sends the enemy to rest first.
	 */
	private boolean handleCollision(PlayerSprite player) {
		if (player.subState == 16) {
			beginRest();
			return true;
		}

		if (this.health <= 0 || this.subState == 15) {
			return false;
		}

		// Contact is handled when the player is not in animation 18 or state 19 and this enemy is
		// not stunned.
		if (player.animator.getAnimIndex() != 18 && this.subState != 13 && player.subState != 19) {
			// No contact while the player is in state 9 or 10 or the boxes do not touch.
			if (player.subState == 9 || player.subState == 10 || !this.overlaps(player)) {
				return false;
			}

			this.setTargetX(player.posX >> 16);

			// A player in state 5 knocks the enemy into a 16-tick recoil, and any current step is
			// applied once at 1.5 times: a 4 px step moves it 6 px now.
			if (player.subState == 5) {
				this.stateTimer = 16;
				this.subState = 5;
				this.nextAnim = 11;
				this.setAnimIfChanged(14);
				if (this.moveX != 0) {
					this.moveX = this.moveX * 3 / 2;
					this.posX += this.moveX;
				}
			} else {
				// On the same level within 2 px, the enemy is pushed flush against the player's
				// near side.
				if (Math.abs((player.posY >> 16) - (this.posY >> 16)) <= 2) {

					if (this.posX < player.posX) {
						this.posX = (player.leftEdge() - this.animator.getRight()) << 16;
					} else {
						this.posX = (player.rightEdge() - this.animator.getLeft()) << 16;
					}

					// When another enemy holds the player: if a third enemy already pins it,
					// bounce away; if the holder is on the same side, tryBounce moves off;
					// otherwise this enemy pins the player in state 8.
					if (player.subState == 15 && player.grabbed != null && player.grabbed.linkId != this.linkId) {

						if (player.pinnedId > 0 && player.pinnedId != this.linkId) {
							bounceOff(player);
							return true;
						}

						if (!tryBounce(player)) {
							this.subState = 8;
							this.setAnimIfChanged(14);
							player.pinnedId = this.linkId;
						}
					} else {
						// Otherwise the player grabs this enemy.
						player.grab(this);
					}
				} else {

					int distX = Math.abs((player.posX >> 16) - (this.posX >> 16));

					// At different heights: if at least the two right extents apart it is pushed
					// flush; if closer than its own right extent its origin goes onto the player's
					// edge.
					if (distX >= Math.abs(player.animator.getRight() + this.animator.getRight())) {

						if (this.posX < player.posX) {
							this.posX = (player.leftEdge() - this.animator.getRight()) << 16;
						} else {
							this.posX = (player.rightEdge() - this.animator.getLeft()) << 16;
						}
					} else if (distX < Math.abs(this.animator.getRight())) {
						if (this.posX < player.posX) {
							this.posX = (player.leftEdge()) << 16;
						} else {
							this.posX = (player.rightEdge()) << 16;
						}
					}
					// A player with smaller y recoils the enemy into animation 12, otherwise 11.
					if (player.posY < this.posY) {
						this.stateTimer = 16;
						this.subState = 5;
						this.nextAnim = 12;
						this.setAnimIfChanged(14);

					} else {
						this.stateTimer = 16;
						this.subState = 5;
						this.nextAnim = 11;
						this.setAnimIfChanged(14);

					}
				}
			}
			// After contact the enemy stops and faces the player.
			this.moveX = 0;
			this.moveY = 0;
			if (this.posX < player.posX) {
				this.animator.mirror = 0;
			} else {
				this.animator.mirror = 1;
			}
			return true;
		}

		// A touch outside the main branch makes the enemy stand in state 11 for 50 ticks, with the
		// look-around delayed 25 ticks; false lets callers carry on.
		if (this.subState != 11) {

			if (this.overlaps(player)) {
				this.setVelocity(0, 0);
				this.setAnimIfChanged(14);
				this.subState = 11;
				this.stateTimer = 50;
				lastEventTick = GameEngine.tickCount + 25;

			}
		}
		return false;
	}

	/**
	 * Needs player.grabbed to be non-null. When this enemy and the held one are on the same side
	 * of the player, it moves away and the pin is cleared.
	 */
	public final boolean tryBounce(PlayerSprite player) {
		if (this.posX > player.posX && player.grabbed.posX > player.posX
				|| this.posX < player.posX && player.grabbed.posX < player.posX) {
			bounceOff(player);
			player.pinnedId = -1;
			return true;
		}
		return false;
	}

	private void bounceOff(PlayerSprite player) {
		// Within 144 px (four tiles) of a level edge the target is 288 px from that edge;
		// otherwise 108 px past the player, or mid-level when level with it.
		if (this.posX >> 16 < 144) {
			this.targetX = 288;
		} else if (this.posX >> 16 > Level2.getWidth() - 144) {
			this.targetX = Level2.getWidth() - 288;
		} else if (player.posX > this.posX) {
			this.targetX = (player.posX >> 16) + 108;
		} else if (player.posX < this.posX) {
			this.targetX = (player.posX >> 16) - 108;
		} else {
			this.targetX = Level2.getWidth() / 2;
		}

		this.tryMoveTo(this.targetX, (short) 10);
		this.setAnimIfChanged(2);
		this.subState = 23;
	}

	/**
	 * Its own box is widened by 1 px on each side so touching edges count as overlap.
	 */
	private boolean overlaps(PlayerSprite player) {
		int srcLeft = player.leftEdge();
		int srcRight = player.rightEdge();
		int srcTop = player.topEdge();
		int srcBottom = player.bottomEdge();
		int dstLeft = this.leftEdge() - 1;
		int dstRight = this.rightEdge() + 1;
		int dstTop = this.topEdge();
		int dstBottom = this.bottomEdge();
		return srcRight >= dstLeft && srcLeft <= dstRight && srcBottom >= dstTop && srcTop <= dstBottom;
	}

	public final void chooseRandomPose() {
		int randomIndex = 0;
		if (this.variant == 4) {
			randomIndex = RandomUtil.randomRange(0, attackPoses.length - 1);
			this.setAnimIfChanged(attackPoses[randomIndex]);
		} else {
			randomIndex = RandomUtil.randomRange(0, idlePoses.length - 1);
			this.setAnimIfChanged(idlePoses[randomIndex]);
		}
		// In state 15 a new pose also resets the timer to 50.
		if (this.subState == 15) {
			this.stateTimer = 50;
		}
	}

	public final void onHitBy(int impactX, int damage) {
		// A surviving hit shows knockback animation 15 and sets a target toward the impact point.
		if (!takeDamage(damage)) {
			this.setAnimIfChanged(15);
			this.setTargetX(impactX >> 16);
		}
		// 25 ticks replaces the timer takeDamage set; the knockback is 18 px per tick (1179648)
		// away from impactX, which is fixed point.
		this.stateTimer = 25;
		if (impactX < this.posX) {
			this.setVelocity(1179648, 0);
		} else {
			this.setVelocity(-1179648, 0);
		}
	}

	// Applies damage; returns true when this hit kills the enemy.
	@Override
	public final boolean takeDamage(int damage) {
		// Hits on a dead enemy do nothing and return false.
		if (this.health <= 0) {
			return false;
		}
		this.showDamage(damage);
		this.health -= damage;
		if (this.health <= 0) {
			// Health is set to exactly -1 on death; the kill is counted, the death event starts,
			// and the enemy enters state 15 for 25 ticks.
			this.health = -1;
			this.subState = 15;
			this.setAnimIfChanged(1);
			GameEngine.levelStats[1]++;
			if (super.deathEventId >= 0) {
				Level2.startEvent(super.deathEventId);
			}
			this.stateTimer = 25;
			return true;
		}
		// While knockback animation 15 shows, a hit does not restart the stun.
		if (this.animator.getAnimIndex() != 15) {
			this.stateTimer = 6;
			this.velX = 0;
			this.velY = 0;
			this.subState = 13;
			this.setAnimIfChanged(9);
		}
		return false;
	}

	@Override
	public final void reset(int newX, int newY) {

		// A dead enemy keeps its place unless called with -99, -99; every reset ends in state 0.
		if (this.health > 0 || newX == -99 && newY == -99) {
			super.reset(newX, newY);
		}
		if (this.startHidden != 0) {
			this.animator.playing = false;
		}
		this.subState = 0;
	}

	private boolean tryStartAttack(PlayerSprite player) {
		// Variant 4 sweeps when the player is within 144 px; apart from that, only variants 1 and
		// 3 can start an attack here.
		if (this.variant == 4) {
			if (Math.abs((player.posX >> 16) - (this.posX >> 16)) <= 144) {
				this.subState = 20;
				this.setAnim(7);
				this.moveX = 0;
				this.stateTimer = 29;
				return true;
			}
		}
		if (player.subState == 5) {
			return false;
		}
		// A player in state 13 facing this enemy cannot be attacked.
		if (player.subState == 13) {
			if (player.posX < this.posX && player.animator.mirror == 0) {
				return false;
			}
			if (player.posX > this.posX && player.animator.mirror == 1) {
				return false;
			}
		}
		if (this.variant == 1) {
			if (player.subState == 15 && player.grabbed != null && player.grabbed.linkId != this.linkId) {

				// Only one enemy at a time can be recorded in downedId; another enemy's claim
				// makes this one give up.
				if (player.downedId > 0 && player.downedId != this.linkId) {
					return false;
				}
				this.subState = 16;
				player.downedId = this.linkId;
				this.stateTimer = 0;
			} else {
				this.subState = 2;
				this.stateTimer = 30;
			}
			this.setAnimIfChanged(8);
			return true;

		} else if (this.variant == 3) {
			if (player.subState == 15 && player.grabbed != null && player.grabbed.linkId != this.linkId) {

				if (player.downedId > 0 && player.downedId != this.linkId) {
					return false;
				}
				this.subState = 16;
				player.downedId = this.linkId;
				this.stateTimer = 0;
			} else {
				this.subState = 19;
				this.stateTimer = 30;
			}
			this.setAnimIfChanged(8);
			return true;
		}
		return false;
	}

	/**
	 * A strike whose timer starts at 13, matching the strike tick in states 2 and 19.
	 */
	public final void startStrike() {
		this.setAnimIfChanged(7);
		this.stateTimer = 13;
	}

	private boolean tryRunToEvent() {
		if (this.eventCell < 0) {
			return false;
		}
		// The current path target is remembered so searchForTarget can go back to it after the
		// event.
		this.resumeCell = this.targetCell;
		this.moveTo(this.eventCell, (short) 30);
		lastEventTick = GameEngine.tickCount;
		this.setAnimIfChanged(3);
		this.subState = 7;
		return true;
	}

	public final void setLinkedIds(short cell, boolean unused, short eventId) {
		this.eventCell = cell;
		this.eventId = eventId;
	}

	private void faceToward(Actor actor) {
		if (actor.posX < this.posX) {
			this.animator.mirror = 1;
		} else {
			this.animator.mirror = 0;
		}
	}

	private boolean tryChase(int newScore) {
		// While stunned with time left, dying or dead, returns true without moving so callers
		// treat the tick as handled.
		if ((this.subState != 13 || this.stateTimer <= 0) && this.subState != 15 && this.health > 0) {
			boolean moving = this.tryMoveTo(this.targetX, (short) 20);
			if (moving) {
				this.subState = 10;
				this.arrivalScore = newScore;
				this.setAnimIfChanged(3);
				return true;
			}
			return false;
		}
		return true;
	}

	// Starts walking towards destX at spd percent of full speed.
	private boolean tryMoveTo(int destX, short spd) {
		boolean turned;
		int step;

		// A ledge ahead in the current facing stops the move and starts a standing attack.
		turned = this.stopAtLedge();
		if (turned)
			return false;

		// Targets within 18 px (half a tile) count as reached.
		if (Math.abs((this.posX >> 16) - (destX)) <= 18)
			return false;

		// A negative speed means a full step of 2359296, 36 px per tick; speed 20 gives 471859,
		// about 7.2 px.
		if (spd < 0) {
			step = 2359296;
		} else {
			step = spd * 2359296 / 100;
		}
		this.targetSpeed = spd;

		if ((this.posX >> 16) < destX) {
			this.animator.mirror = 0;
			// The ledge check is repeated after turning toward the target, since the gap may be on
			// the other side.
			turned = this.stopAtLedge();
			if (turned)
				return false;
			this.setVelocity(step, 0);
		} else {
			this.animator.mirror = 1;
			turned = this.stopAtLedge();
			if (turned)
				return false;
			this.setVelocity(-step, 0);
		}
		lastEventTick = GameEngine.tickCount;
		return true;
	}

	public final void setSubState(int subState, int newScore) {

		// The cast to byte wraps values above 127. Only states 0, 6 and 10 get setup here.
		this.subState = (byte) subState;
		switch (this.subState) {
		case 0:
			this.moveX = 0;
			this.setAnimIfChanged(0);
			return;
		case 6:
			this.stateTimer = newScore;
			this.subState = 6;
			forceAnim(14);
			this.setVelocity(0, 0);
			break;
		case 10:
			this.tryChase(newScore);
			return;
		default:
			break;
		}
	}

	private void setTargetX(int targetCandidate) {
		// Variant 4 stops 72 px short but never behind where it stands: from x 100 toward 150, 78
		// is clamped to 100.
		if (this.variant == 4) {
			if (this.posX >> 16 < targetCandidate) {
				this.targetX = targetCandidate - 72;
				if (this.targetX < this.posX >> 16) {
					this.targetX = this.posX >> 16;
				}
			} else {
				this.targetX = targetCandidate + 72;
				if (this.targetX > this.posX >> 16) {
					this.targetX = this.posX >> 16;
				}
			}
		} else if (this.variant == 1 || this.variant == 3) {
			// Variants 1 and 3 aim at the midpoint: from 100 toward 200 the target is 150.
			this.targetX = (targetCandidate + (this.posX >> 16)) / 2;
		} else {
			this.targetX = targetCandidate;
		}
	}

	/**
	 * The player is out of reach in states 14 and 16 or in animation 25. On success, setTargetX is
	 * called as a side effect.
	 */
	private boolean canAttackTarget(PlayerSprite player, boolean checkBlocked) {
		boolean attackable;
		if (player.subState != 14) {
			if (player.subState != 16) {
				attackable = player.animator.getAnimIndex() != 25;
			} else {
				attackable = false;
			}
		} else {
			attackable = false;
		}
		if (attackable == false) {
			return false;
		}
		// Reach is 180 px, 280 for variant 4, 90 against a player in state 5, and 240 for variants
		// 1 and 3.
		int range = 180;
		if (this.variant == 4) {
			range = 280;
		} else if (player.subState == 5) {
			range = 90;
		} else if (this.variant == 1) {
			range = 240;
		} else if (this.variant == 3) {
			range = 240;
		}
		// The area runs range pixels from the enemy's x in the facing direction, from its top down
		// five sixths of its height, 18 px more for variant 2.
		int rangeX = this.animator.mirror == 0 ? 0 : -range;
		int top = this.topEdge();
		int areaHeight = this.animator.getHeight() * 5 / 6;
		if (this.variant == 2) {
			areaHeight += 18;
		}

		if (Sprite2.overlapsRect(player.animator, player.posX >> 16, player.posY >> 16, (this.posX >> 16) + rangeX,
				top, range, areaHeight)) {
			// A wall between the two blocks the attack
			if (player.posX < this.posX && this.animator.mirror == 1) {
				// The wall check scans one pixel row at the enemy's top between the two x
				// positions.
				if (0 != Level2.tileMap.findTile(player.posX >> 16, top, this.posX >> 16, top + 1, true, 983040)) {
					return false;
				}
			} else if (player.posX > this.posX && this.animator.mirror == 0) {
				if (0 != Level2.tileMap.findTile(this.posX >> 16, top, player.posX >> 16, top + 1, true, 983040)) {
					return false;
				}
			}

			if (checkBlocked) {
				if (this.isBlockedBy(player, areaHeight))
					return false;
			}
			this.setTargetX(player.posX >> 16);
			return true;
		}

		return false;
	}

	private boolean isBlockedBy(Actor actor, int selfHeight) {
		int rangeX = 0;
		// The scanned band runs from this enemy to the actor, on the facing side.
		int distance = Math.abs(actor.posX - this.posX) >> 16;
		if (this.animator.mirror != 0) {
			rangeX = -distance;
		}

		boolean blocking = false;

		for (int i = 0; i < EntityManager.allCount; i++) {
			Actor other = EntityManager.getEntity(i);
			if (other.linkId != this.linkId) {
				if (other.onScreen != false) {
					blocking = other.mode != 32;
				} else {
					blocking = false;
				}
				if (blocking != false) {
					blocking = Sprite2.overlapsRect(other.animator, (other.posX >> 16), (other.posY >> 16),
							(this.posX >> 16) + rangeX, this.topEdge(), distance, selfHeight);
				} else {
					blocking = false;
				}
				if (blocking) {
					switch (other.mode) {
					case 5: {
						// A mode-5 actor blocks unless it is dying or eventCell is above 0.
						if (this.eventCell <= 0 && other.subState != 15) {
							return true;
						}
						break;
					}

					case 7: {
						if (actor.subState != 5 && actor.subState != 6) {
							// A mode-7 actor blocks when the actor is in state 5 or 6, or is in
							// state 13 while the object has not moved; otherwise its recordedX is
							// set to -1.
							if (!hasMoved(other) && actor.subState == 13) {
								return true;
							}
							other.recordedX = -1;
							break;
						}
						return true;
					}

					// Mode 8 and 9 actors always block.
					case 8:
						return true;

					case 9:
						return true;

					default:
						break;
					}
				}
			}

		}

		return false;
	}

	private static boolean hasMoved(Actor actor) {
		// recordedX 0 means nothing recorded yet: the position is stored and false returned. A
		// stored -1 reports true unless posX is also -1.
		if (actor.recordedX == 0) {
			actor.recordedX = actor.posX;
			return false;
		}
		if (actor.recordedX != actor.posX) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean tryMove() {
		boolean hitWall = false;
		// Within 9 px of either level edge the enemy bounces off and true is returned.
		if (this.posX >> 16 < 9 || this.posX >> 16 > Level2.getWidth() - 9) {
			bounceOff((PlayerSprite) GameEngine.player);
			return true;
		}
		if (this.moveX == 0) {
			return hitWall;
		}

		int stepX = this.moveX >> 16;

		// Tests the box shifted by the whole-pixel step, from 2 px below the top to 1 px above the
		// feet.
		int collisionFlags = Level2.tileMap.findTile(leftEdge() + stepX, topEdge() + 2, rightEdge() + stepX,
				(this.posY >> 16) - 1, this.moveX > 0, 983040);

		if (collisionFlags != 0) {
			if (this.moveX > 0) {
				// Snaps to the tile boundary as in stopAtLedge and searches again; only this wall
				// case and the edge case return true.
				this.posX = (rightEdge() + stepX) / 36 * 36 - this.animator.getRight() - 1 << 16;
			} else {
				this.posX = ((leftEdge() + stepX) / 36 + 1) * 36 - this.animator.getLeft() + 1 << 16;
			}
			this.searchForTarget(false);
			hitWall = true;
		} else if (this.pathIndex != -1) {
			if (this.moveX > 0) {
				if (Level2.tileMap.getTileFlags(rightEdge() + stepX, (this.posY >> 16) + 1, 13565952) != 0) {
					this.pathIndex = -1;
					return hitWall;
				}
			}
			if (this.moveX < 0) {
				if (Level2.tileMap.getTileFlags(leftEdge() + stepX, (this.posY >> 16) + 1, 13565952) != 0) {
					this.pathIndex = -1;
				}
			}
		} else {
			// Stop at the edge of a ledge
			if (this.moveX > 0
					&& Level2.tileMap.getTileFlags(rightEdge() + stepX, (this.posY >> 16) + 1, 13565952) == 0) {
				// A platform object ahead counts as floor, and isSolidAt places the enemy on it.
				if (!this.isSolidAt(rightEdge() + stepX + 1)) {
					this.posX = (rightEdge() + stepX) / 36 * 36 - this.animator.getRight() - 1 << 16;
					this.moveX = 0;
					this.atLedge = true;
					this.waitTicks = 1;
				}
				return hitWall;
			}
			if (this.moveX < 0
					&& Level2.tileMap.getTileFlags(leftEdge() + stepX, (this.posY >> 16) + 1, 13565952) == 0
					&& !this.isSolidAt(leftEdge() + stepX - 1)) {
				this.posX = (((leftEdge() + stepX) / 36) + 1) * 36 - this.animator.getLeft() + 1 << 16;
				this.moveX = 0;
				this.atLedge = true;
				this.waitTicks = -1;
			}
		}
		return hitWall;
	}

	// Pushes the enemy out of a wall it overlaps.
	private boolean snapToWall() {
		// The left edge inside a wall moves it right to 1 px past that tile's boundary; the right
		// edge moves it left likewise.
		if (0 != Level2.tileMap.getTileFlags(leftEdge(), centerY(), 983040)) {
			this.posX = (this.leftEdge() / 36 + 1) * 36 - this.animator.getLeft() + 1 << 16;
			return true;
		}
		if (0 != Level2.tileMap.getTileFlags(rightEdge(), centerY(), 983040)) {
			this.posX = this.rightEdge() / 36 * 36 - this.animator.getRight() - 1 << 16;
			return true;
		}
		return false;
	}

	// Checks for a platform object under the given x and, if found, stands on it.
	private boolean isSolidAt(int x) {
		int yTop = (this.posY >> 16) + 1;
		for (int i = 0; i < EntityManager.objectCount; i++) {
			Actor floor = EntityManager.objectEntities[i];
			// Only mode-8 objects are tested, against the sprite box at the object's position plus
			// its offset.
			if (floor.mode != 8) {
				continue;
			}
			Sprite2 floorSprite = floor.animator;
			int floorX = floor.posX >> 16;
			int floorY = floor.posY >> 16;
			int left = floorX + floorSprite.offsetX + floorSprite.getLeft();
			int right = floorX + floorSprite.offsetX + floorSprite.getRight();
			int top = floorY + floorSprite.offsetY + floorSprite.getTop();
			int bottom = floorY + floorSprite.offsetY + floorSprite.getBottom();
			if (x >= left && right >= x && yTop >= top && bottom >= yTop) {
				// Finding one moves the enemy onto it and links to it, so this test changes state.
				this.posY = Actor.pixelOffset(floor, 0);
				this.linkTo(floor);
				return true;
			}
		}
		return false;
	}

	// Checks what the next step would run into and reacts to it.
	private Actor findNearbyTarget(boolean retarget, PlayerSprite player) {

		for (int i = 0; i < EntityManager.allCount; i++) {
			Actor other = EntityManager.getEntity(i);
			if (other.linkId == this.linkId) {
				continue;
			}
			if (!other.onScreen) {
				continue;
			}
			if (other.mode == 32) {
				continue;
			}
			// Contacts are tested at the position after the current step. Returns the actor that
			// stopped it, or null.
			boolean touching = Sprite2.intersects(this.animator, (this.posX >> 16) + (this.moveX >> 16),
					(this.posY >> 16) + (this.moveY >> 16), other.animator, (other.posX >> 16),
					(other.posY >> 16));
			if (touching) {
				boolean found;

				switch (other.mode) {
				case 5:
					if (other.subState != 15 && other.subState != 13 && other.subState != 17
							&& other.health > 0) {
						// Two still mode-5 actors make this one step 72 px away in state 22; a
						// still actor ahead of a moving one stops it 1 px beside.
						if (this.velX == 0 && other.velX == 0) {
							if (this.posX < other.posX) {
								this.targetX = (this.posX >> 16) - 72;
							} else {
								this.targetX = (this.posX >> 16) + 72;
							}
							this.tryMoveTo(this.targetX, (short) 10);
							this.subState = 22;
							this.setAnimIfChanged(2);
							found = true;
							break;
						}
						if (other.velX == 0) {
							if (retarget) {
								this.snapBeside(other, 1);
								this.searchForTarget(false);
							}
							found = true;
							break;
						}
					}
					found = false;
					break;
				case 7:
					// In knockback animation 15, hitting a mode-7 actor destroys it and costs this
					// enemy 10 health; a moved one is pushed in state 4, and a still one stops it.
					if (this.animator.getAnimIndex() == 0xF) {
						other.takeDamage(999);
						this.takeDamage(10);
					} else if (hasMoved(other)) {
						this.snapBeside(other, 5);
						this.setAnimIfChanged(11);
						this.subState = 4;
						this.stateTimer = 6;
						this.leader = other;
					} else {
						this.snapBeside(other, 1);
						this.moveResult = 2;
						if (retarget) {
							this.searchForTarget(false);
						}
					}
					found = true;
					break;
				case 9:
					this.snapBeside(other, 1);
					this.moveResult = 2;
					if (retarget) {
						this.searchForTarget(false);
					}
					found = true;
					break;
				default:
					found = false;
					break;
				}
				if (found) {
					return other;
				}
			}
		}

		int nextX = (this.posX >> 16) + (this.moveX >> 16);
		boolean touchingPlayer = Sprite2.intersects(this.animator, nextX, (this.posY >> 16) + (this.moveY >> 16),
				GameEngine.player.animator, GameEngine.player.posX >> 16, GameEngine.player.posY >> 16);
		if (touchingPlayer) {
			int animIndex = GameEngine.player.animator.getAnimIndex();
			// Touching a player in state 9, 10 or 14 makes the enemy search; an inactive player
			// not in animation 25 is activated and grabs it.
			if (player.subState == 9 || player.subState == 10 || player.subState == 14) {
				this.searchForTarget(false);
				lastEventTick = GameEngine.tickCount;
				return GameEngine.player;
			} else if (!player.active && animIndex != 25) {
				player.active = true;
				player.grab(this);
				return GameEngine.player;
			}
		}
		return null;
	}

	private void snapBeside(Actor actor, int distance) {
		// Moving right, it stops distance pixels left of the actor; otherwise it stops only when
		// already right of it.
		if (this.moveX > 0) {
			this.posX = (actor.leftEdge() - this.animator.getRight() - distance) << 16;
			this.moveX = 0;
		} else if (this.posX > actor.posX) {
			this.posX = (actor.rightEdge() - this.animator.getLeft() + distance) << 16;
			this.moveX = 0;
		}
	}

	// Moves by the current step and restores the velocity saved in the last update.
	public final void advance() {
		this.posX += this.moveX;
		this.posY += this.moveY;
		// Velocity goes back to the step act left, so advance only works as intended after act.
		this.setVelocity(this.prevSpeedX, this.prevSpeedY);
	}

	public final void snapToTarget() {
		if (this.targetCell < 0) {
			return;
		}
		int tileX = Level2.tileX(this.targetCell);
		// Not moving or already on the cell counts as arrival, with moveResult 2.
		if (this.moveX == 0 || tileX == (this.posX >> 16)) {
			// Not moving, or already on the target cell
			this.moveX = 0;
			this.moveResult = 2;
			return;
		}
		// Within one velocity step of the cell the enemy snaps onto it.
		if (Math.abs(tileX - (this.posX >> 16)) <= Math.abs(this.velX >> 16)) {
			this.posX = tileX << 16;
			this.moveX = 0;
			this.moveResult = 2;
		}
	}

	@Override
	public final void draw(Renderer renderer, int x, int y) {
		// The health bar shows only in states 8, 16, 13 and 6.
		if (this.subState == 8 || this.subState == 16 || this.subState == 13 || this.subState == 6) {
			// Health bar above the enemy
			renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

			// The bar is 36 px wide, centred on the enemy, 15 px above the sprite's height.
			int barX = ((this.posX >> 16) - x) - 18;
			int barY = (((this.posY >> 16) - y) - this.animator.getHeight()) - 15;
			// Fill is health scaled to the 34 px inside the 1 px border.
			int fill = scaledHealth(34);

			renderer.setColor(0);
			renderer.fillRect(barX, barY, 36, 5);
			// Red at a quarter of maxHealth or less, yellow at half or less, green otherwise.
			if (this.health <= this.maxHealth >> 2) {
				renderer.setColor(16711680);
			} else if (this.health <= this.maxHealth >> 1) {
				renderer.setColor(16776960);
			} else {
				renderer.setColor(65280);
			}
			renderer.fillRect(barX + 1, barY + 1, fill, 3);
		}
		super.draw(renderer, x, y);
	}

	/**
	 * Calls Actor's tryMove rather than this class's override; states 0 and 1 use it.
	 */
	private boolean superTryMove() {
		return super.tryMove();
	}

}
