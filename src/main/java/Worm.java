/**
 * Worm enemy driven by a sub-state machine.
 *
 * <p>While alive it draws a health bar above itself, except for the frames 7, 9, 13 and 98.
 */
public final class Worm
        extends Actor {

    /**
     * Fire cooldown: decremented every update and set by tryFire; the entity manager fires only while it is negative.
     */
    public int delay2;
    /**
     * Remaining update steps for the current steering phase.
     */
    private int chargeTicks;
    /**
     * Delay copied into delay2 while in sub-state 12.
     */
    private int savedDelay;
    /**
     * Countdown set by setControl and decremented every update: at 1 it starts the next phase, at 7 it releases
     * the worm in sub-state 15.
     */
    private int triggerTimer;
    /**
     * Shots left to fire in sub-state 12.
     */
    private int shotsLeft;
    /**
     * Index of this worm in WormController.enemies.
     */
    public int playerIndex;

    /**
     * {@inheritDoc}
     * Also resets chargeTicks and delay2 and copies the special sub-states into frame.
     */
    public final void saveState(int index) {
        totalTime = timeLeft;
        delay2 = 0;
        chargeTicks = 0;
        if (subState == 7 || subState == 9 || subState == 13 || subState == 98 || subState == 11 || subState == 15) {
            frame = subState;
        }
        super.saveState(index);
    }

    /**
     * {@inheritDoc}
     * Runs the sub-state machine.
     */
    public final void onCollide(Actor player) {
        score--;
        delay2--;
        chargeTicks--;
        triggerTimer--;
        switch (subState) {
            case 0:
                if (rightEdge() - Level2.cameraX < (GameCore.screenWidth >> 1) && leftEdge() < player.rightEdge()) {
                    subState = 2;
                    return;
                }
                if (Math.abs(Level2.cameraX - (posX >> 16)) < GameCore.screenWidth + 36) {
                    walkToTarget(0);
                }
                tryFire();
                return;
            case 1:
                if (rightEdge() - Level2.cameraX < (GameCore.screenWidth >> 1) && leftEdge() < player.rightEdge()) {
                    subState = 2;
                    return;
                }
                if (moveResult != 2) {
                    if (targetCell < 0 || arrivedAt(false)) {
                        moveResult = 2;
                    }
                }
                if (moveResult == 2) {
                    walkToTarget(0);
                }
                tryFire();
                return;
            case 2:   // leave to the left
                moveX = -393216;
                if (rightEdge() < Level2.cameraX) {
                    subState = 99;
                    return;
                }
                break;
            case 3:
                if (Math.abs(Level2.cameraX - (posX >> 16)) < GameCore.screenWidth + 36) {
                    subState = 5;
                }
                tryFire();
                return;
            case 4:
                if (rightEdge() - Level2.cameraX < (GameCore.screenWidth >> 1) && leftEdge() < player.rightEdge()) {
                    subState = 2;
                    return;
                }
                tryFire();
                return;
            case 5:
                if (Math.abs(Level2.cameraX - (posX >> 16)) < GameCore.screenWidth - (animator.getWidth() >> 1)) {
                    attackTarget(0);
                }
                tryFire();
                return;
            case 6:
                if (rightEdge() - Level2.cameraX < (GameCore.screenWidth >> 1) && leftEdge() < player.rightEdge()) {
                    subState = 2;
                    return;
                }
                attackTarget(0);
                tryFire();
                return;
            case 7:   // wait until on screen, then start steering
                animator.maskIndex = 2;
                if (Math.abs(Level2.cameraX - (posX >> 16)) < GameCore.screenWidth - (animator.getWidth() >> 1)) {
                    setAnimIfChanged(1);
                    subState = 8;
                    chargeTicks = GameCore.screenWidth / 20;
                    pendingX = 270;
                }
                break;
            case 8:   // steering toward the player
                tryMove();
                if (chargeTicks > 0) {
                    steerToward(this, player, 5, 25);
                    if (chargeTicks <= 0) {
                    }
                    else if (pendingX >= 155 && pendingX < 205) {
                        animator.maskIndex = 4;
                    }
                    else if (pendingX >= 205 && pendingX < 245) {
                        animator.maskIndex = 3;
                    }
                    else if (pendingX >= 245 && pendingX < 285) {
                        animator.maskIndex = 2;
                    }
                    else if (pendingX >= 285 && pendingX < 325) {
                        animator.maskIndex = 1;
                    }
                    else if (pendingX >= 325 && pendingX <= 360) {
                        animator.maskIndex = 0;
                    }
                }
                if (rightEdge() < Level2.cameraX) {
                    subState = 99;
                    return;
                }
                break;
            case 9:
                if (Math.abs(Level2.cameraX - (posX >> 16)) < (GameCore.screenWidth * 3) / 4) {
                    subState = 10;
                    return;
                }
                break;
            case 10:
                attackTarget(1);
                return;
            case 11:   // waits for the script trigger
                if (triggerTimer == 1) {
                    subState = 12;
                    return;
                }
                break;
            case 12:
                if (shotsLeft > 0) {
                    tryFire();
                    return;
                }
                subState = 11;
                WormController.releaseEnemy(playerIndex);
                return;
            case 13:   // waits for the script trigger, then starts steering
                animator.maskIndex = 2;
                if (triggerTimer == 1) {
                    setAnimIfChanged(1);
                    subState = 14;
                    chargeTicks = GameCore.screenWidth / 20;
                    pendingX = 270;
                    return;
                }
                break;
            case 14:   // steering toward the player, released when leaving the screen
                if (rightEdge() < Level2.cameraX || topEdge() <= 0 || bottomEdge() >= Level2.bottom()) {
                    reset(-1, -1);
                    WormController.releaseEnemy(playerIndex);
                }
                tryMove();
                if (chargeTicks > 0) {
                    steerToward(this, player, 5, 25);
                    if (chargeTicks <= 0) {
                    }
                    else if (pendingX >= 155 && pendingX < 205) {
                        animator.maskIndex = 4;
                        return;
                    }
                    else if (pendingX >= 205 && pendingX < 245) {
                        animator.maskIndex = 3;
                        return;
                    }
                    else if (pendingX >= 245 && pendingX < 285) {
                        animator.maskIndex = 2;
                        return;
                    }
                    else if (pendingX >= 285 && pendingX < 325) {
                        animator.maskIndex = 1;
                        return;
                    }
                    else if (pendingX >= 325 && pendingX <= 360) {
                        animator.maskIndex = 0;
                        return;
                    }
                }
                break;
            case 15:   // waits for the script trigger
                if (triggerTimer == 7) {
                    setAnimIfChanged(1);
                    WormController.releaseEnemy(playerIndex);
                }
                break;
            case 98:
                if (triggerTimer == 1) {
                    subState = 10;
                    return;
                }
                break;
            case 99:  // dying
                if (score <= 0) {
                    if (frame != 9 && frame != 13 && frame != 98) {
                        mode = 32;
                        alive = false;
                        animator.playing = false;
                        return;
                    }
                    reset(-1, -1);
                    if (frame == 13 || frame == 98) {
                        WormController.releaseEnemy(playerIndex);
                    }
                }
                break;
            case 100:  // dying, also removes a following worm in sub-state 13
                if (score <= 0) {
                    setAnimIfChanged(3);
                    alive = false;
                    WormController.releaseEnemy(playerIndex);
                    if (frame == 15 && WormController.enemies[playerIndex + 1].subState == 13) {
                        WormController.enemies[playerIndex + 1].mode = 32;
                        WormController.enemies[playerIndex + 1].alive = false;
                        WormController.enemies[playerIndex + 1].animator.playing = false;
                        WormController.releaseEnemy(playerIndex + 1);
                    }
                }
                break;
        }
    }

    /**
     * While the worm reaches into the screen, asks the entity manager to fire a shot for it; when one is fired,
     * starts the attack animation and sets delay2.
     */
    private void tryFire() {
        if (rightEdge() > Level2.cameraX && EntityManager.fireFromWorm(this)) {
            score = 3;
            setAnimIfChanged(1);
            int missingWidth = 0;
            for (int i = 600; i >= GameCore.screenWidth; i--) {
                missingWidth += 1;
            }
            int extraDelay = missingWidth / 14;
            if (subState == 12) {
                delay2 = savedDelay;
                shotsLeft--;
                return;
            }
            delay2 = extraDelay + 25;
        }
    }

    /**
     * Walk toward the queued destination, then on to the next cell from Level2.nextCell.
     * @param ignored not used.
     */
    private void walkToTarget(int ignored) {
        if (targetCell < 0) {
            return;
        }
        if (!arrivedAt(false)) {
            moveTo(targetCell, targetSpeed);
            setAnimIfChanged(0);
            return;
        }
        if (moveResult == 2) {
            short nextCell;
            if ((nextCell = Level2.nextCell(targetCell)) != -1) {
                moveTo(nextCell, targetSpeed);
                setAnimIfChanged(0);
                return;
            }
            settleState();
            targetCell = -1;
            moveResult = 0;
        }
    }

    /**
     * Like walkToTarget, but moves with aimAt; frames 9 and 98 take 999 damage when no next cell is left.
     * @param anim animation passed to setAnimIfChanged.
     */
    private void attackTarget(int anim) {
        if (targetCell < 0) {
            return;
        }
        if (moveResult != 2) {
            aimAt(targetCell, targetSpeed);
            setAnimIfChanged(anim);
            return;
        }
        if (moveResult == 2) {
            short nextCell;
            if ((nextCell = Level2.nextCell(targetCell)) != -1) {
                aimAt(nextCell, targetSpeed);
                setAnimIfChanged(anim);
                return;
            }
            if (frame == 9 || frame == 98) {
                updateTimer(999);
                targetCell = -1;
                moveResult = 0;
                return;
            }
            settleState();
            targetCell = -1;
            moveResult = 0;
        }
    }

    /**
     * Sets the velocity toward the specified cell, stopping when within 3 pixels of its row.
     * Frames 9 and 98 move only vertically.
     * @param cellIdx target cell.
     * @param speedPct speed in percent; negative means full speed.
     */
    private void aimAt(short cellIdx, short speedPct) {
        if (!alive) return;
        if (cellIdx < 0) return;
        if (cellIdx >= Level2.tileMap.cellX.length) return;
        int cellRow = Level2.tileY(cellIdx);
        targetSpeed = speedPct;
        targetCell = cellIdx;
        if (frame == 9 || frame == 98) {
            subState = 10;
        } else {
            subState = 6;
        }
        int speed = ((speedPct) < 0) ? 0x240000 : (speedPct * 0x240000 / 100);
        int forward = 0x1e7e7;
        if (frame == 9 || frame == 98) {
            forward = 0;
        }
        if (cellRow >= (posY >> 16) - 3 && cellRow <= (posY >> 16) + 3) {
            setVelocity(0, 0);
            moveResult = 2;
            return;
        }
        if (cellRow > posY >> 16) {
            setVelocity(forward, speed);
        } else {
            setVelocity(forward, -speed);
        }
        moveResult = 0;
    }

    /**
     * Returns to sub-state 4 (from sub-state 4 upward) or 0.
     */
    private void settleState() {
        if (subState >= 4) {
            subState = 4;
        } else {
            subState = 0;
        }
        setAnimIfChanged(0);
    }

    /**
     * Steers the mover toward the target by turning `pendingX` in 5 degree steps and
     * sets the velocity from the sine table once the angle is 180 or more.
     */
    private static void steerToward(Actor mover, Actor target, int step, int speed) {
        long dx = ((target.posX >> 16) + 20 * target.animator.getWidth() / 19 << 16) - mover.posX;
        long dy = target.posY - mover.posY;
        if (dx == 0L) {
            dx = 1L;
        }
        long projected = dy * mover.velX / dx;
        long currentVelY = mover.velY;
        if (dx > 0L) {
            if (projected > currentVelY) {
                mover.pendingX += 5;
            } else {
                mover.pendingX -= 5;
            }
        } else if (projected < currentVelY) {
            mover.pendingX += 5;
        } else {
            mover.pendingX -= 5;
        }
        mover.pendingX = mover.pendingX > 360 ? mover.pendingX - 360 : mover.pendingX < 0 ? mover.pendingX + 360 : mover.pendingX;
        if (mover.pendingX >= 180) {
            mover.setVelocity((sinTable[mover.pendingX / 10] * 25 * 36 / 10000 << 16) / 100, (-1 * sinTable[(450 - mover.pendingX) / 10] * 25 * 36 / 10000 << 16) / 100);
        }

    }

    /**
     * Queries the tile map for collision and applies 999 damage on contact.
     */
    public final boolean tryMove() {
        if (Level2.tileMap.findTile(leftEdge(), topEdge(), rightEdge(), bottomEdge(), false, 983040) != 0) {
            updateTimer(999);
        }
        return false;
    }

    /**
     * Configures the script inputs for the worm.
     * @param countdown updates until the trigger; stored plus one.
     * @param shotDelay fire cooldown used in sub-state 12.
     * @param shots shots to fire in sub-state 12.
     */
    public final void setControl(int countdown, int shotDelay, int shots) {
        triggerTimer = countdown + 1;
        savedDelay = shotDelay;
        shotsLeft = shots;
    }

    /**
     * {@inheritDoc}
     * Applies damage and starts dying when no time is left.
     * No damage is shown for frames 9, 98, 13 and 7.
     */
    public final boolean updateTimer(int damage) {
        if (damage == 0) {
            return false;
        }
        if (timeLeft <= 0) {
            return false;
        }
        if (frame != 9 && frame != 98 && frame != 13 && frame != 7) {
            showDamage(damage);
        }
        timeLeft -= damage;
        if (timeLeft <= 0) {
            timeLeft = -1;
            if (frame == 11 || frame == 15) {
                subState = 100;
            } else {
                subState = 99;
            }
            if (frame == 9 || frame == 98) {
                score = 40;
            } else {
                score = 9;
            }
            setAnimIfChanged(2);
            GameEngine.vibrateIfEnabled(100);
            if (frame != 9 && frame != 98) {
                GameEngine.levelStats[1]++;
            }
            if (frame != 11 && frame != 15) {
                EntityManager.activate(this);
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * Adds the health bar unless dying or in frame 9, 98, 13 or 7.
     */
    public final void draw(Renderer renderer, int x, int y) {
        super.draw(renderer, x, y);
        if (subState == 99 || subState == 100 || frame == 9 || frame == 98 || frame == 13 || frame == 7) {
            return;
        }
        renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        int barX = (this.posX >> 16) - x;
        int barY = (this.posY >> 16) - y;
        barX -= 18;
        if (frame != 11 && frame != 15) {
            barY -= animator.getHeight();
        } else {
            barY -= animator.getHeight() >> 1;
        }
        int barWidth = scaledTimeLeft(34);
        renderer.setColor(0);
        renderer.fillRect(barX, barY, 36, 5);
        if (timeLeft <= (totalTime >> 2)) {
            renderer.setColor(16711680);
        } else if (timeLeft <= (totalTime >> 1)) {
            renderer.setColor(16776960);
        } else {
            renderer.setColor(65280);
        }
        renderer.fillRect(barX + 1, barY + 1, barWidth, 3);
    }

    private static final int[] sinTable = {
            0, 1736, 3420, 5000, 6428, 7660, 8660, 9397,
            9848, 10000, 9848, 9397, 8660, 7660, 6428, 5000,
            3420, 1736, 1, -1736, -3420, -5000, -6428, -7660,
            -8660, -9397, -9848, -10000, -9848, -9397, -8660, -7660,
            -6428, -5000, -3420, -1736, 0, 1736, 3420, 5000,
            6428, 7660, 8660, 9397, 9848, 10000};
}
