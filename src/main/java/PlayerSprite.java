/**
 * Runs the player character one frame at a time. tick reads the input bit mask and steps a state
 * machine keyed on subState. It then checks the proposed position against every on-screen entity,
 * switching on that entity's mode, and calls resolveMovement to clip against tile flags and level
 * borders before committing position and velocity. Timers, the pending animation and the proposed
 * position live in fields shared by tick, resolveMovement and the helpers, so a helper that sets
 * subState, stateTimer or nextAnim shapes the rest of the current tick and the next one. One
 * static companion Car, created in start and dropped in release, is updated first in every tick;
 * it is held, thrown or recalled through animator.maskIndex and its timer. Grabbing an enemy
 * starts a timed key-prompt loop run by grab, nextPrompt and state 15. Damage and death go through
 * takeDamage, applyFallDamage and die.
 */
public final class PlayerSprite extends Actor
{
    // Positions and speeds are 16.16 fixed point; tiles are 36 pixels.
    // Input bits: 2 action, 4 left, 8 right, 0x10 up, 0x20 down.
    public static Car companion;
    /**
     * Set by start, and every tile query in this class reads it, so start must run before the
     * first tick.
     */
    private static TileMap map;
    /**
     * Set true at the start of each live tick. States clear it to freeze the current frame. When
     * it is still true at the end of tick, a changed nextAnim is applied and advanced.
     */
    private boolean updateAnim;
    /**
     * Id passed to useLever. A negative id selects animation 27 and stops state 17 from calling
     * Level2.startEvent. finishLever sets it back to -1.
     */
    private short leverId;
    /**
     * Keys captured when action is pressed in state 17. finishLever reads them to choose the exit
     * animation and state, then clears them to 0.
     */
    private int leverInput;
    /**
     * Pixel Y where the current fall began. applyFallDamage measures the drop from here.
     * startFalling and a stomp set it; resolveMovement sets it to -3600 at the level bottom so
     * that fall gets the top damage value.
     */
    private int fallStartY;
    /**
     * Slow-down applied to moveX in state 10, but only on ticks with no keys held. startFalling
     * sets it to 147456 (2.25 px). A fall that follows a rise in state 9 clears it, so that fall
     * keeps its horizontal speed.
     */
    private int airDrag;
    /**
     * Enemy held during state 15. State 15 and nextPrompt call into it directly, so it must be
     * set, as grab does, whenever subState is 15. It goes back to null when a final hit releases
     * the grab.
     */
    public EnemyActor grabbed;
    /**
     * Entity id looked up with getEntityById when positive. In the prompt loop it makes row 3 of
     * promptKeySets and animation 38 available. The state 15 resolution step sets it back to -1.
     */
    public int pinnedId;
    /**
     * Like pinnedId, but for an enemy in subState 16. It selects animation 12 and a strike or hit
     * on that enemy. The prompt resolution step sets it back to -1.
     */
    public int downedId;
    /**
     * Key the player must press in state 15. grab sets it to -1 so no input can match until
     * nextPrompt picks a real key.
     */
    private int promptKey;
    /**
     * Fixed-point X the player stood at before the state 14 takedown moved it halfway to the
     * victim. The player is put back here when that state ends.
     */
    private int returnX;
    /**
     * Candidate key rows for nextPrompt: row 0 for a normal grab, row 2 for a weak enemy, row 3
     * for a pinned or downed one. Row 1 is never chosen by the shown code. Eight of row 0's ten
     * entries are action (2), so action is asked for most often.
     */
    private static int[][] promptKeySets;
    /**
     * Animations picked at random after a correct action press in state 15. Animation 34 appears
     * twice, so it comes up twice as often as 35 or 37.
     */
    private static int[][] tauntAnims;
    /**
     * linkId of the block the player may push, or -1 for none. The side-collision code sets it
     * when the player walks into a stationary mode 7 entity on the same row. handleAction uses it
     * to enter state 13.
     */
    public int pushTargetId;
    /**
     * Pixel offset from the player to the pushed block, fixed when the push starts. At the end of
     * each state 13 tick the block is placed at the player's pixel X plus this offset.
     */
    private int pushOffset;
    /**
     * Width of the pushed block when the block is on the left, else 0. It widens the left side of
     * the player's box in touches and in the wall and border checks, so the block is treated as
     * part of the body.
     */
    private int leftExtend;
    /**
     * Right-side counterpart of leftExtend, set when the pushed block is to the player's right.
     */
    private int rightExtend;
    /**
     * Proposed fixed-point X for this tick. The collision cases and resolveMovement rewrite it
     * before tick copies it into posX.
     */
    private int nextX;
    /**
     * Proposed fixed-point Y, handled the same way as nextX.
     */
    private int nextY;
    /**
     * Animation to show. The state machine writes it, and the end of tick or refreshAnimation
     * applies it to the animator.
     */
    private int nextAnim;
    /**
     * moveY as physics began. resolveMovement only looks for ground underfoot when this was 0, so
     * a rising or falling body is not re-grounded by that check.
     */
    private int startMoveY;
    /**
     * Target fixed-point X for snapping to a ladder, tile or lever over a few ticks. During a
     * launch it instead holds the horizontal speed that state 8 restores.
     */
    private int savedX;
    /**
     * Vertical launch speed restored by state 8 (and applied at once on a fast launch).
     */
    private int savedMoveY;
    /**
     * subState at the start of physics. resolveMovement uses it to pick a narrower ground mask
     * after states 9 and 10.
     */
    private int prevState;
    /**
     * Reset to 0 every physics tick. It is -1 while riding a rising platform and 1 after being
     * struck from below by a platform. resolveMovement kills the player if a tile then pins the
     * head (-1) or the feet land on a floor tile (1).
     */
    private int crushDir;
    /**
     * Damage for each tile row fallen beyond six. It doubles per row and the last entry caps
     * longer falls.
     */
    private static int[] fallDamage;
    static
    {
        // Row 3 holds only 4. nextPrompt turns a 4 into 8 when the enemy is on the left, so that
        // key always points away from the enemy.
        PlayerSprite.promptKeySets = new int[][] { { 2, 2, 2, 2, 2, 2, 2, 2, 8, 16 }, { 8, 16 }, { 2, 2, 32 }, { 4 } };
        PlayerSprite.tauntAnims = new int[][] { { 35, 34, 37, 34 } };
        PlayerSprite.fallDamage = new int[] { 15, 30, 60, 120, 240 };
    }
    
    /**
     * -1 means no push target; releasePush and handleAction test against it.
     */
    public PlayerSprite() {
        this.pushTargetId = -1;
    }
    
    @Override
    public final void start(final int subType, final TileMap map) {
        this.active = true;
        PlayerSprite.map = map;
        this.stateTimer = -1;
        this.blocked = false;
        // The companion is built and snapshotted only once. Later spawns reuse it and only mark it
        // held again.
        if (PlayerSprite.companion == null) {
            (PlayerSprite.companion = new Car((short) 2)).resetAnimator();
            PlayerSprite.companion.saveState(0);
        }
        this.animator.playing = true;
        // Marks the companion as held (nonzero maskIndex) and puts its timer at -1.
        this.holdCompanion();
        if (this.maxHealth > 0) {
            this.health = this.maxHealth;
        }
        else {
            this.health = 100;
        }
        // Doubled before being copied into maxHealth, so both current and maximum health reflect
        // the bonus.
        if (GameCore.getAudioFlag(4) == 0) {
            this.health <<= 1;
        }
        this.maxHealth = this.health;
        this.onScreen = true;
        // Called last so the saved snapshot includes the health just computed.
        super.saveState(0);
    }
    
    /**
     * Starts a timed action in state 0, which hands back to state 2 once stateTimer drops below 0.
     * Only the listed animations get a timer; others keep the current one. Because tick decrements
     * stateTimer before the switch, animation 2 (timer 2) stays for two ticks and gives way on the
     * third, when the timer reads -1. It also clears blocked and resets subState to 0.
     */
    private void setAnimation(final int anim) {
        this.blocked = false;
        this.nextAnim = anim;
        this.subState = 0;
        switch (anim) {
            case 2: {
                this.stateTimer = 2;
                return;
            }
            case 8: {
                this.stateTimer = 6;
                return;
            }
            case 11: {
                this.stateTimer = 3;
                return;
            }
            case 18: {
                this.stateTimer = 5;
                return;
            }
            case 21: {
                this.stateTimer = 1;
                return;
            }
            case 22: {
                this.stateTimer = 1;
                return;
            }
            case 23: {
                this.stateTimer = 4;
                return;
            }
            case 28: {
                this.stateTimer = 5;
                return;
            }
            case 33: {
                this.stateTimer = 6;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Starts an upward launch. Above 3.6 px per tick of horizontal speed the launch is fixed at
     * 13.5 px sideways and 15 px up. stateTimer is set to 0 and then tested, so the state 8 pause
     * is skipped and state 9 starts at once with those speeds. Slower, the current moveX and a 20
     * px upward speed are stored, velocity is zeroed, and state 8 waits three ticks with animation
     * 13 before applying them.
     */
    private void enterSlide() {
        // Strictly above 3.6 px, so moveX is nonzero here and one of the two launch directions
        // below is always taken.
        if (Math.abs(this.moveX) > 235929) {
            if (this.moveX > 0) {
                this.moveX = 884736;
                this.moveY = -983040;
            }
            else if (this.moveX < 0) {
                this.moveX = -884736;
                this.moveY = -983040;
            }
            this.savedX = this.moveX;
            this.savedMoveY = this.moveY;
            this.moveY = 0;
            this.stateTimer = 0;
            this.subState = 8;
            this.nextAnim = 9;
            // stateTimer was set to 0 just above, so this branch always runs and the fast launch
            // never waits in state 8.
            if (this.stateTimer <= 0) {
                this.subState = 9;
                this.moveX = this.savedX;
                this.moveY = this.savedMoveY;
                return;
            }
        }
        else {
            this.savedX = this.moveX;
            this.savedMoveY = -1310720;
            this.nextAnim = 13;
            this.stateTimer = 3;
            this.subState = 8;
            this.moveX = 0;
            this.moveY = 0;
        }
    }
    
    @Override
    public final void tick(int keys) {
        // Updated before anything else so throw, recall and overlap checks later in this tick see
        // the companion's current state.
        PlayerSprite.companion.update(this);
        this.syncToLeader();
        // While dead, only state 16 moves. A body with downward speed falls 2.5 px more per tick
        // until it meets a 983040 tile, a mode 7 or 8 entity or the level bottom. Landing calls
        // die. With no downward speed, stateTimer counts down and GameScreen.onPlayerDeath runs
        // when it reaches 0.
        if (!this.alive) {
            if (this.subState == 16) {
                this.moveY = this.velY;
                if (this.moveY > 0) {
                    if (PlayerSprite.map.getTileFlags(this.posX >> 16, (this.posY >> 16) + (this.moveY >> 16), 983040) != 0) {
                        // Snaps the feet to the top of the tile row hit. Example: feet at 100 px
                        // with 10 px of fall gives 110, then 110 / 36 * 36 = 108.
                        this.nextY = ((this.posY >> 16) + (this.moveY >> 16)) / 36 * 36 << 16;
                        this.posY = this.nextY;
                        this.die();
                    }
                    else if (this.topEdge() >= Level2.bottom()) {
                        this.setVelocity(0, 0);
                    }
                    else {
                        boolean landed;
                        // Labeled block that sets landed to true when a mode 7 or 8 entity lies
                        // under the probe point, and to false otherwise.
                        landedOnPlatform: {
                            if (this.moveY > 0) {
                                final int probeY = this.posY + this.moveY >> 16;
                                for (int i = 0; i < EntityManager.allCount; i++) {
                                    final Actor other;
                                    if ((other = EntityManager.getEntity(i)).onScreen && (other.mode == 8 || other.mode == 7)) {
                                        if (this.touches(other, this.posX >> 16, probeY)) {
                                            this.moveY = 0;
                                            // Places the body at Actor.pixelOffset(other, 0), the
                                            // same Y used when a live player lands on these modes.
                                            this.nextY = Actor.pixelOffset(other, 0);
                                            this.posY = this.nextY;
                                            landed = true;
                                            break landedOnPlatform;
                                        }
                                    }
                                }
                            }
                            landed = false;
                        }
                        if (landed) {
                            this.die();
                        }
                        else {
                            this.posY += this.moveY;
                            // Gravity of 2.5 px per tick while the body keeps falling.
                            this.moveY += 163840;
                        }
                    }
                    this.setVelocity(this.velX, this.moveY);
                }
                else if (--this.stateTimer == 0) {
                    // Drops any platform link before the death screen is triggered.
                    this.pathIndex = -1;
                    GameScreen.onPlayerDeath();
                }
            }
            this.animator.advance();
            return;
        }
        // Counts down once per live tick. States compare it against thresholds, and a negative
        // value means the current timed phase has run out.
        this.stateTimer--;
        this.updateAnim = true;
        // Working copies of velocity. They are committed with setVelocity only when physics runs.
        this.moveX = this.velX;
        this.moveY = this.velY;
        // Starts from the animation already playing, so states only write nextAnim when they want
        // a change.
        this.nextAnim = this.animator.getAnimIndex();
        // While inactive, input comes from GameScreen.scriptKeys, so scripted moves drive the same
        // state machine as the player.
        if (!this.active) {
            keys = GameScreen.scriptKeys;
        }
        // Cleared on paths of states 1, 7, 14, 16, 17 and 21 that place the player directly. That
        // skips entity collisions and resolveMovement for the tick.
        boolean applyPhysics = true;
        // A labeled break out of this block skips the shared standing-input code after the switch.
        // A plain break, used by states 0 and 2, falls through to it.
        stateMachine: {
            switch (subState) {
                // Timed action state entered through setAnimation. Once the timer is below 0 it
                // becomes idle state 2, and animations 21 and 22 revert to 0. Horizontal speed
                // bleeds off by 3.6 px per tick, or 6 px during animation 8. Example: 10 px
                // becomes 6.4, then 2.8, then 0.
                case 0: {
                    if (stateTimer <= -1) {
                        subState = 2;
                        if (nextAnim == 22) {
                            nextAnim = 0;
                        }
                        if (nextAnim == 21) {
                            nextAnim = 0;
                        }
                        if (nextAnim == 21) {
                            nextAnim = 0;
                        }
                    }
                    int friction = 235929;
                    if (nextAnim == 8) {
                        friction = 393216;
                    }
                    // The throw happens on the tick the timer reads 3 during animation 18.
                    // Clearing maskIndex first marks the companion as no longer held and stops a
                    // second launch on later ticks.
                    if (nextAnim == 18 && animator.maskIndex != 0 && stateTimer == 3) {
                        animator.maskIndex = 0;
                        PlayerSprite.companion.launch(posX >> 16, centerY(), animator.mirror);
                    }
                    if (moveX > 0) {
                        moveX -= friction;
                        if (moveX < 0) {
                            moveX = 0;
                        }
                        break;
                    }
                    if (moveX < 0) {
                        moveX += friction;
                        if (moveX > 0) {
                            moveX = 0;
                        }
                    }
                    break;
                }
                // Path-following state. It acts only when moveResult is 1. moveResult is tested
                // again after snapToTarget, so the chaining to Level2.nextCell and the release of
                // the script held on lastCell depend on the value that call leaves.
                case 1: {
                    if (moveResult == 1) {
                        snapToTarget();
                        final short destination;
                        if (moveResult == 2 && (destination = Level2.nextCell(targetCell)) != -1) {
                            moveTo(destination, targetSpeed);
                        }
                        if (moveResult == 2 && lastCell >= 0) {
                            Level2.holdScript(false, lastCell);
                            lastCell = -1;
                        }
                        advance();
                        refreshAnimation();
                    }
                    applyPhysics = false;
                    break stateMachine;
                }
                // Idle. All handling is in the shared standing-input code after the switch.
                case 2: {
                    break;
                }
                // Walking state. A direction against the current facing brakes by 6 px per tick
                // and goes idle at 0. It also drops the up bit so the turn cannot launch. A
                // direction with the facing accelerates by 3.6 px up to 18 px and then switches to
                // running state 4. From the 3.6 px start set by the standing code, five more ticks
                // reach 17.99 px and the sixth hits the cap.
                case 3: {
                    if (!handleAction(keys)) {
                        if ((keys & 4) != 0 && (keys & 8) == 0) {
                            if (animator.mirror == 0) {
                                moveX -= 393216;
                                if (moveX <= 0) {
                                    moveX = 0;
                                    nextAnim = 0;
                                    subState = 2;
                                }
                                keys &= ~0x10;
                            }
                            else {
                                moveX -= 235929;
                                if (moveX < -1179648) {
                                    moveX = -1179648;
                                    nextAnim = 6;
                                    subState = 4;
                                }
                            }
                        }
                        if ((keys & 4) == 0 && (keys & 8) != 0) {
                            if (animator.mirror == 1) {
                                moveX += 393216;
                                if (moveX >= 0) {
                                    moveX = 0;
                                    nextAnim = 0;
                                    subState = 2;
                                }
                                keys &= ~0x10;
                            }
                            else {
                                moveX += 235929;
                                if (moveX > 1179648) {
                                    moveX = 1179648;
                                    nextAnim = 6;
                                    subState = 4;
                                }
                            }
                        }
                        if ((keys & 0x10) != 0 && (keys & 0x20) == 0) {
                            // Up together with a direction, or up where grabLadder finds no ladder
                            // above, starts a launch. Up alone next to a ladder enters ladder
                            // state 11 instead.
                            if ((keys & 4) != 0 || (keys & 8) != 0 || !grabLadder(true)) {
                                enterSlide();
                            }
                        }
                        else if ((keys & 4) == 0 && (keys & 8) == 0) {
                            if (moveX > 0) {
                                if (stateTimer >= 0) {
                                    moveX += 235929;
                                    if (moveX > 1179648) {
                                        moveX = 1179648;
                                        subState = 4;
                                        subState = 6;
                                    }
                                }
                                else {
                                    moveX -= 235929;
                                    if (moveX < 0) {
                                        moveX = 0;
                                    }
                                }
                            }
                            else if (moveX < 0) {
                                if (stateTimer >= 0) {
                                    moveX -= 235929;
                                    if (moveX < -1179648) {
                                        moveX = -1179648;
                                        subState = 4;
                                        subState = 6;
                                    }
                                }
                                else {
                                    moveX += 235929;
                                    if (moveX > 0) {
                                        moveX = 0;
                                    }
                                }
                            }
                            if (moveX == 0) {
                                nextAnim = 0;
                                subState = 2;
                            }
                            // Down alone tries to grab a ladder below. On failure the player keeps
                            // walking.
                            if ((keys & 0x10) == 0 && (keys & 0x20) != 0) {
                                grabLadder(false);
                            }
                        }
                    }
                    break stateMachine;
                }
                // Running state at up to 18 px per tick. A direction against the facing flips it
                // and starts the braking animation 8 through setAnimation, which moves to state 0
                // with 6 px friction for six ticks. Released keys coast with animation 7 and go
                // idle when speed reaches 0.
                case 4: {
                    if (!handleAction(keys)) {
                        if ((keys & 4) != 0 && (keys & 8) == 0) {
                            if (animator.mirror == 0) {
                                moveX -= 393216;
                                animator.mirror = 1;
                                setAnimation(8);
                                keys &= ~0x10;
                            }
                            else {
                                moveX -= 235929;
                                if (moveX < -1179648) {
                                    moveX = -1179648;
                                    nextAnim = 6;
                                }
                            }
                        }
                        if ((keys & 4) == 0 && (keys & 8) != 0) {
                            if (animator.mirror == 1) {
                                moveX += 393216;
                                animator.mirror = 0;
                                setAnimation(8);
                                keys &= ~0x10;
                            }
                            else {
                                moveX += 235929;
                                if (moveX > 1179648) {
                                    moveX = 1179648;
                                    nextAnim = 6;
                                }
                            }
                        }
                        if ((keys & 0x10) != 0 && (keys & 0x20) == 0) {
                            if ((keys & 4) != 0 || (keys & 8) != 0 || !grabLadder(true)) {
                                enterSlide();
                            }
                        }
                        else if ((keys & 4) == 0 && (keys & 8) == 0) {
                            if (moveX > 0) {
                                moveX -= 235929;
                                if (moveX < 0) {
                                    moveX = 0;
                                }
                                nextAnim = 7;
                            }
                            else if (moveX < 0) {
                                moveX += 235929;
                                if (moveX > 0) {
                                    moveX = 0;
                                }
                                nextAnim = 7;
                            }
                            else {
                                subState = 2;
                                nextAnim = 0;
                            }
                            if ((keys & 0x10) == 0 && (keys & 0x20) != 0) {
                                grabLadder(false);
                            }
                        }
                    }
                    break stateMachine;
                }
                // Entered from state 6 by pressing down alone with no ladder. The action bit is
                // ignored here. A direction moves 2.4 px per tick and keeps the animation
                // advancing for four ticks, so the frames freeze shortly after input stops.
                // GameEngine.shakeTime grows by one every tick spent in this state.
                case 5: {
                    GameEngine.shakeTime++;
                    final int moveKeys = keys & ~2;
                    if (stateTimer >= 0) {
                        updateAnim = true;
                    }
                    else {
                        updateAnim = false;
                    }
                    if ((moveKeys & 4) != 0 && (moveKeys & 8) == 0) {
                        moveX = -157286;
                        stateTimer = 4;
                        updateAnim = true;
                    }
                    if ((moveKeys & 4) == 0 && (moveKeys & 8) != 0) {
                        moveX = 157286;
                        stateTimer = 4;
                        updateAnim = true;
                    }
                    // Up alone checks a box 36 px wide and 71 px tall above the feet for 983040
                    // tiles. If it is clear the player moves to state 6 with animation 44;
                    // otherwise it only stops once the move timer has run out.
                    if (moveKeys == 16) {
                        if (PlayerSprite.map.findTile((posX >> 16) - 18, (posY >> 16) - 72 + 1, (posX >> 16) + 18, (posY >> 16) - 1, true, 983040) == 0) {
                            stateTimer = 4;
                            subState = 6;
                            forceAnim(44);
                            GameEngine.resetKeyState();
                        }
                        else if (stateTimer < 0) {
                            moveX = 0;
                        }
                    }
                    if ((moveKeys == 0 || moveKeys == 32) && stateTimer < 0) {
                        moveX = 0;
                    }
                    if (updateAnim) {
                        updateAnim = false;
                        animator.advance();
                    }
                    break stateMachine;
                }
                // Standing state. A direction matching the facing starts walking at 3.6 px in
                // state 3 with the two-tick start timer. A direction against it only turns, with a
                // one-tick timer. Down alone with no ladder below enters state 5. No keys after
                // the timer runs out selects animation 1.
                case 6: {
                    if (!handleAction(keys)) {
                        if ((keys & 4) != 0 && (keys & 8) == 0) {
                            if (animator.mirror == 1) {
                                moveX = -235929;
                                subState = 3;
                                nextAnim = 5;
                                stateTimer = 2;
                            }
                            else {
                                animator.mirror = 1;
                                stateTimer = 1;
                            }
                        }
                        if ((keys & 4) == 0 && (keys & 8) != 0) {
                            if (animator.mirror == 0) {
                                moveX = 235929;
                                subState = 3;
                                nextAnim = 5;
                                stateTimer = 2;
                            }
                            else {
                                animator.mirror = 0;
                                stateTimer = 1;
                            }
                        }
                        // Up alone with no ladder above goes idle. The next check starts a launch
                        // when a direction is held as well.
                        if ((keys & 0x10) != 0 && (keys & 0x20) == 0 && !grabLadder(true)) {
                            subState = 2;
                            nextAnim = 0;
                            moveX = 0;
                        }
                        if ((keys & 0x10) != 0 && (keys & 4) != 0 || (keys & 0x10) != 0 && (keys & 8) != 0) {
                            enterSlide();
                        }
                        // Only an exact down press enters state 5. forceAnim shows animation 43 at
                        // once, and updateAnim is cleared so the end of tick does not advance it
                        // again.
                        if (keys == 32 && !grabLadder(false)) {
                            stateTimer = 4;
                            subState = 5;
                            nextAnim = 43;
                            forceAnim(nextAnim);
                            updateAnim = false;
                            moveX = 0;
                            moveY = 0;
                            GameEngine.resetKeyState();
                        }
                        if (keys == 0 && stateTimer < 0) {
                            nextAnim = 1;
                            moveX = 0;
                        }
                    }
                    break stateMachine;
                }
                // Entered from handleAction on a 1048576 tile. While the timer counts down from 5
                // the player moves a fifth of the distance to savedX each tick and snaps there at
                // 0. Example: 30 px away gives 6 px steps. After that GameEngine.score rises every
                // tick, left and right only turn, and action either starts a takedown or plays
                // animation 28 through setAnimation.
                case 7: {
                    if (stateTimer >= 0) {
                        if (stateTimer == 0) {
                            posX = savedX;
                            moveX = 0;
                        }
                        break stateMachine;
                    }
                    GameEngine.score++;
                    if (keys == 2) {
                        final Actor victim;
                        // A victim already in subState 17 is being taken down, so it cannot be
                        // picked twice.
                        if ((victim = EntityManager.findCollidingEntity(this, 32)) != null && victim.subState != 17) {
                            subState = 14;
                            nextAnim = 29;
                            returnX = posX;
                            // Moves halfway to the victim, stores the victim as leader, and holds
                            // it in subState 17 for 25 ticks. The victim's timer outlasts the
                            // player's 15-tick takedown.
                            posX = (posX + victim.posX) / 2;
                            stateTimer = 15;
                            leader = victim;
                            leader.subState = 17;
                            leader.stateTimer = 25;
                            break stateMachine;
                        }
                        setAnimation(28);
                        GameEngine.resetKeyState();
                    }
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        animator.mirror = 1;
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        animator.mirror = 0;
                    }
                    refreshAnimation();
                    applyPhysics = false;
                    break stateMachine;
                }
                // Launch wind-up. Velocity stays zero until the timer drops below 0, then the
                // stored speeds are applied and state 9 begins. With the slow launch timer of 3,
                // that happens on the fourth tick.
                case 8: {
                    if (stateTimer < 0) {
                        subState = 9;
                        moveX = savedX;
                        moveY = savedMoveY;
                    }
                    break stateMachine;
                }
                // Rising state. A direction with the facing adds 0.6 px per tick up to 18 px. A
                // direction against it brakes by 0.45 px and only turns once speed is exactly 0.
                // Gravity adds 2.5 px per tick. At the top the state becomes a fall with no air
                // drag. Example: the slow launch of -20 px rises for eight ticks before moveY
                // reaches 0.
                case 9: {
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        if (animator.mirror == 1) {
                            moveX -= 39321;
                            if (moveX < -1179648) {
                                moveX = -1179648;
                            }
                        }
                        else if (moveX == 0) {
                            animator.mirror = 1;
                        }
                        else {
                            moveX -= 29491;
                            if (moveX < 0) {
                                moveX = 0;
                            }
                        }
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        if (animator.mirror == 0) {
                            moveX += 39321;
                            if (moveX > 1179648) {
                                moveX = 1179648;
                            }
                        }
                        else if (moveX == 0) {
                            animator.mirror = 0;
                        }
                        else {
                            moveX += 29491;
                            if (moveX > 0) {
                                moveX = 0;
                            }
                        }
                    }
                    moveY += 163840;
                    // Switches between animation 9 above 9 px sideways and 13 at 3.6 px or less.
                    // The gap between the two limits stops it flickering near one value.
                    if (nextAnim == 13 && Math.abs(moveX) > 589824) {
                        changeAnim(9);
                        nextAnim = 9;
                    }
                    else if (nextAnim == 9 && Math.abs(moveX) <= 235929) {
                        changeAnim(13);
                        nextAnim = 13;
                    }
                    // Horizontal speed of 7.2 px or more picks fall animation 10, otherwise 14.
                    if (moveY >= 0) {
                        startFalling();
                        airDrag = 0;
                        if (Math.abs(moveX) >= 471858) {
                            nextAnim = 10;
                        }
                        else {
                            nextAnim = 14;
                        }
                    }
                    break stateMachine;
                }
                // Falling state. Air control matches state 9, except braking against the facing is
                // 2.25 px per tick. Gravity is capped at 35 px per tick, one pixel less than a
                // tile. airDrag only applies when no keys at all are held.
                case 10: {
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        if (animator.mirror == 1) {
                            moveX -= 39321;
                            if (moveX < -1179648) {
                                moveX = -1179648;
                            }
                        }
                        else if (moveX == 0) {
                            animator.mirror = 1;
                        }
                        else {
                            moveX -= 147456;
                            if (moveX < 0) {
                                moveX = 0;
                            }
                        }
                        if (Math.abs(moveX) > 235929) {
                            nextAnim = 10;
                        }
                        else {
                            nextAnim = 14;
                        }
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        if (animator.mirror == 0) {
                            moveX += 39321;
                            if (moveX > 1179648) {
                                moveX = 1179648;
                            }
                        }
                        else if (moveX == 0) {
                            animator.mirror = 0;
                        }
                        else {
                            moveX += 147456;
                            if (moveX > 0) {
                                moveX = 0;
                            }
                        }
                    }
                    moveY += 163840;
                    if (moveY > 2293760) {
                        moveY = 2293760;
                    }
                    if (airDrag != 0 && keys == 0) {
                        if (moveX > 0) {
                            moveX -= airDrag;
                            if (moveX < 0) {
                                moveX = 0;
                            }
                        }
                        else if (moveX < 0) {
                            moveX += airDrag;
                            if (moveX > 0) {
                                moveX = 0;
                            }
                        }
                    }
                    break stateMachine;
                }
                // Ladder state from grabLadder. While the timer counts down the player slides to
                // the ladder's centre, snapping there with animation 17 at 0. Action drops off
                // into a fall. Holding neither up nor down freezes the frame and stops movement. A
                // direction first turns the player, and a second press the same way tries to step
                // off.
                case 11: {
                    if (stateTimer >= 0) {
                        if (stateTimer == 0) {
                            posX = savedX;
                            moveX = 0;
                            nextAnim = 17;
                        }
                        break stateMachine;
                    }
                    if ((keys & 2) != 0) {
                        nextAnim = 14;
                        startFalling();
                        moveY = 163840;
                        break stateMachine;
                    }
                    if ((keys & 0x10) == 0 && (keys & 0x20) == 0) {
                        updateAnim = false;
                        moveX = 0;
                        moveY = 0;
                    }
                    // Set when the pressed direction is the one already faced: try to step off the ladder.
                    boolean stepOff = false;
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        if (animator.mirror != 1) {
                            animator.mirror = 1;
                        }
                        else {
                            stepOff = true;
                        }
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        if (animator.mirror != 0) {
                            animator.mirror = 0;
                        }
                        else {
                            stepOff = true;
                        }
                    }
                    if (stepOff) {
                        // Looks half a tile above and below the feet for the ladder flag. With no
                        // ladder above, ladder below, and down not held, the player is at the top.
                        // The feet snap to the row, e.g. 110 px becomes 108. Then setAnimation(23)
                        // returns to state 0 and clearKeys(48) drops up and down.
                        final int ladderAbove = PlayerSprite.map.getTileFlags(posX >> 16, (posY >> 16) - 18, 8388608);
                        final int ladderBelow = PlayerSprite.map.getTileFlags(posX >> 16, (posY >> 16) + 18, 8388608);
                        if (ladderAbove == 0 && ladderBelow != 0 && (keys & 0x20) == 0) {
                            posY = (posY >> 16) / 36;
                            posY = posY * 36 << 16;
                            moveY = 0;
                            setAnimation(23);
                            updateAnim = true;
                            GameEngine.clearKeys(48);
                            break stateMachine;
                        }
                        // A 983040 tile half a tile below the feet, with up not held, means the
                        // bottom of the ladder. Feet round to the nearer row boundary, e.g. 100 px
                        // gives 118 / 36 * 36 = 108.
                        if (PlayerSprite.map.getTileFlags(posX >> 16, (posY >> 16) + 18, 983040) != 0 && (keys & 0x10) == 0) {
                            posY = ((posY >> 16) + 18) / 36;
                            posY = posY * 36 << 16;
                            moveY = 0;
                            setAnimation(23);
                            updateAnim = true;
                            GameEngine.clearKeys(48);
                            break stateMachine;
                        }
                        // Stepping sideways needs the column one tile over to be free of 983040
                        // tiles at body and head height and to have one at floor height. Only an
                        // exact single left or right press qualifies.
                        boolean canStep = false;
                        final int floorY = (posY >> 16) + 18;
                        final int bodyY = floorY - 36;
                        final int headY = bodyY - 36;
                        if (stepOff && keys == 4) {
                            final int column = (posX >> 16) - 36;
                            canStep = PlayerSprite.map.getTileFlags(column, headY, 983040) == 0 && PlayerSprite.map.getTileFlags(column, bodyY, 983040) == 0
                                    && PlayerSprite.map.getTileFlags(column, floorY, 983040) != 0;
                        }
                        if (stepOff && keys == 8) {
                            final int column = (posX >> 16) + 36;
                            canStep = PlayerSprite.map.getTileFlags(column, headY, 983040) == 0 && PlayerSprite.map.getTileFlags(column, bodyY, 983040) == 0
                                    && PlayerSprite.map.getTileFlags(column, floorY, 983040) != 0;
                        }
                        if (canStep) {
                            posY = ((posY >> 16) + 18) / 36;
                            posY = posY * 36 << 16;
                            moveY = 0;
                            setAnimation(23);
                            updateAnim = true;
                            GameEngine.clearKeys(48);
                        }
                    }
                    // Climbs 4.5 px per tick, so one 36 px tile takes eight ticks.
                    if ((keys & 0x10) != 0 && (keys & 0x20) == 0) {
                        moveY = -294912;
                    }
                    if ((keys & 0x10) == 0 && (keys & 0x20) != 0) {
                        moveY = 294912;
                    }
                    break stateMachine;
                }
                // Entered from resolveMovement when the 2097152 flag is found at body top. The
                // first timed phase snaps X to savedX. After that GameEngine.coins rises every
                // tick, and left or right moves 4.5 px per tick and sets the facing.
                case 12: {
                    if (stateTimer >= 0) {
                        if (stateTimer == 0) {
                            posX = savedX;
                            moveX = 0;
                        }
                        break stateMachine;
                    }
                    GameEngine.coins++;
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        animator.mirror = 1;
                        moveX = -294912;
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        animator.mirror = 0;
                        moveX = 294912;
                    }
                    // Down alone, or action, lets go: a fall starts at 2.5 px per tick with a
                    // six-tick timer.
                    if ((keys & 0x10) == 0 && (keys & 0x20) != 0 || (keys & 2) != 0) {
                        startFalling();
                        nextAnim = 14;
                        moveY = 163840;
                        stateTimer = 6;
                    }
                    // Any held key set without up keeps this tick's movement. No keys, or up,
                    // stops the player and freezes the frame.
                    if (keys != 0 && (keys & 0x10) == 0) {
                        break stateMachine;
                    }
                    updateAnim = false;
                    moveX = 0;
                    moveY = 0;
                    break stateMachine;
                }
                // Push state from handleAction. A direction moves 3.6 px per tick, with animation
                // 21 when moving the way the player faces and 22 otherwise. Action alone or up
                // alone releases the block. Down alone releases it and goes to state 6. With no
                // keys the player stops and stays on whichever of 21 or 22 was last chosen.
                case 13: {
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        moveX = -235929;
                        if (animator.mirror == 1) {
                            nextAnim = 21;
                        }
                        else {
                            nextAnim = 22;
                        }
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        moveX = 235929;
                        if (animator.mirror == 1) {
                            nextAnim = 22;
                        }
                        else {
                            nextAnim = 21;
                        }
                    }
                    else if (keys == 2) {
                        nextAnim = 0;
                        // releasePush calls setAnimation(22) while still in state 13, which moves
                        // the player to state 0.
                        releasePush(pushTargetId);
                        GameEngine.resetKeyState();
                    }
                    if (keys == 16) {
                        nextAnim = 0;
                        releasePush(pushTargetId);
                    }
                    if (keys == 32) {
                        releasePush(pushTargetId);
                        nextAnim = 1;
                        subState = 6;
                    }
                    if (keys == 0) {
                        animator.playAnimation(nextAnim != 21 ? 22 : 21);
                        animator.advance();
                        moveX = 0;
                        moveY = 0;
                    }
                    break stateMachine;
                }
                // Takedown driven by the 15-tick timer set in state 7. At 14 the victim takes 999
                // damage, is counted in levelStats[2], is stopped, and the player moves onto its
                // X. Until 0 the victim is kept at the player's X. At 5 moveX becomes a fifth of
                // the distance back to returnX. At 0 or below the player is placed at returnX and
                // returns to state 7.
                case 14: {
                    if (stateTimer == 14) {
                        leader.takeDamage(999);
                        GameEngine.levelStats[2]++;
                        leader.setAnim(4);
                        posX = leader.posX;
                        leader.setVelocity(0, 0);
                    }
                    else if (stateTimer > 0) {
                        if (stateTimer == 5) {
                            moveX = (returnX - posX) / stateTimer;
                        }
                        leader.posX = posX;
                    }
                    else {
                        nextAnim = 25;
                        subState = 7;
                        moveX = 0;
                        posX = returnX;
                    }
                    refreshAnimation();
                    applyPhysics = false;
                    break stateMachine;
                }
                // Key-prompt loop for a grabbed enemy, timed by nextPrompt. While the timer is
                // above 6 it waits for a key. The first key pushes the timer to 6, and the press
                // is judged right or wrong. At 3 the chosen outcome is applied. Then a new prompt
                // starts: at 2 after a right press, or once the timer is negative after a wrong
                // press or a timeout.
                case 15: {
                    if (stateTimer > 6) {
                        if (keys != 0) {
                            stateTimer = 6;
                            GameScreen.setKeyPromptPlaying(false);
                            // A right key marks blocked and chooses the finishing animation.
                            // Action picks a random taunt, down picks 41, up picks 40, and a
                            // pinned or downed enemy in the expected subState picks 38 or 12.
                            // Otherwise it picks 36. A wrong key picks animation 32 and lets the
                            // enemy change pose.
                            if (promptKey == keys) {
                                blocked = true;
                                if (promptKey == 2) {
                                    final int pick = RandomUtil.randomRange(0, tauntAnims[0].length - 1);
                                    nextAnim = tauntAnims[0][pick];
                                }
                                else if (promptKey == 32) {
                                    nextAnim = 41;
                                }
                                else if (promptKey == 16) {
                                    nextAnim = 40;
                                }
                                else if (pinnedId > 0) {
                                    if (EntityManager.getEntityById(pinnedId).subState == 8) {
                                        nextAnim = 38;
                                    }
                                }
                                else if (downedId > 0) {
                                    final Actor downed;
                                    if ((downed = EntityManager.getEntityById(downedId)).subState == 16) {
                                        nextAnim = 12;
                                        downed.forceAnim(7);
                                    }
                                }
                                else {
                                    nextAnim = 36;
                                }
                            }
                            else {
                                blocked = false;
                                nextAnim = 32;
                                grabbed.chooseRandomPose();
                            }
                        }
                        break stateMachine;
                    }
                    // Reached only through the countdown. A press sets the timer to 6 after this
                    // tick's decrement, so the next tick sees 5. A timeout is therefore handled
                    // like a wrong press, and a downed enemy also starts its strike.
                    if (stateTimer == 6) {
                        blocked = false;
                        nextAnim = 32;
                        grabbed.chooseRandomPose();
                        final EnemyActor downed;
                        if (downedId > 0 && (downed = (EnemyActor) EntityManager.getEntityById(downedId)).subState == 16) {
                            downed.startStrike();
                        }
                        GameScreen.setKeyPromptPlaying(false);
                        break stateMachine;
                    }
                    // Outcome step. After a wrong press the player takes 15. If that kills, the
                    // enemy rests. If not, and the enemy is variant 4 in animation 12, the player
                    // is knocked 18 px per tick away from it into state 19. Taunts deal 20 to the
                    // enemy and end the grab only if that kills. Animations 36, 40 and 41 knock
                    // the enemy with 40 and always end the grab.
                    if (stateTimer == 3) {
                        if (nextAnim == 32) {
                            if (takeDamage(15)) {
                                grabbed.beginRest();
                            }
                            else if (grabbed.variant == 4 && grabbed.animator.getAnimIndex() == 12) {
                                if (!takeDamage(15)) {
                                    subState = 19;
                                    nextAnim = 30;
                                    forceAnim(nextAnim);
                                    stateTimer = 14;
                                }
                                if (grabbed.posX < posX) {
                                    setVelocity(1179648, 0);
                                }
                                else {
                                    setVelocity(-1179648, 0);
                                }
                                grabbed.subState = 21;
                                grabbed.stateTimer = 15;
                            }
                        }
                        else if (pinnedId > 0 && nextAnim == 38) {
                            final EnemyActor pinned;
                            if ((pinned = (EnemyActor) EntityManager.getEntityById(pinnedId)).subState == 8) {
                                pinned.onHitBy(posX, 40);
                            }
                            pinnedId = -1;
                        }
                        else if (downedId > 0 && nextAnim == 12) {
                            final EnemyActor downed;
                            if ((downed = (EnemyActor) EntityManager.getEntityById(downedId)).subState == 16) {
                                GameEngine.vibrateIfEnabled(100);
                                downed.onHitBy(posX, 40);
                            }
                            downedId = -1;
                        }
                        else if (nextAnim != 36 && nextAnim != 41 && nextAnim != 40) {
                            if (grabbed.takeDamage(20)) {
                                subState = 0;
                                grabbed = null;
                                pinnedId = -1;
                                downedId = -1;
                            }
                        }
                        else {
                            grabbed.onHitBy(posX, 40);
                            subState = 0;
                            grabbed = null;
                            pinnedId = -1;
                            downedId = -1;
                        }
                        GameEngine.resetKeyState();
                        break stateMachine;
                    }
                    // A right press chains into the next prompt three ticks after the press. A
                    // wrong press waits until the timer has gone negative.
                    if (stateTimer == 2 && blocked) {
                        nextPrompt();
                        break stateMachine;
                    }
                    if (stateTimer < 0) {
                        nextPrompt();
                    }
                    break stateMachine;
                }
                // Decelerates by 3.6 px per tick without physics and calls
                // GameScreen.onPlayerDeath on the tick the timer reads 0.
                case 16: {
                    if (stateTimer == 0) {
                        GameScreen.onPlayerDeath();
                    }
                    if (moveX < 0) {
                        moveX += 235929;
                        if (moveX > 0) {
                            moveX = 0;
                        }
                    }
                    else if (moveX > 0) {
                        moveX -= 235929;
                        if (moveX < 0) {
                            moveX = 0;
                        }
                    }
                    refreshAnimation();
                    applyPhysics = false;
                    break stateMachine;
                }
                // Lever state from useLever. The timed phase walks the player to the lever.
                // Afterwards GameEngine.score rises every tick and left or right only turns.
                // Action with a non-negative leverId records the keys for finishLever and starts
                // the Level2 event.
                case 17: {
                    if (stateTimer >= 0) {
                        if (stateTimer == 0) {
                            posX = savedX;
                            moveX = 0;
                        }
                        break stateMachine;
                    }
                    GameEngine.score++;
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        animator.mirror = 1;
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        animator.mirror = 0;
                    }
                    if ((keys & 2) != 0 && leverId >= 0) {
                        leverInput = keys;
                        Level2.startEvent(leverId);
                    }
                    refreshAnimation();
                    applyPhysics = false;
                    break stateMachine;
                }
                // Waiting beside the companion, entered through waitForCompanion. Pressing action
                // alone, or the companion no longer being alive, recalls it: it is halted, marked
                // held, and given a ten-tick timer that handleAction must see reach 0 before
                // another throw.
                case 18: {
                    if (keys == 2) {
                        PlayerSprite.companion.halt();
                        holdCompanion();
                        nextAnim = 0;
                        GameScreen.setKeyPromptPlaying(false);
                        subState = 2;
                        GameEngine.resetKeyState();
                        PlayerSprite.companion.timer = 10;
                        break stateMachine;
                    }
                    if (!PlayerSprite.companion.alive) {
                        PlayerSprite.companion.halt();
                        holdCompanion();
                        nextAnim = 0;
                        GameScreen.setKeyPromptPlaying(false);
                        subState = 2;
                        GameEngine.resetKeyState();
                        PlayerSprite.companion.timer = 10;
                        break stateMachine;
                    }
                    // Touching the companion costs 20 health and recalls it. takeDamage moves a
                    // surviving player in state 18 to the flinch in state 0, so the wait ends
                    // there as well.
                    if (Sprite2.intersects(animator, posX >> 16, posY >> 16, PlayerSprite.companion.animator,
                            PlayerSprite.companion.posX >> 16, PlayerSprite.companion.posY >> 16)) {
                        takeDamage(20);
                        GameScreen.setKeyPromptPlaying(false);
                        holdCompanion();
                        PlayerSprite.companion.halt();
                        GameEngine.resetKeyState();
                        PlayerSprite.companion.timer = 10;
                    }
                    break stateMachine;
                }
                // Knock-back state set by the prompt loop with a 14-tick timer. Speed bleeds off
                // by 3.6 px per tick. On the tick the timer reads 8, a missing ground tile (mask
                // 13565952) 9 px below the next X starts a fall. At 0 the player goes idle.
                case 19: {
                    if (moveX < 0) {
                        moveX += 235929;
                        if (moveX > 0) {
                            moveX = 0;
                        }
                    }
                    else if (moveX > 0) {
                        moveX -= 235929;
                        if (moveX < 0) {
                            moveX = 0;
                        }
                    }
                    if (stateTimer == 8) {
                        final int aheadX = posX + moveX >> 16;
                        final int belowY = (posY >> 16) + 9;
                        if (0 == PlayerSprite.map.getTileFlags(aheadX, belowY, 13565952)) {
                            startFalling();
                        }
                        break stateMachine;
                    }
                    if (stateTimer == 0) {
                        subState = 2;
                        nextAnim = 0;
                    }
                    break stateMachine;
                }
                // Behind-the-enemy prompt set up in the collision code. If the timer runs out the
                // player goes to state 0. Action pauses the animation for four ticks in state 21,
                // moves the player onto the leader, deals 999, counts levelStats[2] and shows the
                // leader's animation 5.
                case 20: {
                    if (stateTimer <= 0) {
                        nextAnim = 0;
                        subState = 0;
                        GameScreen.setKeyPromptPlaying(false);
                        break stateMachine;
                    }
                    if (keys == 2) {
                        GameScreen.setKeyPromptPlaying(false);
                        subState = 21;
                        animator.playing = false;
                        stateTimer = 4;
                        posX = leader.posX;
                        leader.takeDamage(999);
                        GameEngine.levelStats[2]++;
                        leader.forceAnim(5);
                        leader.setVelocity(0, 0);
                        GameEngine.resetKeyState();
                    }
                    break stateMachine;
                }
                // Holds the paused pose with no physics until the timer runs out, then resumes
                // animation in state 0.
                case 21: {
                    if (stateTimer <= 0) {
                        animator.playing = true;
                        nextAnim = 0;
                        subState = 0;
                    }
                    applyPhysics = false;
                    break stateMachine;
                }
                default: {
                    break stateMachine;
                }
            }
            // Standing states (0 and 2) share this input handling.
            if (!handleAction(keys)) {
                // Down alone: a ladder below is taken, otherwise the player moves to state 6 with
                // animation 1. clearKeys(32) drops the down bit.
                if ((keys & 0x10) == 0 && (keys & 0x20) != 0) {
                    if (!grabLadder(false)) {
                        subState = 6;
                        nextAnim = 1;
                        GameEngine.clearKeys(32);
                    }
                }
                else {
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        // A direction against the facing first only turns. An edge-balance pose 19
                        // or 20 is swapped for the other one, and otherwise setAnimation(2) plays
                        // a two-tick turn in state 0. A second press, with the facing already
                        // matching, starts a walk at 3.6 px in state 3, keeping braking animation
                        // 8 if it is showing.
                        if (animator.mirror != 1) {
                            animator.mirror = 1;
                            if (nextAnim == 19) {
                                nextAnim = 20;
                                forceAnim(nextAnim);
                                break stateMachine;
                            }
                            if (nextAnim == 20) {
                                nextAnim = 19;
                                forceAnim(nextAnim);
                                break stateMachine;
                            }
                            setAnimation(2);
                            break stateMachine;
                        }
                        moveX = -235929;
                        subState = 3;
                        if (nextAnim != 8) {
                            nextAnim = 5;
                        }
                        stateTimer = 2;
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        if (animator.mirror != 0) {
                            animator.mirror = 0;
                            if (nextAnim == 19) {
                                nextAnim = 20;
                                forceAnim(nextAnim);
                                break stateMachine;
                            }
                            if (nextAnim == 20) {
                                nextAnim = 19;
                                forceAnim(nextAnim);
                                break stateMachine;
                            }
                            setAnimation(2);
                            break stateMachine;
                        }
                        moveX = 235929;
                        subState = 3;
                        if (nextAnim != 8) {
                            nextAnim = 5;
                        }
                        stateTimer = 2;
                    }
                    // Up alone with no ladder above starts a launch. With a direction also held
                    // this replaces the walk just set up.
                    if ((keys & 0x10) != 0 && (keys & 0x20) == 0 && !grabLadder(true)) {
                        enterSlide();
                    }
                }
            }
        }
        // Physics and collision phase, skipped by the direct-placement states.
        if (applyPhysics) {
            nextX = posX + moveX;
            nextY = this.posY + moveY;
            startMoveY = moveY;
            prevState = subState;
            crushDir = 0;
            if (this.updateAnim) {
                refreshAnimation();
            }
            // With no vertical speed, the probe goes 1 px lower, so an entity directly underfoot
            // still counts as touching.
            int probeY = nextY >> 16;
            if (moveY == 0) {
                probeY++;
            }
            collisions:
            for (int i = 0; i < EntityManager.allCount; i++) {
                final Actor other;
                if ((other = EntityManager.getEntity(i)).onScreen && other.mode != 32 && touches(other, nextX >> 16, probeY)) {
                    switch (other.mode) {
                        // Pickups. Ones in subState 7 are destroyed with 999 damage, except in
                        // states 5 and 6, which skip them entirely and do not collect them. Others
                        // stop animating, die and become mode 32 so later scans ignore them. Both
                        // kinds pass their subState and health to GameScreen.applyPowerUp.
                        case 0: {
                            if (other.subState == 7) {
                                if (subState == 6 || subState == 5) {
                                    break;
                                }
                                other.takeDamage(999);
                            }
                            else {
                                other.animator.playing = false;
                                other.alive = false;
                                other.mode = 32;
                            }
                            GameScreen.applyPowerUp(other.subState, other.health);
                            break;
                        }
                        // Enemies. While pushing, touching one ends the push. The player is placed
                        // flush on the far side, counting the block's width. The block's pathIndex
                        // is cleared, and the push is released.
                        case 5: {
                            if (subState == 13) {
                                if (posX < other.posX) {
                                    nextX = other.leftEdge() - animator.getRight() - rightExtend << 16;
                                }
                                else if (posX > other.posX) {
                                    nextX = other.rightEdge() - animator.getLeft() + leftExtend << 16;
                                }
                                posX = nextX;
                                moveX = 0;
                                nextAnim = 0;
                                EntityManager.getEntityById(pushTargetId).pathIndex = -1;
                                releasePush(pushTargetId);
                                break;
                            }
                            // No enemy interaction in these player states, nor with an enemy in
                            // subState 15 or showing animation 15.
                            if (subState != 11 && subState != 12 && subState != 16 && subState != 15 && subState != 20
                                    && subState != 14 && subState != 5 && subState != 19 && other.subState != 15
                                    && other.animator.getAnimIndex() != 15) {
                                final int speed = Math.abs(moveX);
                                // Walking or running into an enemy from behind, on the same row
                                // within 1 px and facing the same way, starts prompt state 20. The
                                // enemy is held one tick longer than the prompt, and the player is
                                // placed flush against it.
                                if (subState == 4 || subState == 3) {
                                    if (Math.abs((posY >> 16) - (other.posY >> 16)) <= 1 && animator.mirror == other.animator.mirror
                                            && (animator.mirror == 0 && posX < other.posX || animator.mirror == 1 && posX > other.posX)) {
                                        subState = 20;
                                        GameScreen.showKeyPrompt(128);
                                        stateTimer = 15 + GameEngine.spriteKind[GameEngine.currentLevel];
                                        other.setSubState(6, stateTimer + 1);
                                        other.setAnimIfChanged(0);
                                        nextAnim = 45;
                                        moveX = 0;
                                        leader = other;
                                        if (posX < other.posX) {
                                            nextX = other.leftEdge() - animator.getRight() << 16;
                                            break;
                                        }
                                        nextX = other.rightEdge() - animator.getLeft() << 16;
                                        break;
                                    }
                                }
                                // The check uses a point 18 px below nextY. A stomp needs that
                                // point above the enemy's posY, horizontal overlap, and a fall
                                // faster than 4.5 px per tick.
                                final int feetY = (nextY >> 16) + 18;
                                stomp: {
                                    if (feetY < other.posY >> 16 && overlapsWith(nextX, other)) {
                                        if (moveY > 294912) {
                                            final int foot = limitedBound();
                                            if (foot < other.posY >> 16) {
                                                stateTimer = 6;
                                                final int enemyHeight = Math.abs(other.animator.getTop());
                                                // Stomp damage scales with how far above the enemy
                                                // the player is, as a share of the enemy's height,
                                                // capped at 100. Example: a 30 px gap on a 40 px
                                                // tall enemy gives 30 * 95 / 40 = 71. Dash damage
                                                // scales with speed: 18 px gives 2 * 15 = 30.
                                                // Variant 4 enemies take a third of each.
                                                int stompDamage = Math.min(100, ((other.posY >> 16) - limitedBound()) * 95 / enemyHeight);
                                                int dashDamage = (speed << 1) * 15 / 1179648;
                                                blocked = true;
                                                stateTimer = 6;
                                                fallStartY = posY >> 16;
                                                if (other.variant == 4) {
                                                    stompDamage /= 3;
                                                    dashDamage /= 3;
                                                }
                                                if (stompDamage > dashDamage) {
                                                    other.takeDamage(stompDamage);
                                                    // A stomp over 75 that leaves the enemy alive forces
                                                    // its animation 15 for 12 ticks.
                                                    if (other.health > 0 && stompDamage > 75) {
                                                        other.forceAnim(15);
                                                        other.stateTimer = 12;
                                                    }
                                                }
                                                else if (dashDamage > 75) {
                                                    ((EnemyActor) other).onHitBy(posX, dashDamage);
                                                }
                                                else {
                                                    other.takeDamage(dashDamage);
                                                }
                                                moveY = 0;
                                                moveX = 0;
                                                break stomp;
                                            }
                                        }
                                        // A side hit faster than 3.6 px per tick knocks the enemy
                                        // with dash damage and stops vertical motion.
                                        if (speed != 0 && speed > 235929) {
                                            int dashDamage = (speed << 1) * 15 / 1179648;
                                            blocked = true;
                                            GameEngine.resetKeyState();
                                            if (other.variant == 4) {
                                                dashDamage /= 3;
                                            }
                                            ((EnemyActor) other).onHitBy(posX, dashDamage);
                                            moveY = 0;
                                        }
                                        else if (other.waitTicks != 0 && (subState == 9 || subState == 10) && other.subState != 13
                                                && (posX < other.posX && other.waitTicks < 0 || posX > other.posX && other.waitTicks > 0)) {
                                            ((EnemyActor) other).onHitBy(posX, 20);
                                            other.waitTicks = 0;
                                            break;
                                        }
                                    }
                                }
                                // While rising in states 8 and 9, side contact with enemies is not
                                // resolved.
                                if (subState != 8 && subState != 9) {
                                    pushBack: {
                                        // When the player sits low enough against the enemy, the
                                        // enemy turns to face the player and the player is placed
                                        // flush. A grounded player on the same row within 1 px
                                        // grabs the enemy and enters state 15. Otherwise a moving
                                        // enemy starts searching for a target.
                                        if (limitedBound() + 18 > other.topEdge() && other.mode != 32) {
                                            if (posX < other.posX) {
                                                other.animator.mirror = 1;
                                                nextX = other.leftEdge() - animator.getRight() << 16;
                                            }
                                            else {
                                                other.animator.mirror = 0;
                                                nextX = other.rightEdge() - animator.getLeft() << 16;
                                            }
                                            posX = nextX;
                                            if (velY == 0 && (subState == 2 || subState == 6 || subState == 4 || subState == 3)) {
                                                if (Math.abs((posY >> 16) - (other.posY >> 16)) <= 1) {
                                                    grab((EnemyActor) other);
                                                    break pushBack;
                                                }
                                            }
                                            if (other.moveX != 0) {
                                                ((EnemyActor) other).searchForTarget(true);
                                            }
                                        }
                                    }
                                    // Contact always kills horizontal speed and any upward speed,
                                    // and resets the key state.
                                    moveX = 0;
                                    if (moveY < 0) {
                                        moveY = 0;
                                    }
                                    GameEngine.resetKeyState();
                                }
                            }
                            break;
                        }
                        // Platforms and blocks. Riding one with no vertical speed keeps the player
                        // on it. A rising platform sets crushDir to -1 so resolveMovement can
                        // detect a head pinned against tiles.
                        case 7:
                        case 8: {
                            if (pathIndex == other.linkId && moveY == 0) {
                                nextY = Actor.pixelOffset(other, 0);
                                posY = nextY;
                                if (other.velY < 0) {
                                    crushDir = -1;
                                }
                                break;
                            }
                            // Climbing onto a ladder and touching a mode 7 block cancels the
                            // climb: setAnimation(21) returns to state 0 and the rest of the scan
                            // is skipped.
                            if (subState == 11 && (nextAnim == 16 || stateTimer == -1 && nextAnim == 17) && other.mode == 7) {
                                setAnimation(21);
                                updateAnim = true;
                                GameEngine.resetKeyState();
                                break collisions;
                            }
                            // Moving in state 5 with animation 43 against a mode 7 block returns
                            // the player to standing state 6.
                            if (subState == 5 && nextAnim == 43 && other.mode == 7) {
                                nextAnim = 1;
                                subState = 6;
                                updateAnim = true;
                                break collisions;
                            }
                            // The block being pushed never blocks the pusher.
                            if (subState == 13 && pushTargetId == other.linkId) {
                                break;
                            }
                            boolean resolved;
                            vertical: {
                                // Vertical resolution, only with horizontal overlap. platformMoveY
                                // is the entity's own vertical speed, or its leader's when it
                                // follows a path.
                                if (overlapsWith(nextX, other)) {
                                    final int platformMoveY = other.pathIndex == -1 ? other.velY : other.leader.velY;
                                    fromBelow: {
                                        // Compares the player's vertical speed (or its leader's
                                        // while riding a path) against the platform's. When the
                                        // player is moving up relative to the platform, either
                                        // lastTop plus 18 reaching the platform's limitedBound or
                                        // standing below its bottom edge while nearby counts as a
                                        // hit from below.
                                        if ((subState != 8 && subState != 9 ? pathIndex == -1 ? moveY : leader.velY
                                                : moveY) < platformMoveY) {
                                            if (lastTop + 18 >= other.limitedBound()) {
                                                break fromBelow;
                                            }
                                            if (posY >> 16 > other.bottomEdge() && nearby(nextX, other)) {
                                                break fromBelow;
                                            }
                                        }
                                        if (nextAnim == 14) {
                                            if (posY >> 16 > other.bottomEdge() && nearby(nextX, other)) {
                                                break fromBelow;
                                            }
                                        }
                                        // Landing on top. A falling player stops on the platform,
                                        // is checked for fall damage (dying if it kills), plays
                                        // landing animation 11 in state 0, and is linked to the
                                        // platform.
                                        if (limitedBound() <= Actor.pixelOffset(other, 1) >> 16) {
                                            if (moveY > 0) {
                                                moveY = 0;
                                                moveX = 0;
                                                nextY = Actor.pixelOffset(other, 0);
                                                posY = nextY;
                                                if (applyFallDamage()) {
                                                    die();
                                                }
                                                else {
                                                    subState = 0;
                                                    nextAnim = 11;
                                                }
                                                linkTo(other);
                                                resolved = true;
                                                break vertical;
                                            }
                                            // A stationary player within 1 px of the platform top
                                            // is snapped onto it and linked unless already linked.
                                            if (moveY == 0 && Math.abs(nextY - Actor.pixelOffset(other, 0) >> 16) <= 1) {
                                                nextY = Actor.pixelOffset(other, 0);
                                                posY = nextY;
                                                if (pathIndex != other.linkId) {
                                                    linkTo(other);
                                                }
                                                resolved = true;
                                                break vertical;
                                            }
                                        }
                                        resolved = false;
                                        break vertical;
                                    }
                                    // Hit from below. The player is placed just under the
                                    // platform. A platform moving down carries the player down
                                    // 0.25 px faster than itself with X frozen. The link is
                                    // dropped, and crushDir 1 lets resolveMovement kill the player
                                    // if a floor is hit next.
                                    moveY = 0;
                                    nextY = other.bottomEdge() - animator.getTop() << 16;
                                    posY = nextY;
                                    if (platformMoveY > 0) {
                                        nextX = posX;
                                        moveX = 0;
                                        moveY = platformMoveY + 16384;
                                    }
                                    pathIndex = -1;
                                    crushDir = 1;
                                    resolved = true;
                                }
                                else {
                                    resolved = false;
                                }
                            }
                            // Side resolution. It applies when nothing was resolved vertically,
                            // when the pushed block is not resting level with the player, and when
                            // the vertical ranges overlap.
                            if (!resolved && (pushTargetId == -1 || moveY != 0 || nextY != Actor.pixelOffset(other, 0))
                                    && topEdge() <= other.bottomEdge() && bottomEdge() >= other.topEdge()) {
                                if (posX < other.posX) {
                                    nextX = other.leftEdge() - animator.getRight() - rightExtend << 16;
                                    posX = nextX;
                                    // Walking into a block on the same row while facing it offers
                                    // a push. Only a live, stationary mode 7 entity is offered,
                                    // and its linkId becomes pushTargetId. Pressing into it shows
                                    // animation 21.
                                    if (moveX >= 0 && animator.mirror == 0 && moveY == 0) {
                                        if ((posY >> 16) == other.posY >> 16 && subState != 13 && subState != 5 && subState != 12
                                                && other.alive && other.mode == 7 && other.velY == 0) {
                                            GameScreen.showPushHint(0, other.posX >> 16, other.centerY());
                                            pushTargetId = other.linkId;
                                        }
                                        if (moveX > 0 && other.velY == 0 && moveY == 0 && subState != 5) {
                                            nextAnim = 21;
                                        }
                                        moveX = 0;
                                    }
                                    break;
                                }
                                if (posX > other.posX) {
                                    nextX = other.rightEdge() - animator.getLeft() + leftExtend << 16;
                                    posX = nextX;
                                    if (moveX <= 0 && animator.mirror == 1 && moveY == 0) {
                                        if ((posY >> 16) == other.posY >> 16 && subState != 13 && subState != 5 && subState != 12
                                                && other.alive && other.mode == 7 && other.velY == 0) {
                                            GameScreen.showPushHint(0, other.posX >> 16, other.centerY());
                                            pushTargetId = other.linkId;
                                        }
                                        if (moveX < 0 && other.velY == 0 && moveY == 0 && subState != 5) {
                                            nextAnim = 21;
                                        }
                                        moveX = 0;
                                    }
                                }
                            }
                            break;
                        }
                        // Solid from the sides unless its animation is 1, 3 or 5, the same set
                        // handleAction ignores when checking the throw path.
                        case 9: {
                            if (other.animator.getAnimIndex() != 1 && other.animator.getAnimIndex() != 3 && other.animator.getAnimIndex() != 5) {
                                if (posX < other.posX) {
                                    nextX = other.leftEdge() - animator.getRight() - rightExtend << 16;
                                    posX = nextX;
                                    if (moveX > 0 && animator.mirror == 0 && moveY == 0) {
                                        if (other.velY == 0 && subState != 5 && subState != 12) {
                                            nextAnim = 21;
                                        }
                                        moveX = 0;
                                    }
                                    break;
                                }
                                if (posX > other.posX) {
                                    nextX = other.rightEdge() - animator.getLeft() + leftExtend << 16;
                                    posX = nextX;
                                    if (moveX < 0 && animator.mirror == 1 && moveY == 0) {
                                        if (other.velY == 0 && subState != 5 && subState != 12) {
                                            nextAnim = 21;
                                        }
                                        moveX = 0;
                                    }
                                }
                            }
                            break;
                        }
                        // Hazard: only while active and when the hazard is not in subState 1 or 7.
                        // The player takes 15. A survivor has vertical speed reversed and is moved
                        // 1 px clear, away from the hazard. In any other case the rest of the scan
                        // is skipped.
                        case 11: {
                            if (active && other.subState != 7 && other.subState != 1) {
                                takeDamage(15);
                                if (health > 0) {
                                    moveY = -moveY;
                                    if (posX < other.posX) {
                                        nextX = other.leftEdge() - animator.getRight() - 1 << 16;
                                        moveX = -Math.abs(moveX);
                                        if (moveX != 0) {
                                            animator.mirror = 1;
                                        }
                                    }
                                    else {
                                        nextX = other.rightEdge() - animator.getLeft() + 1 << 16;
                                        moveX = Math.abs(moveX);
                                        if (moveX != 0) {
                                            animator.mirror = 0;
                                        }
                                    }
                                    // In the air (states 9 or 10) the bounce follows the hazard's
                                    // facing instead: at least 18 px toward the left or at least 9
                                    // px toward the right, with upward speed limited to 1.25 px.
                                    if (subState != 10 && subState != 9) {
                                        break;
                                    }
                                    if (other.animator.mirror == 1) {
                                        if (moveX > -1179648) {
                                            moveX = -1179648;
                                        }
                                        animator.mirror = 1;
                                    }
                                    else {
                                        if (moveX < 589824) {
                                            moveX = 589824;
                                        }
                                        animator.mirror = 0;
                                    }
                                    if (moveY < -81920) {
                                        moveY = -81920;
                                    }
                                }
                                break;
                            }
                            break collisions;
                        }
                        // The entity's maskIndex is set to 3 on touch. While active, the player
                        // takes 15. A survivor outside state 5 is moved 1 px clear, and vertical
                        // speed stops when isSolid holds. When inactive the scan ends.
                        case 13: {
                            other.animator.maskIndex = 3;
                            if (active) {
                                final int animBefore = nextAnim;
                                if (!takeDamage(15)) {
                                    if (subState != 5) {
                                        if (posX < other.posX) {
                                            nextX = other.leftEdge() - animator.getRight() - 1 << 16;
                                            moveX = -Math.abs(moveX);
                                            if (moveX != 0) {
                                                animator.mirror = 1;
                                            }
                                        }
                                        else {
                                            nextX = other.rightEdge() - animator.getLeft() + 1 << 16;
                                            moveX = Math.abs(moveX);
                                            if (moveX != 0) {
                                                animator.mirror = 0;
                                            }
                                        }
                                        if (isSolid()) {
                                            moveY = 0;
                                        }
                                    }
                                    // takeDamage may have set animation 33; a running animation 6
                                    // is kept as the pending one.
                                    if (animBefore == 6) {
                                        nextAnim = 6;
                                    }
                                }
                                break;
                            }
                            break collisions;
                        }
                        // Unless in subState 99, the entity is destroyed and the player takes 25.
                        case 14: {
                            if (other.subState != 99) {
                                other.takeDamage(999);
                                takeDamage(25);
                            }
                            break;
                        }
                        // Acts only in subState 2 or 5. The entity is detonated, costing 15 for
                        // mode 26 and 35 for mode 25, and a player riding it is unlinked.
                        case 25:
                        case 26: {
                            if (other.subState != 2 && other.subState != 5) {
                                break;
                            }
                            EntityManager.detonate(other);
                            if (other.mode == 26) {
                                takeDamage(15);
                            }
                            else {
                                takeDamage(35);
                            }
                            if (pathIndex == other.linkId) {
                                pathIndex = -1;
                                GameEngine.resetKeyState();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            // Tile and border clipping runs last, after the entity contacts have adjusted nextX,
            // nextY and the speeds. Then everything is committed.
            resolveMovement();
            posX = nextX;
            this.posY = nextY;
            setVelocity(moveX, moveY);
        }
        syncOffsets();
        // Keeps the pushed block at a fixed offset. Example: player at 100 px with pushOffset 40
        // puts the block at 140 px.
        if (subState == 13) {
            final Actor pushed;
            (pushed = EntityManager.getEntityById(this.pushTargetId)).posX = (posX >> 16) + pushOffset << 16;
            pushed.syncOffsets();
        }
        // Keeps a held companion's mask in step with facing: 2 facing right, 1 facing left. 0,
        // meaning not held, is left alone.
        if (this.animator.mirror == 0) {
            if (this.animator.maskIndex != 0) {
                this.animator.maskIndex = 2;
            }
        }
        else if (this.animator.maskIndex != 0) {
            this.animator.maskIndex = 1;
        }
        // Applies the pending animation only when updateAnim survived the tick and the animation
        // actually changed.
        if (this.updateAnim && nextAnim != this.animator.getAnimIndex()) {
            setAnim(nextAnim);
            this.animator.advance();
        }
    }
    
    /**
     * Applies nextAnim if it differs, advances one frame, then reads the index back. This keeps
     * nextAnim equal to whatever the animator ends up showing.
     */
    private void refreshAnimation() {
        if (this.nextAnim != this.animator.getAnimIndex()) {
            this.setAnim(this.nextAnim);
        }
        this.animator.advance();
        this.nextAnim = this.animator.getAnimIndex();
    }
    
    /**
     * Searches the ladder flag in a one-tile band above the head when upward, or below the feet
     * otherwise, scanning in the direction of moveX. A hit targets the centre of the hit column,
     * e.g. column 5 gives 198 px. Beyond 4.5 px the player walks there over four ticks with
     * animation 16. Closer, it snaps with animation 17 and timer -1. Either way the state becomes
     * 11. Callers fall back to a launch or crouch on false.
     */
    private boolean grabLadder(final boolean upward) {
        boolean found = false;
        final int left = this.leftEdge();
        final int right = this.rightEdge();
        final int top = this.topEdge();
        final int feetY = this.posY >> 16;
        final int ladder;
        if (upward) {
            ladder = PlayerSprite.map.findTile(left, top, right, top + 36, this.moveX >= 0, 8388608);
        }
        else {
            ladder = PlayerSprite.map.findTile(left, feetY + 1, right, feetY + 36, this.moveX >= 0, 8388608);
        }
        if (ladder > 0) {
            this.savedX = TileMap.hitTileX * 36 + 18 << 16;
            this.stateTimer = 4;
            this.moveX = (this.savedX - this.posX) / this.stateTimer;
            this.moveY = 0;
            // Example: 18 px away gives 4.5 px steps for four ticks, and facing follows the step's
            // sign.
            if (Math.abs(this.savedX - this.posX) > 294912) {
                if (this.moveX < 0) {
                    this.animator.mirror = 1;
                }
                else {
                    this.animator.mirror = 0;
                }
                this.nextAnim = 16;
            }
            else {
                this.stateTimer = -1;
                this.nextAnim = 17;
                this.moveX = 0;
                this.posX = this.savedX;
            }
            this.subState = 11;
            found = true;
        }
        return found;
    }
    
    /**
     * Called from outside to start a lever pull, but only while idle, walking or standing (states
     * 2, 3, 6). The player reaches the lever's X over five ticks, or snaps there when within 4.5
     * px, then enters state 17. Animation 27 is used for a negative id, 24 otherwise. The velocity
     * is applied immediately instead of waiting for physics.
     */
    public final void useLever(final Actor lever, final short leverId) {
        if (this.subState == 2 || this.subState == 6 || this.subState == 3) {
            this.leverId = leverId;
            this.savedX = lever.posX;
            this.stateTimer = 5;
            this.moveX = (this.savedX - this.posX) / this.stateTimer;
            this.moveY = 0;
            if (Math.abs(this.savedX - this.posX) > 294912) {
                if (this.moveX < 0) {
                    this.animator.mirror = 1;
                }
                else {
                    this.animator.mirror = 0;
                }
            }
            else {
                this.moveX = 0;
                this.posX = this.savedX;
            }
            this.blocked = false;
            this.subState = 17;
            if (leverId < 0) {
                this.nextAnim = 27;
            }
            else {
                this.nextAnim = 24;
            }
            this.forceAnim(this.nextAnim);
            this.setVelocity(this.moveX, this.moveY);
            GameEngine.resetKeyState();
        }
    }
    
    /**
     * Ends a lever pull, doing nothing outside state 17. Down without up leaves for state 6 with
     * animation 26. No input, action alone, or up without down plays animation 28 through
     * setAnimation. The lever fields are then reset. The first on-screen mode 5 enemy touching the
     * player and not in subState 13 or 15 is destroyed, and only one is checked out.
     */
    public final void finishLever() {
        if (this.subState != 17) {
            return;
        }
        if (this.leverInput != 0 && this.leverInput != 2 && ((this.leverInput & 0x10) == 0 || (this.leverInput & 0x20) != 0)) {
            if ((this.leverInput & 0x10) == 0 && (this.leverInput & 0x20) != 0) {
                this.nextAnim = 26;
                this.subState = 6;
                this.stateTimer = 5;
                GameEngine.resetKeyState();
            }
        }
        else {
            this.setAnimation(28);
            this.forceAnim(this.nextAnim);
            GameEngine.resetKeyState();
        }
        this.leverId = -1;
        this.active = true;
        this.leverInput = 0;
        for (int i = 0; i < EntityManager.mobCount; i++) {
            final Actor other;
            if ((other = EntityManager.mobEntities[i]).onScreen && other.mode == 5 && other.subState != 15 && other.subState != 13) {
                if (this.touches(other, this.posX >> 16, this.posY >> 16)) {
                    other.takeDamage(999);
                    return;
                }
            }
        }
    }
    
    /**
     * Handles an exact action press. It returns true when the press was used, so callers skip
     * their movement handling. The order is: start pushing the offered block; use a 1048576 tile
     * within a tile above the feet (state 7); or throw the held companion.
     */
    private boolean handleAction(final int keys) {
        if (keys == 2) {
            if (this.pushTargetId != -1 && this.subState != 13) {
                this.nextAnim = 21;
                this.subState = 13;
                final Actor pushed = EntityManager.getEntityById(this.pushTargetId);
                // Pixel offset taken once, so the block keeps the same distance from the player
                // while pushed.
                this.pushOffset = pushed.posX - this.posX >> 16;
                if (pushed.posX < this.posX) {
                    // The player's box grows by the block's width on the block's side, so walls
                    // and entities stop the block too.
                    this.leftExtend = pushed.rightEdge() - pushed.leftEdge();
                    this.rightExtend = 0;
                }
                else {
                    this.leftExtend = 0;
                    this.rightExtend = pushed.rightEdge() - pushed.leftEdge();
                }
                GameScreen.hidePushHint();
                GameEngine.resetKeyState();
                return true;
            }
            final int left = this.leftEdge();
            final int right = this.rightEdge();
            final int feetY = (this.posY >> 16) + 1;
            // Searches a one-tile band above the feet, and the approach then mirrors useLever over
            // five ticks.
            if (0 != PlayerSprite.map.findTile(left, feetY - 36, right, feetY, this.moveX >= 0, 1048576)) {
                this.savedX = TileMap.hitTileX * 36 + 18 << 16;
                this.stateTimer = 5;
                this.moveX = (this.savedX - this.posX) / this.stateTimer;
                this.moveY = 0;
                if (Math.abs(this.savedX - this.posX) > 294912) {
                    if (this.moveX < 0) {
                        this.animator.mirror = 1;
                    }
                    else {
                        this.animator.mirror = 0;
                    }
                }
                else {
                    this.moveX = 0;
                    this.posX = this.savedX;
                }
                this.blocked = false;
                this.nextAnim = 24;
                this.subState = 7;
                GameEngine.resetKeyState();
                return true;
            }
            // A throw needs the companion's timer at 0 or less, no throw already in progress
            // (animation 18), and the companion held.
            if (PlayerSprite.companion.timer <= 0 && this.nextAnim != 18 && this.animator.maskIndex != 0) {
                final int x = this.posX >> 16;
                // The clear-path box is 54 px wide, directly in front of the player, with the
                // player's height from its top edge. Only mode 9 entities not showing animation 1,
                // 3 or 5 obstruct it.
                final int throwX = this.animator.mirror == 1 ? x - 54 : x;
                boolean obstructed = false;
                search:
                for (int i = 0; i < EntityManager.allCount; i++) {
                    final Actor other;
                    final int anim = (other = EntityManager.getEntity(i)).animator.getAnimIndex();
                    if (other.onScreen && other.mode == 9) {
                        if (anim != 1 && anim != 3 && anim != 5) {
                            if (Sprite2.overlapsRect(other.animator, other.posX >> 16, other.posY >> 16, throwX, this.topEdge(), 54, this.animator.getHeight())) {
                                obstructed = true;
                                break search;
                            }
                        }
                    }
                }
                if (!obstructed) {
                    this.setAnimation(18);
                    GameEngine.resetKeyState();
                    return true;
                }
                // An obstructed throw leaves the press unused, so the caller continues with normal
                // movement.
                return false;
            }
        }
        return false;
    }
    
    /**
     * Acts only when id matches the current target. It clears the target and box extensions. In
     * state 13 it plays animation 22 through setAnimation, which leaves the push for state 0.
     */
    public final void releasePush(final int id) {
        if (this.pushTargetId == id && this.pushTargetId != -1) {
            this.pushTargetId = -1;
            this.leftExtend = 0;
            this.rightExtend = 0;
            GameScreen.hidePushHint();
            GameEngine.resetKeyState();
            if (this.subState == 13) {
                this.setAnimation(22);
            }
        }
    }
    
    /**
     * Sets maskIndex by facing, 2 right and 1 left, and parks the companion timer at -1. The
     * callers in state 18 then set it to 10.
     */
    public final void holdCompanion() {
        if (this.animator.mirror == 0) {
            this.animator.maskIndex = 2;
        }
        else {
            this.animator.maskIndex = 1;
        }
        PlayerSprite.companion.timer = -1;
    }
    
    /**
     * Called from outside. It enters waiting state 18 only when the player overlaps other
     * vertically, is in state 0, 2, 3 or 4, and faces toward other; equal X passes either facing.
     * It shows prompt 128, stops the player and resets keys.
     */
    public final void waitForCompanion(final Actor other) {
        if (this.topEdge() <= other.bottomEdge() && this.bottomEdge() >= other.topEdge() && (this.subState == 0 || this.subState == 2 || this.subState == 3 || this.subState == 4)
                && (this.posX >= other.posX || this.animator.mirror != 1) && (this.posX <= other.posX || this.animator.mirror != 0)) {
            this.subState = 18;
            GameScreen.setKeyPromptPlaying(true);
            GameScreen.showKeyPrompt(128);
            this.setAnim(0);
            this.setVelocity(0, 0);
            GameEngine.resetKeyState();
            return;
        }
    }
    
    /**
     * Enters prompt state 15. The player is stopped and shows animation 45. The two face each
     * other, and the enemy is placed flush on the side it is already on. At equal X neither facing
     * nor position changes. Timer -1 makes the next tick read -2, so state 15 calls nextPrompt at
     * once. The enemy is held in subState 6 for 50 ticks.
     */
    public final void grab(final EnemyActor enemy) {
        this.velX = 0;
        this.velY = 0;
        this.subState = 15;
        this.nextAnim = 45;
        this.forceAnim(this.nextAnim);
        this.grabbed = enemy;
        this.promptKey = -1;
        if (this.posX < enemy.posX) {
            this.animator.mirror = 0;
            enemy.animator.mirror = 1;
            enemy.posX = this.rightEdge() - enemy.animator.getLeft() << 16;
        }
        else if (this.posX > enemy.posX) {
            this.animator.mirror = 1;
            enemy.animator.mirror = 0;
            enemy.posX = this.leftEdge() - enemy.animator.getRight() << 16;
        }
        this.stateTimer = -1;
        enemy.setSubState(6, 50);
    }
    
    /**
     * Starts the next prompt. A dead player only stops the prompt display. An enemy already in
     * mode 32 ends the grab and returns to idle. Otherwise a key row is chosen, a random key
     * drawn, and the timers of both sides set.
     */
    private void nextPrompt() {
        if (this.health <= 0) {
            GameScreen.setKeyPromptPlaying(false);
            return;
        }
        this.blocked = false;
        if (this.grabbed.mode == 32) {
            GameScreen.setKeyPromptPlaying(false);
            this.subState = 2;
            this.nextAnim = 0;
            return;
        }
        GameEngine.resetKeyState();
        int keySet = 0;
        boolean pinnedReady = false;
        final Actor pinned;
        // A pinned enemy in subState 8 whose tryBounce on this player returns false selects row 3.
        // Failing that, a downed enemy in subState 16 selects row 3 while the companion is held.
        // Failing that, a grabbed enemy under 40 health selects row 2, and row 0 is the default.
        if (this.pinnedId > 0 && !((EnemyActor) (pinned = EntityManager.getEntityById(this.pinnedId))).tryBounce(this) && pinned.subState == 8) {
            keySet = 3;
            pinnedReady = true;
        }
        if (!pinnedReady) {
            if (this.downedId > 0 && this.animator.maskIndex != 0) {
                if (EntityManager.getEntityById(this.downedId).subState == 16) {
                    keySet = 3;
                }
            }
            else if (this.grabbed.health < 40) {
                keySet = 2;
            }
        }
        final int pick = RandomUtil.randomRange(0, PlayerSprite.promptKeySets[keySet].length - 1);
        this.promptKey = PlayerSprite.promptKeySets[keySet][pick];
        // With the enemy on the left, 8 and 4 swap. So 8 always asks for the direction toward the
        // enemy and 4 the direction away.
        if (this.promptKey == 8) {
            if (this.grabbed.posX < this.posX) {
                this.promptKey = 4;
            }
        }
        else if (this.promptKey == 4 && this.grabbed.posX < this.posX) {
            this.promptKey = 8;
        }
        GameScreen.showKeyPrompt(this.promptKey);
        // Prompt length is 21 ticks plus GameEngine.spriteKind for the level, plus 5 more when
        // audio flag 4 is 0. Example: spriteKind 3 gives 24, or 29. The enemy gets one tick more
        // so it is still held when the outcome is applied.
        this.stateTimer = 21;
        this.stateTimer += GameEngine.spriteKind[GameEngine.currentLevel];
        if (GameCore.getAudioFlag(4) == 0) {
            this.stateTimer += 5;
        }
        this.grabbed.stateTimer = this.stateTimer + 1;
        this.grabbed.subState = 6;
        this.grabbed.setVelocity(0, 0);
        final int anim;
        // The enemy is stopped and, unless already in animations 9 to 14, forced into animation
        // 14.
        if ((anim = this.grabbed.animator.getAnimIndex()) != 14 && anim != 9 && anim != 10 && anim != 11 && anim != 12 && anim != 13) {
            this.grabbed.forceAnim(14);
        }
    }
    
    /**
     * Inclusive box overlap: edges that only meet still count. The player's box comes from its
     * animator at pixel X and Y, widened by any push extensions, and a mode 32 entity never
     * touches.
     */
    private boolean touches(final Actor other, final int x, final int y) {
        if (other.mode == 32) {
            return false;
        }
        final int left = x + this.animator.getLeft() - this.leftExtend;
        final int right = x + this.animator.getRight() + this.rightExtend;
        final int top = y + this.animator.getTop();
        final int bottom = y + this.animator.getBottom();
        final int otherLeft = other.leftEdge();
        final int otherRight = other.rightEdge();
        final int otherTop = other.topEdge();
        final int otherBottom = other.bottomEdge();
        if (right >= otherLeft && left <= otherRight && bottom >= otherTop && top <= otherBottom) {
            return true;
        }
        return false;
    }
    
    /**
     * Applies level borders, ladder ends, floors, walls, ceilings and ground checks to nextX and
     * nextY. It may change the state or kill the player. It returns true when movement was halted,
     * the player died, or a wall was hit.
     */
    public final boolean resolveMovement() {
        boolean halted;
        // Reaching within 2 px of the level bottom gives the top fall damage, pushes the body 100
        // px further down, and halts all other checks.
        if ((nextY >> 16) + animator.getBottom() + 2 >= Level2.bottom()) {
            if (health > 0) {
                // With fallStartY at -3600, any Y counts as a fall of at least 94 rows beyond six,
                // so applyFallDamage deals the capped 240.
                fallStartY = -3600;
                applyFallDamage();
                nextY += 6553600;
                posY = nextY;
            }
            halted = true;
        }
        else if ((nextX >> 16) + animator.getLeft() - 1 <= 36) {
            nextX = -animator.getLeft() + 2 + 36 + leftExtend << 16;
            posX = nextX;
            moveX = 0;
            if (subState != 0 && subState != 2 && subState != 3 && subState != 4 && subState != 6) {
                GameEngine.resetKeyState();
            }
            halted = moveY == 0;
        }
        else if ((nextX >> 16) + animator.getRight() + 1 >= Level2.getWidth() - 36) {
            nextX = Level2.getWidth() - animator.getRight() - 2 - 36 - rightExtend << 16;
            posX = nextX;
            moveX = 0;
            if (subState != 0 && subState != 2 && subState != 3 && subState != 4 && subState != 6) {
                GameEngine.resetKeyState();
            }
            halted = moveY == 0;
        }
        else {
            // Feet higher than two tiles from the top are placed at 72 px with a tiny downward
            // speed.
            if ((nextY >> 16) - 72 < 0) {
                nextY = 4718592;
                moveY = 1;
            }
            halted = false;
        }
        if (halted) {
            return true;
        }
        int hitWall = 0;
        final int column = this.posX >> 16;
        final int row = nextY >> 16;
        // On a ladder, moving down onto a 983040 tile ends the climb with the feet snapped to that
        // row, e.g. 110 px becomes 108. Moving down off the ladder flag starts a fall. Moving up
        // with no ladder in the tile above ends the climb at the next row boundary, e.g. 110 px
        // becomes 144. While still on the ladder, the position is committed and the other tile
        // checks are skipped.
        if (this.subState == 11) {
            // -1: ladder end reached, 0: ladder lost, -2: keep climbing.
            int ladderResult = -2;
            if (moveY > 0) {
                if (PlayerSprite.map.getTileFlags(column, row, 983040) != 0) {
                    ladderResult = -1;
                    nextY = row / 36;
                    nextY = nextY * 36 << 16;
                }
                else if (PlayerSprite.map.getTileFlags(column, row, 8388608) == 0) {
                    ladderResult = 0;
                }
                else {
                    ladderResult = -2;
                }
            }
            else if (moveY < 0) {
                if (0 == PlayerSprite.map.findTile(column - 1, row - 36, column + 1, row, true, 8388608)) {
                    ladderResult = -1;
                    nextY = row / 36 + 1;
                    nextY = nextY * 36 << 16;
                }
                else {
                    ladderResult = -2;
                }
            }
            if (ladderResult == 0) {
                startFalling();
                GameEngine.resetKeyState();
            }
            else {
                if (ladderResult == -2) {
                    this.posX = nextX;
                    this.posY = nextY;
                    return false;
                }
                // Ending a climb plays animation 23 in state 0 and clears vertical speed.
                setAnimation(23);
                moveY = 0;
                this.posY = nextY;
                GameEngine.resetKeyState();
            }
        }
        // Runs before the body box is measured, so a stationary player stuck in a wall is pushed
        // out first.
        pushOutOfWall();
        final int bodyLeft = (nextX >> 16) + animator.getLeft();
        final int bodyRight = (nextX >> 16) + animator.getRight();
        int bodyTop = (nextY >> 16) + animator.getTop();
        final int feetY = nextY >> 16;
        // Landing needs a 983040 tile along the feet row with the body above that row's top, and a
        // free tile above the hit tile. The feet snap to the row top. Being struck from below this
        // tick, or a deadly fall, kills. Landing at 9 px or more keeps running in state 4. Slower
        // landings stop and play animation 11 for three ticks in state 0.
        if (moveY > 0) {
            final int floor = PlayerSprite.map.findTile(bodyLeft, feetY, bodyRight, feetY, this.moveX >= 0, 983040);
            final int floorRow = feetY / 36;
            final int floorY = floorRow * 36;
            if (floor != 0 && limitedBound() < floorY && PlayerSprite.map.checkTile(TileMap.hitTileX, floorRow - 1, 983040) == 0) {
                nextY = floorY << 16;
                moveY = 0;
                this.posY = nextY;
                bodyTop = (nextY >> 16) + animator.getTop();
                if (crushDir > 0) {
                    die();
                    stateTimer = 10;
                    return true;
                }
                if (applyFallDamage()) {
                    die();
                    return true;
                }
                if (Math.abs(this.moveX) >= 589824) {
                    nextAnim = 7;
                    this.subState = 4;
                }
                else {
                    this.moveX = 0;
                    setAnimation(11);
                }
            }
            else {
                // When the timer is below -1, a 2097152 flag at body top enters state 12. The body
                // is set so its top sits mid-row. Example: body top 80 px lies in row 2, so the
                // top moves to 72 + 18 = 90 px.
                if (stateTimer < -1 && PlayerSprite.map.getTileFlags(this.posX >> 16, bodyTop, 2097152) != 0) {
                    nextAnim = 15;
                    forceAnim(nextAnim);
                    this.subState = 12;
                    this.moveX = 0;
                    moveY = 0;
                    nextY = bodyTop / 36;
                    nextY = nextY * 36 + 18 - animator.getTop() << 16;
                    bodyTop = (nextY >> 16) + animator.getTop();
                    this.posY = nextY;
                }
            }
        }
        final int bodyBottom = (nextY >> 16) + animator.getBottom();
        // Moving left with walls enabled. In state 5, off a platform, with nothing under the
        // leading edge 18 px down, the player stops at the column edge instead of crossing the
        // gap. A wall with a free tile to its right places the body 1 px right of it. A grounded
        // walker or runner hitting it plays animation 21 through setAnimation.
        if (this.moveX < 0 && !GameEngine.wallsPassable) {
            hitWall = PlayerSprite.map.findTile(bodyLeft - leftExtend, bodyTop, bodyRight + rightExtend, bodyBottom, false, 983040);
            final int wallColumn = (bodyLeft - leftExtend) / 36;
            if (this.subState == 5 && hitWall == 0 && pathIndex == -1 && PlayerSprite.map.getTileFlags(bodyLeft - leftExtend, bodyBottom + 18, 9371648) == 0) {
                nextX = (wallColumn + 1) * 36 - animator.getLeft() + 1 + leftExtend << 16;
                this.posX = nextX;
                this.moveX = 0;
            }
            else if (hitWall != 0 && PlayerSprite.map.checkTile(wallColumn + 1, TileMap.hitTileY, 983040) == 0) {
                nextX = (wallColumn + 1) * 36 - animator.getLeft() + 1 + leftExtend << 16;
                this.posX = nextX;
                this.moveX = 0;
                if (moveY == 0 && (this.subState == 3 || this.subState == 4 || this.subState == 6)) {
                    setAnimation(21);
                }
            }
        }
        else if (this.moveX > 0 && !GameEngine.wallsPassable) {
            hitWall = PlayerSprite.map.findTile(bodyLeft - leftExtend, bodyTop, bodyRight + rightExtend, bodyBottom, true, 983040);
            final int wallColumn = (bodyRight + rightExtend) / 36;
            if (this.subState == 5 && hitWall == 0 && pathIndex == -1 && PlayerSprite.map.getTileFlags(bodyRight + rightExtend, bodyBottom + 18, 9371648) == 0) {
                nextX = wallColumn * 36 - animator.getRight() - 1 - rightExtend << 16;
                this.posX = nextX;
                this.moveX = 0;
            }
            else if (hitWall != 0 && PlayerSprite.map.checkTile(wallColumn - 1, TileMap.hitTileY, 983040) == 0) {
                nextX = wallColumn * 36 - animator.getRight() - 1 - rightExtend << 16;
                this.posX = nextX;
                this.moveX = 0;
                if (moveY == 0 && (this.subState == 3 || this.subState == 4 || this.subState == 6)) {
                    setAnimation(21);
                }
            }
        }
        final int newLeft = (nextX >> 16) + animator.getLeft();
        final int newRight = (nextX >> 16) + animator.getRight();
        // Any upward motion drops the platform link. A ceiling tile in the body range places the
        // body 1 px below it and stops vertical speed. pushOutOfWall then runs with moveX at 0; if
        // no push was needed, the old moveX and posX are restored.
        if (moveY < 0) {
            pathIndex = -1;
            final int ceilingRow = bodyTop / 36 + 1;
            if (PlayerSprite.map.findTile(newLeft, bodyTop, newRight, bodyBottom, this.moveX >= 0, 983040) != 0) {
                nextY = ceilingRow * 36 - animator.getTop() + 1;
                nextY <<= 16;
                this.posY = nextY;
                bodyTop = (nextY >> 16) + animator.getTop();
                moveY = 0;
                final int oldMoveX = this.moveX;
                final int oldPosX = this.posX;
                this.moveX = 0;
                this.posX = nextX;
                if (!pushOutOfWall()) {
                    this.moveX = oldMoveX;
                    this.posX = oldPosX;
                }
            }
            else {
                // With no ceiling, a 2097152 flag at body top enters state 12, placed as in the
                // falling case.
                if (PlayerSprite.map.getTileFlags(this.posX >> 16, bodyTop, 2097152) != 0) {
                    nextAnim = 15;
                    forceAnim(nextAnim);
                    this.subState = 12;
                    this.moveX = 0;
                    moveY = 0;
                    nextY = bodyTop / 36;
                    nextY = nextY * 36 + 18 - animator.getTop() << 16;
                    bodyTop = (nextY >> 16) + animator.getTop();
                    this.posY = nextY;
                }
            }
        }
        final int newFeetY = nextY >> 16;
        // Ground is checked only when the tick began with no vertical speed. After states 9 and 10
        // only mask 983040 counts as ground, otherwise the wider mask 13565952.
        if (startMoveY == 0) {
            final int groundMask = prevState != 9 && prevState != 10 ? 13565952 : 983040;
            int ground;
            // While still over its platform, the player counts as supported. It dies if the
            // platform is rising and a 983040 tile sits at head height. Off the platform the link
            // is dropped and ground is probed 1 px below the feet, 1 px in from each side.
            if (pathIndex != -1) {
                final Actor platform = EntityManager.getEntityById(pathIndex);
                if (overlapsWith(nextX, platform)) {
                    ground = -1;
                    if (crushDir < 0 && 0 != PlayerSprite.map.findTile(newLeft, bodyTop - 1, newRight, bodyTop + 2, this.moveX >= 0, 983040)) {
                        die();
                        stateTimer = 10;
                        return true;
                    }
                }
                else {
                    pathIndex = -1;
                    ground = PlayerSprite.map.findTile(newLeft + 1, newFeetY + 1, newRight - 1, newFeetY + 1, this.moveX >= 0, groundMask);
                }
            }
            else if (this.subState == 12) {
                ground = PlayerSprite.map.getTileFlags(nextX >> 16, bodyTop, 2097152);
            }
            else if ((ground = PlayerSprite.map.findTile(newLeft, newFeetY + 1, newRight, newFeetY + 2, this.moveX >= 0, groundMask)) != 0
                    && (this.subState == 2 || this.subState == 0 || nextAnim == 1 || this.subState == 6)
                    && 0 == PlayerSprite.map.getTileFlags(nextX >> 16, newFeetY + 1, 13565952)) {
                // Standing on an edge: pick the balancing animation for the side that has ground.
                if (0 != PlayerSprite.map.getTileFlags(newLeft + 1, newFeetY + 1, 13565952)) {
                    if (animator.mirror != 0) {
                        nextAnim = 20;
                    }
                    else {
                        nextAnim = 19;
                    }
                }
                else if (animator.mirror == 0) {
                    nextAnim = 20;
                }
                else {
                    nextAnim = 19;
                }
            }
            // Without ground a fall starts. At 7.2 px or more it uses animation 10, clearing air
            // drag only when leaving animation 9; otherwise animation 14. The timer is set to -1.
            if (ground == 0) {
                startFalling();
                if (Math.abs(this.moveX) >= 471858) {
                    if (nextAnim == 9) {
                        airDrag = 0;
                    }
                    nextAnim = 10;
                }
                else {
                    nextAnim = 14;
                }
                stateTimer = -1;
                hitWall |= ground;
            }
        }
        if (hitWall != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Acts only on a stationary body that has a 983040 tile at its left or right edge at centre
     * height. In state 5 with animation 43 the player stands up into state 6 instead of moving.
     * Otherwise it moves 1 px clear. Example: a left edge at 100 px lies in column 2, so the edge
     * moves to 109 px. Returns true when it stood up or moved.
     */
    private boolean pushOutOfWall() {
        if (this.moveX == 0) {
            if (0 != PlayerSprite.map.getTileFlags(this.leftEdge(), this.centerY(), 983040)) {
                if (this.subState == 5 && this.nextAnim == 43) {
                    this.nextAnim = 1;
                    this.setAnimIfChanged(this.nextAnim);
                    this.subState = 6;
                    return true;
                }
                this.nextX = (this.leftEdge() / 36 + 1) * 36 - this.animator.getLeft() + 1 << 16;
                this.posX = this.nextX;
                return true;
            }
            if (0 != PlayerSprite.map.getTileFlags(this.rightEdge(), this.centerY(), 983040)) {
                if (this.subState == 5 && this.nextAnim == 43) {
                    this.nextAnim = 1;
                    this.setAnimIfChanged(this.nextAnim);
                    this.subState = 6;
                    return true;
                }
                // Example: a right edge at 100 px is in the column starting at 72, so the right
                // edge moves to 71 px.
                this.nextX = this.rightEdge() / 36 * 36 - this.animator.getRight() - 1 << 16;
                this.posX = this.nextX;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Does nothing while GameEngine.immortal is set. Returns true only when the hit kills.
     */
    @Override
    public final boolean takeDamage(final int damage) {
        if (!GameEngine.immortal) {
            GameScreen.hidePushHint();
            this.showDamage(damage);
            this.health -= damage;
            if (this.health <= 0) {
                // A player on a ladder in animation 17, in state 12, or in the air keeps falling
                // at 2.5 px per tick. The dead branch of tick carries the body down until it
                // lands. Others play animation 42 where they stand. Either way state 16 runs a
                // 30-tick countdown and levelStats[7] counts the death.
                if ((this.subState == 11 && this.animator.getAnimIndex() == 17) || this.subState == 12 || this.subState == 10 || this.subState == 9) {
                    this.moveY = 163840;
                    this.setVelocity(0, this.moveY);
                }
                else {
                    this.nextAnim = 42;
                    this.forceAnim(this.nextAnim);
                }
                this.subState = 16;
                this.stateTimer = 30;
                this.alive = false;
                this.updateAnim = false;
                ++GameEngine.levelStats[7];
                GameScreen.setKeyPromptPlaying(false);
                return true;
            }
            GameEngine.vibrateIfEnabled(100);
            // A survivor in a ground or prompt state flinches with animation 33 for six ticks in
            // state 0, which ends the prompt or wait. On a ladder or in state 12 the player falls
            // with an eight-tick timer. Other states carry on unchanged.
            switch (this.subState) {
                case 2:
                case 3:
                case 4:
                case 6:
                case 18:
                case 20: {
                    this.nextAnim = 33;
                    this.forceAnim(this.nextAnim);
                    this.stateTimer = 6;
                    this.updateAnim = false;
                    this.subState = 0;
                    break;
                }
                case 11:
                case 12: {
                    this.startFalling();
                    this.stateTimer = 8;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return false;
    }
    
    /**
     * Always costs 2 health. When 2 would kill, it goes through takeDamage(2) for the full death
     * handling. Otherwise it only subtracts and shows the damage, with no flinch or vibration.
     */
    public final boolean takeMinorDamage(final int n) {
        if (!GameEngine.immortal) {
            if (this.health - 2 <= 0) {
                this.takeDamage(2);
                return true;
            }
            this.health -= 2;
            GameScreen.hidePushHint();
            this.showDamage(2);
        }
        return false;
    }
    
    /**
     * Same death setup as in takeDamage, but it also zeroes velocity at once and counts
     * totalStats[10] instead of levelStats[7].
     */
    private void die() {
        this.nextAnim = 42;
        this.subState = 16;
        this.stateTimer = 30;
        this.alive = false;
        this.updateAnim = false;
        this.setVelocity(0, 0);
        ++GameEngine.totalStats[10];
        this.forceAnim(this.nextAnim);
    }
    
    /**
     * The first six rows of a fall are free. Rows 1 to 5 beyond that map to the table, and
     * anything longer takes the last entry. Example: a 288 px drop is 8 rows, so 2 count and the
     * damage is 30. Returns true when the damage kills.
     */
    private boolean applyFallDamage() {
        final int fallRows = ((this.posY >> 16) - this.fallStartY) / 36 - 6;
        int damage;
        if (fallRows - 1 >= PlayerSprite.fallDamage.length) {
            damage = PlayerSprite.fallDamage[PlayerSprite.fallDamage.length - 1];
        }
        else if (fallRows < 1) {
            damage = 0;
        }
        else {
            damage = PlayerSprite.fallDamage[fallRows - 1];
        }
        if (damage > 0) {
            return this.takeDamage(damage);
        }
        return false;
    }
    
    /**
     * Only the first call of a fall records the start height and sets air drag. A player already
     * falling or dead keeps the original start, so a long fall is measured in full.
     */
    private void startFalling() {
        if (this.subState != 10 && this.subState != 16) {
            this.fallStartY = this.posY >> 16;
            this.subState = 10;
            this.airDrag = 147456;
        }
    }
    
    @Override
    public final void reset(final int x, final int y) {
        // Marks the player alive again after the base reset.
        super.reset(x, y);
        this.alive = true;
    }
    
    @Override
    public final boolean isSolid() {
        // Only the ground states 0, 2, 3, 4 and 6 count as solid.
        if (this.subState != 0 && this.subState != 2 && this.subState != 3 && this.subState != 4 && this.subState != 6) {
            return false;
        }
        return true;
    }
    
    @Override
    public final void release() {
        // Also frees the shared companion and clears it, so the next start builds a new one.
        super.release();
        if (PlayerSprite.companion != null) {
            PlayerSprite.companion.release();
            PlayerSprite.companion = null;
        }
    }
}
