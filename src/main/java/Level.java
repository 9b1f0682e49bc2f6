/*
 * Drives a player-controlled craft that steers from input bits, fires from a pool of five shots,
 * collides with other entities and map tiles, and draws a radar of nearby actors. Each frame, tick
 * turns input into velocity in 16.16 fixed point and projects a next position. It then scans
 * EntityManager for contacts and radar blips, and calls tryMove to clamp that position to the
 * screen and tiles before committing it. takeDamage is the only place health drops, and a kill
 * leads, 30 ticks later, to GameScreen.onPlayerDeath. draw moves the exhaust particles as it
 * paints them, and drawRadar reads the static blip table that tick fills.
 */
import javax.microedition.lcdui.Graphics;

public final class Level extends Actor {
    /**
     * Frames left before a tile collision in tryMove can deal impact damage again; set to 8 after
     * each hit.
     */
    private int cooldown;
    /**
     * Frames left before an obstacle or platform contact in tick can deal damage again; set to 8
     * after each hit.
     */
    private int hurtTimer;
    /**
     * Frames left before contact with a mode 8 actor can hurt again; set to 15 after each hit.
     */
    private int objectHurtTimer;
    /**
     * Static, so the last map passed to start is shared by every instance and used by tryMove and
     * the platform crush checks.
     */
    private static TileMap tileMap;
    /**
     * Ring buffer of exhaust particles; particleIndex % 24 is the next slot to overwrite.
     */
    private Sprite2[] particles = new Sprite2[24];
    private int particleIndex;
    /**
     * Pool of five shots reused in ring order through shotIndex % 5; a slot is only refired once
     * its lifetime has reached -1 or below.
     */
    private Enemy[] shots = new Enemy[5];
    private int shotIndex;
    /**
     * Static frame countdown shared by all instances that gates firing; start resets it to 0 and a
     * shot sets it to 13, so shots come at most once every 14 frames.
     */
    public static int spawnDelay;
    // Each blip takes three slots: type, dx, dy
    private static int[] radarBlips = new int[108];
    /**
     * Number of filled blips, capped at 36 by addRadarBlip; drawRadar reads only the first
     * radarCount * 3 entries.
     */
    private static int radarCount;
    public boolean onGround;
    /**
     * Selects the particle spawn offset in tick: 0 for no vertical input, 2 while moving up, 1
     * while moving down.
     */
    private int particleKind;
    /**
     * Animation chosen during this frame; tick applies it at the end only if bodyMoved is still
     * true.
     */
    private int pendingAnim;
    /**
     * Cleared by a killing hit in takeDamage so the rest of that frame does not overwrite the
     * death animation or advance it.
     */
    private boolean bodyMoved;
    /**
     * Projected position in 16.16 fixed point; collision code corrects it and tick then copies it
     * into posX and posY.
     */
    private int nextX;
    private int nextY;

    /**
     * Maximum health is kept if already positive, otherwise 100, and is doubled when audio flag 4
     * is 0; for example 100 becomes 200 and maxHealth is set to that. stateTimer starts at -1 so
     * the first shot check can pass at once.
     */
    public final void start(int extra, TileMap map) {
        onGround = true;
        active = true;
        tileMap = map;
        blocked = false;
        stateTimer = -1;
        animator.playing = true;
        animator.frameIndex = 0;
        if (maxHealth > 0) {
            health = maxHealth;
        } else {
            health = 100;
        }
        if (GameCore.getAudioFlag(4) == 0) {
            health <<= 1;
        }
        maxHealth = health;
        onScreen = true;
        spawnDelay = 0;
        super.saveState(0);
    }

    /**
     * Builds the 24 particles stopped and the 5 shots in mode 29; tick, draw and updateShots index
     * both arrays without null checks, so this must run before them.
     */
    public final void resetAnimator() {
        super.resetAnimator();
        for (int index = 0; index < this.particles.length; index++) {
            this.particles[index] = new Sprite2(8);
            this.particles[index].playing = false;
        }
        for (int index = 0; index < this.shots.length; index++) {
            this.shots[index] = new Enemy((short) 3);
            this.shots[index].mode = 29;
        }
    }

    /**
     * Bits of input steer: 4 without 8 pushes moveX negative, 8 without 4 positive, 16 without 32
     * pushes moveY negative, 32 without 16 positive. An inactive craft has its input forced to 0
     * but still drifts and collides.
     */
    public final void tick(int input) {
        syncToLeader();
        // While dead, only the death countdown, the shots and the animator keep running; subState
        // 4 and stateTimer 30 come from takeDamage.
        if (!alive) {
            if (subState == 4 && --stateTimer == 0) {
                GameScreen.onPlayerDeath();
            }
            updateShots();
            animator.advance();
            return;
        }
        // All frame timers tick down here, so a value set to N allows the matching action again
        // after N + 1 frames once the check needs it below or at 0.
        stateTimer--;
        spawnDelay--;
        bodyMoved = true;
        cooldown--;
        hurtTimer--;
        objectHurtTimer--;
        moveX = velX;
        moveY = velY;
        pendingAnim = animator.getAnimIndex();
        if (!active) {
            input = 0;
        }
        switch (subState) {
            case 0: {
                animator.maskIndex = 0;
                particleKind = 0;
                // Thrust adds 166868 or 178103 per frame and clamps at -254434 or 531998, so the
                // craft can move faster in the positive x direction.
                if ((input & 4) != 0 && (input & 8) == 0) {
                    moveX -= 166868;
                    if (moveX < -254434) {
                        moveX = -254434;
                    }
                } else if ((input & 4) == 0 && (input & 8) != 0) {
                    moveX += 178103;
                    if (moveX > 531998) {
                        moveX = 531998;
                    }
                } else if (moveX >= 138782) {
                    moveX -= 21845;
                    if (onGround) {
                        if (moveX < 138782) {
                            moveX = 138782;
                        }
                    } else if (moveX <= 0) {
                        moveX = 0;
                    }
                } else if (moveX < 138782) {
                    moveX += 21845;
                    if (onGround) {
                        if (moveX > 0) {
                            moveX = 138782;
                        }
                    } else if (moveX >= 0) {
                        moveX = 0;
                    }
                }
                if ((input & 16) != 0 && (input & 32) == 0) {
                    moveY -= 147456;
                    if (moveY < -180224) {
                        moveY = -180224;
                    }
                    animator.maskIndex = 2;
                    particleKind = 2;
                } else if ((input & 16) == 0 && (input & 32) != 0) {
                    moveY += 147456;
                    if (moveY > 344064) {
                        moveY = 344064;
                    }
                    animator.maskIndex = 1;
                    particleKind = 1;
                } else if (moveY > 81920) {
                    moveY -= 21845;
                    if (moveY < 81920) {
                        moveY = 81920;
                    }
                } else if (moveY < 81920) {
                    moveY += 21845;
                    if (moveY > 81920) {
                        moveY = 81920;
                    }
                }
                int slot = shotIndex % 5;
                // Firing is automatic in state 0 and needs no input bit; all three conditions must
                // hold: the 6-frame stateTimer, the shared spawnDelay and a free slot.
                if (stateTimer < 0 && spawnDelay < 0 && shots[slot].lifetime <= -1) {
                    pendingAnim = 2;
                    stateTimer = 6;
                    spawnDelay = 13;
                    Enemy shot = shots[slot];
                    shot.lifetime = 70;
                    shot.animator.playing = false;
                    shot.subState = 1;
                    subState = 0;
                    shotIndex++;
                }
                break;
            }
            case 1: {
                // Scripted movement: the craft travels toward targetCell, then asks Level2 for the
                // next cell; once moveResult reports arrival, a held script cell is released once
                // and lastCell is cleared.
                if (targetCell >= 0) {
                    if (!arrivedAt(false)) {
                        moveTo(targetCell, targetSpeed);
                        setAnimIfChanged(0);
                        break;
                    }
                    if (moveResult == 2) {
                        short next;
                        if ((next = Level2.nextCell(targetCell)) != -1) {
                            moveTo(next, targetSpeed);
                        }
                        if (moveResult == 2 && lastCell >= 0) {
                            Level2.holdScript(false, lastCell);
                            lastCell = -1;
                        }
                    }
                    break;
                }
                break;
            }
        }
        nextX = posX + moveX;
        nextY = posY + moveY;
        // Clears only the type field of the first 12 blips before the scan rebuilds the table from
        // radarCount 0.
        for (int radarIndex = 0; radarIndex < 36; radarIndex += 3) {
            radarBlips[radarIndex] = -99;
        }
        radarCount = 0;
        int entityIndex = 0;
        scan:
        while (true) {
            if (entityIndex < EntityManager.allCount) {
                Actor actor;
                // Mode 32 marks consumed pickups, and subStates 98 and 99 are skipped, so such
                // actors neither appear on radar nor collide.
                if ((actor = EntityManager.getEntity(entityIndex)).mode != 32 && actor.subState != 99 && actor.subState != 98) {
                    if (actor.alive) {
                        addRadarBlip(actor);
                    }
                    // Overlap is tested at the projected position nextX, nextY, not the current
                    // one, so contacts are resolved before the move is committed.
                    if (actor.onScreen && active
                            && Sprite2.intersects(animator, nextX >> 16, nextY >> 16, actor.animator, actor.posX >> 16, actor.posY >> 16)) {
                        switch (actor.mode) {
                            case 0:
                                // A pickup in subState 7 is destroyed through takeDamage and
                                // damages actors within 65 of it; any other pickup is stopped,
                                // killed and switched to mode 32 so later scans ignore it.
                                GameScreen.applyPowerUp(actor.subState, actor.health);
                                if (actor.subState == 7) {
                                    actor.takeDamage(999);
                                    EntityManager.damageNearby(actor, 65, false);
                                    break;
                                }
                                actor.animator.playing = false;
                                actor.alive = false;
                                actor.mode = 32;
                                break;
                            case 8:
                                if (objectHurtTimer <= 0) {
                                    takeDamage(50);
                                    objectHurtTimer = 15;
                                    // Contact with a mode 8 actor costs 50 health and kicks moveY
                                    // up by 393216 once per 15-frame window.
                                    moveY -= 393216;
                                }
                                break;
                            case 9:
                                // A solid obstacle while the craft's left edge is more than one
                                // pixel behind the camera kills it and ends the whole scan.
                                if (leftEdge() + 1 < Level2.cameraX) {
                                    takeDamage(999);
                                    break scan;
                                } else {
                                    int selfBottom = (posY >> 16) + animator.getBottom();
                                    int selfTop = (posY >> 16) + animator.getTop();
                                    int actorTop = (actor.posY >> 16) + actor.animator.getTop();
                                    int actorBottom = (actor.posY >> 16) + actor.animator.getBottom();
                                    // The side is chosen from the current overlap: if the craft's
                                    // bottom was above the obstacle's top it lands on top, if its
                                    // top was below the obstacle's bottom it is pushed under,
                                    // otherwise it is pushed out sideways.
                                    if (selfBottom - 1 < actorTop) {
                                        // The pixel result is shifted into 16.16, and posY is set
                                        // to nextY minus moveY so the committed position matches
                                        // the corrected one.
                                        nextY = actor.topEdge() - animator.getBottom() << 16;
                                        posY = nextY - moveY;
                                        if (moveY != 81920 && hurtTimer <= 0) {
                                            // Damage is twice the whole-pixel speed; for example,
                                            // moveY 344064 gives 344064 >> 16 = 5 and 10 damage. A
                                            // landing at the resting 81920 deals none.
                                            int pushSpeed = Math.abs(moveY) >> 16 << 1;
                                            pendingAnim = 5;
                                            stateTimer = 4;
                                            takeDamage(pushSpeed);
                                            hurtTimer = 8;
                                        }
                                        break;
                                    } else if (selfTop + 1 > actorBottom) {
                                        nextY = actor.bottomEdge() - animator.getTop() << 16;
                                        posY = nextY + moveY;
                                        if (hurtTimer <= 0) {
                                            int pushSpeed = Math.abs(moveY) >> 16 << 1;
                                            pendingAnim = 3;
                                            stateTimer = 4;
                                            takeDamage(pushSpeed);
                                            hurtTimer = 8;
                                        }
                                        break;
                                    } else {
                                        if (posX < actor.posX) {
                                            nextX = actor.leftEdge() - animator.getRight() << 16;
                                            posX = nextX + moveX;
                                        }
                                        if (posX > actor.posX) {
                                            // The right-side push adds the craft's own right
                                            // extent plus 2 pixels of clearance, so the craft sits
                                            // just past the obstacle's right edge.
                                            nextX = actor.rightEdge() + animator.getRight() + 2 << 16;
                                            posX = nextX - moveX;
                                        }
                                        if (hurtTimer <= 0) {
                                            int pushSpeed = Math.abs(moveX) >> 16 << 1;
                                            if (posX < actor.posX) {
                                                pendingAnim = 4;
                                                stateTimer = 4;
                                            } else {
                                                pendingAnim = 6;
                                                stateTimer = 4;
                                            }
                                            takeDamage(pushSpeed);
                                            hurtTimer = 8;
                                            break;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            case 10:
                                // Actor variant 13 in subState 13 ends the scan at once, leaving
                                // later entities unchecked this frame.
                                if (actor.variant != 13 || actor.subState != 13) {
                                    // Variants 7 and 13 are destroyed on contact, costing the
                                    // craft 25 health and counting in totalStats[12]; variants 9
                                    // and 98 do the same unless in subState 9 but are not counted.
                                    if (actor.variant == 7 || actor.variant == 13) {
                                        actor.takeDamage(999);
                                        takeDamage(25);
                                        GameEngine.totalStats[12]++;
                                        break scan;
                                    } else if ((actor.variant == 9 || actor.variant == 98) && actor.subState != 9) {
                                        actor.takeDamage(999);
                                        takeDamage(25);
                                        break scan;
                                    } else {
                                        int selfBottom = (posY >> 16) + animator.getBottom();
                                        int selfTop = (posY >> 16) + animator.getTop();
                                        int actorTop = (actor.posY >> 16) + actor.animator.getTop();
                                        int actorBottom = (actor.posY >> 16) + actor.animator.getBottom();
                                        // A moving platform widens the top test by its targetSpeed
                                        // so a fast platform still counts as below the craft;
                                        // pushing out also adds the platform's own movement.
                                        if (selfBottom - 1 - actor.targetSpeed < actorTop) {
                                            nextY = actor.topEdge() - animator.getBottom() << 16;
                                            posY = nextY - moveY - (actor.targetSpeed << 16);
                                            int hitLeft = (nextX >> 16) + animator.getLeft();
                                            int hitRight = (nextX >> 16) + animator.getRight();
                                            int hitY = (posY >> 16) + animator.getTop();
                                            // After being pushed by the platform, a tile at the
                                            // craft's new top row means it is crushed against the
                                            // map and dies at once.
                                            if (tileMap.findTile(hitLeft, hitY, hitRight, hitY, moveX >= 0, 983040) != 0) {
                                                takeDamage(999);
                                                break scan;
                                            } else if (hurtTimer <= 0) {
                                                int pushY;
                                                // Impact damage uses the craft's own speed only when
                                                // moveY is the resting 81920; otherwise it uses the
                                                // platform's speed. Both sides take the same amount.
                                                if (moveY == 81920) {
                                                    pushY = Math.abs(moveY) >> 16 << 1;
                                                } else {
                                                    pushY = Math.abs(actor.targetSpeed << 16) >> 16 << 1;
                                                }
                                                pendingAnim = 5;
                                                stateTimer = 4;
                                                takeDamage(pushY);
                                                actor.takeDamage(pushY);
                                                hurtTimer = 8;
                                                break;
                                            } else {
                                                break;
                                            }
                                        } else if (selfTop + 1 + actor.targetSpeed > actorBottom) {
                                            nextY = actor.bottomEdge() - animator.getTop() << 16;
                                            posY = nextY + moveY + (actor.targetSpeed << 16);
                                            int hitLeft = (nextX >> 16) + animator.getLeft();
                                            int hitRight = (nextX >> 16) + animator.getRight();
                                            int hitY = (posY >> 16) + animator.getBottom();
                                            if (tileMap.findTile(hitLeft, hitY, hitRight, hitY, moveX >= 0, 983040) != 0) {
                                                takeDamage(999);
                                                break scan;
                                            } else if (hurtTimer <= 0) {
                                                int pushY;
                                                if (moveY == 81920) {
                                                    pushY = Math.abs(moveY) >> 16 << 1;
                                                } else {
                                                    pushY = Math.abs(actor.targetSpeed << 16) >> 16 << 1;
                                                }
                                                pendingAnim = 3;
                                                stateTimer = 4;
                                                takeDamage(pushY);
                                                actor.takeDamage(pushY);
                                                hurtTimer = 8;
                                                break;
                                            } else {
                                                break;
                                            }
                                        } else {
                                            if (posX < actor.posX) {
                                                nextX = actor.leftEdge() - animator.getRight() << 16;
                                                posX = nextX + moveX;
                                                int hitLeft = (posX >> 16) + animator.getLeft();
                                                int hitRight = (posX >> 16) + animator.getRight();
                                                int hitBottom = (posY >> 16) + animator.getBottom();
                                                int hitTop = (posY >> 16) + animator.getTop();
                                                // When pushed sideways, a tile inside the new box,
                                                // or being pushed behind the camera's left edge,
                                                // kills the craft.
                                                if (tileMap.findTile(hitLeft, hitTop, hitRight, hitBottom, false, 983040) != 0) {
                                                    takeDamage(999);
                                                    break scan;
                                                } else if (leftEdge() + 1 < Level2.cameraX) {
                                                    takeDamage(999);
                                                    break scan;
                                                }
                                            }
                                            if (posX > actor.posX) {
                                                nextX = actor.rightEdge() + animator.getRight() + 2 << 16;
                                                posX = nextX - moveX;
                                                int hitLeft = (posX >> 16) + animator.getLeft();
                                                int hitRight = (posX >> 16) + animator.getRight();
                                                int hitBottom = (posY >> 16) + animator.getBottom();
                                                int hitTop = (posY >> 16) + animator.getTop();
                                                if (tileMap.findTile(hitLeft, hitTop, hitRight, hitBottom, true, 983040) != 0) {
                                                    takeDamage(999);
                                                    break scan;
                                                }
                                            }
                                            if (hurtTimer <= 0) {
                                                int pushSpeed;
                                                // Side damage uses the craft's horizontal speed, or
                                                // the platform's speed when the craft is not moving
                                                // horizontally.
                                                if (moveX != 0) {
                                                    pushSpeed = Math.abs(moveX) >> 16 << 1;
                                                } else {
                                                    pushSpeed = Math.abs(actor.targetSpeed << 16) >> 16 << 1;
                                                }
                                                if (posX < actor.posX) {
                                                    pendingAnim = 4;
                                                    stateTimer = 4;
                                                } else {
                                                    pendingAnim = 6;
                                                    stateTimer = 4;
                                                }
                                                takeDamage(pushSpeed);
                                                actor.takeDamage(pushSpeed);
                                                hurtTimer = 8;
                                                break;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    break scan;
                                }
                            case 12:
                                // A mode 12 actor is lethal except in subState 2.
                                if (actor.subState != 2) {
                                    takeDamage(1000);
                                    break;
                                }
                                break;
                        }
                    }
                }
                entityIndex++;
            } else {
                // Live shots are added to the radar only after every entity, so they get blips
                // only while fewer than 36 are used.
                for (int e = 0; e < shots.length; e++) {
                    if (shots[e].alive) {
                        addRadarBlip(shots[e]);
                    }
                }
                break;
            }
        }
        // tryMove runs after the entity scan, so screen and tile limits have the final say over
        // the position.
        tryMove();
        posX = nextX;
        posY = nextY;
        setVelocity(moveX, moveY);
        // Particles spawn when there is input or a non-zero subState, or on frames where tickCount
        // is divisible by 10. At low speed in a non-zero subState, frames divisible by 3 are
        // skipped.
        if (((subState != 0 || input != 0 || GameEngine.tickCount % 5 == 0 && GameEngine.tickCount % 2 == 0)
                && (moveX >= 393216 || moveX <= -393216 || GameEngine.tickCount % 3 != 0 || subState == 0))) {
            int particleSlot = particleIndex % 24;
            switch (particleKind) {
                case 0:
                    particles[particleSlot].offsetX = (posX >> 16) - 16;
                    particles[particleSlot].offsetY = (posY >> 16) + 11;
                    break;
                case 1:
                    particles[particleSlot].offsetX = (posX >> 16) - 14;
                    particles[particleSlot].offsetY = (posY >> 16) - 8;
                    break;
                case 2:
                    particles[particleSlot].offsetX = (posX >> 16) - 15;
                    particles[particleSlot].offsetY = (posY >> 16) + 26;
                    break;
            }
            particles[particleSlot].playing = true;
            // Each particle starts one of the first animations picked by RandomUtil.randomRange(0,
            // 2), with a sideways drift of -7 that draw shrinks toward 0.
            particles[particleSlot].playAnimation(RandomUtil.randomRange(0, 2));
            particles[particleSlot].driftX = -7;
            particleIndex++;
        }
        syncOffsets();
        // The chosen animation is set only if it differs from the current one, so a running
        // animation is not restarted every frame.
        if (bodyMoved) {
            if (pendingAnim != animator.getAnimIndex()) {
                setAnim(pendingAnim);
            }
            animator.advance();
        }
        updateShots();
    }

    /**
     * Runs every frame, alive or dead, so fired shots keep following and animating after the craft
     * is destroyed.
     */
    private void updateShots() {
        for (int index = 0; index < shots.length; index++) {
            shots[index].follow(this);
            shots[index].advance();
            shots[index].animator.advance();
        }
    }

    /**
     * After the base reset, the view scrolls so the craft sits a quarter of the view width from
     * its left edge, with the craft's centre as the vertical target.
     */
    public final void reset(int px, int py) {
        super.reset(px, py);
        EntityManager.resetPositions();
        Level2.scrollTo((posX >> 16) - GameEngine.viewWidth / 4, centerY());
    }

    /**
     * Offsets are stored in world pixels divided by 8, and only actors within 100 of those units,
     * that is 800 world pixels, are kept. For mode 10 the stored type is 10 plus the variant,
     * which is what drawRadar switches on.
     */
    private void addRadarBlip(Actor actor) {
        if (radarCount >= 36) {
            return;
        }
        int base = radarCount * 3;
        switch (actor.mode) {
            case 0:
            case 10:
            case 28:
            case 29:
                int dx = (actor.posX - posX) / 8 >> 16;
                int dy = (actor.posY - posY) / 8 >> 16;
                if (dx * dx + dy * dy < 10000) {
                    radarBlips[base] = actor.mode;
                    radarBlips[base + 1] = dx;
                    radarBlips[base + 2] = dy;
                    if (actor.mode == 10) {
                        radarBlips[base] += actor.variant;
                    }
                    radarCount++;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Checks the projected box against the level top, level bottom, the camera's left edge and the
     * screen's right edge, in that order, with a 2-pixel margin. It then resolves tile hits
     * vertically before horizontally. Returns true only when the craft ended behind the camera and
     * was killed.
     */
    public final boolean tryMove() {
        int top = (nextY >> 16) + animator.getTop();
        int left = (nextX >> 16) + animator.getLeft();
        int bottom = (nextY >> 16) + animator.getBottom();
        int right = (nextX >> 16) + animator.getRight();
        // At the top edge the craft is pinned 2 pixels below it with resting fall speed, and the
        // horizontal screen limits are checked too, since the else-if chain would otherwise skip
        // them.
        if (top - 2 <= 0) {
            moveY = 81920;
            nextY = -animator.getTop() + 2 << 16;
            posY = nextY;
            if (left - 2 <= Level2.cameraX) {
                nextX = -animator.getLeft() + 2 + Level2.cameraX << 16;
                posX = nextX;
            }
            if (right + 2 >= GameCore.screenWidth + Level2.cameraX) {
                moveX = 0;
                nextX = GameCore.screenWidth + Level2.cameraX - animator.getRight() - 2 << 16;
                posX = nextX;
            }
        } else if (bottom + 2 >= Level2.bottom()) {
            moveY = 81920;
            // At the bottom of the level the vertical position is truncated to a whole pixel and
            // the fall speed reset.
            nextY = posY >> 16 << 16;
            posY = nextY;
        } else if (left - 2 <= Level2.cameraX) {
            nextX = -animator.getLeft() + 2 + Level2.cameraX << 16;
            posX = nextX;
        } else if (right + 2 >= GameCore.screenWidth + Level2.cameraX) {
            moveX = 0;
            nextX = GameCore.screenWidth + Level2.cameraX - animator.getRight() - 2 << 16;
            posX = nextX;
        }
        int hitLeft = (nextX >> 16) + animator.getLeft();
        int hitRight = (nextX >> 16) + animator.getRight();
        int hitTop = (nextY >> 16) + animator.getTop();
        int hitBottom = (nextY >> 16) + animator.getBottom();
        if (moveY > 0) {
            int hit = tileMap.findTile(hitLeft, hitBottom, hitRight, hitBottom, moveX >= 0, 983040);
            int tileRow;
            // Tiles are 36 pixels tall here; for example, a bottom at pixel 80 gives tile row 2
            // and a row top of 72.
            int rowTop = (tileRow = hitBottom / 36) * 36;
            // The craft lands only if the tile above the hit tile is empty and limitedBound() is
            // above the row top, so it rests on surfaces and not inside stacked tiles.
            if (hit != 0 && limitedBound() < rowTop && tileMap.checkTile(TileMap.hitTileX, tileRow - 1, 983040) == 0) {
                if (moveY != 81920 && cooldown <= 0) {
                    pendingAnim = 5;
                    stateTimer = 4;
                    takeDamage(Math.abs(moveY) >> 16 << 1);
                    cooldown = 8;
                }
                // The craft is placed one pixel above the tile's top; hitTop is recomputed so the
                // ceiling check below uses the corrected height.
                nextY = rowTop - animator.getBottom() - 1 << 16;
                moveY = 81920;
                posY = nextY;
                hitTop = (nextY >> 16) + animator.getTop();
            }
        }
        if (moveY < 0) {
            int hit = tileMap.findTile(hitLeft, hitTop, hitRight, hitTop, moveX >= 0, 983040);
            int tileRow;
            // For an upward move, the row below the hit tile is the one whose top the craft is
            // pushed to, and its speed is set to 0.
            int rowTop = (tileRow = hitTop / 36 + 1) * 36;
            if (hit != 0 && limitedBound() > rowTop && tileMap.checkTile(TileMap.hitTileX, tileRow, 983040) == 0) {
                if (cooldown <= 0) {
                    pendingAnim = 3;
                    stateTimer = 4;
                    takeDamage(Math.abs(moveY) >> 16 << 1);
                    cooldown = 8;
                }
                nextY = rowTop - animator.getTop() << 16;
                moveY = 0;
                posY = nextY;
                hitTop = (nextY >> 16) + animator.getTop();
            }
        }
        int hitBottomNow = (nextY >> 16) + animator.getBottom();
        // Horizontal tile collision is skipped entirely while GameEngine.wallsPassable is set.
        if (moveX < 0 && !GameEngine.wallsPassable) {
            int hit = tileMap.findTile(hitLeft, hitTop, hitRight, hitBottomNow, false, 983040);
            int tileCol = hitLeft / 36;
            // A side hit counts only when the neighbouring column on the craft's side is free; the
            // craft is then placed one pixel clear of the tile's edge.
            if (hit != 0 && tileMap.checkTile(tileCol + 1, TileMap.hitTileY, 983040) == 0) {
                if (cooldown <= 0) {
                    pendingAnim = 6;
                    stateTimer = 4;
                    takeDamage(Math.abs(moveX) >> 16 << 1);
                    cooldown = 8;
                }
                nextX = (tileCol + 1) * 36 - animator.getLeft() + 1 << 16;
                posX = nextX;
                moveX = 0;
            }
        } else if (moveX > 0 && !GameEngine.wallsPassable) {
            int hit = tileMap.findTile(hitLeft, hitTop, hitRight, hitBottomNow, true, 983040);
            int tileCol = hitRight / 36;
            if (hit != 0 && tileMap.checkTile(tileCol - 1, TileMap.hitTileY, 983040) == 0) {
                // Hitting a wall while moving in the positive direction hurts only above the
                // 138782 cruise speed, so drifting at cruise into a wall is harmless.
                if (moveX > 138782 && cooldown <= 0) {
                    pendingAnim = 4;
                    stateTimer = 4;
                    takeDamage(Math.abs(moveX) >> 16 << 1);
                    cooldown = 8;
                }
                nextX = tileCol * 36 - animator.getRight() - 1 << 16;
                posX = nextX;
                moveX = 0;
            }
        }
        // Being pushed behind the camera's left edge, for example by scrolling while blocked by a
        // wall, is fatal.
        if (leftEdge() + 1 < Level2.cameraX) {
            takeDamage(999);
            return true;
        }
        return false;
    }

    /**
     * Ignores zero damage and everything while GameEngine.immortal is set. A lethal hit starts the
     * 30-frame death countdown that tick runs, vibrates for 100 and counts levelStats[7]. Health
     * can go below 0.
     */
    public final boolean takeDamage(int damage) {
        if (!GameEngine.immortal && damage != 0) {
            showDamage(damage);
            health -= damage;
            if (health <= 0) {
                subState = 4;
                setAnimIfChanged(1);
                stateTimer = 30;
                alive = false;
                bodyMoved = false;
                GameEngine.vibrateIfEnabled(100);
                GameEngine.levelStats[7]++;
                return true;
            }
        }
        return false;
    }

    public final void draw(Renderer renderer, int dx, int dy) {
        super.draw(renderer, dx, dy);
        // The loop visits each of the 24 slots exactly once, starting one past the next write
        // slot. Particle motion happens here, so particles move once per draw call: a drift of -7
        // shifts x by -7, -6 and so on to -1, 28 pixels in all, while y rises 3 pixels per call.
        for (int slot = particleIndex + 1; slot < particleIndex + 24 + 1; slot++) {
            int index = slot % 24;
            Sprite2 particle;
            if ((particle = particles[index]).playing) {
                particle.draw(-dx, -dy);
                particle.advance();
                if (particle.driftX != 0) {
                    particle.offsetX += particle.driftX;
                    if (particle.driftX > 0) {
                        particle.driftX--;
                    } else if (particle.driftX < 0) {
                        particle.driftX++;
                    }
                }
                particle.offsetY -= 3;
            }
        }
        for (int index = 0; index < shots.length; index++) {
            shots[index].draw(renderer, dx, dy);
        }
    }

    /**
     * In portrait screens, where height exceeds width, the radar is raised by 180 pixels. Blips
     * are drawn relative to the craft at (10, radarY), which is itself marked with a green bar.
     */
    public static final void drawRadar(Renderer renderer) {
        int extraHeight = 0;
        if (GameCore.screenHeight > GameCore.screenWidth) {
            extraHeight = 180;
        }
        int radarY = GameCore.screenHeight - 50 - extraHeight;
        renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        renderer.setColor(0);
        renderer.drawSprite(GameCore.sprites[14], 0, GameCore.screenHeight - extraHeight, Graphics.BOTTOM | Graphics.LEFT);
        renderer.setColor(65280);
        drawBar(renderer, 10, radarY);
        for (int base = 0; base < radarCount * 3; base += 3) {
            // Types are actor modes, with mode 10 shifted by variant: yellow squares for pickups,
            // red bars, yellow crosses, yellow outlines, red and green small crosses. Unlisted
            // types draw nothing.
            switch (radarBlips[base]) {
                case 0:
                    renderer.setColor(16776960);
                    renderer.fillRect(10 + radarBlips[base + 1] - 2, (radarY + radarBlips[base + 2]) - 2, 4, 4);
                    break;
                case 10:
                case 13:
                    renderer.setColor(16711680);
                    drawBar(renderer, 10 + radarBlips[base + 1], radarY + radarBlips[base + 2]);
                    break;
                case 17:
                case 23:
                    int cx = 10 + radarBlips[base + 1];
                    int cy = radarY + radarBlips[base + 2];
                    renderer.setColor(16776960);
                    renderer.drawLine(cx - 4, cy, cx + 4, cy);
                    renderer.drawLine(cx, cy - 4, cx, cy + 4);
                    break;
                case 19:
                case 108:
                    renderer.setColor(16776960);
                    renderer.graphics.drawRect((10 + radarBlips[base + 1]) - 2, (radarY + radarBlips[base + 2]) - 2, 4, 4);
                    break;
                case 21:
                    renderer.setColor(16711680);
                    drawBar(renderer, 10 + radarBlips[base + 1], radarY + radarBlips[base + 2]);
                    break;
                case 28:
                    renderer.setColor(16711680);
                    drawCross(renderer, 10 + radarBlips[base + 1], radarY + radarBlips[base + 2]);
                    break;
                case 29:
                    renderer.setColor(65280);
                    drawCross(renderer, 10 + radarBlips[base + 1], radarY + radarBlips[base + 2]);
                    break;
            }
        }
    }

    private static void drawCross(Renderer r, int x, int y) {
        r.drawLine(x - 2, y, x + 2, y);
        r.drawLine(x, y - 2, x, y + 2);
    }

    private static void drawBar(Renderer r, int x, int y) {
        r.fillRect(x - 6, y - 2, 12, 4);
    }

    /**
     * Frees Sprite2 banks 3 and 8, the same numbers used to build the shots and particles, and
     * drops both arrays, so tick and draw must not be called afterward.
     */
    public final void release() {
        super.release();
        Sprite2.release(3);
        Sprite2.release(8);
        this.shots = null;
        this.particles = null;
    }
}
