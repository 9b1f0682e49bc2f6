public final class EntityManager
{
	private static Actor[] allEntities = new Actor[80];
	private static Actor[] overlayEntities = new Actor[164];
	public static Actor[] objectEntities = new Actor[80];
	public static Actor[] mobEntities = new Actor[80];
	private static Actor[] effectEntities = new Actor[164];
	private static Actor[] pendingEntities = new Actor[80];
	private static int[][] triggerData = new int[16][7];
	private static int triggerCount = 0;
	static int allCount;
	public static int objectCount;
	public static int mobCount;
	private static int overlayCount;
	private static int effectCount;
	private static int pendingCount;
	private static Enemy[] players;
	private static int playerIndex;
	private static Actor[] uiEntities;
	private static int uiIndex;

	static final void readEntities(final DataReader reader, final Actor[] entities)
	{
		for (int i = 0; i < entities.length; ++i)
		{
			final byte type = (byte) reader.readByte();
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

	static final void registerEntity(final Actor entity, final int kind)
	{
		if (entity == null)
		{
			return;
		}

		switch (kind)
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
			case 5:
			{
				entity.saveState(0);
				entity.resetAnimator();
				entity.subState = 0;
				mobEntities[mobCount++] = entity;
				allEntities[allCount++] = entity;
				break;
			}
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
			case 10:
			{
				entity.saveState(0);
				entity.resetAnimator();
				objectEntities[objectCount++] = entity;
				allEntities[allCount++] = entity;
				if (entity.subState == 11 || entity.subState == 15 || entity.subState == 13 || entity.subState == 98)
				{
					WormController.handleWorm((Worm) entity);
					break;
				}
				break;
			}
			case 14:
			{
				entity.resetAnimator();
				objectEntities[objectCount++] = entity;
				allEntities[allCount++] = entity;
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
			default:
			{
				entity.resetAnimator();
				overlayEntities[overlayCount] = entity;
				++overlayCount;
				break;
			}
		}
	}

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

	public static boolean addTrigger(final int fromId, final int fromOffsetX, final int fromOffsetY, final int toId, final int toOffsetX, final int toOffsetY, final int color)
	{
		if (triggerCount >= 16)
		{
			return false;
		}
		triggerData[triggerCount][0] = fromId;
		triggerData[triggerCount][1] = fromOffsetX;
		triggerData[triggerCount][2] = fromOffsetY;
		triggerData[triggerCount][3] = toId;
		triggerData[triggerCount][4] = toOffsetX;
		triggerData[triggerCount][5] = toOffsetY;
		triggerData[triggerCount][6] = color;
		++triggerCount;
		return true;
	}

	public static void initPlayers(final int ignored)
	{
		Sprite2.acquire(4);
		players = new Enemy[16];
		for (int i = 0; i < 16; ++i)
		{
			players[i] = new Enemy((short) 4);
			players[i].linkId = (short) (i + 100);
			mobEntities[mobCount++] = players[i];
			allEntities[allCount++] = players[i];
		}
	}

	public static boolean fireFromWorm(final Worm worm)
	{
		final int slot = playerIndex % 16;
		if (worm.delay2 < 0 && !players[slot].alive)
		{
			final Enemy player = players[slot];
			final int x = worm.leftEdge();
			final int y = worm.posY >> 16;
			final byte subState = worm.subState;
			final Enemy enemy = player;
			enemy.mode = 28;
			enemy.onScreen = true;
			enemy.alive = true;
			enemy.animator.playing = true;
			if (subState == 12)
			{
				enemy.posX = x << 16;
				enemy.posY = y - 2 << 16;
			}
			else
			{
				enemy.posX = x - 15 << 16;
				enemy.posY = y + 1 << 16;
			}
			enemy.setVelocity(-786432, 0);
			enemy.setAnimIfChanged(0);
			enemy.subState = 1;
			++playerIndex;
			return true;
		}
		return false;
	}

	public static void initUiEntities(final int ignored)
	{
		Sprite2.acquire(5);
		uiEntities = new Actor[3];
		for (int i = 0; i < 3; ++i)
		{
			uiEntities[i] = new Actor();
			uiEntities[i].mode = 25;
			uiEntities[i].linkId = (short) (i + 100);
			uiEntities[i].setCell((short) 5);
			uiEntities[i].subState = 0;
			uiEntities[i].alive = false;
			uiEntities[i].animator.playing = false;
			mobEntities[mobCount++] = uiEntities[i];
			allEntities[allCount++] = uiEntities[i];
		}
	}

	public static Actor launchProjectile(final Actor actor, final Actor actor2)
	{
		final int slot = uiIndex % 3;
		final Actor actor3 = uiEntities[slot];
		if (!actor3.alive)
		{
			actor3.alive = true;
			actor3.animator.playing = true;
			actor3.setAnimIfChanged(0);
			++uiIndex;
			actor3.subState = 2;
			final int dx = (actor.posX >> 16) - (actor2.posX >> 16);
			final int dy = actor.centerY() - actor2.centerY();
			final int distSq = dx * dx + dy * dy;
			final int distance = Math.max(1, RandomUtil.isqrt(distSq));
			final int velX = dx * 943718 / distance;
			// Aim upwards to compensate for gravity over the flight time.
			final int velY = dy * 943718 / distance - (((distance << 16) / 943718 + 1) * 163840 / 2);
			actor3.posX = (actor2.posX >> 16 << 16);
			actor3.posY = actor2.centerY() << 16;
			actor3.setVelocity(velX, velY);
			actor3.score = 30;
		}
		return null;
	}

	public static void spawnPlayerEntity(final Actor actor)
	{
		actor.score = 5;
		actor.subState = 3;
		actor.setAnimIfChanged(1);
		actor.setVelocity(0, 0);
		GameEngine.vibrateIfEnabled(100);
	}

	public static void resetEntity(final Actor actor)
	{
		actor.alive = false;
		actor.animator.playing = false;
		actor.score = 0;
		actor.subState = 0;
	}

	public static void activate(final Actor actor)
	{
		actor.pendingY = 5;
		actor.alive = true;
	}

	public static void alertNearby(final Actor entity, final int radius, final boolean affectPlayer)
	{
		if (entity.mode == 0 && entity.subState == 7)
		{
			entity.mode = 32;
			entity.alive = false;
		}

		final int x = entity.posX >> 16;
		final int y = entity.posY >> 16;
		final int playerY = GameEngine.player.posY >> 16;
		final Actor player;
		int playerX;
		if (entity.posX >> 16 < (player = GameEngine.player).posX >> 16)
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
				if (GameEngine.player.timeLeft > 0)
				{
					if (entity.subState == 99)
					{
						GameEngine.player.updateTimer(25);
					}
					else
					{
						GameEngine.player.updateTimer(15);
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
									other.updateTimer(999);
									activate(other);
									break;
								}
								break;
							}
							case 10:
							{
								if (other.timeLeft >= 0)
								{
									if (entity.frame == 9 || entity.frame == 98)
									{
										if (other.subState != 13 && other.subState != 98)
										{
											other.updateTimer(25);
										}
										break;
									}
									if (entity.subState == 99)
									{
										if (other.subState != 13 && other.subState != 98)
										{
											other.updateTimer(25);
										}
										break;
									}
									if (entity.subState == 7)
									{
										other.updateTimer(15);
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

	static Actor getEntity(final int index)
	{
		return allEntities[index];
	}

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

	static Actor getEntityById(final int id)
	{
		if (id < 0 || id >= Level2.tileMap.animations.length)
		{
			final StringBuffer sb = new StringBuffer();
			sb.append(" ENTITY ID IS OUT OF AREA :");
			sb.append(id);
			final String text = sb.toString();
			PlatformUtil.pause();
			return null;
		}
		return Level2.tileMap.animations[id];
	}

	static final void setEntityMode(final int entityId, final int mode)
	{
		final Actor actor;
		if  ((actor = getEntityById(entityId)) != null)
		{
			actor.setAnimIfChanged(mode);
		}
	}

	public static void resetPositions()
	{
		for (int i = 0; i < allCount; ++i)
		{
			if (allEntities[i] != null)
			{
				allEntities[i].reset(-1, -1);
			}
		}
		if (players != null)
		{
			for (int j = 0; j < players.length; ++j)
			{
				players[j].reset(-1, -1);
			}
		}
	}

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

	private static final void updateEntity(final Actor entity, final Actor actor)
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
				entity.onCollide(actor);
				break;
			}

			case 0:
			{
				if (entity.subState == 7)
				{
					if (--entity.pendingY == 1)
					{
						alertNearby(entity, 65, true);
					}
				}
				break;
			}

			case 10:
			{
				if (--entity.pendingY == 1)
				{
					if (entity.frame == 9 || entity.frame == 98)
					{
						alertNearby(entity, 65, true);
					}
					else
					{
						alertNearby(entity, 75, true);
					}
				}
				entity.onCollide(actor);
				break;
			}

			case 8:
			{
				if (entity.moveResult == 1)
				{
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
						entity.posX = entity.posX >> 16 << 16;
					}

					if (entity.moveResult == 2)
					{
						if (entity.lastCell >= 0)
						{
							Level2.startTimer(false, entity.lastCell);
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
							Level2.startTimer(false, entity.lastCell);
							entity.lastCell = -1;
						}
					}
				}
				break;
			}

			case 14:
			{
				final Actor obj = entity;
				switch (entity.subState)
				{
					case 1:
					{
						if (obj.moveResult == 1)
						{
							final int savedVx = obj.velX;
							final int savedVy = obj.velY;
							obj.snapToTarget();

							if (obj.moveResult == 2)
							{
								final short spriteId = Level2.nextCell(obj.targetCell);
								if (spriteId != -1)
								{
									obj.moveTo(spriteId, obj.targetSpeed);
								}
							}

							if (obj.moveResult == 2)
							{
								obj.subState = 2;
								obj.setVelocity(savedVx, savedVy);
							}
						}
						break;
					}

					case 2:
					{
						obj.clipEnabled = true;
						if (!obj.isOnScreen(Level2.cameraX, Level2.cameraY, 36))
						{
							obj.setVelocity(0, 0);
							obj.animator.playing = false;
							obj.subState = 99;
						}
						obj.clipEnabled = false;
						break;
					}
				}
				break;
			}

			case 7:
			{
				final Actor physObj = actor;
				final Actor obj2 = entity;

				obj2.tryMove();
				int worldX = obj2.posX + obj2.moveX >> 16;
				int worldY = obj2.posY + obj2.moveY >> 16;

				if (obj2.moveY == 0)
				{
					if (obj2.pathIndex != -1)
					{
						// Lost contact with the carrying entity: start falling.
						if (!Sprite2.intersects(obj2.animator, worldX, worldY + 1, obj2.leader.animator, obj2.leader.posX >> 16, obj2.leader.posY >> 16))
						{
							worldY = obj2.posY + obj2.moveY >> 16;
							obj2.moveY = 163840;
							obj2.pathIndex = -1;
							if (!obj2.tryMove() && obj2.moveY > 163840)
							{
								obj2.moveY = 163840;
							}
						}

						if (obj2.leader.velY < 0)
						{
							if (0 != Level2.tileMap.findTile(obj2.leftEdge(), obj2.topEdge(), obj2.rightEdge(), obj2.bottomEdge(), true, 983040))
							{
								obj2.updateTimer(999);
								break;
							}
						}
						else if (obj2.leader.velY > 0)
						{
							if (0 != Level2.tileMap.findTile(obj2.leftEdge() + 1, obj2.bottomEdge() - 1, obj2.rightEdge() - 1, obj2.bottomEdge() + 1, true, 983040))
							{
								obj2.posY = (obj2.bottomEdge() + 1) / 36 * 36 << 16;
								obj2.pathIndex = -1;
								break;
							}
						}
					}
					else if (obj2.pathIndex == -1)
					{
						for (int i = 0; i < objectCount; ++i)
						{
							final Actor objObj = objectEntities[i];
							if (objObj.mode == 8 && objObj.velY < 0)
							{
								if (Sprite2.intersects(obj2.animator, worldX, worldY + 1, objObj.animator, objObj.posX >> 16, objObj.posY >> 16))
								{
									if (objObj.bottomEdge() > obj2.topEdge())
									{
										obj2.posY = Actor.pixelOffset(objObj, 0);
										obj2.linkTo(objObj);
									}
								}
							}
						}
					}
				}

				if (obj2.moveY > 0)
				{
					int worldY2 = worldY;
					Actor collision = null;
					// 0x2BA0 is the set of entity modes a falling object can land on.
					for (int j = 0; j < allCount; ++j)
					{
						final Actor other = allEntities[j];
						if (other.linkId != obj2.linkId && (1 << other.mode & 0x2BA0) != 0x0 && Sprite2.intersects(other.animator, other.posX >> 16, other.posY >> 16, obj2.animator, obj2.posX >> 16, worldY2) && obj2.limitedBound() <= other.topEdge())
						{
							collision = allEntities[j];
							break;
						}
					}
					if (collision != null)
					{
						if (collision.mode == 11)
						{
							collision.updateTimer(999);
							obj2.updateTimer(999);
							++GameEngine.itemCounts[3];
						}
						else if (collision.mode != 13)
						{
							if (collision.mode == 5)
							{
								collision.updateTimer(999);
								obj2.updateTimer(999);
								++GameEngine.itemCounts[3];
								break;
							}

							obj2.moveY = 0;

							if (collision.mode == 7)
							{
								collision.alive = false;
								obj2.alive = false;
								obj2.posY = Actor.pixelOffset(collision, 0);
								obj2.linkTo(collision);
							}
							else if (collision.mode == 8)
							{
								obj2.posY = Actor.pixelOffset(collision, 0);
								obj2.linkTo(collision);
							}
						}
					}
				}

				if (physObj.mode == 4)
				{
					final int linkedIndex;
					if ((linkedIndex = ((PlayerSprite) physObj).pushTargetId) == obj2.linkId)
					{
						final int playerX = physObj.posX >> 16;
						final int playerY = (physObj.posY >> 16) + 1;
						boolean release = obj2.moveY != 0;
						if (Sprite2.intersects(physObj.animator, playerX, playerY, obj2.animator, worldX, worldY))
						{
							if (linkedIndex == obj2.linkId)
							{
								if (physObj.subState != 13)
								{
									if (physObj.posX >> 16 < obj2.posX >> 16 && physObj.animator.mirror != 0)
									{
										release = true;
									}
									if (physObj.posX >> 16 > obj2.posX >> 16 && physObj.animator.mirror != 1)
									{
										release = true;
									}
									if (physObj.velY != 0)
									{
										release = true;
									}
								}
							}
						}
						else if (linkedIndex == obj2.linkId)
						{
							release = true;
						}
						if (release)
						{
							((PlayerSprite) physObj).releasePush(obj2.linkId);
						}
					}
				}
				break;
			}

			case 26:
			{
				HeroSprite.updateMinion(entity, actor);
				break;
			}

			case 27:
			{
				if (entity.timeLeft > 0)
				{
					--entity.score;
					if (entity.score > 0)
					{
						GameScreen.moveTowards(entity, actor.posX, actor.centerY() << 16, 10, 23);
					}
					if (actor.subState != 7)
					{
						if (actor.active)
						{
							if (Sprite2.intersects(entity.animator, entity.posX >> 16, entity.posY >> 16, actor.animator, actor.posX >> 16, actor.posY >> 16))
							{
								if (actor.timeLeft > 0)
								{
									actor.updateTimer(15);
								}
								entity.score = 0;
								entity.setVelocity(0, 0);
								entity.setAnim(1);
								entity.timeLeft = 0;
							}
						}
					}
				}
				break;
			}

			case 25:
			{
				switch (entity.subState)
				{
					case 3:
					{
						if (--entity.score <= 0)
						{
							resetEntity(entity);
						}
						break;
					}

					case 2:
					{
						if (--entity.score <= 0)
						{
							spawnPlayerEntity(entity);
						}
						else if (Level2.tileMap.getTileFlags(entity.posX >> 16, entity.centerY(), 983040) != 0)
						{
							spawnPlayerEntity(entity);
						}
						else
						{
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
							spawnPlayerEntity(entity);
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

		entity.advance();
		entity.tick(0);
	}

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

	static final void clearAll()
	{
		allCount = 0;
		objectCount = 0;
		mobCount = 0;
		overlayCount = 0;
		effectCount = 0;
		pendingCount = 0;
		triggerCount = 0;
		if (Level2.tileMap != null)
		{
			releaseEntities(Level2.tileMap.animations);
		}
		releaseEntities(uiEntities);
		releaseEntities(players);
		uiEntities = null;
		players = null;
		releaseEntities(allEntities);
		releaseEntities(overlayEntities);
		releaseEntities(objectEntities);
		releaseEntities(mobEntities);
		releaseEntities(effectEntities);
		releaseEntities(pendingEntities);
	}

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
		renderer.setClip(0, 0, GameEngine.centerX, GameEngine.centerY);
		for (int i = 0; i < overlayCount; ++i)
		{
			overlayEntities[i].updateVisible(cameraX, cameraY, 120);
		}
		for (int j = 0; j < objectCount; ++j)
		{
			objectEntities[j].draw(renderer, cameraX, cameraY);
		}

		renderer.setClip(0, 0, GameEngine.centerX, GameEngine.centerY);
		// Lines linking the entity pairs registered with addTrigger.
		for (int i = 0; i < triggerCount; ++i)
		{
			final Actor from = getEntityById(triggerData[i][0]);
			final Actor to = getEntityById(triggerData[i][3]);
			if (from.onScreen || to.onScreen)
			{
				renderer.setColor(triggerData[i][6]);
				renderer.drawLine((from.posX >> 16) + triggerData[i][1] - cameraX, (from.posY >> 16) + triggerData[i][2] - cameraY, (to.posX >> 16) + triggerData[i][4] - cameraX, (to.posY >> 16) + triggerData[i][5] - cameraY);
			}
		}
	}

	static final void drawObjects(final Renderer renderer, final int cameraX, final int cameraY)
	{
		renderer.setClip(0, 0, GameEngine.centerX, GameEngine.centerY);
		for (int i = 0; i < mobCount; ++i)
		{
			mobEntities[i].draw(renderer, cameraX, cameraY);
		}
	}

	static final void drawEffects(final Renderer renderer, final int cameraX, final int cameraY)
	{
		renderer.setClip(0, 0, GameEngine.centerX, GameEngine.centerY);
		for (int i = 0; i < effectCount; ++i)
		{
			effectEntities[i].updateVisible(cameraX, cameraY, 120);
		}
	}
}
