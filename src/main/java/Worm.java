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
    public int fireCooldown;
    /**
     * Remaining update steps for the current steering phase.
     */
    private int chargeTicks;
    /**
     * Delay copied into fireCooldown while in sub-state 12.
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
    public int wormIndex;

    /**
     * {@inheritDoc}
     * Also resets chargeTicks and fireCooldown and copies the special sub-states into frame.
     */
    public final void saveState(int index) {
        // The health at save time becomes the full bar in draw.
        maxHealth = health;
        fireCooldown = 0;
        chargeTicks = 0;
        // variant keeps the script sub-state after subState moves on; act, takeDamage and draw
        // test variant, not subState.
        if (subState == 7 || subState == 9 || subState == 13 || subState == 98 || subState == 11 || subState == 15) {
            variant = subState;
        }
        super.saveState(index);
    }

    /**
     * {@inheritDoc}
     * Runs the sub-state machine.
     */
    public final void act(Actor player) {
        stateTimer--;
        fireCooldown--;
        chargeTicks--;
        triggerTimer--;
        switch (subState) {
            case 0:
                // True when the worm's right edge is in the left half of the screen and its left
                // edge is left of the player's right edge; the worm then leaves.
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
                    // A missing target or an arrival marks the move done, so walkToTarget takes
                    // the next cell.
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
                // -6 px per update in 16.16.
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
                // maskIndex 2 is the band for headings 245..284, matching the starting heading
                // 270.
                if (Math.abs(Level2.cameraX - (posX >> 16)) < GameCore.screenWidth - (animator.getWidth() >> 1)) {
                    setAnimIfChanged(1);
                    subState = 8;
                    // Width 240 gives 12, and 11 steering updates follow, since chargeTicks is
                    // decremented before the test in sub-state 8.
                    chargeTicks = GameCore.screenWidth / 20;
                    heading = 270;
                }
                break;
            case 8:   // steering toward the player
                tryMove();
                if (chargeTicks > 0) {
                    steerToward(this, player, 5, 25);
                    // Headings from 155 to 360 pick masks 4 down to 0 in 40 degree bands; below
                    // 155 the mask stays as it was.
                    if (chargeTicks <= 0) {
                    }
                    else if (heading >= 155 && heading < 205) {
                        animator.maskIndex = 4;
                    }
                    else if (heading >= 205 && heading < 245) {
                        animator.maskIndex = 3;
                    }
                    else if (heading >= 245 && heading < 285) {
                        animator.maskIndex = 2;
                    }
                    else if (heading >= 285 && heading < 325) {
                        animator.maskIndex = 1;
                    }
                    else if (heading >= 325 && heading <= 360) {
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
                // Each shot lowers shotsLeft in tryFire. When none remain, or none were set, the
                // worm returns to sub-state 11 and is released.
                if (shotsLeft > 0) {
                    tryFire();
                    return;
                }
                subState = 11;
                WormController.releaseEnemy(wormIndex);
                return;
            case 13:   // waits for the script trigger, then starts steering
                animator.maskIndex = 2;
                if (triggerTimer == 1) {
                    setAnimIfChanged(1);
                    subState = 14;
                    chargeTicks = GameCore.screenWidth / 20;
                    heading = 270;
                    return;
                }
                break;
            case 14:   // steering toward the player, released when leaving the screen
                if (rightEdge() < Level2.cameraX || topEdge() <= 0 || bottomEdge() >= Level2.bottom()) {
                    reset(-1, -1);
                    WormController.releaseEnemy(wormIndex);
                }
                tryMove();
                if (chargeTicks > 0) {
                    steerToward(this, player, 5, 25);
                    if (chargeTicks <= 0) {
                    }
                    else if (heading >= 155 && heading < 205) {
                        animator.maskIndex = 4;
                        return;
                    }
                    else if (heading >= 205 && heading < 245) {
                        animator.maskIndex = 3;
                        return;
                    }
                    else if (heading >= 245 && heading < 285) {
                        animator.maskIndex = 2;
                        return;
                    }
                    else if (heading >= 285 && heading < 325) {
                        animator.maskIndex = 1;
                        return;
                    }
                    else if (heading >= 325 && heading <= 360) {
                        animator.maskIndex = 0;
                        return;
                    }
                }
                break;
            case 15:   // waits for the script trigger
                if (triggerTimer == 7) {
                    setAnimIfChanged(1);
                    WormController.releaseEnemy(wormIndex);
                }
                break;
            case 98:
                if (triggerTimer == 1) {
                    subState = 10;
                    return;
                }
                break;
            case 99:  // dying
                if (stateTimer <= 0) {
                    // Variants 9, 13 and 98 are reset instead of being disabled; only 13 and 98
                    // are also released.
                    if (variant != 9 && variant != 13 && variant != 98) {
                        mode = 32;
                        alive = false;
                        animator.playing = false;
                        return;
                    }
                    reset(-1, -1);
                    if (variant == 13 || variant == 98) {
                        WormController.releaseEnemy(wormIndex);
                    }
                }
                break;
            case 100:  // dying, also removes a following worm in sub-state 13
                if (stateTimer <= 0) {
                    setAnimIfChanged(3);
                    alive = false;
                    WormController.releaseEnemy(wormIndex);
                    // Precondition: a variant 15 worm must not be the last entry of
                    // WormController.enemies, since index wormIndex + 1 is read.
                    if (variant == 15 && WormController.enemies[wormIndex + 1].subState == 13) {
                        WormController.enemies[wormIndex + 1].mode = 32;
                        WormController.enemies[wormIndex + 1].alive = false;
                        WormController.enemies[wormIndex + 1].animator.playing = false;
                        WormController.releaseEnemy(wormIndex + 1);
                    }
                }
                break;
        }
    }

    /**
     * While the worm reaches into the screen, asks the entity manager to fire a shot for it; when one is fired,
     * starts the attack animation and sets fireCooldown.
     */
    private void tryFire() {
        if (rightEdge() > Level2.cameraX && EntityManager.fireFromWorm(this)) {
            stateTimer = 3;
            setAnimIfChanged(1);
            int missingWidth = 0;
            // Counts 601 - screenWidth when screenWidth is at most 600, else 0. Width 240 gives
            // 361, extraDelay 25 and cooldown 50; width 600 gives 1, extraDelay 0 and cooldown 25.
            for (int i = 600; i >= GameCore.screenWidth; i--) {
                missingWidth += 1;
            }
            int extraDelay = missingWidth / 14;
            if (subState == 12) {
                fireCooldown = savedDelay;
                shotsLeft--;
                return;
            }
            fireCooldown = extraDelay + 25;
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
        // Only a finished move advances along the Level2.nextCell chain; -1 ends the walk and
        // returns to a resting sub-state.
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
            // At the end of the cell chain, variants 9 and 98 destroy themselves.
            if (variant == 9 || variant == 98) {
                takeDamage(999);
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
        if (variant == 9 || variant == 98) {
            subState = 10;
        } else {
            subState = 6;
        }
        // 0x240000 is 36 px per update in 16.16, and 50 percent gives 18 px. A speedPct above 910
        // overflows the int product.
        int speed = ((speedPct) < 0) ? 0x240000 : (speedPct * 0x240000 / 100);
        // About 1.9 px per update to the right; variants 9 and 98 get 0, so they move only
        // vertically.
        int forward = 0x1e7e7;
        if (variant == 9 || variant == 98) {
            forward = 0;
        }
        // Being within 3 px of the cell row counts as arrived: motion stops and moveResult 2 lets
        // the caller take the next cell.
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
     * Steers the mover toward the target by turning `heading` in 5 degree steps and
     * sets the velocity from the sine table once the angle is 180 or more.
     */
    private static void steerToward(Actor mover, Actor target, int step, int speed) {
        // The shift binds after the addition, so the aim point is the target's x plus 20/19 of its
        // sprite width, converted back to 16.16.
        long dx = ((target.posX >> 16) + 20 * target.animator.getWidth() / 19 << 16) - mover.posX;
        long dy = target.posY - mover.posY;
        // Keeps the division below defined when the mover and the aim point share an x.
        if (dx == 0L) {
            dx = 1L;
        }
        // projected is the vertical velocity that keeps the current horizontal velocity on the
        // line to the aim point; heading turns 5 degrees toward it. The step and speed arguments
        // are not read.
        long projected = dy * mover.velX / dx;
        long currentVelY = mover.velY;
        if (dx > 0L) {
            if (projected > currentVelY) {
                mover.heading += 5;
            } else {
                mover.heading -= 5;
            }
        } else if (projected < currentVelY) {
            mover.heading += 5;
        } else {
            mover.heading -= 5;
        }
        // Wraps heading into 0..360; 360 itself is kept and reads table index 36.
        mover.heading = mover.heading > 360 ? mover.heading - 360 : mover.heading < 0 ? mover.heading + 360 : mover.heading;
        // Below 180 the previous velocity stays unchanged.
        if (mover.heading >= 180) {
            // sinTable holds the sine in 10 degree steps scaled by 10000, so heading / 10 reads
            // the sine and (450 - heading) / 10 reads the cosine. The factor 25 * 36 / 10000 / 100
            // caps speed at 9 px per update in 16.16. Heading 270 gives velX = -9 << 16 (left) and
            // velY near 0.
            mover.setVelocity((sinTable[mover.heading / 10] * 25 * 36 / 10000 << 16) / 100, (-1 * sinTable[(450 - mover.heading) / 10] * 25 * 36 / 10000 << 16) / 100);
        }

    }

    /**
     * Queries the tile map for collision and applies 999 damage on contact.
     */
    public final boolean tryMove() {
        // Any tile overlapping the worm's bounds kills it; the result is always false.
        if (Level2.tileMap.findTile(leftEdge(), topEdge(), rightEdge(), bottomEdge(), false, 983040) != 0) {
            takeDamage(999);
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
        // act decrements before testing, so the timer equals 1 after countdown updates and 7 after
        // countdown - 6. The tests check equality, so a countdown of 0, or below 6 in sub-state
        // 15, never matches.
        triggerTimer = countdown + 1;
        savedDelay = shotDelay;
        shotsLeft = shots;
    }

    /**
     * {@inheritDoc}
     * Applies damage and starts dying when no health is left.
     * No damage is shown for frames 9, 98, 13 and 7.
     */
    public final boolean takeDamage(int damage) {
        // Zero damage and hits on a dead worm do nothing and return false.
        if (damage == 0) {
            return false;
        }
        if (health <= 0) {
            return false;
        }
        if (variant != 9 && variant != 98 && variant != 13 && variant != 7) {
            showDamage(damage);
        }
        health -= damage;
        if (health <= 0) {
            // Pinning health at -1 makes later calls return at the health check, so the death
            // steps run once.
            health = -1;
            if (variant == 11 || variant == 15) {
                subState = 100;
            } else {
                subState = 99;
            }
            if (variant == 9 || variant == 98) {
                // Dying lasts 40 updates for variants 9 and 98, otherwise 9.
                stateTimer = 40;
            } else {
                stateTimer = 9;
            }
            setAnimIfChanged(2);
            GameEngine.vibrateIfEnabled(100);
            // Variants 9 and 98 are not counted in levelStats[1], and variants 11 and 15 are not
            // passed to EntityManager.activate.
            if (variant != 9 && variant != 98) {
                GameEngine.levelStats[1]++;
            }
            if (variant != 11 && variant != 15) {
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
        if (subState == 99 || subState == 100 || variant == 9 || variant == 98 || variant == 13 || variant == 7) {
            return;
        }
        // Resets the clip to the whole screen before the bar is drawn.
        renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        int barX = (this.posX >> 16) - x;
        int barY = (this.posY >> 16) - y;
        // Centers the 36 px bar on the worm's x.
        barX -= 18;
        if (variant != 11 && variant != 15) {
            barY -= animator.getHeight();
        } else {
            barY -= animator.getHeight() >> 1;
        }
        int barWidth = scaledHealth(34);
        renderer.setColor(0);
        renderer.fillRect(barX, barY, 36, 5);
        // The thresholds use integer shifts: with maxHealth 100, health 25 is red, 50 yellow and
        // 51 green.
        if (health <= (maxHealth >> 2)) {
            renderer.setColor(16711680);
        } else if (health <= (maxHealth >> 1)) {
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
