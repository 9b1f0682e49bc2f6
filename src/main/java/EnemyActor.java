public final class EnemyActor extends Actor {

	private int stateCode;
	private static int[] idlePoses = new int[] { 10, 11, 10, 13 };
	private static int[] attackPoses = new int[] { 12, 10, 11, 12, 10, 13, 12 };
	private int prevSpeedX;
	private int prevSpeedY;
	private short targetId = -1;
	private short lockId = -1;
	private short lastDirection = -1;
	private int targetX = -1;
	private int pendingOrder = -1;
	private boolean useSavedPos;
	private int savedSpeedX;
	private int savedSpeedY;
	private int lastEventTick;
	private boolean atWall;

	@Override
	public final void saveState(int state) {
		totalTime = timeLeft;
		super.waitTicks = 0;
		lastDirection = -1;
		if (subState != 0) {
			frame = subState;
			subState = 0;
		}
		super.saveState(state);
	}

	@Override
	public final void resetAnimator() {
		super.resetAnimator();
		if (frame != 4 || frame != 4) {
			return;
		}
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
	public final void onCollide(Actor other) {

		PlayerSprite player = (PlayerSprite) other;
		EnemyActor self = this;
		score--;
		self.useSavedPos = false;
		self.savedSpeedX = 0;
		self.savedSpeedY = 0;
		self.atWall = false;

		if (self.timeLeft <= 0) {
			if (self.subState != 15) {
				self.subState = 15;
			}
			int aidx = self.animator.getAnimIndex();
			if (!self.animator.playing == false && aidx != 6 && aidx != 1 && aidx != 15 && aidx != 4 && aidx != 5) {
				self.setAnimIfChanged(6);
			}
		}

		switch (self.subState) {
		case 0:
			self.superTryMove();
			if (self.moveY == 0 && !self.handleContact(player)) {
				self.fleeOrReturn();
			}
			break;

		case 1:
			self.superTryMove();
			if (self.moveY == 0 && self.tryMove() || self.findNearbyTarget(true, player) != null
					|| self.handleContact(player)) {
				break;
			}
			if (self.atWall) {
				self.searchForTarget(false);
				break;
			}
			self.savedSpeedX = self.moveX;
			self.savedSpeedY = self.moveY;
			if (self.moveResult != 2) {
				self.snapToTarget();
			}
			if (self.moveResult == 2) {
				short nextCell = Level2.nextCell(self.targetCell);
				if (nextCell != -1) {
					self.useSavedPos = true;
					self.savedSpeedX = self.moveX;
					self.savedSpeedY = self.moveY;
					self.moveTo(nextCell, self.targetSpeed);
					lastEventTick = GameEngine.pendingCode;
					self.setAnimIfChanged(2);
					self.lastDirection = nextCell;
					break;
				}
				if (self.targetCell >= 0) {
					self.moveResult = 1;
					self.snapToTarget();
					if (self.moveResult == 1) {
						self.useSavedPos = true;
						self.savedSpeedX = self.moveX;
						self.savedSpeedY = self.moveY;
						self.moveTo(self.targetCell, self.targetSpeed);
						lastEventTick = GameEngine.pendingCode;
						self.setAnimIfChanged(2);
						self.lastDirection = self.targetCell;
						break;
					}
				}
				if (self.lastCell >= 0) {
					Level2.startTimer(false, self.lastCell);
					self.lastCell = -1;
				}
				self.searchForTarget(true);
				self.targetCell = -1;
			}
			break;

		case 2:
			if (player.posX < self.posX) {
				self.animator.mirror = 1;
			} else {
				self.animator.mirror = 0;
			}
			if (self.score == 13) {
				if (self.canAttackTarget(player, true)) {
					if (player.subState == 15 && player.grabbed != null && player.grabbed.linkId != self.linkId) {
						self.subState = 16;
						player.downedId = self.linkId;
						self.score = 0;
						break;
					}
					self.setAnim(7);
				} else {
					self.tryHold(50);
				}
			}
			if (self.score == 10) {
				self.tryAttackTarget(player, 30);
				break;
			}
			if (!self.handleCollision(player) && self.score < 0) {
				if (self.canAttackTarget(player, true)) {
					if (!self.forwardDrag(player)) {
						self.score = 10;
					}
					break;
				}
				self.tryHold(50);
			}
			break;

		case 3:
			if (!self.tryMove() && self.findNearbyTarget(true, player) == null) {
				if (self.canAttackTarget(player, false)) {
					if (self.atWall) {
						self.startRecovery();
						break;
					}
					if (!self.handleCollision(player)) {
						self.forwardDrag(player);
					}
					break;
				}
				if (self.atWall) {
					self.searchForTarget(false);
				}
			}
			break;

		case 4:
			if (self.score - 1 == 3) {
				if (self.leader != null && self.leader.mode == 7) {
					int offset = self.animator.mirror == 0 ? 6 : -6;
					if (Sprite2.intersects(self.animator, (self.posX >> 16) + offset, self.posY >> 16,
							self.leader.animator, self.leader.posX >> 16, self.leader.posY >> 16)) {
						self.leader.updateTimer(999);
						player.releasePush(player.pushTargetId);
						if (self.leader.linkId == player.pathIndex) {
							player.pathIndex = -1;
						}
						self.leader = null;
					}
				}
				break;
			}
			if (self.score <= 0) {
				self.tryHold(50);
			}
			break;

		case 5:
			if (self.score < 0) {
				if (!self.handleCollision(player)) {
					self.tryHold(50);
				}
			} else if (self.score == 6) {
				self.setAnimIfChanged(self.stateCode);
			} else if (self.score - 1 == 3) {
				if (Sprite2.intersects(player.animator, player.posX >> 16, player.posY >> 16, self.animator,
						self.posX >> 16, self.posY >> 16) && player.updateTimer(15)) {
					self.beginRest();
				}
			}
			self.snapToWall();
			break;

		case 6:
			if (self.score < 0 && (player.subState != 15 && player.subState != 20)) {
				self.fleeOrReturn();
			}
			break;

		case 7:
			if (self.findNearbyTarget(true, player) == null
					&& (!self.canAttackTarget(player, false) || !self.handleCollision(player))) {
				int cellX = Level2.tileX(self.targetCell);
				if (Math.abs(cellX - (self.posX >> 16)) <= Math.abs(self.velX >> 16)) {
					self.posX = cellX << 16;
					self.moveX = 0;
					GameEngine.vibrateIfEnabled(500);
					Level2.startEvent(self.lockId);
					GameEngine.itemCounts[5]++;
					self.targetId = -1;
					self.score = 20;
					self.subState = 11;
					lastEventTick = GameEngine.pendingCode;
					self.setVelocity(0, 0);
					self.setAnimIfChanged(8);
					self.faceToward(GameEngine.player);
				}
			}
			break;

		case 8:
			if (self.score <= 0) {
				if (!self.handleCollision(player)) {
					self.tryHold(50);
					break;
				}
				if (self.subState == 8) {
					self.score = 26;
				}
				break;
			}
			if (self.score == 6) {
				self.chooseRandomPose();
				break;
			}
			if (self.score - 1 == 3) {
				if (Sprite2.intersects(player.animator, player.posX >> 16, player.posY >> 16, self.animator,
						self.posX >> 16, self.posY >> 16) && player.updateTimer(15)) {
					self.beginRest();
				}
			}
			break;

		case 9:
			if (self.score < 0) {
				self.searchForTarget(false);
			}
			break;

		case 10:
			if (self.findNearbyTarget(true, player) == null && !self.tryMove()) {
				if (self.canAttackTarget(player, true)) {
					if (self.atWall) {
						self.startRecovery();
					} else {
						if (self.handleCollision(player)) {
							break;
						}
						if (self.forwardDrag(player)) {
							self.moveX = 0;
							break;
						}
					}
				} else if (self.atWall) {
					self.searchForTarget(false);
					break;
				}
				if (Math.abs(self.targetX - (self.posX >> 16)) <= Math.abs(self.velX >> 16)) {
					self.posX = self.targetX << 16;
					self.moveX = 0;
					self.setAnimIfChanged(0);
					self.subState = 11;
					self.score = self.pendingOrder;
				}
			}
			break;

		case 11:
			if (!self.handleBlocked(player)) {
				if (self.score < 0) {
					self.searchForTarget(true);
					break;
				}
				self.faceToward(player);
			}
			break;

		case 12:
			if (!self.handleCollision(player) && self.score == 0) {
				if (self.canAttackTarget(player, true)) {
					if (!self.tryLaunch() && !self.forwardDrag(player)) {
						if (self.tryMoveTo(player.posX >> 16, (short) 20)) {
							self.subState = 3;
							self.setAnimIfChanged(3);
						}
					}
					break;
				}
				self.tryHold(50);
			}
			break;

		case 13:
			if (self.score < 0) {
				if (!self.handleBlocked(player) && !self.tryHold(50)) {
					if (self.posX < player.posX) {
						self.targetX = (self.posX >> 16) - 108;
					} else {
						self.targetX = (self.posX >> 16) + 108;
					}
					self.tryMoveTo(self.targetX, (short) 10);
					self.subState = 22;
					self.setAnimIfChanged(2);
				}
				break;
			}
			// Slow the horizontal movement down towards zero
			if (self.moveX < 0) {
				self.moveX += 235929;
				if (self.moveX > 0) {
					self.moveX = 0;
				}
			}
			if (self.moveX > 0) {
				self.moveX -= 235929;
				if (self.moveX < 0) {
					self.moveX = 0;
				}
			}
			if (self.moveX != 0) {
				self.tryMove();
				self.findNearbyTarget(false, player);
			}
			self.snapToWall();
			break;

		case 14:
			if (!self.handleContact(player)) {
				if (self.score < 0) {
					self.fleeOrReturn();
					break;
				}
				self.findNearbyTarget(true, player);
				if (player.subState == 15) {
					self.faceToward(player);
					break;
				}
				// Look around by turning every 25 ticks
				if (lastEventTick + 25 < GameEngine.pendingCode) {
					self.animator.mirror = (byte) (1 - self.animator.mirror);
					lastEventTick = GameEngine.pendingCode;
					self.moveX = 0;
				}
			}
			break;

		case 15:
			if (self.score < 0) {
				self.mode = 32;
				self.alive = false;
				self.animator.playing = false;
			}
			if (self.moveX < 0) {
				self.moveX += 235929;
				if (self.moveX > 0) {
					self.moveX = 0;
				}
			}
			if (self.moveX > 0) {
				self.moveX -= 235929;
				if (self.moveX < 0) {
					self.moveX = 0;
				}
			}
			if (self.moveX != 0) {
				self.tryMove();
			}
			break;

		case 16:
			if (self.score == 10) {
				player.updateTimer(30);
			}
			if (self.score < 0 && player.subState != 15) {
				self.fleeOrReturn();
				player.downedId = -1;
			}
			break;

		case 17:
			if (self.score < 0) {
				self.mode = 32;
				self.subState = 15;
				self.alive = false;
				self.animator.playing = false;
				if (self.spriteIndex >= 0) {
					Level2.startEvent(self.spriteIndex);
					self.spriteIndex = -1;
				}
			}
			break;

		case 18:
			if (!self.handleCollision(player)) {
				if (self.score == 15) {
					boolean skipAttack = self.frame != 2 && player.subState == 5;
					if (!skipAttack && self.canAttackTarget(player, false)) {
						self.setAnimIfChanged(7);
						break;
					}
					self.searchForTarget(false);
					break;
				}
				if (self.score <= 0) {
					if (self.canAttackTarget(player, false)) {
						self.score = 16;
						break;
					}
					self.searchForTarget(false);
					break;
				}
				if (self.frame == 1) {
					if (self.score == 12) {
						self.tryAttackTarget(player, 30);
					}
					break;
				}
				if (self.frame == 3) {
					if (self.score == 12) {
						self.tryAttackTarget(player, 7);
					}
					break;
				}
				if (self.frame == 2) {
					if (self.score == 9) {
						EntityManager.launchProjectile(player, this);
					}
					break;
				}
				if (self.score == 7) {
					self.tryAttackTarget(player, 20);
				}
				break;
			}
			return;

		case 19:
			if (player.posX < self.posX) {
				self.animator.mirror = 1;
			} else {
				self.animator.mirror = 0;
			}
			if (self.score == 13) {
				if (self.canAttackTarget(player, true)) {
					self.setAnim(7);
					break;
				}
				self.tryHold(50);
				break;
			}
			if (self.score < 13 && self.score > 4) {
				self.tryAttackTarget(player, 7);
				break;
			}
			if (!self.handleCollision(player) && self.score < 0) {
				if (self.canAttackTarget(player, true)) {
					if (!self.forwardDrag(player)) {
						self.score = 10;
					}
					break;
				}
				self.tryHold(50);
			}
			break;

		case 20:
			if (player.posX < self.posX) {
				self.animator.mirror = 1;
			} else {
				self.animator.mirror = 0;
			}
			if (!self.handleCollision(player) && self.score <= 0 && !self.forwardDrag(player)) {
				self.targetX = player.posX >> 16;
				self.tryHold(0);
			}
			if (3 <= self.score && self.score <= 17) {
				// Sweep area grows with the animation progress
				int ranLen = 29 - self.score - 11;
				int n = ranLen * 126 / 7;
				int centerX = self.posX >> 16;
				int rightX = Math.min(n, 126);
				int leftX;
				if (self.animator.mirror == 1) {
					leftX = centerX - rightX;
					rightX = ranLen > 12 ? rightX * (16 - ranLen) / 4 : rightX;
				} else {
					leftX = centerX + (ranLen > 12 ? rightX * (16 - ranLen) / 4 : 0);
				}
				if (Sprite2.overlapsRect(player.animator, player.posX >> 16, player.posY >> 16, leftX,
						self.centerY() - 9, rightX, 18)) {
					player.takeMinorDamage(2);
				}
			}
			break;

		case 21:
			if (self.score <= 0) {
				self.subState = 12;
				self.score = 6;
				self.setAnimIfChanged(8);
			}
			break;

		case 22:
			if (self.velX < 0) {
				self.animator.mirror = 1;
			} else if (self.velX > 0) {
				self.animator.mirror = 0;
			} else {
				self.faceToward(player);
				self.searchForTarget(true);
			}
			if (self.canAttackTarget(player, true)) {
				if (!self.handleCollision(player)) {
					self.tryHold(0);
				}
				break;
			}
			if (!self.tryMove()) {
				Actor first = self.findLink();
				if (first != null) {
					if (first.mode != 9 && first.mode != 7) {
						break;
					}
					self.faceToward(player);
					self.searchForTarget(false);
					break;
				}
				if (Math.abs(self.targetX - (self.posX >> 16)) <= Math.abs(self.velX >> 16)) {
					self.searchForTarget(false);
				}
			}
			break;

		case 23:
			if (Math.abs(self.targetX - (self.posX >> 16)) <= 18) {
				self.searchForTarget(false);
				break;
			}
			if (self.moveX == 0) {
				self.tryMoveTo(self.targetX, (short) 10);
				break;
			}
			if (self.posX >> 16 <= 36 || self.posX >> 16 >= Level2.getWidth() - 36) {
				break;
			}
			self.tryMove();
			break;

		default:
			break;
		}
		self.prevSpeedX = self.moveX;
		self.prevSpeedY = self.moveY;
		if (this.useSavedPos) {
			self.moveX = self.savedSpeedX;
			self.moveY = self.savedSpeedY;
		}
		if (self.frame == 4) {
			if (self.animator.mirror == 0) {
				if (self.animator.maskIndex != 0) {
					self.animator.maskIndex = 0;
				}
			} else {
				if (self.animator.maskIndex != 1) {
					self.animator.maskIndex = 1;
				}
			}
		}
	}

	// Hits the actor in front, or else damages the nearest actor in the attack area.
	private boolean tryAttackTarget(Actor actor, int damage) {
		if (actor.subState != 7 && actor.subState != 17 && actor.subState != 5 && actor.subState != 14
				&& actor.subState != 16 && actor.animator.getAnimIndex() != 39) {
			int ox = (this.posX >> 16) + 36;
			int oy = (this.posY >> 16) - this.animator.getHeight() * 3 / 4 - 2;
			int ch = (GameEngine.centerX << 2) / 5 - 36;
			int cw = 4;
			if (this.animator.mirror == 1) {
				ox = (this.posX >> 16) - 240;
			}
			boolean hit;
			if (Sprite2.overlapsRect(actor.animator, actor.posX >> 16, actor.posY >> 16, ox, oy, ch, cw)) {
				hit = true;
			} else {
				int targetIndex = -1;
				int dis = Integer.MAX_VALUE;

				for (int currIndex = 0; currIndex < EntityManager.allCount; currIndex++) {
					Actor bomb = EntityManager.getEntity(currIndex);
					if (bomb.linkId != this.linkId && bomb.onScreen && bomb.mode != 32) {
						if (Sprite2.overlapsRect(bomb.animator, bomb.posX >> 16, bomb.posY >> 16, ox, oy, ch, cw)) {
							int distance = Math.abs(bomb.posX - this.posX);
							if (distance < dis) {
								dis = distance;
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
					if (Level2.tileMap.findTile(leftX, oy, rightX, oy + cw, true, 983040) == 0) {
						target.updateTimer(30);
					}
				}

				hit = false;
			}
			if (hit) {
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
					actor.score = 6;
					actor.setAnimIfChanged(39);
					GameEngine.vibrateIfEnabled(100);
					return true;
				}
				actor.updateTimer(damage);
			}
		}
		return false;
	}

	private void fleeOrReturn() {
		if (this.targetCell >= 0) {
			this.subState = 1;
			this.targetSpeed = 10;
			return;
		}
		this.searchForTarget(true);
		this.score = 250;

	}

	public final void searchForTarget(boolean z1) {

		if (this.subState == 13 || this.subState == 15) {
			return;
		}
		if (this.timeLeft <= 0) {
			return;
		}
		if (this.lastDirection >= 0) {
			this.targetCell = this.lastDirection;
		}
		faceToward(GameEngine.player);
		this.targetX = GameEngine.player.posX >> 16;
		if (z1) {
			boolean sameRow = Math.abs((GameEngine.player.posY >> 16) - (this.posY >> 16)) <= 1;
			if (sameRow) {
				if (!isBlockedBy(GameEngine.player, 36)) {
					if (this.tryMoveTo(this.targetX, (short) 10)) {
						this.subState = 10;
						this.pendingOrder = 0;
						this.setAnimIfChanged(2);
						return;
					}
				}
			}
		}
		this.moveResult = 2;
		this.score = 50;
		this.moveX = 0;
		this.subState = 14;
		this.setAnimIfChanged(0);

	}

	public final void beginRest() {
		this.score = 30;
		this.subState = 9;
		this.setAnimIfChanged(0);
	}

	// Stops at a ledge in the facing direction when there is nothing to stand on.
	private boolean tryTurnAround() {
		boolean inBounds = this.posX >> 16 >= 18;

		if (inBounds) {
			inBounds = this.posX >> 16 <= Level2.getWidth() - 18;
		}

		if (!inBounds)
			return false;
		if (this.animator.mirror == 0) {

			if (Level2.tileMap.getTileFlags(this.rightEdge() + 18, (this.posY >> 16) + 1, 13565952) == 0) {
				if (!this.isSolidAt(this.rightEdge() + 18 + 1)) {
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

		startRecovery();
		return true;
	}

	private boolean handleContact(PlayerSprite player) {
		int type = 0;
		if (this.canAttackTarget(player, true)) {
			if (this.atWall) {
				this.startRecovery();
			} else {
				if (this.frame != 4) {
					type = 0;
					if (Math.abs((player.posX >> 16) - (this.posX >> 16)) <= 72) {
						if (Math.abs((player.posY >> 16) - (this.posY >> 16)) <= 1) {
							this.targetX = player.posX >> 16;
							if (this.tryMoveTo(this.targetX, (short) 10)) {

								this.subState = 10;
								this.pendingOrder = 0;
								this.setAnimIfChanged(2);
								type = 1;
							}
						}
					}
					if (type == 0) {
						this.moveX = 0;
						this.setAnimIfChanged(8);

						if (this.frame == 1 || this.frame == 3) {
							this.score = 6;
						} else {
							this.score = 20;
						}
						this.subState = 12;
					}
				} else {
					this.tryHold(0);
				}
			}
			return true;
		}
		return false;
	}

	private boolean handleBlocked(PlayerSprite player) {
		if (this.canAttackTarget(player, true)) {
			boolean handled = this.handleCollision(player);
			if (!handled) {
				handled = this.tryLaunch();
				if (!handled) {
					handled = this.forwardDrag(player);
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
		return this.tryLaunch();
	}

	private void startRecovery() {
		this.setAnimIfChanged(8);
		this.score = 25;
		this.subState = 18;
	}

	private boolean handleCollision(PlayerSprite player) {
		int playerY;

		if (player.subState == 16) {
			beginRest();
			return true;
		}

		if (this.timeLeft <= 0 || this.subState == 15) {
			return false;
		}

		if (player.animator.getAnimIndex() != 18 && this.subState != 13 && player.subState != 19) {
			if (player.subState == 9 || player.subState == 10 || !this.overlaps(player)) {
				return false;
			}

			this.setTargetX(player.posX >> 16);

			if (player.subState == 5) {
				this.score = 16;
				this.subState = 5;
				this.stateCode = 11;
				this.setAnimIfChanged(16 - 2);
				if (this.moveX != 0) {
					this.moveX = this.moveX * 3 / 2;
					this.posX += this.moveX;
				}
			} else {
				if (Math.abs((player.posY >> 16) - (this.posY >> 16)) <= 2) {

					if (this.posX < player.posX) {
						this.posX = (player.leftEdge() - this.animator.getRight()) << 16;
					} else {
						this.posX = (player.rightEdge() - this.animator.getLeft()) << 16;
					}

					if (player.subState == 15 && player.grabbed != null && player.grabbed.linkId != this.linkId) {

						if (player.pinnedId > 0 && player.pinnedId != this.linkId) {
							bounceOff(player);
							return true;
						}

						if (!tryBounce(player)) {
							this.subState = 8;
							this.setAnimIfChanged(16 - 2);
							player.pinnedId = this.linkId;
						}
					} else {
						player.grab(this);
					}
				} else {

					int b = Math.abs((player.posX >> 16) - (this.posX >> 16));

					if (b >= Math.abs(player.animator.getRight() + this.animator.getRight())) {

						if (this.posX < player.posX) {
							this.posX = (player.leftEdge() - this.animator.getRight()) << 16;
						} else {
							this.posX = (player.rightEdge() - this.animator.getLeft()) << 16;
						}
					} else if (b < Math.abs(this.animator.getRight())) {
						if (this.posX < player.posX) {
							this.posX = (player.leftEdge()) << 16;
						} else {
							this.posX = (player.rightEdge()) << 16;
						}
					}
					playerY = player.posY;
					if (playerY < this.posY) {
						this.score = 16;
						this.subState = 5;
						this.stateCode = 16 - 4;
						this.setAnimIfChanged(16 - 2);

					} else {
						this.score = 16;
						this.subState = 5;
						this.stateCode = 16 - 5;
						this.setAnimIfChanged(16 - 2);

					}
				}
			}
			this.moveX = 0;
			this.moveY = 0;
			if (this.posX < player.posX) {
				this.animator.mirror = 0;
			} else {
				this.animator.mirror = 1;
			}
			return true;
		}

		if (this.subState != 11) {

			if (this.overlaps(player)) {
				this.setVelocity(0, 0);
				this.setAnimIfChanged(16 - 2);
				this.subState = 11;
				this.score = 50;
				lastEventTick = GameEngine.pendingCode + 25;

			}
		}
		return false;
	}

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
		if (this.posX >> 16 < 6 * 24) {
			this.targetX = 12 * 24;
		} else if (this.posX >> 16 > Level2.getWidth() - 6 * 24) {
			this.targetX = Level2.getWidth() - 12 * 24;
		} else if (player.posX > this.posX) {
			this.targetX = (player.posX >> 16) + 54 * 2;
		} else if (player.posX < this.posX) {
			this.targetX = (player.posX >> 16) - 54 * 2;
		} else {
			this.targetX = Level2.getWidth() / 2;
		}

		this.tryMoveTo(this.targetX, (short) 10);
		this.setAnimIfChanged(2);
		this.subState = 23;
	}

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
		if (this.frame == 4) {
			randomIndex = RandomUtil.randomRange(0, attackPoses.length - 1);
			this.setAnimIfChanged(attackPoses[randomIndex]);
		} else {
			randomIndex = RandomUtil.randomRange(0, idlePoses.length - 1);
			this.setAnimIfChanged(idlePoses[randomIndex]);
		}
		if (this.subState == 15) {
			this.score = 50;
		}
	}

	public final void onHitBy(int impactX, int damage) {
		if (!updateTimer(damage)) {
			this.setAnimIfChanged(16 - 1);
			this.setTargetX(impactX >> 16);
		}
		this.score = 25;
		if (impactX < this.posX) {
			this.setVelocity(1179648, 0);
		} else {
			this.setVelocity(-1179648, 0);
		}
	}

	// Applies damage; returns true when this hit kills the enemy.
	@Override
	public final boolean updateTimer(int impact) {
		if (this.timeLeft <= 0) {
			return false;
		}
		this.showDamage(impact);
		this.timeLeft -= impact;
		if (this.timeLeft <= 0) {
			this.timeLeft = -1;
			this.subState = 15;
			this.setAnimIfChanged(1);
			GameEngine.itemCounts[1]++;
			if (super.spriteIndex >= 0) {
				Level2.startEvent(super.spriteIndex);
			}
			this.score = 25;
			return true;
		}
		if (this.animator.getAnimIndex() != 15) {
			this.score = 6;
			this.velX = 0;
			this.velY = 0;
			this.subState = 13;
			this.setAnimIfChanged(9);
		}
		return false;
	}

	@Override
	public final void reset(int newX, int newY) {

		if (this.timeLeft > 0 || newX == -99 && newY == -99) {
			super.reset(newX, newY);
		}
		if (this.hitCount != 0) {
			this.animator.playing = false;
		}
		this.subState = 0;
	}

	private boolean forwardDrag(PlayerSprite player) {
		if (this.frame == 4) {
			if (Math.abs((player.posX >> 16) - (this.posX >> 16)) <= 144) {
				this.subState = 20;
				this.setAnim(7);
				this.moveX = 0;
				this.score = 29;
				return true;
			}
		}
		if (player.subState == 5) {
			return false;
		}
		if (player.subState == 13) {
			if (player.posX < this.posX && player.animator.mirror == 0) {
				return false;
			}
			if (player.posX > this.posX && player.animator.mirror == 1) {
				return false;
			}
		}
		if (this.frame == 1) {
			if (player.subState == 15 && player.grabbed != null && player.grabbed.linkId != this.linkId) {

				if (player.downedId > 0 && player.downedId != this.linkId) {
					return false;
				}
				this.subState = 16;
				player.downedId = this.linkId;
				this.score = 0;
			} else {
				this.subState = 2;
				this.score = 30;
			}
			this.setAnimIfChanged(8);
			return true;

		} else if (this.frame == 3) {
			if (player.subState == 15 && player.grabbed != null && player.grabbed.linkId != this.linkId) {

				if (player.downedId > 0 && player.downedId != this.linkId) {
					return false;
				}
				this.subState = 16;
				player.downedId = this.linkId;
				this.score = 0;
			} else {
				this.subState = 19;
				this.score = 30;
			}
			this.setAnimIfChanged(8);
			return true;
		}
		return false;
	}

	public final void startIdle() {
		this.setAnimIfChanged(16 - 9);
		this.score = 13;
	}

	private boolean tryLaunch() {
		if (this.targetId < 0) {
			return false;
		}
		this.lastDirection = this.targetCell;
		this.moveTo(this.targetId, (short) 30);
		lastEventTick = GameEngine.pendingCode;
		this.setAnimIfChanged(3);
		this.subState = 7;
		return true;
	}

	public final void onCollideSet(short cell, boolean var2, short lockId) {
		this.targetId = cell;
		this.lockId = lockId;
	}

	private void faceToward(Actor actor) {
		if (actor.posX < this.posX) {
			this.animator.mirror = 1;
		} else {
			this.animator.mirror = 0;
		}
	}

	private boolean tryHold(int w) {
		if ((this.subState != 13 || this.score <= 0) && this.subState != 15 && this.timeLeft > 0) {
			boolean moving = this.tryMoveTo(this.targetX, (short) 20);
			if (moving) {
				this.subState = 10;
				this.pendingOrder = w;
				this.setAnimIfChanged(3);
				return true;
			}
			return false;
		}
		return true;
	}

	// Starts walking towards ex at spd percent of full speed.
	private boolean tryMoveTo(int ex, short spd) {
		boolean turned;
		int w;

		turned = this.tryTurnAround();
		if (turned)
			return false;

		if (Math.abs((this.posX >> 16) - (ex)) <= 18)
			return false;

		if (spd < 0) {
			w = 2359296;
		} else {
			w = spd * 2359296 / 100;
		}
		this.targetSpeed = spd;

		if ((this.posX >> 16) < ex) {
			this.animator.mirror = 0;
			turned = this.tryTurnAround();
			if (turned)
				return false;
			this.setVelocity(w, 0);
		} else {
			this.animator.mirror = 1;
			turned = this.tryTurnAround();
			if (turned)
				return false;
			this.setVelocity(-w, 0);
		}
		lastEventTick = GameEngine.pendingCode;
		return true;
	}

	public final void setSubState(int subState, int newScore) {

		this.subState = (byte) subState;
		switch (this.subState) {
		case 0:
			this.moveX = 0;
			this.setAnimIfChanged(0);
			return;
		case 6:
			this.score = newScore;
			this.subState = 6;
			forceAnim(14);
			this.setVelocity(0, 0);
			break;
		case 10:
			this.tryHold(newScore);
			return;
		default:
			break;
		}
	}

	private void setTargetX(int targetCandidate) {
		if (this.frame == 4) {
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
		} else if (this.frame == 1 || this.frame == 3) {
			this.targetX = (targetCandidate + (this.posX >> 16)) / 2;
		} else {
			this.targetX = targetCandidate;
		}
	}

	private boolean canAttackTarget(PlayerSprite player, boolean z) {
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
		int range = 180;
		if (this.frame == 4) {
			range = 280;
		} else if (player.subState == 5) {
			range = 90;
		} else if (this.frame == 1) {
			range = 240;
		} else if (this.frame == 3) {
			range = 240;
		}
		int rangeX = this.animator.mirror == 0 ? 0 : -range;
		int height = this.topEdge();
		int tHeight = this.animator.getHeight() * 5 / 6;
		if (this.frame == 2) {
			tHeight += 18;
		}

		if (Sprite2.overlapsRect(player.animator, player.posX >> 16, player.posY >> 16, (this.posX >> 16) + rangeX,
				height, range, tHeight)) {
			// A wall between the two blocks the attack
			if (player.posX < this.posX && this.animator.mirror == 1) {
				int x1 = this.posX >> 16;
				if (0 != Level2.tileMap.findTile(player.posX >> 16, height, x1, height + 1, true, 983040)) {
					return false;
				}
			} else if (player.posX > this.posX && this.animator.mirror == 0) {
				int x2 = this.posX >> 16;
				if (0 != Level2.tileMap.findTile(x2, height, player.posX >> 16, height + 1, true, 983040)) {
					return false;
				}
			}

			if (z) {
				if (this.isBlockedBy(player, tHeight))
					return false;
			}
			this.setTargetX(player.posX >> 16);
			return true;
		}

		return false;
	}

	private boolean isBlockedBy(Actor actor, int selfHeight) {
		int rangeX = 0;
		int value = Math.abs(actor.posX - this.posX) >> 16;
		if (this.animator.mirror != 0) {
			rangeX = -value;
		}

		boolean blocking = false;

		for (int num0 = 0; num0 < EntityManager.allCount; num0++) {
			Actor appobject = EntityManager.getEntity(num0);
			if (appobject.linkId != this.linkId) {
				if (appobject.onScreen != false) {
					blocking = appobject.mode != 32;
				} else {
					blocking = false;
				}
				if (blocking != false) {
					blocking = Sprite2.overlapsRect(appobject.animator, (appobject.posX >> 16), (appobject.posY >> 16),
							(this.posX >> 16) + rangeX, this.topEdge(), value, selfHeight);
				} else {
					blocking = false;
				}
				if (blocking) {
					switch (appobject.mode) {
					case 5: {
						if (this.targetId <= 0 && appobject.subState != 15) {
							return true;
						}
						break;
					}

					case 7: {
						if (actor.subState != 5 && actor.subState != 6) {
							if (!isStuck(appobject) && actor.subState == 13) {
								return true;
							}
							appobject.round = -1;
							break;
						}
						return true;
					}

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

	private static boolean isStuck(Actor actor) {
		if (actor.round == 0) {
			actor.round = actor.posX;
			return false;
		}
		if (actor.round != actor.posX) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean tryMove() {
		boolean blocked = false;
		if (this.posX >> 16 < 9 || this.posX >> 16 > Level2.getWidth() - 9) {
			bounceOff((PlayerSprite) GameEngine.player);
			return true;
		}
		if (this.moveX == 0) {
			return blocked;
		}

		int xBase = this.moveX >> 16;
		TileMap tileMap = Level2.tileMap;

		int collisionFlags = tileMap.findTile(leftEdge() + xBase, topEdge() + 2, rightEdge() + xBase,
				(this.posY >> 16) - 1, this.moveX > 0, 983040);

		if (collisionFlags != 0) {
			if (this.moveX > 0) {
				this.posX = (rightEdge() + xBase) / 36 * 36 - this.animator.getRight() - 1 << 16;
			} else {
				this.posX = ((leftEdge() + xBase) / 36 + 1) * 36 - this.animator.getLeft() + 1 << 16;
			}
			this.searchForTarget(false);
			blocked = true;
		} else if (this.pathIndex != -1) {
			if (this.moveX > 0) {
				if (Level2.tileMap.getTileFlags(rightEdge() + xBase, (this.posY >> 16) + 1, 13565952) != 0) {
					this.pathIndex = -1;
					return blocked;
				}
			}
			if (this.moveX < 0) {
				if (Level2.tileMap.getTileFlags(leftEdge() + xBase, (this.posY >> 16) + 1, 13565952) != 0) {
					this.pathIndex = -1;
				}
			}
		} else {
			// Stop at the edge of a ledge
			if (this.moveX > 0
					&& Level2.tileMap.getTileFlags(rightEdge() + xBase, (this.posY >> 16) + 1, 13565952) == 0) {
				if (!this.isSolidAt(rightEdge() + xBase + 1)) {
					this.posX = (rightEdge() + xBase) / 36 * 36 - this.animator.getRight() - 1 << 16;
					this.moveX = 0;
					this.atWall = true;
					this.waitTicks = 1;
				}
				return blocked;
			}
			if (this.moveX < 0
					&& Level2.tileMap.getTileFlags(leftEdge() + xBase, (this.posY >> 16) + 1, 13565952) == 0
					&& !this.isSolidAt(leftEdge() + xBase - 1)) {
				this.posX = (((leftEdge() + xBase) / 36) + 1) * 36 - this.animator.getLeft() + 1 << 16;
				this.moveX = 0;
				this.atWall = true;
				this.waitTicks = -1;
			}
		}
		return blocked;
	}

	// Pushes the enemy out of a wall it overlaps.
	private boolean snapToWall() {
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
	private boolean isSolidAt(int xval) {
		int yTop = (this.posY >> 16) + 1;
		for (int num0 = 0; num0 < EntityManager.objectCount; num0++) {
			Actor floor = EntityManager.objectEntities[num0];
			if (floor.mode != 8) {
				continue;
			}
			Sprite2 floorAni = floor.animator;
			int floorX = floor.posX >> 16;
			int floorY = floor.posY >> 16;
			int left = floorX + floorAni.offsetX + floorAni.getLeft();
			int right = floorX + floorAni.offsetX + floorAni.getRight();
			int top = floorY + floorAni.offsetY + floorAni.getTop();
			int bottom = floorY + floorAni.offsetY + floorAni.getBottom();
			if (xval >= left && right >= xval && yTop >= top && bottom >= yTop) {
				this.posY = Actor.pixelOffset(floor, 0);
				this.linkTo(floor);
				return true;
			}
		}
		return false;
	}

	// Checks what the next step would run into and reacts to it.
	private Actor findNearbyTarget(boolean z1, PlayerSprite player) {

		for (int num0 = 0; num0 < EntityManager.allCount; num0++) {
			Actor appobject = EntityManager.getEntity(num0);
			if (appobject.linkId == this.linkId) {
				continue;
			}
			if (!appobject.onScreen) {
				continue;
			}
			if (appobject.mode == 32) {
				continue;
			}
			boolean touching = Sprite2.intersects(this.animator, (this.posX >> 16) + (this.moveX >> 16),
					(this.posY >> 16) + (this.moveY >> 16), appobject.animator, (appobject.posX >> 16),
					(appobject.posY >> 16));
			if (touching) {
				boolean found;

				switch (appobject.mode) {
				case 5:
					if (appobject.subState != 15 && appobject.subState != 13 && appobject.subState != 17
							&& appobject.timeLeft > 0) {
						if (this.velX == 0 && appobject.velX == 0) {
							if (this.posX < appobject.posX) {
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
						if (appobject.velX == 0) {
							if (z1) {
								this.snapBeside(appobject, 1);
								this.searchForTarget(false);
							}
							found = true;
							break;
						}
					}
					found = false;
					break;
				case 7:
					if (this.animator.getAnimIndex() == 0xF) {
						appobject.updateTimer(999);
						this.updateTimer(10);
					} else if (isStuck(appobject)) {
						this.snapBeside(appobject, 5);
						this.setAnimIfChanged(11);
						this.subState = 4;
						this.score = 6;
						this.leader = appobject;
					} else {
						this.snapBeside(appobject, 1);
						this.moveResult = 2;
						if (z1) {
							this.searchForTarget(false);
						}
					}
					found = true;
					break;
				case 9:
					this.snapBeside(appobject, 1);
					this.moveResult = 2;
					if (z1) {
						this.searchForTarget(false);
					}
					found = true;
					break;
				default:
					found = false;
					break;
				}
				if (found) {
					return appobject;
				}
			}
		}

		int nextX = (this.posX >> 16) + (this.moveX >> 16);
		boolean touchingPlayer = Sprite2.intersects(this.animator, nextX, (this.posY >> 16) + (this.moveY >> 16),
				GameEngine.player.animator, GameEngine.player.posX >> 16, GameEngine.player.posY >> 16);
		if (touchingPlayer) {
			int animIndex = GameEngine.player.animator.getAnimIndex();
			if (player.subState == 9 || player.subState == 10 || player.subState == 14) {
				this.searchForTarget(false);
				lastEventTick = GameEngine.pendingCode;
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
		EnemyActor self = this;
		self.posX += self.moveX;
		self.posY += self.moveY;
		self.setVelocity(this.prevSpeedX, this.prevSpeedY);
	}

	public final void snapToTarget() {
		if (this.targetCell < 0) {
			return;
		}
		int tileX = Level2.tileX(this.targetCell);
		if (this.moveX == 0 || tileX == (this.posX >> 16)) {
			// Not moving, or already on the target cell
			this.moveX = 0;
			this.moveResult = 2;
			return;
		}
		if (Math.abs(tileX - (this.posX >> 16)) <= Math.abs(this.velX >> 16)) {
			this.posX = tileX << 16;
			this.moveX = 0;
			this.moveResult = 2;
		}
	}

	@Override
	public final void draw(Renderer renderer, int x, int y) {
		if (this.subState == 8 || this.subState == 16 || this.subState == 13 || this.subState == 6) {
			// Health bar above the enemy
			renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

			int barX = ((this.posX >> 16) - x) - 18;
			int barY = (((this.posY >> 16) - y) - this.animator.getHeight()) - 15;
			int fill = scaledTimeLeft(34);

			renderer.setColor(0);
			renderer.fillRect(barX, barY, 36, 5);
			if (this.timeLeft <= this.totalTime >> 2) {
				renderer.setColor(16711680);
			} else if (this.timeLeft <= this.totalTime >> 1) {
				renderer.setColor(16776960);
			} else {
				renderer.setColor(65280);
			}
			renderer.fillRect(barX + 1, barY + 1, fill, 3);
		}
		super.draw(renderer, x, y);
	}

	private boolean superTryMove() {
		return super.tryMove();
	}

}
