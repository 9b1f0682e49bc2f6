/**
 * Keeps the level's actors in fixed-size static lists and runs them each frame. Loading fills an
 * array from a DataReader. registerEntity then files each actor by its mode into the object, mob,
 * overlay, effect or pending list, and most modes also add it to the all list; the update,
 * collision and draw methods walk these lists up to their counts. Positions are 16.16 fixed point,
 * so >> 16 gives pixels throughout. Two pools, sixteen worm shots and three arcing projectiles,
 * are built once and reused by slot, and damageNearby with fuse counters spreads area damage from
 * one actor to the next. clearAll zeroes every count and releases every list, so it runs before a
 * new level registers its actors.
 */
public final class EntityManager
{
	/**
	 * Every registered actor that collision and area-damage scans must see; registerEntity adds
	 * object, mob and pending actors here, but not overlay or effect actors.
	 */
	private static Actor[] allEntities = new Actor[80];
	/**
	 * Overlay and effect actors are only synced to their leader and have their visibility updated;
	 * they are never run through updateEntity.
	 */
	private static Actor[] overlayEntities = new Actor[164];
	public static Actor[] objectEntities = new Actor[80];
	public static Actor[] mobEntities = new Actor[80];
	private static Actor[] effectEntities = new Actor[164];
	/**
	 * Holds actors registered with mode 9 and subState 1 until sortPending copies them into the
	 * mob list.
	 */
	private static Actor[] pendingEntities = new Actor[80];
	/**
	 * Each row is one connector: from-entity id, its x and y pixel offsets, to-entity id, its x
	 * and y offsets, then the colour.
	 */
	private static int[][] lines = new int[16][7];
	private static int lineCount = 0;
	static int allCount;
	public static int objectCount;
	public static int mobCount;
	private static int overlayCount;
	private static int effectCount;
	private static int pendingCount;
	/**
	 * Sixteen pooled shots; their linkIds run from 100 to 115.
	 */
	private static Enemy[] wormShots;
	/**
	 * Grows by one per shot fired, and the pool slot is this value mod 16.
	 */
	private static int wormShotIndex;
	private static Actor[] projectiles;
	/**
	 * Grows by one per launch, and the pool slot is this value mod 3.
	 */
	private static int projectileIndex;

	/**
	 * Fills every slot of the array. The first byte of each record picks the subclass, any
	 * unlisted code falls back to a plain Actor, and the same byte is passed to readState so that
	 * the state read can depend on it.
	 */
	static final void readEntities(final DataReader reader, final Actor[] entities)
	{
		for (int i = 0; i < entities.length; ++i)
		{
			final byte type = reader.readByte();
			Actor entity = null;
			switch (type)
			{
				case 5:
				{
					entity = new EnemyActor();
					break;
				}
				case 6:
				{
					entity = new Lever();
					break;
				}
				case 12:
				{
					entity = new WormController();
					break;
				}
				case 4:
				{
					entity = new PlayerSprite();
					break;
				}
				case 13:
				{
					entity = new HeroSprite();
					break;
				}
				case 3:
				{
					entity = new Level();
					break;
				}
				case 10:
				{
					entity = new Worm();
					break;
				}
				case 11:
				{
					entity = new AiCar();
					break;
				}
				default:
				{
					entity = new Actor();
					break;
				}
			}
			entity.readState(reader, type);
			entities[i] = entity;
		}
	}

	/**
	 * Stores into the mob, object and all lists without a capacity check, so callers must stay
	 * within 80 entries per list or the store throws ArrayIndexOutOfBoundsException. Overlay and
	 * effect actors are quietly dropped once 164 are held. A null entity is ignored.
	 */
	static final void registerEntity(final Actor entity, final int mode)
	{
		if (entity == null)
		{
			return;
		}

		switch (mode)
		{
			case 7:
			case 15:
			{
				entity.resetAnimator();
				mobEntities[mobCount++] = entity;
				allEntities[allCount++] = entity;
				break;
			}
			case 26:
			case 27:
			{
				mobEntities[mobCount++] = entity;
				allEntities[allCount++] = entity;
				break;
			}
			case 8:
			{
				entity.resetAnimator();
				objectEntities[objectCount++] = entity;
				allEntities[allCount++] = entity;
				break;
			}
			// Snapshots state slot 0 before the reset, then clears subState so the entity starts
			// from its base state.
			case 5:
			{
				entity.saveState(0);
				entity.resetAnimator();
				entity.subState = 0;
				mobEntities[mobCount++] = entity;
				allEntities[allCount++] = entity;
				break;
			}
			// A mode-0 actor in subState 7 is updated with the mobs, and any other mode-0 actor is
			// updated with the objects.
			case 0:
			{
				entity.resetAnimator();
				if (entity.subState == 7)
				{
					mobEntities[mobCount++] = entity;
					allEntities[allCount++] = entity;
					break;
				}
				objectEntities[objectCount++] = entity;
				allEntities[allCount++] = entity;
				break;
			}
			// Registered as not alive. With subState 1 it waits in the pending list and stays out
			// of the mob list until sortPending promotes it.
			case 9:
			{
				entity.alive = false;
				entity.resetAnimator();
				if (entity.subState == 1)
				{
					pendingEntities[pendingCount++] = entity;
				}
				else
				{
					objectEntities[objectCount++] = entity;
				}
				allEntities[allCount++] = entity;
				break;
			}
			case 2:
			{
				if (effectCount < 164)
				{
					entity.resetAnimator();
					effectEntities[effectCount] = entity;
					++effectCount;
					break;
				}
				break;
			}
			case 1:
			{
				if (overlayCount < 164)
				{
					entity.resetAnimator();
					overlayEntities[overlayCount] = entity;
					++overlayCount;
					break;
				}
				break;
			}
			// The subStates listed here also enroll the actor with WormController, so this mode
			// must only be used for Worm instances or the cast throws.
			case 10:
			{
				entity.saveState(0);
				entity.resetAnimator();
				objectEntities[objectCount++] = entity;
				allEntities[allCount++] = entity;
				if (entity.subState == 11 || entity.subState == 15 || entity.subState == 13 || entity.subState == 98)
				{
					WormController.addWorm((Worm) entity);
					break;
				}
				break;
			}
			case 14:
			{
				entity.resetAnimator();
				objectEntities[objectCount++] = entity;
				allEntities[allCount++] = entity;
				// Clipping is switched on again only for the on-screen test in updateEntity's
				// mode-14 subState 2.
				entity.clipEnabled = false;
				break;
			}
			case 6:
			case 12:
			{
				entity.saveState(0);
				entity.resetAnimator();
				objectEntities[objectCount++] = entity;
				allEntities[allCount++] = entity;
				break;
			}
			case 11:
			case 13:
			{
				entity.saveState(0);
				entity.resetAnimator();
				mobEntities[mobCount++] = entity;
				allEntities[allCount++] = entity;
				break;
			}
			// Unlike modes 1 and 2, this path has no capacity check.
			default:
			{
				entity.resetAnimator();
				overlayEntities[overlayCount] = entity;
				++overlayCount;
				break;
			}
		}
	}

	/**
	 * Copies pending actors into the mob list in ascending order of positive subState. Each pass
	 * takes the smallest remaining value and then zeroes it, so no actor is taken twice; for
	 * subStates 3, 1, 2 the order is the 1, then the 2, then the 3. Actors with subState 0 or
	 * below are skipped, and the pending list itself is left as it is.
	 */
	public static final void sortPending()
	{
		for (int i = 0; i < pendingCount; ++i)
		{
			int minDelay = Integer.MAX_VALUE;
			int sortIdx = -1;
			for (int j = 0; j < pendingCount; ++j)
			{
				final Actor e = pendingEntities[j];
				if (e.subState > 0 && e.subState < minDelay)
				{
					minDelay = e.subState;
					sortIdx = j;
				}
			}
			if (sortIdx >= 0)
			{
				mobEntities[mobCount++] = pendingEntities[sortIdx];
				pendingEntities[sortIdx].subState = 0;
			}
		}
	}

	/**
	 * Only refreshes each actor's on-screen flag against the camera, using a 360-pixel margin.
	 */
	public static final void updateEntities()
	{
		for (int i = 0; i < allCount; ++i)
		{
			final Actor e = allEntities[i];
			if (e != null)
			{
				e.isOnScreen(Level2.cameraX, Level2.cameraY, 360);
			}
		}
	}

	/**
	 * Returns false, storing nothing, once 16 lines are held. The ids are resolved through
	 * getEntityById each time lines are drawn.
	 */
	public static boolean addLine(final int fromId, final int fromOffsetX, final int fromOffsetY, final int toId, final int toOffsetX, final int toOffsetY, final int color)
	{
		if (lineCount >= 16)
		{
			return false;
		}
		lines[lineCount][0] = fromId;
		lines[lineCount][1] = fromOffsetX;
		lines[lineCount][2] = fromOffsetY;
		lines[lineCount][3] = toId;
		lines[lineCount][4] = toOffsetX;
		lines[lineCount][5] = toOffsetY;
		lines[lineCount][6] = color;
		++lineCount;
		return true;
	}

	/**
	 * Adds all sixteen shots to the mob and all lists at once, so the counts grow by 16 here. They
	 * stay inactive until fireFromWorm turns one alive.
	 */
	public static void initWormShots(final int ignored)
	{
		Sprite2.acquire(4);
		wormShots = new Enemy[16];
		for (int i = 0; i < 16; ++i)
		{
			wormShots[i] = new Enemy((short) 4);
			wormShots[i].linkId = (short) (i + 100);
			mobEntities[mobCount++] = wormShots[i];
			allEntities[allCount++] = wormShots[i];
		}
	}

	/**
	 * Fires only when the worm's cooldown is negative and the next slot is free. If that slot's
	 * shot is still alive the index does not move, so firing waits for that same slot. The
	 * velocity of -786432 is 12 pixels per frame to the left.
	 */
	public static boolean fireFromWorm(final Worm worm)
	{
		final int slot = wormShotIndex % 16;
		if (worm.fireCooldown < 0 && !wormShots[slot].alive)
		{
			final Enemy shot = wormShots[slot];
			final int x = worm.leftEdge();
			final int y = worm.posY >> 16;
			final byte subState = worm.subState;
			shot.mode = 28;
			shot.onScreen = true;
			shot.alive = true;
			shot.animator.playing = true;
			// In subState 12 the shot starts at the worm's left edge, 2 pixels up; otherwise it
			// starts 15 pixels further left and 1 pixel down.
			if (subState == 12)
			{
				shot.posX = x << 16;
				shot.posY = y - 2 << 16;
			}
			else
			{
				shot.posX = x - 15 << 16;
				shot.posY = y + 1 << 16;
			}
			shot.setVelocity(-786432, 0);
			shot.setAnimIfChanged(0);
			shot.subState = 1;
			++wormShotIndex;
			return true;
		}
		return false;
	}

	/**
	 * The projectiles start dormant in mode 25 with subState 0, and updateEntity drives them once
	 * launchProjectile arms one.
	 */
	public static void initProjectiles(final int ignored)
	{
		Sprite2.acquire(5);
		projectiles = new Actor[3];
		for (int i = 0; i < 3; ++i)
		{
			projectiles[i] = new Actor();
			projectiles[i].mode = 25;
			projectiles[i].linkId = (short) (i + 100);
			projectiles[i].setTypeId((short) 5);
			projectiles[i].subState = 0;
			projectiles[i].alive = false;
			projectiles[i].animator.playing = false;
			mobEntities[mobCount++] = projectiles[i];
			allEntities[allCount++] = projectiles[i];
		}
	}

	/**
	 * Launches only if the next pool slot is free, and always returns null. Speed is 943718/65536,
	 * about 14.4 pixels per frame, split between x and y by the direction to the target. dx *
	 * 943718 overflows an int once |dx| passes about 2275 pixels.
	 */
	public static Actor launchProjectile(final Actor target, final Actor shooter)
	{
		final int slot = projectileIndex % 3;
		final Actor projectile = projectiles[slot];
		if (!projectile.alive)
		{
			projectile.alive = true;
			projectile.animator.playing = true;
			projectile.setAnimIfChanged(0);
			++projectileIndex;
			projectile.subState = 2;
			final int dx = (target.posX >> 16) - (shooter.posX >> 16);
			final int dy = target.centerY() - shooter.centerY();
			final int distSq = dx * dx + dy * dy;
			final int distance = Math.max(1, RandomUtil.isqrt(distSq));
			// With dx = 144 and dy = 0, distance is 144 and velX is 943718. The estimated flight
			// time is (144 << 16) / 943718 + 1 = 11 frames, so velY = -(11 * 163840 / 2) =
			// -901120, about -13.75 pixels per frame upward.
			final int velX = dx * 943718 / distance;
			// Aim upwards to compensate for gravity over the flight time.
			final int velY = dy * 943718 / distance - (((distance << 16) / 943718 + 1) * 163840 / 2);
			// x is snapped to a whole pixel. stateTimer is the in-flight fuse, counted down by
			// updateEntity's mode-25 subState 2.
			projectile.posX = (shooter.posX >> 16 << 16);
			projectile.posY = shooter.centerY() << 16;
			projectile.setVelocity(velX, velY);
			projectile.stateTimer = 30;
		}
		return null;
	}

	/**
	 * Enters the explosion state: subState 3 runs stateTimer down from 5 in updateEntity and then
	 * calls resetEntity.
	 */
	public static void detonate(final Actor actor)
	{
		actor.stateTimer = 5;
		actor.subState = 3;
		actor.setAnimIfChanged(1);
		actor.setVelocity(0, 0);
		GameEngine.vibrateIfEnabled(100);
	}

	/**
	 * Puts a pool actor back in its dormant state so that its slot can be launched again.
	 */
	public static void resetEntity(final Actor actor)
	{
		actor.alive = false;
		actor.animator.playing = false;
		actor.stateTimer = 0;
		actor.subState = 0;
	}

	/**
	 * With fuseTicks at 5, updateEntity decrements it each frame and detonates on reaching 1,
	 * which is four updates later.
	 */
	public static void activate(final Actor actor)
	{
		actor.fuseTicks = 5;
		actor.alive = true;
	}

	/**
	 * Hurts the player and the nearby actors whose distance from this actor is strictly under
	 * radius, compared as squares to avoid a root. For radius 65, an offset of (40, 50) gives 1600
	 * + 2500 = 4100 < 4225 and hits. Actors that share the source's linkId are skipped.
	 */
	public static void damageNearby(final Actor entity, final int radius, final boolean affectPlayer)
	{
		// A spent mode-0 bomb becomes mode 32 and not alive, so the scan below and updateEntity
		// will not set it off again.
		if (entity.mode == 0 && entity.subState == 7)
		{
			entity.mode = 32;
			entity.alive = false;
		}

		final int x = entity.posX >> 16;
		final int y = entity.posY >> 16;
		final int playerY = GameEngine.player.posY >> 16;
		int playerX;
		// Distance to the player is taken from the player's edge facing the source, not from its
		// centre.
		if (entity.posX >> 16 < GameEngine.player.posX >> 16)
		{
			playerX = GameEngine.player.leftEdge();
		}
		else
		{
			playerX = GameEngine.player.rightEdge();
		}
		if (affectPlayer && GameEngine.player.active)
		{
			if ((playerX - x) * (playerX - x) + (playerY - y) * (playerY - y) < radius * radius)
			{
				if (GameEngine.player.health > 0)
				{
					if (entity.subState == 99)
					{
						GameEngine.player.takeDamage(25);
					}
					else
					{
						GameEngine.player.takeDamage(15);
					}
				}
			}
		}

		for (int i = 0; i < allCount; ++i)
		{
			final Actor other = allEntities[i];
			if (other.linkId != entity.linkId)
			{
				if (other.onScreen && other.alive && other.mode != 32)
				{
					int targetX = 0;
					if (other.mode == 10)
					{
						if (entity.posX >> 16 < other.posX >> 16)
						{
							targetX = other.leftEdge();
						}
						else
						{
							targetX = other.rightEdge();
						}
					}
					else
					{
						targetX = other.posX >> 16;
					}
					final int targetY;
					if ((targetX - x) * (targetX - x) + ((targetY = other.posY >> 16) - y) * (targetY - y) < radius * radius)
					{
						switch (other.mode)
						{
							case 0:
							{
								if (other.subState == 7)
								{
									// Setting off another bomb arms its fuse, so explosions chain
									// one from the next, four updates apart.
									other.takeDamage(999);
									activate(other);
									break;
								}
								break;
							}
							case 10:
							{
								if (other.health >= 0)
								{
									// Variants 9 and 98, or a source in subState 99, deal 25
									// except to targets in subState 13 or 98. A source in subState
									// 7 deals 15, and any other source deals nothing to mode 10.
									if (entity.variant == 9 || entity.variant == 98)
									{
										if (other.subState != 13 && other.subState != 98)
										{
											other.takeDamage(25);
										}
										break;
									}
									if (entity.subState == 99)
									{
										if (other.subState != 13 && other.subState != 98)
										{
											other.takeDamage(25);
										}
										break;
									}
									if (entity.subState == 7)
									{
										other.takeDamage(15);
										break;
									}
									break;
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * No bounds check; index must be below allCount.
	 */
	static Actor getEntity(final int index)
	{
		return allEntities[index];
	}

	/**
	 * Returns the first on-screen, alive mob whose mode sets bit 5 of the 0x20 mask (mode 5) and
	 * whose sprite overlaps this entity's, or null if none does.
	 */
	static Actor findCollidingEntity(final Actor entity, final int ignored)
	{
		for (int i = 0; i < mobCount; ++i)
		{
			final Actor actor = mobEntities[i];
			if (actor.onScreen && actor.alive && (0x20 & 1 << actor.mode) != 0x0)
			{
				if (Sprite2.intersects(entity.animator, entity.posX >> 16, entity.posY >> 16, actor.animator, actor.posX >> 16, actor.posY >> 16))
				{
					return actor;
				}
			}
		}
		return null;
	}

	/**
	 * Bounds-checks against the tile map's entity array. When out of range it calls
	 * PlatformUtil.pause and returns null, so callers must handle a null result.
	 */
	static Actor getEntityById(final int id)
	{
		if (id < 0 || id >= Level2.tileMap.entities.length)
		{
			final StringBuffer sb = new StringBuffer();
			sb.append(" ENTITY ID IS OUT OF AREA :");
			sb.append(id);
			final String text = sb.toString();
			PlatformUtil.pause();
			return null;
		}
		return Level2.tileMap.entities[id];
	}

	static final void setEntityAnim(final int entityId, final int animIndex)
	{
		final Actor actor;
		if  ((actor = getEntityById(entityId)) != null)
		{
			actor.setAnimIfChanged(animIndex);
		}
	}

	/**
	 * Calls reset(-1, -1) on every registered actor and on each pooled worm shot.
	 */
	public static void resetPositions()
	{
		for (int i = 0; i < allCount; ++i)
		{
			if (allEntities[i] != null)
			{
				allEntities[i].reset(-1, -1);
			}
		}
		if (wormShots != null)
		{
			for (int j = 0; j < wormShots.length; ++j)
			{
				wormShots[j].reset(-1, -1);
			}
		}
	}

	/**
	 * Resets only the actors whose savedMode is 7.
	 */
	public static void resetSpecialEntities(final int ignored)
	{
		for (int i = 0; i < allCount; ++i)
		{
			if (allEntities[i] != null)
			{
				if (allEntities[i].savedMode == 7)
				{
					allEntities[i].reset(-1, -1);
				}
			}
		}
	}

	/**
	 * Objects are fully updated before mobs, so a mob sees this frame's object positions. Overlays
	 * and effects only follow their leader.
	 */
	static final void updateAllEntities(final Actor player)
	{
		for (int i = 0; i < objectCount; ++i)
		{
			updateEntity(objectEntities[i], player);
		}
		for (int j = 0; j < mobCount; ++j)
		{
			updateEntity(mobEntities[j], player);
		}
		for (int k = 0; k < overlayCount; ++k)
		{
			overlayEntities[k].syncToLeader();
		}
		for (int l = 0; l < effectCount; ++l)
		{
			effectEntities[l].syncToLeader();
		}
	}

	/**
	 * Off-screen actors, measured with a 360-pixel margin, are frozen entirely. Dead actors only
	 * tick. Live ones start the frame with moveX and moveY taken from their velocity, the mode
	 * handler may change these, and advance then applies them.
	 */
	private static final void updateEntity(final Actor entity, final Actor player)
	{
		if (entity == null)
		{
			return;
		}

		entity.isOnScreen(Level2.cameraX, Level2.cameraY, 360);
		if (!entity.onScreen)
		{
			return;
		}

		entity.syncToLeader();

		if (!entity.alive)
		{
			entity.tick(0);
			return;
		}

		entity.moveX = entity.velX;
		entity.moveY = entity.velY;

		switch (entity.mode)
		{
			case 6:
			case 28:
			case 29:
			case 5:
			case 13:
			case 11:
			case 12:
			{
				entity.act(player);
				break;
			}

			case 0:
			{
				if (entity.subState == 7)
				{
					if (--entity.fuseTicks == 1)
					{
						damageNearby(entity, 65, true);
					}
				}
				break;
			}

			case 10:
			{
				// Explodes when the fuse reaches 1, with radius 65 for variants 9 and 98 and 75
				// otherwise, and still runs act on that frame.
				if (--entity.fuseTicks == 1)
				{
					if (entity.variant == 9 || entity.variant == 98)
					{
						damageNearby(entity, 65, true);
					}
					else
					{
						damageNearby(entity, 75, true);
					}
				}
				entity.act(player);
				break;
			}

			case 8:
			{
				if (entity.moveResult == 1)
				{
					// snapToTarget can change moveResult, so it is read again after the call.
					// Reaching 2 releases the script hold on lastCell once, and the -1 marks that
					// hold as released.
					entity.snapToTarget();

					if (entity.delay == 1)
					{
						if (entity.moveResult == 2)
						{
							final short spriteId = Level2.nextCell(entity.targetCell);
							if (spriteId != -1)
							{
								entity.moveTo(spriteId, entity.targetSpeed);
							}
						}
					}
					else
					{
						// When delay is not 1, only the fraction of x is dropped, keeping
						// whole-pixel alignment.
						entity.posX = entity.posX >> 16 << 16;
					}

					if (entity.moveResult == 2)
					{
						if (entity.lastCell >= 0)
						{
							Level2.holdScript(false, entity.lastCell);
							entity.lastCell = -1;
						}
					}
				}
				break;
			}

			case 15:
			{
				if (entity.moveResult == 1)
				{
					entity.snapToTarget();

					if (entity.moveResult == 2)
					{
						final short spriteId = Level2.nextCell(entity.targetCell);
						if (spriteId != -1)
						{
							entity.moveTo(spriteId, entity.targetSpeed);
						}
					}

					if (entity.moveResult == 2)
					{
						if (entity.lastCell >= 0)
						{
							Level2.holdScript(false, entity.lastCell);
							entity.lastCell = -1;
						}
					}
				}
				break;
			}

			case 14:
			{
				switch (entity.subState)
				{
					case 1:
					{
						if (entity.moveResult == 1)
						{
							// The velocity is saved before snapToTarget and restored once
							// moveResult becomes 2, so the actor leaves the path at its previous
							// speed in subState 2.
							final int savedVx = entity.velX;
							final int savedVy = entity.velY;
							entity.snapToTarget();

							if (entity.moveResult == 2)
							{
								final short spriteId = Level2.nextCell(entity.targetCell);
								if (spriteId != -1)
								{
									entity.moveTo(spriteId, entity.targetSpeed);
								}
							}

							if (entity.moveResult == 2)
							{
								entity.subState = 2;
								entity.setVelocity(savedVx, savedVy);
							}
						}
						break;
					}

					case 2:
					{
						entity.clipEnabled = true;
						// Clipping is enabled only for this test with a 36-pixel margin. Once
						// off-screen, the actor is stopped and parked in subState 99.
						if (!entity.isOnScreen(Level2.cameraX, Level2.cameraY, 36))
						{
							entity.setVelocity(0, 0);
							entity.animator.playing = false;
							entity.subState = 99;
						}
						entity.clipEnabled = false;
						break;
					}
				}
				break;
			}

			case 7:
			{
				// worldX and worldY are the pixel position after this frame's move and serve as
				// the probe point for the contact tests.
				entity.tryMove();
				int worldX = entity.posX + entity.moveX >> 16;
				int worldY = entity.posY + entity.moveY >> 16;

				if (entity.moveY == 0)
				{
					if (entity.pathIndex != -1)
					{
						// Lost contact with the carrying entity: start falling.
						if (!Sprite2.intersects(entity.animator, worldX, worldY + 1, entity.leader.animator, entity.leader.posX >> 16, entity.leader.posY >> 16))
						{
							worldY = entity.posY + entity.moveY >> 16;
							// 163840 is 2.5 pixels per frame, the fall speed also used as gravity
							// for projectiles.
							entity.moveY = 163840;
							entity.pathIndex = -1;
							if (!entity.tryMove() && entity.moveY > 163840)
							{
								entity.moveY = 163840;
							}
						}

						if (entity.leader.velY < 0)
						{
							// A rising carrier that pushes this actor into a tile with the 983040
							// flags crushes it with 999 damage.
							if (0 != Level2.tileMap.findTile(entity.leftEdge(), entity.topEdge(), entity.rightEdge(), entity.bottomEdge(), true, 983040))
							{
								entity.takeDamage(999);
								break;
							}
						}
						else if (entity.leader.velY > 0)
						{
							if (0 != Level2.tileMap.findTile(entity.leftEdge() + 1, entity.bottomEdge() - 1, entity.rightEdge() - 1, entity.bottomEdge() + 1, true, 983040))
							{
								// On a descending carrier, a solid tile just below snaps the actor
								// onto the 36-pixel grid. A bottom edge of 100 gives (101 / 36) *
								// 36 = 72.
								entity.posY = (entity.bottomEdge() + 1) / 36 * 36 << 16;
								entity.pathIndex = -1;
								break;
							}
						}
					}
					else if (entity.pathIndex == -1)
					{
						// An unlinked resting actor latches onto a rising mode-8 carrier that it
						// touches one pixel below and that reaches above its top edge.
						for (int i = 0; i < objectCount; ++i)
						{
							final Actor carrier = objectEntities[i];
							if (carrier.mode == 8 && carrier.velY < 0)
							{
								if (Sprite2.intersects(entity.animator, worldX, worldY + 1, carrier.animator, carrier.posX >> 16, carrier.posY >> 16))
								{
									if (carrier.bottomEdge() > entity.topEdge())
									{
										entity.posY = Actor.pixelOffset(carrier, 0);
										entity.linkTo(carrier);
									}
								}
							}
						}
					}
				}

				if (entity.moveY > 0)
				{
					Actor collision = null;
					// 0x2BA0 is the set of entity modes a falling object can land on.
					for (int j = 0; j < allCount; ++j)
					{
						final Actor other = allEntities[j];
						// The mask selects modes 5, 7, 8, 9, 11 and 13. A hit counts only when
						// this actor's limitedBound is at or above the other's top edge, so it
						// cannot land on something beside or above it.
						if (other.linkId != entity.linkId && (1 << other.mode & 0x2BA0) != 0x0 && Sprite2.intersects(other.animator, other.posX >> 16, other.posY >> 16, entity.animator, entity.posX >> 16, worldY) && entity.limitedBound() <= other.topEdge())
						{
							collision = allEntities[j];
							break;
						}
					}
					if (collision != null)
					{
						// Landing on mode 11 or mode 5 destroys both actors and adds one to
						// levelStats[3]. Mode 13 is passed through. Any other hit stops the fall,
						// and landing on mode 7 also stacks this actor on it, leaving both not
						// alive.
						if (collision.mode == 11)
						{
							collision.takeDamage(999);
							entity.takeDamage(999);
							++GameEngine.levelStats[3];
						}
						else if (collision.mode != 13)
						{
							if (collision.mode == 5)
							{
								collision.takeDamage(999);
								entity.takeDamage(999);
								++GameEngine.levelStats[3];
								// This break leaves the mode switch, so the push check below is
								// skipped on this frame.
								break;
							}

							entity.moveY = 0;

							if (collision.mode == 7)
							{
								collision.alive = false;
								entity.alive = false;
								entity.posY = Actor.pixelOffset(collision, 0);
								entity.linkTo(collision);
							}
							else if (collision.mode == 8)
							{
								entity.posY = Actor.pixelOffset(collision, 0);
								entity.linkTo(collision);
							}
						}
					}
				}

				// The player keeps pushing this block only while its push target is this linkId.
				// The push ends when the block is moving vertically, when the player is no longer
				// touching it one pixel lower, or, outside subState 13, when the player faces away
				// from it or moves vertically.
				if (player.mode == 4)
				{
					final int linkedIndex;
					if ((linkedIndex = ((PlayerSprite) player).pushTargetId) == entity.linkId)
					{
						final int playerX = player.posX >> 16;
						final int playerY = (player.posY >> 16) + 1;
						boolean release = entity.moveY != 0;
						if (Sprite2.intersects(player.animator, playerX, playerY, entity.animator, worldX, worldY))
						{
							if (linkedIndex == entity.linkId)
							{
								if (player.subState != 13)
								{
									if (player.posX >> 16 < entity.posX >> 16 && player.animator.mirror != 0)
									{
										release = true;
									}
									if (player.posX >> 16 > entity.posX >> 16 && player.animator.mirror != 1)
									{
										release = true;
									}
									if (player.velY != 0)
									{
										release = true;
									}
								}
							}
						}
						else if (linkedIndex == entity.linkId)
						{
							release = true;
						}
						if (release)
						{
							((PlayerSprite) player).releasePush(entity.linkId);
						}
					}
				}
				break;
			}

			case 26:
			{
				HeroSprite.updateMinion(entity, player);
				break;
			}

			case 27:
			{
				// While stateTimer stays positive the actor homes on the player's centre. If it
				// touches an active player who is not in subState 7, it deals 15 damage, stops,
				// switches to animation 1 and drops to health 0, so this branch does not run for
				// it again.
				if (entity.health > 0)
				{
					--entity.stateTimer;
					if (entity.stateTimer > 0)
					{
						GameScreen.moveTowards(entity, player.posX, player.centerY() << 16, 10, 23);
					}
					if (player.subState != 7)
					{
						if (player.active)
						{
							if (Sprite2.intersects(entity.animator, entity.posX >> 16, entity.posY >> 16, player.animator, player.posX >> 16, player.posY >> 16))
							{
								if (player.health > 0)
								{
									player.takeDamage(15);
								}
								entity.stateTimer = 0;
								entity.setVelocity(0, 0);
								entity.setAnim(1);
								entity.health = 0;
							}
						}
					}
				}
				break;
			}

			case 25:
			{
				// Projectile states: 2 is in flight and ends on fuse expiry or on hitting a tile,
				// 3 is the explosion countdown, 5 falls until the tile under its bottom edge is
				// solid, and any other subState is only recycled once off-screen.
				switch (entity.subState)
				{
					case 3:
					{
						if (--entity.stateTimer <= 0)
						{
							resetEntity(entity);
						}
						break;
					}

					case 2:
					{
						if (--entity.stateTimer <= 0)
						{
							detonate(entity);
						}
						else if (Level2.tileMap.getTileFlags(entity.posX >> 16, entity.centerY(), 983040) != 0)
						{
							detonate(entity);
						}
						else
						{
							// Gravity adds 2.5 pixels per frame to the downward move while the
							// projectile is in flight.
							entity.moveY += 163840;
						}
						if (!entity.isOnScreen(Level2.cameraX, Level2.cameraY, 0))
						{
							resetEntity(entity);
						}
						break;
					}
					case 5:
					{
						if (Level2.tileMap.getTileFlags(entity.posX >> 16, entity.bottomEdge(), 983040) != 0)
						{
							detonate(entity);
						}
						else
						{
							entity.moveY += 163840;
						}
						if (!entity.isOnScreen(Level2.cameraX, Level2.cameraY, 240))
						{
							resetEntity(entity);
						}
						break;
					}
					default:
					{
						if (!entity.isOnScreen(Level2.cameraX, Level2.cameraY, 0))
						{
							resetEntity(entity);
						}
						break;
					}
				}
				break;
			}
		}

		// advance runs after the mode handler so that the handler's changes to moveX and moveY
		// take effect this frame.
		entity.advance();
		entity.tick(0);
	}

	/**
	 * Returns the first actor with a different linkId whose mode is 5, 7 or 9 (mask 672) and which
	 * overlaps this actor at its next x position, or null.
	 */
	static Actor findTarget(final Actor actor, final int ignored)
	{
		for (int i = 0; i < allCount; ++i)
		{
			if (allEntities[i].linkId != actor.linkId)
			{
				if ((672 & 1 << allEntities[i].mode) != 0x0)
				{
					if (Sprite2.intersects(allEntities[i].animator, allEntities[i].posX >> 16, allEntities[i].posY >> 16, actor.animator, actor.posX + actor.moveX >> 16, actor.posY >> 16))
					{
						return allEntities[i];
					}
				}
			}
		}
		return null;
	}

	/**
	 * All counts are zeroed first, and every list, the tile map's entity array and both pools are
	 * then released and emptied. The pools are dropped entirely, so initWormShots and
	 * initProjectiles must run again before firing.
	 */
	static final void clearAll()
	{
		allCount = 0;
		objectCount = 0;
		mobCount = 0;
		overlayCount = 0;
		effectCount = 0;
		pendingCount = 0;
		lineCount = 0;
		if (Level2.tileMap != null)
		{
			releaseEntities(Level2.tileMap.entities);
		}
		releaseEntities(projectiles);
		releaseEntities(wormShots);
		projectiles = null;
		wormShots = null;
		releaseEntities(allEntities);
		releaseEntities(overlayEntities);
		releaseEntities(objectEntities);
		releaseEntities(mobEntities);
		releaseEntities(effectEntities);
		releaseEntities(pendingEntities);
	}

	/**
	 * Calls release on each non-null slot and nulls it. A null array is ignored.
	 */
	public static void releaseEntities(final Actor[] array)
	{
		if (array != null)
		{
			for (int i = 0; i < array.length; ++i)
			{
				if (array[i] != null)
				{
					array[i].release();
					array[i] = null;
				}
			}
		}
	}

	static final void drawEntities(final Renderer renderer, final int cameraX, final int cameraY)
	{
		renderer.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
		// Overlays only have their visibility updated here, with a 120-pixel margin, before the
		// objects are drawn.
		for (int i = 0; i < overlayCount; ++i)
		{
			overlayEntities[i].updateVisible(cameraX, cameraY, 120);
		}
		for (int j = 0; j < objectCount; ++j)
		{
			objectEntities[j].draw(renderer, cameraX, cameraY);
		}

		renderer.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
		// Lines linking the registered entity pairs.
		for (int i = 0; i < lineCount; ++i)
		{
			final Actor from = getEntityById(lines[i][0]);
			final Actor to = getEntityById(lines[i][3]);
			// A line is drawn when either end is on screen, between each entity's pixel position
			// plus its stored offset, minus the camera. Both ids must resolve, because a null from
			// getEntityById would throw here.
			if (from.onScreen || to.onScreen)
			{
				renderer.setColor(lines[i][6]);
				renderer.drawLine((from.posX >> 16) + lines[i][1] - cameraX, (from.posY >> 16) + lines[i][2] - cameraY, (to.posX >> 16) + lines[i][4] - cameraX, (to.posY >> 16) + lines[i][5] - cameraY);
			}
		}
	}

	static final void drawMobs(final Renderer renderer, final int cameraX, final int cameraY)
	{
		renderer.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
		for (int i = 0; i < mobCount; ++i)
		{
			mobEntities[i].draw(renderer, cameraX, cameraY);
		}
	}

	static final void drawEffects(final Renderer renderer, final int cameraX, final int cameraY)
	{
		renderer.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
		for (int i = 0; i < effectCount; ++i)
		{
			effectEntities[i].updateVisible(cameraX, cameraY, 120);
		}
	}
}
