/**
 * A short-lived projectile actor that stays idle while lifetime is negative and starts inactive
 * with its animation stopped. In follow, subState 1 launches it from the owner's position with a
 * horizontal velocity; after that each call counts lifetime down and removes it on expiry, on
 * touching a solid tile, or after hitting the first on-screen, living actor in mode 10 for 25
 * damage. act instead hurts an active player on contact and removes the projectile once it passes
 * the camera's left edge.
 */
public final class Enemy extends Actor {
	public int lifetime;

	public Enemy(short type) {
		super(type);
		this.lifetime = -1;
		this.resetAnimator();
		this.animator.playing = false;
	}

	public final void follow(Actor owner) {
		if (this.lifetime < 0)
			return;
		if (this.subState == 1) {
			this.posX = owner.posX;
			// centerY is in pixels, so it is shifted into the same 16.16 fixed point that posX
			// already uses.
			this.posY = owner.centerY() << 16;
			this.setVelocity(786432, 0);
			this.onScreen = true;
			this.alive = true;
			this.animator.playing = true;
			this.setAnimIfChanged(0);
			this.subState = 2;
		}
		// The pre-decrement means a lifetime of 0 survives no further call, and a tile hit ends
		// the flight the same way as expiry.
		if (--this.lifetime < 0
				|| Level2.tileMap.findTile(this.leftEdge(), this.topEdge(),
						this.rightEdge(), this.bottomEdge(), true, 983040) != 0) {
			this.reset(-1, -1);
			return;
		}
		for (int i = 0; i < EntityManager.allCount; ++i) {
			Actor other = EntityManager.getEntity(i);
			// Only the first matching actor in entity order is damaged, since the projectile is
			// reset and returns right away.
			if (other.mode == 10 && other.onScreen && other.health > 0
					&& Sprite2.intersects(this.animator, this.posX >> 16,
							this.posY >> 16, other.animator,
							other.posX >> 16, other.posY >> 16)) {
				other.takeDamage(25);
				this.reset(-1, -1);
				return;
			}
		}
	}

	public final void act(Actor player) {
		if (player.active
				&& Sprite2.intersects(this.animator, this.posX >> 16,
						this.posY >> 16, player.animator, player.posX >> 16,
						player.posY >> 16)) {
			if (player.health > 0)
				player.takeDamage(15);
			// The projectile is removed after any contact with an active player, even one whose
			// health is already zero.
			EntityManager.resetEntity(this);
		} else if (this.rightEdge() < Level2.cameraX)
			EntityManager.resetEntity(this);
	}

	public final void reset(int x, int y) {
		EntityManager.resetEntity(this);
		// Setting lifetime to -1 makes follow do nothing until it is armed again.
		this.lifetime = -1;
		this.setVelocity(0, 0);
	}
}
