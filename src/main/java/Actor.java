/**
 * Represents a positioned game object whose coordinates are 16.16 fixed point (whole pixels in the
 * high 16 bits) and whose bounds come from its Sprite2 animator. State is loaded with readState,
 * after which resetAnimator builds the animator and snapshots the spawn state that reset later
 * restores. Movement happens in steps: moveTo or tryMove set moveX/moveY, advance applies them,
 * and snapToTarget or arrivedAt detect arrival through moveResult (1 moving, 2 arrived). Linked
 * actors follow a leader through offsets kept by linkTo, syncOffsets and syncToLeader. Visibility
 * flags set by isOnScreen or updateVisible gate draw, which also floats a damage number queued by
 * showDamage.
 */
public class Actor {
	public byte mode;
	protected byte savedMode;
	public int variant = 0;
	public byte flags;
	public short typeId;
	public byte startAnim;
	public byte paletteShift;
	public short delay;
	public short targetCell = -1;
	protected short savedTargetCell;
	private short savedMoveResult;
	public short moveResult;
	public short targetSpeed;
	public short lastCell;
	public int heading;
	public int fuseTicks;
	public byte subState;
	private byte savedSubState;
	public int posX;
	protected int savedPosX;
	public int posY;
	protected int savedPosY;
	public int velX;
	public int velY;
	public short linkId;
	public short startHidden;
	private byte maskIndex;
	public short health;
	public short maxHealth;
	public Sprite2 animator;
	public int deathEventId = -1;
	public int waitTicks;
	public int counter;
	public boolean active;
	public boolean blocked;
	public int stateTimer;
	public int pathIndex;
	protected Actor leader;
	private int offsetX;
	private int offsetY;
	public boolean onScreen;
	public boolean clipEnabled;
	private int lastY;
	private int lastBottom;
	protected int lastTop;
	public boolean alive;
	private short textTimer;
	private int damageValue;
	private int textX;
	private int textY;
	public int recordedX;
	public int moveX;
	public int moveY;

	/**
	 * Defaults for an actor filled in later by readState; pathIndex -1 means not linked to a
	 * leader and lastCell -1 means no cell recorded yet.
	 */
	public Actor() {
		this.alive = true;
		this.clipEnabled = true;
		this.textTimer = 0;
		this.damageValue = 0;
		this.pathIndex = -1;
		this.recordedX = 0;
		this.lastCell = -1;
	}

	/**
	 * Also takes a reference on the shared sprite data for this type; alive and clipEnabled stay
	 * false here until reset or another caller sets them.
	 */
	public Actor(short type) {
		this.mode = -1;
		this.typeId = type;
		this.posX = 0;
		this.posY = 0;
		this.flags = 0;
		this.paletteShift = 0;
		this.delay = -1;
		this.subState = 0;
		this.health = 0;
		this.onScreen = false;
		this.startAnim = 0;
		this.lastCell = -1;
		this.pathIndex = -1;
		Sprite2.acquire(this.typeId);
	}

	public void start(int subType, TileMap map) {
	}

	/**
	 * Snapshot that reset restores; resetAnimator calls it, so the spawn state is captured once
	 * the animator exists.
	 */
	public void saveState(int unused) {
		this.savedPosX = this.posX;
		this.savedPosY = this.posY;
		this.savedMode = this.mode;
		this.savedSubState = this.subState;
		this.savedTargetCell = this.targetCell;
		this.savedMoveResult = this.moveResult;
		this.waitTicks = 0;
		this.lastCell = -1;
	}

	/**
	 * Fields are read in a fixed record order, so the order of these reads must match the stored
	 * data; whole-pixel coordinates are shifted into 16.16 and the loaded health also becomes
	 * maxHealth.
	 */
	public final void readState(DataReader reader, byte newMode) {
		this.mode = newMode;
		this.typeId = (short) reader.readUnsignedByte();
		this.posX = reader.readUnsignedShort() << 16;
		this.posY = reader.readUnsignedShort() << 16;
		this.flags = (byte) reader.readUnsignedByte();
		this.paletteShift = (byte) reader.readUnsignedByte();
		this.startAnim = (byte) reader.readUnsignedByte();
		this.delay = reader.readByte();
		this.subState = reader.readByte();
		this.health = (short) reader.readUnsignedShort();
		this.startHidden = reader.readByte();
		this.maskIndex = reader.readByte();
		this.maxHealth = this.health;
		this.lastCell = -1;
		this.onScreen = false;
		this.savedPosX = this.posX;
		this.savedPosY = this.posY;
	}

	public final void setTypeId(short type) {
		this.typeId = type;
		this.resetAnimator();
	}

	/**
	 * Replaces any previous animator, mirrors it when bit 0 of flags is set, starts startAnim and
	 * advances once so frame bounds are valid before any edge query.
	 */
	public void resetAnimator() {
		this.animator = new Sprite2(this.typeId);
		this.animator.offsetX = 0;
		this.animator.offsetY = 0;
		this.animator.paletteShift = this.paletteShift;
		this.animator.mirror = (this.flags & 0x01) == 0 ? (byte) 0 : (byte) 1;
		if (this.maskIndex > 0)
			this.animator.maskIndex = this.maskIndex;
		else
			this.animator.maskIndex = 0;
		this.animator.playAnimation(this.startAnim);
		this.animator.advance();
		if (this.startHidden != 0)
			this.animator.playing = false;
		this.saveState(0);
	}

	/**
	 * World-pixel midpoint between the current frame's top and bottom.
	 */
	public final int centerY() {
		return (this.posY >> 16)
				+ ((this.animator.getTop() + this.animator.getBottom()) >> 1);
	}

	public void setSubState(int sub, int controlSub) {
		this.subState = (byte) sub;
	}

	/**
	 * Keeps the reported velocity and the pending move equal; advance relies on this to record
	 * what it just applied.
	 */
	public final void setVelocity(int dx, int dy) {
		this.velX = dx;
		this.velY = dy;
		this.moveX = dx;
		this.moveY = dy;
	}

	public final int leftEdge() {
		return (this.posX >> 16) + this.animator.getLeft();
	}

	public final int rightEdge() {
		return (this.posX >> 16) + this.animator.getRight();
	}

	public final int topEdge() {
		return (this.posY >> 16) + this.animator.getTop();
	}

	public final int bottomEdge() {
		return (this.posY >> 16) + this.animator.getBottom();
	}

	/**
	 * Frees the shared sprite slot only if it is still registered; afterwards every method that
	 * reads animator needs resetAnimator first.
	 */
	public void release() {
		if (this.animator != null
				&& Sprite2.instances[this.animator.index] != null)
			Sprite2.release(this.animator.index);
		this.animator = null;
	}

	/**
	 * Offsets are re-measured before animating so a linked actor that moved itself keeps its new
	 * distance from the leader.
	 */
	public void tick(int frame) {
		this.syncOffsets();
		this.animator.advance();
	}

	/**
	 * Horizontal overlap test using a candidate x instead of posX; strict comparisons mean edges
	 * that only touch do not overlap.
	 */
	public final boolean overlapsWith(int thisX, Actor other) {
		return (thisX >> 16) + this.animator.getRight() > other.leftEdge()
				&& (thisX >> 16) + this.animator.getLeft() < other
						.rightEdge();
	}

	/**
	 * True when this actor's span at the candidate x fits inside the other's span widened by one
	 * pixel on each side.
	 */
	public final boolean nearby(int thisX, Actor other) {
		return (thisX >> 16) + this.animator.getRight() <= other.rightEdge() + 1
				&& (thisX >> 16) + this.animator.getLeft() >= other
						.leftEdge() - 1;
	}

	/**
	 * Returns true only on the hit that takes positive health to zero or below; for example health
	 * 5 takes 3 (false, left 2), then 3 more (true, set to -1), and later hits return false at
	 * once.
	 */
	public boolean takeDamage(int decrement) {
		if (this.health <= 0)
			return false;
		this.health -= decrement;
		if (this.health <= 0) {
			this.health = -1;
			if (this.mode == 7) {
				this.mode = 32;
				this.alive = false;
				((PlayerSprite) GameEngine.player)
						.releasePush(this.linkId);
				GameScreen.hidePushHint();
			} else if (this.mode == 14) {
				this.setVelocity(0, 0);
				this.subState = 99;
				this.health = this.maxHealth;
			} else if (this.mode == 0 && this.subState == 7) {
				GameEngine.levelStats[6]++;
				GameEngine.vibrateIfEnabled(100);
			} else {
				this.mode = 32;
				this.alive = false;
			}
			this.setAnimIfChanged(1);
			return true;
		}
		return false;
	}

	/**
	 * With no vertical motion and no leader, probes a one-pixel strip under the feet and starts
	 * falling at 2.5 px per call if findTile reports nothing; while falling, speed grows by 2.5 px
	 * each call until ground is found.
	 */
	public boolean tryMove() {
		boolean landed = false;
		if (this.moveY == 0) {
			if (this.pathIndex == -1
					&& Level2.tileMap
							.findTile(
									this.leftEdge(),
									this.posY >> 16,
									this.rightEdge(),
									(this.posY >> 16) + 1,
									this.moveX > 0,
									13565952) == 0)
				this.moveY = 163840;
		} else if (this.moveY > 0) {
			int nextY = (this.posY + this.moveY) >> 16;
			if (Level2.tileMap.findTile(this.leftEdge(),
					this.posY >> 16, this.rightEdge(), nextY + 1,
					this.moveX > 0, 13565952) != 0) {
				this.moveY = 0;
				// land on the 36-pixel row grid
				this.posY = (((nextY + 1) / 36) * 36) << 16;
				landed = true;
			} else
				this.moveY += 163840;
		}
		return landed;
	}

	/**
	 * On contact while moving, pushes this actor flush against the found target; a left-moving
	 * actor is repositioned only when it is right of the target, though the target is returned
	 * either way.
	 */
	public Actor findLink() {
		if (this.moveX != 0) {
			Actor target = EntityManager.findTarget(this, 672);
			if (target != null) {
				if (this.moveX > 0) {
					this.posX = (target.leftEdge() - this.animator
							.getRight()) << 16;
					this.moveX = 0;
				} else if (this.posX > target.posX) {
					this.posX = (target.rightEdge() - this.animator
							.getLeft()) << 16;
					this.moveX = 0;
				}
				return target;
			}
		}
		return null;
	}

	public void act(Actor other) {
	}

	public void advance() {
		this.posX += this.moveX;
		this.posY += this.moveY;
		this.setVelocity(this.moveX, this.moveY);
	}

	/**
	 * Addition binds tighter than the shift, so this is (topEdge + offset) in 16.16.
	 */
	public static int pixelOffset(Actor sprite, int offset) {
		return sprite.topEdge() + offset << 16;
	}

	/**
	 * Smaller of the bottom edge and y recorded by the last syncToLeader call.
	 */
	public final int limitedBound() {
		return this.lastBottom < this.lastY ? this.lastBottom
				: this.lastY;
	}

	public boolean isSolid() {
		return true;
	}

	/**
	 * offsetY is kept in whole pixels and offsetX in 16.16; the link is active only while
	 * pathIndex, copied from the leader's linkId, is not -1.
	 */
	public final void linkTo(Actor other) {
		this.leader = other;
		this.offsetY = (this.posY >> 16)
				- (this.leader.posY >> 16);
		this.offsetX = this.posX - this.leader.posX;
		this.pathIndex = other.linkId;
	}

	/**
	 * Records lastTop, lastBottom and lastY whether or not the actor is linked; returns true only
	 * when it was moved with the leader.
	 */
	public final boolean syncToLeader() {
		if (this.pathIndex != -1) {
			this.posY = (this.leader.posY >> 16) +
					this.offsetY << 16;
			this.posX = this.leader.posX
					+ this.offsetX;
			this.lastTop = this.topEdge();
			this.lastBottom = this.bottomEdge();
			this.lastY = this.posY >> 16;
			return true;
		}
		this.lastTop = this.topEdge();
		this.lastY = this.posY >> 16;
		this.lastBottom = this.bottomEdge();
		return false;
	}

	public final boolean syncOffsets() {
		if (this.pathIndex != -1) {
			this.offsetY = (this.posY >> 16)
					- (this.leader.posY >> 16);
			this.offsetX = this.posX - this.leader.posX;
			return true;
		}
		return false;
	}

	/**
	 * Rejects dead actors and cells outside the tile map; otherwise records the target, sets
	 * subState 1 and either teleports (speed 0) or starts motion with moveResult 1.
	 */
	public final void moveTo(short targetCell, short speed) {
		if (!this.alive)
			return;
		if (targetCell < 0)
			return;
		else if (targetCell >= Level2.tileMap.cellX.length)
			return;
		int targetX = Level2.tileX(targetCell);
		int targetY = Level2.tileY(targetCell);
		this.targetSpeed = speed;
		this.targetCell = targetCell;
		this.subState = 1;
		if (speed == 0) {
			this.posX = targetX << 16;
			this.posY = targetY << 16;
			this.setVelocity(0, 0);
			this.moveResult = 2;
			return;
		}
		// step in 16.16 fixed point; a negative speed means full step
		long step = speed < 0 ? 2359296L
				: speed * 2359296 / 100;
		// These two modes move only horizontally and face the direction of travel.
		if (this.mode == 5 || this.mode == 13) {
			if ((this.posX >> 16) < targetX) {
				this.setVelocity((int) step, 0);
				this.animator.mirror = 0;
			} else {
				this.setVelocity((int) -step, 0);
				this.animator.mirror = 1;
			}
		} else {
			long dx = targetX - (this.posX >> 16);
			long dy = targetY - (this.posY >> 16);
			// Squared pixel distance against squared step, both brought to the same 16.16 scale: a
			// target closer than one step is reached immediately.
			if ((dx * dx + dy * dy) << 16 < step * step >> 16) {
				this.posX = targetX << 16;
				this.posY = targetY << 16;
				this.setVelocity(0, 0);
				this.moveResult = 2;
				return;
			}
			// Velocity is step times the unit vector; for dx 30, dy 40 and speed 100 the distance
			// is 50, giving about 21.6 px and 28.8 px per step.
			long dist = (long) RandomUtil.isqrt((int) (dx * dx + dy * dy)) << 16;
			this.setVelocity(
					(int) (step * (dx << 16) / dist),
					(int) (step * (dy << 16) / dist));
		}
		this.moveResult = 1;
	}

	/**
	 * Called after a move to finish it: a stopped actor counts as arrived, and a moving one is
	 * snapped when its next step would overshoot or it is within one pixel on both axes.
	 */
	public void snapToTarget() {
		if (this.targetCell < 0)
			return;
		int targetX = Level2.tileX(this.targetCell);
		int targetY = Level2.tileY(this.targetCell);
		if (this.velX != 0 || this.velY != 0) {
			if (targetX == (this.posX >> 16)
					&& targetY == (this.posY >> 16)) {
				this.moveX = 0;
				this.moveY = 0;
				this.moveResult = 2;
				return;
			}
			if ((targetX - (this.posX >> 16))
					* (targetX - (this.posX >> 16))
					+ (targetY - (this.posY >> 16))
							* (targetY - (this.posY >> 16)) < (this.velX >> 16)
							* (this.velX >> 16)
							+ (this.velY >> 16)
							* (this.velY >> 16)
					|| Math.abs(targetX - (this.posX >> 16)) <= 1
					&& Math.abs(targetY - (this.posY >> 16)) <= 1) {
				this.posX = targetX << 16;
				this.posY = targetY << 16;
				this.moveX = 0;
				this.moveY = 0;
				this.moveResult = 2;
			}
		} else {
			this.moveX = 0;
			this.moveY = 0;
			this.moveResult = 2;
		}
	}

	/**
	 * Arrival means within 9 pixels (squared distance under 81); snap optionally places the actor
	 * exactly on the cell.
	 */
	public final boolean arrivedAt(boolean snap) {
		int targetX = Level2.tileX(this.targetCell);
		int targetY = Level2.tileY(this.targetCell);
		if ((targetX - (this.posX >> 16))
				* (targetX - (this.posX >> 16))
				+ (targetY - (this.posY >> 16))
						* (targetY - (this.posY >> 16)) < 81) {
			if (snap) {
				this.posX = targetX << 16;
				this.posY = targetY << 16;
			}
			this.moveX = 0;
			this.moveY = 0;
			this.moveResult = 2;
			return true;
		}
		return false;
	}

	public final void setAnim(int animIndex) {
		this.animator.playAnimation(animIndex);
	}

	/**
	 * Restarting only on a change lets repeated calls keep the current animation running without
	 * resetting it.
	 */
	public final void setAnimIfChanged(int animIndex) {
		this.animator.playing = true;
		if (this.animator.getAnimIndex() != animIndex) {
			this.animator.playAnimation(animIndex);
			this.animator.advance();
		}
	}

	public final void forceAnim(int animIndex) {
		this.animator.playing = true;
		this.animator.playAnimation(animIndex);
		this.animator.advance();
	}

	/**
	 * Switches animation while keeping progress: with keyframe 2 the new animation is advanced
	 * three times.
	 */
	public final boolean changeAnim(int animIndex) {
		if (animIndex != this.animator.getAnimIndex()) {
			int frameCount = this.animator.getKeyframe() + 1;
			this.animator.setAnimation(animIndex);
			for (int i = 0; i < frameCount; ++i)
				this.animator.advance();
			return true;
		}
		return false;
	}

	/**
	 * Drawn only when a visibility check has set onScreen; textY moves up 2 px on every drawn
	 * frame so the number rises.
	 */
	public void draw(Renderer gfx, int dx, int dy) {
		if (!this.onScreen)
			return;
		int screenX = (this.posX >> 16) - dx;
		int screenY = (this.posY >> 16) - dy;
		if (this.animator != null)
			this.animator.draw(screenX, screenY);
		// floating damage number
		if (this.textTimer > 0) {
			this.textTimer--;
			int digits = Integer.toString(this.damageValue).length();
			RandomUtil.drawNumber(GameCore.sprites[5],
					this.damageValue, digits,
					screenX + this.textX, screenY
							+ this.textY, 0, false);
		}
		this.textY -= 2;
	}

	/**
	 * A stopped animator hides the actor, and clipping off always shows it; otherwise the origin
	 * must lie within margin of the view.
	 */
	public final boolean isOnScreen(int camX, int camY, int margin) {
		if (!this.animator.playing) {
			this.onScreen = false;
			return this.onScreen;
		}
		if (!this.clipEnabled) {
			this.onScreen = true;
			return this.onScreen;
		}
		int screenX = (this.posX >> 16) - camX;
		int screenY = (this.posY >> 16) - camY;
		if (screenX > -margin && screenX < GameEngine.viewWidth + margin
				&& screenY > -margin
				&& screenY < GameEngine.viewHeight + margin)
			this.onScreen = true;
		else
			this.onScreen = false;
		return this.onScreen;
	}

	/**
	 * Damage is capped at remaining health; hits while the timer is above 16 add up, so 10 and
	 * then 5 two frames later shows 15.
	 */
	protected final void showDamage(int damage) {
		if (damage > this.health)
			damage = this.health;
		if (this.textTimer > 16)
			this.damageValue += damage;
		else {
			this.damageValue = damage;
			this.textTimer = 25;
			this.textX = 0;
			this.textY = -this.animator.getHeight();
			this.textX = Font2.getStringWidth(2,
					Integer.toString(this.damageValue));
		}
	}

	/**
	 * Uses a fixed 120 px margin and draws and animates in one pass, unlike isOnScreen followed by
	 * draw.
	 */
	public final void updateVisible(int cameraX, int cameraY, int pad1) {
		int screenX = (this.posX >> 16) - cameraX;
		int screenY = (this.posY >> 16) - cameraY;
		this.onScreen = false;
		if (screenX > -120
				&& screenX < GameEngine.viewWidth + 120
				&& screenY > -120
				&& screenY < GameEngine.viewHeight + 120
				&& this.animator != null) {
			this.animator.draw(screenX, screenY);
			this.animator.advance();
			this.onScreen = true;
		}
	}

	/**
	 * For health 3 of 10 with scale 100 the result is 30; health 1 of 1000 rounds to 0 and is
	 * raised to 1 so a living actor always shows something.
	 */
	public final int scaledHealth(int scale) {
		if (this.maxHealth <= 0)
			return 0;
		if (this.health < 0)
			return 0;
		if (this.health > this.maxHealth)
			return scale;
		int result = this.health * scale / this.maxHealth;
		if (result == 0 && this.health > 0)
			result = 1;
		return result;
	}

	/**
	 * A positive x places the actor at (x, y) and makes that the new saved position; otherwise it
	 * returns to the saved spawn point, and the mode and targeting captured by saveState come
	 * back.
	 */
	public void reset(int x, int y) {
		this.health = this.maxHealth;
		this.moveX = 0;
		this.moveY = 0;
		this.velX = 0;
		this.velY = 0;
		if (x > 0)
			this.posX = x << 16;
		else
			this.posX = this.savedPosX;
		if (x > 0)
			this.posY = y << 16;
		else
			this.posY = this.savedPosY;
		if (x > 0) {
			this.savedPosX = this.posX;
			this.savedPosY = this.posY;
		}
		this.mode = this.savedMode;
		this.subState = this.savedSubState;
		this.targetCell = this.savedTargetCell;
		this.moveResult = this.savedMoveResult;
		this.setAnimIfChanged(0);
		this.lastCell = -1;
		this.alive = true;
		this.waitTicks = 0;
		this.textTimer = 0;
		this.recordedX = 0;
	}
}
