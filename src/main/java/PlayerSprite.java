public final class PlayerSprite extends Actor
{
    // Positions and speeds are 16.16 fixed point; tiles are 36 pixels.
    // Input bits: 2 action, 4 left, 8 right, 0x10 up, 0x20 down.
    public static Companion companion;
    private static TileMap map;
    private boolean updateAnim;
    private short leverId;
    private int leverInput;
    private int fallStartY;
    private int airDrag;
    public Enemy grabbed;
    public int pinnedId;
    public int downedId;
    private int promptKey;
    private int returnX;
    private static int[][] promptKeySets;
    private static int[][] tauntAnims;
    public int pushTargetId;
    private int pushOffset;
    private int leftExtend;
    private int rightExtend;
    private int nextX;
    private int nextY;
    private int nextAnim;
    private int startMoveY;
    private int savedX;
    private int savedMoveY;
    private int prevState;
    private static int[] fallDamage;
    static
    {
        PlayerSprite.promptKeySets = new int[][] { { 2, 2, 2, 2, 2, 2, 2, 2, 8, 16 }, { 8, 16 }, { 2, 2, 32 }, { 4 } };
        PlayerSprite.tauntAnims = new int[][] { { 35, 34, 37, 34 } };
        PlayerSprite.fallDamage = new int[] { 15, 30, 60, 120, 240 };
    }
    
    public PlayerSprite() {
        this.pushTargetId = -1;
    }
    
    @Override
    public final void start(final int n, final TileMap map) {
        this.active = true;
        PlayerSprite.map = map;
        this.timer = -1;
        this.blocked = false;
        if (PlayerSprite.companion == null) {
            (PlayerSprite.companion = new Companion((short) 2)).load();
            PlayerSprite.companion.activate(0);
        }
        this.animator.visible = true;
        this.holdCompanion();
        if (this.totalTime > 0) {
            this.timeLeft = this.totalTime;
        }
        else {
            this.timeLeft = 100;
        }
        if (GameCore.getAudioFlag(4) == 0) {
            this.timeLeft <<= 1;
        }
        this.totalTime = this.timeLeft;
        this.inUse = true;
        super.activate(0);
    }
    
    private void setAnimation(final int anim) {
        this.blocked = false;
        this.nextAnim = anim;
        this.state = 0;
        switch (anim) {
            case 2: {
                this.timer = 2;
                return;
            }
            case 8: {
                this.timer = 6;
                return;
            }
            case 11: {
                this.timer = 3;
                return;
            }
            case 18: {
                this.timer = 5;
                return;
            }
            case 21: {
                this.timer = 1;
                return;
            }
            case 22: {
                this.timer = 1;
                return;
            }
            case 23: {
                this.timer = 4;
                return;
            }
            case 28: {
                this.timer = 5;
                return;
            }
            case 33: {
                this.timer = 6;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void enterSlide() {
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
            this.timer = 0;
            this.state = 8;
            this.nextAnim = 9;
            if (this.timer <= 0) {
                this.state = 9;
                this.moveX = this.savedX;
                this.moveY = this.savedMoveY;
                return;
            }
        }
        else {
            this.savedX = this.moveX;
            this.savedMoveY = -1310720;
            this.nextAnim = 13;
            this.timer = 3;
            this.state = 8;
            this.moveX = 0;
            this.moveY = 0;
        }
    }
    
    @Override
    public final void tick(int input) {
        PlayerSprite.companion.follow(this);
        this.syncToLeader();
        if (!this.alive) {
            if (this.state == 16) {
                this.moveY = this.velocityY;
                if (this.moveY > 0) {
                    if (PlayerSprite.map.tileAt(this.posX >> 16, (this.posY >> 16) + (this.moveY >> 16), 983040) != 0) {
                        this.nextY = ((this.posY >> 16) + (this.moveY >> 16)) / 36 * 36 << 16;
                        this.posY = this.nextY;
                        this.die();
                    }
                    else if (this.top() >= Level.height()) {
                        this.setVelocity(0, 0);
                    }
                    else {
                        boolean landed;
                        landedOnPlatform: {
                            if (this.moveY > 0) {
                                final int probeY = this.nextY + this.moveY >> 16;
                                for (int i = 0; i < World.activeCount; i++) {
                                    final Actor other;
                                    if ((other = World.activeAt(i)).inUse && (other.kind == 8 || other.kind == 7)) {
                                        if (this.touches(other, this.posX >> 16, probeY)) {
                                            this.moveY = 0;
                                            this.nextY = Actor.surfaceY(other, 0);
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
                            this.moveY += 163840;
                        }
                    }
                    this.setVelocity(this.velocityX, this.moveY);
                }
                else if (--this.timer == 0) {
                    this.platformId = -1;
                    GameScreen.gameOver();
                }
            }
            this.animator.advance();
            return;
        }
        this.timer--;
        this.updateAnim = true;
        this.moveX = this.velocityX;
        this.moveY = this.velocityY;
        this.nextAnim = this.animator.getAnimIndex();
        if (!this.active) {
            input = GameScreen.keyState;
        }
        int keys = input;
        boolean applyPhysics = true;
        stateMachine: {
            switch (state) {
                case 0: {
                    if (timer <= -1) {
                        state = 2;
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
                    if (nextAnim == 18 && animator.carryPose != 0 && timer == 3) {
                        animator.carryPose = 0;
                        PlayerSprite.companion.launch(posX >> 16, centerY(), animator.facing);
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
                case 1: {
                    if (doorPhase == 1) {
                        advanceDoor();
                        final short destination;
                        if (doorPhase == 2 && (destination = Level.doorDestination(doorId)) != -1) {
                            reset(destination, spawnPoint);
                        }
                        if (doorPhase == 2 && pendingItem >= 0) {
                            Level.setCollected(false, pendingItem);
                            pendingItem = -1;
                        }
                        finishDoor();
                        refreshAnimation();
                    }
                    applyPhysics = false;
                    break stateMachine;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (!handleAction(keys)) {
                        if ((keys & 4) != 0 && (keys & 8) == 0) {
                            if (animator.facing == 0) {
                                moveX -= 393216;
                                if (moveX <= 0) {
                                    moveX = 0;
                                    nextAnim = 0;
                                    state = 2;
                                }
                                keys &= ~0x10;
                            }
                            else {
                                moveX -= 235929;
                                if (moveX < -1179648) {
                                    moveX = -1179648;
                                    nextAnim = 6;
                                    state = 4;
                                }
                            }
                        }
                        if ((keys & 4) == 0 && (keys & 8) != 0) {
                            if (animator.facing == 1) {
                                moveX += 393216;
                                if (moveX >= 0) {
                                    moveX = 0;
                                    nextAnim = 0;
                                    state = 2;
                                }
                                keys &= ~0x10;
                            }
                            else {
                                moveX += 235929;
                                if (moveX > 1179648) {
                                    moveX = 1179648;
                                    nextAnim = 6;
                                    state = 4;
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
                                if (timer >= 0) {
                                    moveX += 235929;
                                    if (moveX > 1179648) {
                                        moveX = 1179648;
                                        state = 4;
                                        state = 6;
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
                                if (timer >= 0) {
                                    moveX -= 235929;
                                    if (moveX < -1179648) {
                                        moveX = -1179648;
                                        state = 4;
                                        state = 6;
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
                                state = 2;
                            }
                            if ((keys & 0x10) == 0 && (keys & 0x20) != 0) {
                                grabLadder(false);
                            }
                        }
                    }
                    break stateMachine;
                }
                case 4: {
                    if (!handleAction(keys)) {
                        if ((keys & 4) != 0 && (keys & 8) == 0) {
                            if (animator.facing == 0) {
                                moveX -= 393216;
                                animator.facing = 1;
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
                            if (animator.facing == 1) {
                                moveX += 393216;
                                animator.facing = 0;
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
                                state = 2;
                                nextAnim = 0;
                            }
                            if ((keys & 0x10) == 0 && (keys & 0x20) != 0) {
                                grabLadder(false);
                            }
                        }
                    }
                    break stateMachine;
                }
                case 5: {
                    GameEngine.crouchTicks++;
                    final int moveKeys = keys & ~2;
                    if (timer >= 0) {
                        updateAnim = true;
                    }
                    else {
                        updateAnim = false;
                    }
                    if ((moveKeys & 4) != 0 && (moveKeys & 8) == 0) {
                        moveX = -157286;
                        timer = 4;
                        updateAnim = true;
                    }
                    if ((moveKeys & 4) == 0 && (moveKeys & 8) != 0) {
                        moveX = 157286;
                        timer = 4;
                        updateAnim = true;
                    }
                    if (moveKeys == 16) {
                        if (PlayerSprite.map.scan((posX >> 16) - 18, (posY >> 16) - 72 + 1, (posX >> 16) + 18, (posY >> 16) - 1, true, 983040) == 0) {
                            timer = 4;
                            state = 6;
                            restartAnim(44);
                            GameEngine.markDirty();
                        }
                        else if (timer < 0) {
                            moveX = 0;
                        }
                    }
                    if ((moveKeys == 0 || moveKeys == 32) && timer < 0) {
                        moveX = 0;
                    }
                    if (updateAnim) {
                        updateAnim = false;
                        animator.advance();
                    }
                    break stateMachine;
                }
                case 6: {
                    if (!handleAction(keys)) {
                        if ((keys & 4) != 0 && (keys & 8) == 0) {
                            if (animator.facing == 1) {
                                moveX = -235929;
                                state = 3;
                                nextAnim = 5;
                                timer = 2;
                            }
                            else {
                                animator.facing = 1;
                                timer = 1;
                            }
                        }
                        if ((keys & 4) == 0 && (keys & 8) != 0) {
                            if (animator.facing == 0) {
                                moveX = 235929;
                                state = 3;
                                nextAnim = 5;
                                timer = 2;
                            }
                            else {
                                animator.facing = 0;
                                timer = 1;
                            }
                        }
                        if ((keys & 0x10) != 0 && (keys & 0x20) == 0 && !grabLadder(true)) {
                            state = 2;
                            nextAnim = 0;
                            moveX = 0;
                        }
                        if ((keys & 0x10) != 0 && (keys & 4) != 0 || (keys & 0x10) != 0 && (keys & 8) != 0) {
                            enterSlide();
                        }
                        if (keys == 32 && !grabLadder(false)) {
                            timer = 4;
                            state = 5;
                            nextAnim = 43;
                            restartAnim(nextAnim);
                            updateAnim = false;
                            moveX = 0;
                            moveY = 0;
                            GameEngine.markDirty();
                        }
                        if (keys == 0 && timer < 0) {
                            nextAnim = 1;
                            moveX = 0;
                        }
                    }
                    break stateMachine;
                }
                case 7: {
                    if (timer >= 0) {
                        if (timer == 0) {
                            posX = savedX;
                            moveX = 0;
                        }
                        break stateMachine;
                    }
                    GameEngine.climbTicks++;
                    if (keys == 2) {
                        final Actor victim;
                        if ((victim = World.findNear(this, 32)) != null && victim.state != 17) {
                            state = 14;
                            nextAnim = 29;
                            returnX = posX;
                            posX = (posX + victim.posX) / 2;
                            timer = 15;
                            target = victim;
                            target.state = 17;
                            target.timer = 25;
                            break stateMachine;
                        }
                        setAnimation(28);
                        GameEngine.markDirty();
                    }
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        animator.facing = 1;
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        animator.facing = 0;
                    }
                    refreshAnimation();
                    applyPhysics = false;
                    break stateMachine;
                }
                case 8: {
                    if (timer < 0) {
                        state = 9;
                        moveX = savedX;
                        moveY = savedMoveY;
                    }
                    break stateMachine;
                }
                case 9: {
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        if (animator.facing == 1) {
                            if (moveX < -1179648) {
                                moveX = -1179648;
                            }
                            moveX -= 39321;
                        }
                        else if (moveX == 0) {
                            animator.facing = 1;
                        }
                        else {
                            moveX -= 29491;
                            if (moveX < 0) {
                                moveX = 0;
                            }
                        }
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        if (animator.facing == 0) {
                            moveX += 39321;
                            if (moveX > 1179648) {
                                moveX = 1179648;
                            }
                        }
                        else if (moveX == 0) {
                            animator.facing = 0;
                        }
                        else {
                            moveX += 29491;
                            if (moveX > 0) {
                                moveX = 0;
                            }
                        }
                    }
                    moveY += 163840;
                    if (nextAnim == 13 && Math.abs(moveX) > 589824) {
                        continueAnim(9);
                        nextAnim = 9;
                    }
                    else if (nextAnim == 9 && Math.abs(moveX) <= 235929) {
                        continueAnim(13);
                        nextAnim = 13;
                    }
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
                case 10: {
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        if (animator.facing == 1) {
                            moveX -= 39321;
                            if (moveX < -1179648) {
                                moveX = -1179648;
                            }
                        }
                        else if (moveX == 0) {
                            animator.facing = 1;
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
                        if (animator.facing == 0) {
                            moveX += 39321;
                            if (moveX > 1179648) {
                                moveX = 1179648;
                            }
                        }
                        else if (moveX == 0) {
                            animator.facing = 0;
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
                case 11: {
                    if (timer >= 0) {
                        if (timer == 0) {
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
                        if (animator.facing != 1) {
                            animator.facing = 1;
                        }
                        else {
                            stepOff = true;
                        }
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        if (animator.facing != 0) {
                            animator.facing = 0;
                        }
                        else {
                            stepOff = true;
                        }
                    }
                    if (stepOff) {
                        final int ladderAbove = PlayerSprite.map.tileAt(posX >> 16, (posY >> 16) - 18, 8388608);
                        final int ladderBelow = PlayerSprite.map.tileAt(posX >> 16, (posY >> 16) + 18, 8388608);
                        if (ladderAbove == 0 && ladderBelow != 0 && (keys & 0x20) == 0) {
                            posY = (posY >> 16) / 36;
                            posY = posY * 36 << 16;
                            moveY = 0;
                            setAnimation(23);
                            updateAnim = true;
                            GameEngine.playSound(48);
                            break stateMachine;
                        }
                        if (PlayerSprite.map.tileAt(posX >> 16, (posY >> 16) + 18, 983040) != 0 && (keys & 0x10) == 0) {
                            posY = ((posY >> 16) + 18) / 36;
                            posY = posY * 36 << 16;
                            moveY = 0;
                            setAnimation(23);
                            updateAnim = true;
                            GameEngine.playSound(48);
                            break stateMachine;
                        }
                        boolean canStep = false;
                        final int floorRow = (posY >> 16) + 18;
                        final int bodyRow = floorRow - 36;
                        final int headRow = bodyRow - 36;
                        if (stepOff && keys == 4) {
                            final int column = (posX >> 16) - 36;
                            canStep = PlayerSprite.map.tileAt(column, headRow, 983040) == 0 && PlayerSprite.map.tileAt(column, bodyRow, 983040) == 0
                                    && PlayerSprite.map.tileAt(column, floorRow, 983040) != 0;
                        }
                        if (stepOff && keys == 8) {
                            final int column = (posX >> 16) + 36;
                            canStep = PlayerSprite.map.tileAt(column, headRow, 983040) == 0 && PlayerSprite.map.tileAt(column, bodyRow, 983040) == 0
                                    && PlayerSprite.map.tileAt(column, floorRow, 983040) != 0;
                        }
                        if (canStep) {
                            posY = ((posY >> 16) + 18) / 36;
                            posY = posY * 36 << 16;
                            moveY = 0;
                            setAnimation(23);
                            updateAnim = true;
                            GameEngine.playSound(48);
                        }
                    }
                    if ((keys & 0x10) != 0 && (keys & 0x20) == 0) {
                        moveY = -294912;
                    }
                    if ((keys & 0x10) == 0 && (keys & 0x20) != 0) {
                        moveY = 294912;
                    }
                    break stateMachine;
                }
                case 12: {
                    if (timer >= 0) {
                        if (timer == 0) {
                            posX = savedX;
                            moveX = 0;
                        }
                        break stateMachine;
                    }
                    GameEngine.hangTicks++;
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        animator.facing = 1;
                        moveX = -294912;
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        animator.facing = 0;
                        moveX = 294912;
                    }
                    if ((keys & 0x10) == 0 && (keys & 0x20) != 0 || (keys & 2) != 0) {
                        startFalling();
                        nextAnim = 14;
                        moveY = 163840;
                        timer = 6;
                    }
                    if (keys != 0 && (keys & 0x10) == 0) {
                        break stateMachine;
                    }
                    updateAnim = false;
                    moveX = 0;
                    moveY = 0;
                    break stateMachine;
                }
                case 13: {
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        moveX = -235929;
                        if (animator.facing == 1) {
                            nextAnim = 21;
                        }
                        else {
                            nextAnim = 22;
                        }
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        moveX = 235929;
                        if (animator.facing == 1) {
                            nextAnim = 22;
                        }
                        else {
                            nextAnim = 21;
                        }
                    }
                    else if (keys == 2) {
                        nextAnim = 0;
                        releasePush(pushTargetId);
                        GameEngine.markDirty();
                    }
                    if (keys == 16) {
                        nextAnim = 0;
                        releasePush(pushTargetId);
                    }
                    if (keys == 32) {
                        releasePush(pushTargetId);
                        nextAnim = 1;
                        state = 6;
                    }
                    if (keys == 0) {
                        animator.play(nextAnim != 21 ? 22 : 21);
                        animator.advance();
                        moveX = 0;
                        moveY = 0;
                    }
                    break stateMachine;
                }
                case 14: {
                    if (timer == 14) {
                        target.updateTimer(999);
                        GameEngine.itemCounts[2]++;
                        target.setAnim(4);
                        posX = target.posX;
                        target.setVelocity(0, 0);
                    }
                    else if (timer > 0) {
                        if (timer == 5) {
                            moveX = (returnX - posX) / timer;
                        }
                        target.posX = posX;
                    }
                    else {
                        nextAnim = 25;
                        state = 7;
                        moveX = 0;
                        posX = returnX;
                    }
                    refreshAnimation();
                    applyPhysics = false;
                    break stateMachine;
                }
                case 15: {
                    if (timer > 6) {
                        if (keys != 0) {
                            timer = 6;
                            GameScreen.setCompanionActive(false);
                            if (promptKey == keys) {
                                blocked = true;
                                if (promptKey == 2) {
                                    final int pick = RandomUtil.between(0, tauntAnims[0].length - 1);
                                    nextAnim = tauntAnims[0][pick];
                                }
                                else if (promptKey == 32) {
                                    nextAnim = 41;
                                }
                                else if (promptKey == 16) {
                                    nextAnim = 40;
                                }
                                else if (pinnedId > 0) {
                                    final Actor pinned;
                                    if ((pinned = World.byId(pinnedId)).state == 8) {
                                        nextAnim = 38;
                                    }
                                }
                                else if (downedId > 0) {
                                    final Actor downed;
                                    if ((downed = World.byId(downedId)).state == 16) {
                                        nextAnim = 12;
                                        downed.restartAnim(7);
                                    }
                                }
                                else {
                                    nextAnim = 36;
                                }
                            }
                            else {
                                blocked = false;
                                nextAnim = 32;
                                grabbed.breakFree();
                            }
                        }
                        break stateMachine;
                    }
                    if (timer == 6) {
                        blocked = false;
                        nextAnim = 32;
                        grabbed.breakFree();
                        final Enemy downed;
                        if (downedId > 0 && (downed = (Enemy) World.byId(downedId)).state == 16) {
                            downed.recover();
                        }
                        GameScreen.setCompanionActive(false);
                        break stateMachine;
                    }
                    if (timer == 3) {
                        if (nextAnim == 32) {
                            if (updateTimer(15)) {
                                grabbed.escape();
                            }
                            else if (grabbed.weightClass == 4 && grabbed.animator.getAnimIndex() == 12) {
                                if (!updateTimer(15)) {
                                    state = 19;
                                    nextAnim = 30;
                                    restartAnim(nextAnim);
                                    timer = 14;
                                }
                                if (grabbed.posX < posX) {
                                    setVelocity(1179648, 0);
                                }
                                else {
                                    setVelocity(-1179648, 0);
                                }
                                grabbed.state = 21;
                                grabbed.timer = 15;
                            }
                        }
                        else if (pinnedId > 0 && nextAnim == 38) {
                            final Enemy pinned;
                            if ((pinned = (Enemy) World.byId(pinnedId)).state == 8) {
                                pinned.knockBack(posX, 40);
                            }
                            pinnedId = -1;
                        }
                        else if (downedId > 0 && nextAnim == 12) {
                            final Enemy downed;
                            if ((downed = (Enemy) World.byId(downedId)).state == 16) {
                                GameEngine.vibrate(100);
                                downed.knockBack(posX, 40);
                            }
                            downedId = -1;
                        }
                        else if (nextAnim != 36 && nextAnim != 41 && nextAnim != 40) {
                            if (grabbed.updateTimer(20)) {
                                state = 0;
                                grabbed = null;
                                pinnedId = -1;
                                downedId = -1;
                            }
                        }
                        else {
                            grabbed.knockBack(posX, 40);
                            state = 0;
                            grabbed = null;
                            pinnedId = -1;
                            downedId = -1;
                        }
                        GameEngine.markDirty();
                        break stateMachine;
                    }
                    if (timer == 2 && blocked) {
                        nextPrompt();
                        break stateMachine;
                    }
                    if (timer < 0) {
                        nextPrompt();
                    }
                    break stateMachine;
                }
                case 16: {
                    if (timer == 0) {
                        GameScreen.gameOver();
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
                case 17: {
                    if (timer >= 0) {
                        if (timer == 0) {
                            posX = savedX;
                            moveX = 0;
                        }
                        break stateMachine;
                    }
                    GameEngine.climbTicks++;
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        animator.facing = 1;
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        animator.facing = 0;
                    }
                    if ((keys & 2) != 0 && leverId >= 0) {
                        leverInput = keys;
                        Level.toggleSwitch(leverId);
                    }
                    refreshAnimation();
                    applyPhysics = false;
                    break stateMachine;
                }
                case 18: {
                    if (keys == 2) {
                        PlayerSprite.companion.recall();
                        holdCompanion();
                        nextAnim = 0;
                        GameScreen.setCompanionActive(false);
                        state = 2;
                        GameEngine.markDirty();
                        PlayerSprite.companion.cooldown = 10;
                        break stateMachine;
                    }
                    if (!PlayerSprite.companion.alive) {
                        PlayerSprite.companion.recall();
                        holdCompanion();
                        nextAnim = 0;
                        GameScreen.setCompanionActive(false);
                        state = 2;
                        GameEngine.markDirty();
                        PlayerSprite.companion.cooldown = 10;
                        break stateMachine;
                    }
                    if (Animator.overlaps(animator, posX >> 16, posY >> 16, PlayerSprite.companion.animator,
                            PlayerSprite.companion.posX >> 16, PlayerSprite.companion.posY >> 16)) {
                        updateTimer(20);
                        GameScreen.setCompanionActive(false);
                        holdCompanion();
                        PlayerSprite.companion.recall();
                        GameEngine.markDirty();
                        PlayerSprite.companion.cooldown = 10;
                    }
                    break stateMachine;
                }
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
                    if (timer == 8) {
                        final int aheadX = posX + moveX >> 16;
                        final int belowY = (posY >> 16) + 9;
                        if (0 == PlayerSprite.map.tileAt(aheadX, belowY, 13565952)) {
                            startFalling();
                        }
                        break stateMachine;
                    }
                    if (timer == 0) {
                        state = 2;
                        nextAnim = 0;
                    }
                    break stateMachine;
                }
                case 20: {
                    if (timer <= 0) {
                        nextAnim = 0;
                        state = 0;
                        GameScreen.setCompanionActive(false);
                        break stateMachine;
                    }
                    if (keys == 2) {
                        GameScreen.setCompanionActive(false);
                        state = 21;
                        animator.visible = false;
                        timer = 4;
                        posX = target.posX;
                        target.updateTimer(999);
                        GameEngine.itemCounts[2]++;
                        target.restartAnim(5);
                        target.setVelocity(0, 0);
                        GameEngine.markDirty();
                    }
                    break stateMachine;
                }
                case 21: {
                    if (timer <= 0) {
                        animator.visible = true;
                        nextAnim = 0;
                        state = 0;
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
                if ((keys & 0x10) == 0 && (keys & 0x20) != 0) {
                    if (!grabLadder(false)) {
                        state = 6;
                        nextAnim = 1;
                        GameEngine.playSound(32);
                    }
                }
                else {
                    if ((keys & 4) != 0 && (keys & 8) == 0) {
                        if (animator.facing != 1) {
                            animator.facing = 1;
                            if (nextAnim == 19) {
                                nextAnim = 20;
                                restartAnim(nextAnim);
                                break stateMachine;
                            }
                            if (nextAnim == 20) {
                                nextAnim = 19;
                                restartAnim(nextAnim);
                                break stateMachine;
                            }
                            setAnimation(2);
                            break stateMachine;
                        }
                        moveX = -235929;
                        state = 3;
                        if (nextAnim != 8) {
                            nextAnim = 5;
                        }
                        timer = 2;
                    }
                    if ((keys & 4) == 0 && (keys & 8) != 0) {
                        if (animator.facing != 0) {
                            animator.facing = 0;
                            if (nextAnim == 19) {
                                nextAnim = 20;
                                restartAnim(nextAnim);
                                break stateMachine;
                            }
                            if (nextAnim == 20) {
                                nextAnim = 19;
                                restartAnim(nextAnim);
                                break stateMachine;
                            }
                            setAnimation(2);
                            break stateMachine;
                        }
                        moveX = 235929;
                        state = 3;
                        if (nextAnim != 8) {
                            nextAnim = 5;
                        }
                        timer = 2;
                    }
                    if ((keys & 0x10) != 0 && (keys & 0x20) == 0 && !grabLadder(true)) {
                        enterSlide();
                    }
                }
            }
        }
        if (applyPhysics) {
            nextX = posX + moveX;
            nextY = this.posY + moveY;
            startMoveY = moveY;
            prevState = state;
            crushDir = 0;
            if (this.updateAnim) {
                refreshAnimation();
            }
            int probeY = nextY >> 16;
            if (moveY == 0) {
                probeY++;
            }
            collisions:
            for (int i = 0; i < World.activeCount; i++) {
                final Actor other;
                if ((other = World.activeAt(i)).inUse && other.kind != 32 && touches(other, nextX >> 16, probeY)) {
                    switch (other.kind) {
                        case 0: {
                            if (other.state == 7) {
                                if (state == 6 || state == 5) {
                                    break;
                                }
                                other.updateTimer(999);
                            }
                            else {
                                other.animator.visible = false;
                                other.alive = false;
                                other.kind = 32;
                            }
                            GameScreen.collectItem(other.state, other.timeLeft);
                            break;
                        }
                        case 5: {
                            if (state == 13) {
                                if (posX < other.posX) {
                                    nextX = other.left() - animator.right() - rightExtend << 16;
                                }
                                else if (posX > other.posX) {
                                    nextX = other.right() - animator.left() + leftExtend << 16;
                                }
                                posX = nextX;
                                moveX = 0;
                                nextAnim = 0;
                                World.byId(pushTargetId).carrierId = -1;
                                releasePush(pushTargetId);
                                break;
                            }
                            if (state != 11 && state != 12 && state != 16 && state != 15 && state != 20
                                    && state != 14 && state != 5 && state != 19 && other.state != 15
                                    && other.animator.getAnimIndex() != 15) {
                                final int speed = Math.abs(moveX);
                                if (state == 4 || state == 3) {
                                    if (Math.abs((posY >> 16) - (other.posY >> 16)) <= 1 && animator.facing == other.animator.facing
                                            && (animator.facing == 0 && posX < other.posX || animator.facing == 1 && posX > other.posX)) {
                                        state = 20;
                                        GameScreen.showPrompt(128);
                                        timer = 15 + GameEngine.difficultyBonus[GameEngine.difficulty];
                                        other.setStateFor(6, timer + 1);
                                        other.snapAnim(0);
                                        nextAnim = 45;
                                        moveX = 0;
                                        target = other;
                                        if (posX < other.posX) {
                                            nextX = other.left() - animator.right() << 16;
                                            break;
                                        }
                                        nextX = other.right() - animator.left() << 16;
                                        break;
                                    }
                                }
                                final int feetY = (nextY >> 16) + 18;
                                stomp: {
                                    if (feetY < other.posY >> 16 && overlapsX(nextX, other)) {
                                        if (moveY > 294912) {
                                            final int foot = footY();
                                            if (foot < other.posY >> 16) {
                                                timer = 6;
                                                final int enemyHeight = Math.abs(other.animator.top());
                                                int stompDamage = Math.min(100, ((other.posY >> 16) - footY()) * 95 / enemyHeight);
                                                int dashDamage = (speed << 1) * 15 / 1179648;
                                                blocked = true;
                                                timer = 6;
                                                fallStartY = posY >> 16;
                                                if (other.weightClass == 4) {
                                                    stompDamage /= 3;
                                                    dashDamage /= 3;
                                                }
                                                if (stompDamage > dashDamage) {
                                                    other.updateTimer(stompDamage);
                                                    if (other.timeLeft > 0 && stompDamage > 75) {
                                                        other.restartAnim(15);
                                                        other.timer = 12;
                                                    }
                                                }
                                                else if (dashDamage > 75) {
                                                    ((Enemy) other).knockBack(posX, dashDamage);
                                                }
                                                else {
                                                    other.updateTimer(dashDamage);
                                                }
                                                moveY = 0;
                                                moveX = 0;
                                                break stomp;
                                            }
                                        }
                                        if (speed != 0 && speed > 235929) {
                                            int dashDamage = (speed << 1) * 15 / 1179648;
                                            blocked = true;
                                            GameEngine.markDirty();
                                            if (other.weightClass == 4) {
                                                dashDamage /= 3;
                                            }
                                            ((Enemy) other).knockBack(posX, dashDamage);
                                            moveY = 0;
                                        }
                                        else if (other.chargeDir != 0 && (state == 9 || state == 10) && other.state != 13
                                                && (posX < other.posX && other.chargeDir < 0 || posX > other.posX && other.chargeDir > 0)) {
                                            ((Enemy) other).knockBack(posX, 20);
                                            other.chargeDir = 0;
                                            break;
                                        }
                                    }
                                }
                                if (state != 8 && state != 9) {
                                    pushBack: {
                                        if (footY() + 18 > other.top() && other.kind != 32) {
                                            if (posX < other.posX) {
                                                other.animator.facing = 1;
                                                nextX = other.left() - animator.right() << 16;
                                            }
                                            else {
                                                other.animator.facing = 0;
                                                nextX = other.right() - animator.left() << 16;
                                            }
                                            posX = nextX;
                                            if (velocityY == 0 && (state == 2 || state == 6 || state == 4 || state == 3)) {
                                                if (Math.abs((posY >> 16) - (other.posY >> 16)) <= 1) {
                                                    grab((Enemy) other);
                                                    break pushBack;
                                                }
                                            }
                                            if (other.moveX != 0) {
                                                ((Enemy) other).halt(true);
                                            }
                                        }
                                    }
                                    moveX = 0;
                                    if (moveY < 0) {
                                        moveY = 0;
                                    }
                                    GameEngine.markDirty();
                                }
                            }
                            break;
                        }
                        case 7:
                        case 8: {
                            if (platformId == other.id && moveY == 0) {
                                nextY = Actor.surfaceY(other, 0);
                                posY = nextY;
                                if (other.velocityY < 0) {
                                    crushDir = -1;
                                }
                                break;
                            }
                            if (state == 11 && (nextAnim == 16 || timer == -1 && nextAnim == 17) && other.kind == 7) {
                                setAnimation(21);
                                updateAnim = true;
                                GameEngine.markDirty();
                                break collisions;
                            }
                            if (state == 5 && nextAnim == 43 && other.kind == 7) {
                                nextAnim = 1;
                                state = 6;
                                updateAnim = true;
                                break collisions;
                            }
                            if (state == 13 && pushTargetId == other.id) {
                                break;
                            }
                            boolean resolved;
                            vertical: {
                                if (overlapsX(nextX, other)) {
                                    final int platformMoveY = other.platformId == -1 ? other.velocityY : other.target.velocityY;
                                    fromBelow: {
                                        if ((state != 8 && state != 9 ? platformId == -1 ? moveY : target.velocityY
                                                : moveY) < platformMoveY) {
                                            if (prevBottom + 18 >= other.footY()) {
                                                break fromBelow;
                                            }
                                            if (posY >> 16 > other.bottom() && withinX(nextX, other)) {
                                                break fromBelow;
                                            }
                                        }
                                        if (nextAnim == 14) {
                                            if (posY >> 16 > other.bottom() && withinX(nextX, other)) {
                                                break fromBelow;
                                            }
                                        }
                                        if (footY() <= Actor.surfaceY(other, 1) >> 16) {
                                            if (moveY > 0) {
                                                moveY = 0;
                                                moveX = 0;
                                                nextY = Actor.surfaceY(other, 0);
                                                posY = nextY;
                                                if (applyFallDamage()) {
                                                    die();
                                                }
                                                else {
                                                    state = 0;
                                                    nextAnim = 11;
                                                }
                                                standOn(other);
                                                resolved = true;
                                                break vertical;
                                            }
                                            if (moveY == 0 && Math.abs(nextY - Actor.surfaceY(other, 0) >> 16) <= 1) {
                                                nextY = Actor.surfaceY(other, 0);
                                                posY = nextY;
                                                if (platformId != other.id) {
                                                    standOn(other);
                                                }
                                                resolved = true;
                                                break vertical;
                                            }
                                        }
                                        resolved = false;
                                        break vertical;
                                    }
                                    moveY = 0;
                                    nextY = other.bottom() - animator.top() << 16;
                                    posY = nextY;
                                    if (platformMoveY > 0) {
                                        nextX = posX;
                                        moveX = 0;
                                        moveY = platformMoveY + 16384;
                                    }
                                    platformId = -1;
                                    crushDir = 1;
                                    resolved = true;
                                }
                                else {
                                    resolved = false;
                                }
                            }
                            if (!resolved && (pushTargetId == -1 || moveY != 0 || nextY != Actor.surfaceY(other, 0))
                                    && top() <= other.bottom() && bottom() >= other.top()) {
                                if (posX < other.posX) {
                                    nextX = other.left() - animator.right() - rightExtend << 16;
                                    posX = nextX;
                                    if (moveX >= 0 && animator.facing == 0 && moveY == 0) {
                                        if ((posY >> 16) == other.posY >> 16 && state != 13 && state != 5 && state != 12
                                                && other.alive && other.kind == 7 && other.velocityY == 0) {
                                            GameScreen.showHint(0, other.posX >> 16, other.centerY());
                                            pushTargetId = other.id;
                                        }
                                        if (moveX > 0 && other.velocityY == 0 && moveY == 0 && state != 5) {
                                            nextAnim = 21;
                                        }
                                        moveX = 0;
                                    }
                                    break;
                                }
                                if (posX > other.posX) {
                                    nextX = other.right() - animator.left() + leftExtend << 16;
                                    posX = nextX;
                                    if (moveX <= 0 && animator.facing == 1 && moveY == 0) {
                                        if ((posY >> 16) == other.posY >> 16 && state != 13 && state != 5 && state != 12
                                                && other.alive && other.kind == 7 && other.velocityY == 0) {
                                            GameScreen.showHint(0, other.posX >> 16, other.centerY());
                                            pushTargetId = other.id;
                                        }
                                        if (moveX < 0 && other.velocityY == 0 && moveY == 0 && state != 5) {
                                            nextAnim = 21;
                                        }
                                        moveX = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 9: {
                            if (other.animator.getAnimIndex() != 1 && other.animator.getAnimIndex() != 3 && other.animator.getAnimIndex() != 5) {
                                if (posX < other.posX) {
                                    nextX = other.left() - animator.right() - rightExtend << 16;
                                    posX = nextX;
                                    if (moveX > 0 && animator.facing == 0 && moveY == 0) {
                                        if (other.velocityY == 0 && state != 5 && state != 12) {
                                            nextAnim = 21;
                                        }
                                        moveX = 0;
                                    }
                                    break;
                                }
                                if (posX > other.posX) {
                                    nextX = other.right() - animator.left() + leftExtend << 16;
                                    posX = nextX;
                                    if (moveX < 0 && animator.facing == 1 && moveY == 0) {
                                        if (other.velocityY == 0 && state != 5 && state != 12) {
                                            nextAnim = 21;
                                        }
                                        moveX = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 11: {
                            if (active && other.state != 7 && other.state != 1) {
                                updateTimer(15);
                                if (timeLeft > 0) {
                                    moveY = -moveY;
                                    if (posX < other.posX) {
                                        nextX = other.left() - animator.right() - 1 << 16;
                                        moveX = -Math.abs(moveX);
                                        if (moveX != 0) {
                                            animator.facing = 1;
                                        }
                                    }
                                    else {
                                        nextX = other.right() - animator.left() + 1 << 16;
                                        moveX = Math.abs(moveX);
                                        if (moveX != 0) {
                                            animator.facing = 0;
                                        }
                                    }
                                    if (state != 10 && state != 9) {
                                        break;
                                    }
                                    if (other.animator.facing == 1) {
                                        if (moveX > -1179648) {
                                            moveX = -1179648;
                                        }
                                        animator.facing = 1;
                                    }
                                    else {
                                        if (moveX < 589824) {
                                            moveX = 589824;
                                        }
                                        animator.facing = 0;
                                    }
                                    if (moveY < -81920) {
                                        moveY = -81920;
                                    }
                                }
                                break;
                            }
                            break collisions;
                        }
                        case 13: {
                            other.animator.carryPose = 3;
                            if (active) {
                                final int animBefore = nextAnim;
                                if (!updateTimer(15)) {
                                    if (state != 5) {
                                        if (posX < other.posX) {
                                            nextX = other.left() - animator.right() - 1 << 16;
                                            moveX = -Math.abs(moveX);
                                            if (moveX != 0) {
                                                animator.facing = 1;
                                            }
                                        }
                                        else {
                                            nextX = other.right() - animator.left() + 1 << 16;
                                            moveX = Math.abs(moveX);
                                            if (moveX != 0) {
                                                animator.facing = 0;
                                            }
                                        }
                                        if (isSolid()) {
                                            moveY = 0;
                                        }
                                    }
                                    if (animBefore == 6) {
                                        nextAnim = 6;
                                    }
                                }
                                break;
                            }
                            break collisions;
                        }
                        case 14: {
                            if (other.state != 99) {
                                other.updateTimer(999);
                                updateTimer(25);
                            }
                            break;
                        }
                        case 25:
                        case 26: {
                            if (other.state != 2 && other.state != 5) {
                                break;
                            }
                            World.remove(other);
                            if (other.kind == 26) {
                                updateTimer(15);
                            }
                            else {
                                updateTimer(35);
                            }
                            if (platformId == other.id) {
                                platformId = -1;
                                GameEngine.markDirty();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            resolveMovement();
            posX = nextX;
            this.posY = nextY;
            setVelocity(moveX, moveY);
        }
        updateBounds();
        if (state == 13) {
            final Actor pushed;
            (pushed = World.byId(this.pushTargetId)).posX = (posX >> 16) + pushOffset << 16;
            pushed.updateBounds();
        }
        if (this.animator.facing == 0) {
            if (this.animator.carryPose != 0) {
                this.animator.carryPose = 2;
            }
        }
        else if (this.animator.carryPose != 0) {
            this.animator.carryPose = 1;
        }
        if (this.updateAnim && nextAnim != this.animator.getAnimIndex()) {
            setAnim(nextAnim);
            this.animator.advance();
        }
    }
    
    private void refreshAnimation() {
        if (this.nextAnim != this.animator.getAnimIndex()) {
            this.setAnim(this.nextAnim);
        }
        this.animator.advance();
        this.nextAnim = this.animator.getAnimIndex();
    }
    
    private boolean grabLadder(final boolean upward) {
        boolean found = false;
        final int left = this.left();
        final int right = this.right();
        final int top = this.top();
        final int feetY = this.posY >> 16;
        final int ladder;
        if (upward) {
            ladder = PlayerSprite.map.scan(left, top, right, top + 36, this.moveX >= 0, 8388608);
        }
        else {
            ladder = PlayerSprite.map.scan(left, feetY + 1, right, feetY + 36, this.moveX >= 0, 8388608);
        }
        if (ladder > 0) {
            this.savedX = TileMap.hitColumn * 36 + 18 << 16;
            this.timer = 4;
            this.moveX = (this.savedX - this.posX) / this.timer;
            this.moveY = 0;
            if (Math.abs(this.savedX - this.posX) > 294912) {
                if (this.moveX < 0) {
                    this.animator.facing = 1;
                }
                else {
                    this.animator.facing = 0;
                }
                this.nextAnim = 16;
            }
            else {
                this.timer = -1;
                this.nextAnim = 17;
                this.moveX = 0;
                this.posX = this.savedX;
            }
            this.state = 11;
            found = true;
        }
        return found;
    }
    
    public final void useLever(final Actor lever, final short leverId) {
        if (this.state == 2 || this.state == 6 || this.state == 3) {
            this.leverId = leverId;
            this.savedX = lever.posX;
            this.timer = 5;
            this.moveX = (this.savedX - this.posX) / this.timer;
            this.moveY = 0;
            if (Math.abs(this.savedX - this.posX) > 294912) {
                if (this.moveX < 0) {
                    this.animator.facing = 1;
                }
                else {
                    this.animator.facing = 0;
                }
            }
            else {
                this.moveX = 0;
                this.posX = this.savedX;
            }
            this.blocked = false;
            this.state = 17;
            if (leverId < 0) {
                this.nextAnim = 27;
            }
            else {
                this.nextAnim = 24;
            }
            this.restartAnim(this.nextAnim);
            this.setVelocity(this.moveX, this.moveY);
            GameEngine.markDirty();
        }
    }
    
    public final void finishLever() {
        if (this.state != 17) {
            return;
        }
        if (this.leverInput != 0 && this.leverInput != 2 && ((this.leverInput & 0x10) == 0 || (this.leverInput & 0x20) != 0)) {
            if ((this.leverInput & 0x10) == 0 && (this.leverInput & 0x20) != 0) {
                this.nextAnim = 26;
                this.state = 6;
                this.timer = 5;
                GameEngine.markDirty();
            }
        }
        else {
            this.setAnimation(28);
            this.restartAnim(this.nextAnim);
            GameEngine.markDirty();
        }
        this.leverId = -1;
        this.active = true;
        this.leverInput = 0;
        for (int i = 0; i < World.count; i++) {
            final Actor other;
            if ((other = World.sprites[i]).inUse && other.kind == 5 && other.state != 15 && other.state != 13) {
                if (this.touches(other, this.posX >> 16, this.posY >> 16)) {
                    other.updateTimer(999);
                    return;
                }
            }
        }
    }
    
    private boolean handleAction(final int keys) {
        if (keys == 2) {
            if (this.pushTargetId != -1 && this.state != 13) {
                this.nextAnim = 21;
                this.state = 13;
                final Actor pushed = World.byId(this.pushTargetId);
                this.pushOffset = pushed.posX - this.posX >> 16;
                if (pushed.posX < this.posX) {
                    this.leftExtend = pushed.right() - pushed.left();
                    this.rightExtend = 0;
                }
                else {
                    this.leftExtend = 0;
                    this.rightExtend = pushed.right() - pushed.left();
                }
                GameScreen.hidePlayer();
                GameEngine.markDirty();
                return true;
            }
            final int left = this.left();
            final int right = this.right();
            final int feetY = (this.posY >> 16) + 1;
            if (0 != PlayerSprite.map.scan(left, feetY - 36, right, feetY, this.moveX >= 0, 1048576)) {
                this.savedX = TileMap.hitColumn * 36 + 18 << 16;
                this.timer = 5;
                this.moveX = (this.savedX - this.posX) / this.timer;
                this.moveY = 0;
                if (Math.abs(this.savedX - this.posX) > 294912) {
                    if (this.moveX < 0) {
                        this.animator.facing = 1;
                    }
                    else {
                        this.animator.facing = 0;
                    }
                }
                else {
                    this.moveX = 0;
                    this.posX = this.savedX;
                }
                this.blocked = false;
                this.nextAnim = 24;
                this.state = 7;
                GameEngine.markDirty();
                return true;
            }
            if (PlayerSprite.companion.cooldown <= 0 && this.nextAnim != 18 && this.animator.carryPose != 0) {
                final int x = this.posX >> 16;
                final int throwX = this.animator.facing == 1 ? x - 54 : x;
                boolean obstructed = false;
                search:
                for (int i = 0; i < World.activeCount; i++) {
                    final Actor other;
                    final int anim = (other = World.activeAt(i)).animator.getAnimIndex();
                    if (other.inUse && other.kind == 9) {
                        if (anim != 1 && anim != 3 && anim != 5) {
                            if (Animator.overlapsBox(other.animator, other.posX >> 16, other.posY >> 16, throwX, this.top(), 54, this.animator.height())) {
                                obstructed = true;
                                break search;
                            }
                        }
                    }
                }
                if (!obstructed) {
                    this.setAnimation(18);
                    GameEngine.markDirty();
                    return true;
                }
                return false;
            }
        }
        return false;
    }
    
    public final void releasePush(final int id) {
        if (this.pushTargetId == id && this.pushTargetId != -1) {
            this.pushTargetId = -1;
            this.leftExtend = 0;
            this.rightExtend = 0;
            GameScreen.hidePlayer();
            GameEngine.markDirty();
            if (this.state == 13) {
                this.setAnimation(22);
            }
        }
    }
    
    public final void holdCompanion() {
        if (this.animator.facing == 0) {
            this.animator.carryPose = 2;
        }
        else {
            this.animator.carryPose = 1;
        }
        PlayerSprite.companion.cooldown = -1;
    }
    
    public final void waitForCompanion(final Actor other) {
        if (this.top() <= other.bottom() && this.bottom() >= other.top() && (this.state == 0 || this.state == 2 || this.state == 3 || this.state == 4)
                && (this.posX >= other.posX || this.animator.facing != 1) && (this.posX <= other.posX || this.animator.facing != 0)) {
            this.state = 18;
            GameScreen.setCompanionActive(true);
            GameScreen.showPrompt(128);
            this.setAnim(0);
            this.setVelocity(0, 0);
            GameEngine.markDirty();
            return;
        }
    }
    
    public final void grab(final Enemy enemy) {
        this.velocityX = 0;
        this.velocityY = 0;
        this.state = 15;
        this.nextAnim = 45;
        this.restartAnim(this.nextAnim);
        this.grabbed = enemy;
        this.promptKey = -1;
        if (this.posX < enemy.posX) {
            this.animator.facing = 0;
            enemy.animator.facing = 1;
            enemy.posX = this.right() - enemy.animator.left() << 16;
        }
        else if (this.posX > enemy.posX) {
            this.animator.facing = 1;
            enemy.animator.facing = 0;
            enemy.posX = this.left() - enemy.animator.right() << 16;
        }
        this.timer = -1;
        enemy.setStateFor(6, 50);
    }
    
    private void nextPrompt() {
        if (this.timeLeft <= 0) {
            GameScreen.setCompanionActive(false);
            return;
        }
        this.blocked = false;
        if (this.grabbed.kind == 32) {
            GameScreen.setCompanionActive(false);
            this.state = 2;
            this.nextAnim = 0;
            return;
        }
        GameEngine.markDirty();
        int keySet = 0;
        boolean pinnedReady = false;
        final Actor pinned;
        if (this.pinnedId > 0 && !((Enemy) (pinned = World.byId(this.pinnedId))).isBoundTo(this) && pinned.state == 8) {
            keySet = 3;
            pinnedReady = true;
        }
        if (!pinnedReady) {
            if (this.downedId > 0 && this.animator.carryPose != 0) {
                final Actor downed;
                if ((downed = World.byId(this.downedId)).state == 16) {
                    keySet = 3;
                }
            }
            else if (this.grabbed.timeLeft < 40) {
                keySet = 2;
            }
        }
        final int pick = RandomUtil.between(0, PlayerSprite.promptKeySets[keySet].length - 1);
        this.promptKey = PlayerSprite.promptKeySets[keySet][pick];
        if (this.promptKey == 8) {
            if (this.grabbed.posX < this.posX) {
                this.promptKey = 4;
            }
        }
        else if (this.promptKey == 4 && this.grabbed.posX < this.posX) {
            this.promptKey = 8;
        }
        GameScreen.showPrompt(this.promptKey);
        this.timer = 21;
        this.timer += GameEngine.difficultyBonus[GameEngine.difficulty];
        if (GameCore.getAudioFlag(4) == 0) {
            this.timer += 5;
        }
        this.grabbed.timer = this.timer + 1;
        this.grabbed.state = 6;
        this.grabbed.setVelocity(0, 0);
        final int anim;
        if ((anim = this.grabbed.animator.getAnimIndex()) != 14 && anim != 9 && anim != 10 && anim != 11 && anim != 12 && anim != 13) {
            this.restartAnim(14);
        }
    }
    
    private boolean touches(final Actor other, final int x, final int y) {
        if (other.kind == 32) {
            return false;
        }
        final int left = x + this.animator.left() - this.leftExtend;
        final int right = x + this.animator.right() + this.rightExtend;
        final int top = y + this.animator.top();
        final int bottom = y + this.animator.bottom();
        final int otherLeft = other.left();
        final int otherRight = other.right();
        final int otherTop = other.top();
        final int otherBottom = other.bottom();
        if (right >= otherLeft && left <= otherRight && bottom >= otherTop && top <= otherBottom) {
            return true;
        }
        return false;
    }
    
    public final boolean resolveMovement() {
        boolean halted;
        if ((nextY >> 16) + animator.bottom() + 2 >= Level.height()) {
            if (timeLeft > 0) {
                fallStartY = -3600;
                applyFallDamage();
                nextY += 6553600;
                posY = nextY;
            }
            halted = true;
        }
        else if ((nextX >> 16) + animator.left() - 1 <= 36) {
            nextX = -animator.left() + 2 + 36 + leftExtend << 16;
            posX = nextX;
            moveX = 0;
            if (state != 0 && state != 2 && state != 3 && state != 4 && state != 6) {
                GameEngine.markDirty();
            }
            halted = moveY == 0;
        }
        else if ((nextX >> 16) + animator.right() + 1 >= Level.width() - 36) {
            nextX = Level.width() - animator.right() - 2 - 36 - rightExtend << 16;
            posX = nextX;
            moveX = 0;
            if (state != 0 && state != 2 && state != 3 && state != 4 && state != 6) {
                GameEngine.markDirty();
            }
            halted = moveY == 0;
        }
        else {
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
        if (this.state == 11) {
            // -1: ladder end reached, 0: ladder lost, -2: keep climbing.
            int ladderResult = -2;
            if (moveY > 0) {
                if (PlayerSprite.map.tileAt(column, row, 983040) != 0) {
                    ladderResult = -1;
                    nextY = row / 36;
                    nextY = nextY * 36 << 16;
                }
                else if (PlayerSprite.map.tileAt(column, row, 8388608) == 0) {
                    ladderResult = 0;
                }
                else {
                    ladderResult = -2;
                }
            }
            else if (moveY < 0) {
                if (0 == PlayerSprite.map.scan(column - 1, row - 36, column + 1, row, true, 8388608)) {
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
                GameEngine.markDirty();
            }
            else {
                if (ladderResult == -2) {
                    this.posX = nextX;
                    this.posY = nextY;
                    return false;
                }
                setAnimation(23);
                moveY = 0;
                this.posY = nextY;
                GameEngine.markDirty();
            }
        }
        pushOutOfWall();
        final int bodyLeft = (nextX >> 16) + animator.left();
        final int bodyRight = (nextX >> 16) + animator.right();
        int bodyTop = (nextY >> 16) + animator.top();
        final int feetY = nextY >> 16;
        if (moveY > 0) {
            final int floor = PlayerSprite.map.scan(bodyLeft, feetY, bodyRight, feetY, this.moveX >= 0, 983040);
            final int floorRow = feetY / 36;
            final int floorY = floorRow * 36;
            if (floor != 0 && footY() < floorY && PlayerSprite.map.cellAt(TileMap.hitColumn, floorRow - 1, 983040) == 0) {
                nextY = floorY << 16;
                moveY = 0;
                this.posY = nextY;
                bodyTop = (nextY >> 16) + animator.top();
                if (crushDir > 0) {
                    die();
                    timer = 10;
                    return true;
                }
                if (applyFallDamage()) {
                    die();
                    return true;
                }
                if (Math.abs(this.moveX) >= 589824) {
                    nextAnim = 7;
                    this.state = 4;
                }
                else {
                    this.moveX = 0;
                    setAnimation(11);
                }
            }
            else {
                if (timer < -1 && PlayerSprite.map.tileAt(this.posX >> 16, bodyTop, 2097152) != 0) {
                    nextAnim = 15;
                    restartAnim(nextAnim);
                    this.state = 12;
                    this.moveX = 0;
                    moveY = 0;
                    nextY = bodyTop / 36;
                    nextY = nextY * 36 + 18 - animator.top() << 16;
                    bodyTop = (nextY >> 16) + animator.top();
                    this.posY = nextY;
                }
            }
        }
        final int bodyBottom = (nextY >> 16) + animator.bottom();
        if (this.moveX < 0 && !GameEngine.noClip) {
            hitWall = PlayerSprite.map.scan(bodyLeft - leftExtend, bodyTop, bodyRight + rightExtend, bodyBottom, false, 983040);
            final int wallColumn = (bodyLeft - leftExtend) / 36;
            if (this.state == 5 && hitWall == 0 && platformId == -1 && PlayerSprite.map.tileAt(bodyLeft - leftExtend, bodyBottom + 18, 9371648) == 0) {
                nextX = (wallColumn + 1) * 36 - animator.left() + 1 + leftExtend << 16;
                this.posX = nextX;
                this.moveX = 0;
            }
            else if (hitWall != 0 && PlayerSprite.map.cellAt(wallColumn + 1, TileMap.hitRow, 983040) == 0) {
                nextX = (wallColumn + 1) * 36 - animator.left() + 1 + leftExtend << 16;
                this.posX = nextX;
                this.moveX = 0;
                if (moveY == 0 && (this.state == 3 || this.state == 4 || this.state == 6)) {
                    setAnimation(21);
                }
            }
        }
        else if (this.moveX > 0 && !GameEngine.noClip) {
            hitWall = PlayerSprite.map.scan(bodyLeft - leftExtend, bodyTop, bodyRight + rightExtend, bodyBottom, true, 983040);
            final int wallColumn = (bodyRight + rightExtend) / 36;
            if (this.state == 5 && hitWall == 0 && platformId == -1 && PlayerSprite.map.tileAt(bodyRight + rightExtend, bodyBottom + 18, 9371648) == 0) {
                nextX = wallColumn * 36 - animator.right() - 1 - rightExtend << 16;
                this.posX = nextX;
                this.moveX = 0;
            }
            else if (hitWall != 0 && PlayerSprite.map.cellAt(wallColumn - 1, TileMap.hitRow, 983040) == 0) {
                nextX = wallColumn * 36 - animator.right() - 1 - rightExtend << 16;
                this.posX = nextX;
                this.moveX = 0;
                if (moveY == 0 && (this.state == 3 || this.state == 4 || this.state == 6)) {
                    setAnimation(21);
                }
            }
        }
        final int newLeft = (nextX >> 16) + animator.left();
        final int newRight = (nextX >> 16) + animator.right();
        if (moveY < 0) {
            platformId = -1;
            final int ceilingRow = bodyTop / 36 + 1;
            if (PlayerSprite.map.scan(newLeft, bodyTop, newRight, bodyBottom, this.moveX >= 0, 983040) != 0) {
                nextY = ceilingRow * 36 - animator.top() + 1;
                nextY <<= 16;
                this.posY = nextY;
                bodyTop = (nextY >> 16) + animator.top();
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
                if (PlayerSprite.map.tileAt(this.posX >> 16, bodyTop, 2097152) != 0) {
                    nextAnim = 15;
                    restartAnim(nextAnim);
                    this.state = 12;
                    this.moveX = 0;
                    moveY = 0;
                    nextY = bodyTop / 36;
                    nextY = nextY * 36 + 18 - animator.top() << 16;
                    bodyTop = (nextY >> 16) + animator.top();
                    this.posY = nextY;
                }
            }
        }
        final int feetRow = nextY >> 16;
        if (startMoveY == 0) {
            final int groundMask = prevState != 9 && prevState != 10 ? 13565952 : 983040;
            int ground;
            if (platformId != -1) {
                final Actor platform = World.byId(platformId);
                if (overlapsX(nextX, platform)) {
                    ground = -1;
                    if (crushDir < 0 && 0 != PlayerSprite.map.scan(newLeft, bodyTop - 1, newRight, bodyTop + 2, this.moveX >= 0, 983040)) {
                        die();
                        timer = 10;
                        return true;
                    }
                }
                else {
                    platformId = -1;
                    ground = PlayerSprite.map.scan(newLeft + 1, feetRow + 1, newRight - 1, feetRow + 1, this.moveX >= 0, groundMask);
                }
            }
            else if (this.state == 12) {
                ground = PlayerSprite.map.tileAt(nextX >> 16, bodyTop, 2097152);
            }
            else if ((ground = PlayerSprite.map.scan(newLeft, feetRow + 1, newRight, feetRow + 2, this.moveX >= 0, groundMask)) != 0
                    && (this.state == 2 || this.state == 0 || nextAnim == 1 || this.state == 6)
                    && 0 == PlayerSprite.map.tileAt(nextX >> 16, feetRow + 1, 13565952)) {
                // Standing on an edge: pick the balancing animation for the side that has ground.
                if (0 != PlayerSprite.map.tileAt(newLeft + 1, feetRow + 1, 13565952)) {
                    if (animator.facing != 0) {
                        nextAnim = 20;
                    }
                    else {
                        nextAnim = 19;
                    }
                }
                else if (animator.facing == 0) {
                    nextAnim = 20;
                }
                else {
                    nextAnim = 19;
                }
            }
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
                timer = -1;
                hitWall |= ground;
            }
        }
        if (hitWall != 0) {
            return true;
        }
        return false;
    }
    
    private boolean pushOutOfWall() {
        if (this.moveX == 0) {
            if (0 != PlayerSprite.map.tileAt(this.left(), this.centerY(), 983040)) {
                if (this.state == 5 && this.nextAnim == 43) {
                    this.nextAnim = 1;
                    this.snapAnim(this.nextAnim);
                    this.state = 6;
                    return true;
                }
                this.nextX = (this.left() / 36 + 1) * 36 - this.animator.left() + 1 << 16;
                this.posX = this.nextX;
                return true;
            }
            if (0 != PlayerSprite.map.tileAt(this.right(), this.centerY(), 983040)) {
                if (this.state == 5 && this.nextAnim == 43) {
                    this.nextAnim = 1;
                    this.snapAnim(this.nextAnim);
                    this.state = 6;
                    return true;
                }
                this.nextX = this.right() / 36 * 36 - this.animator.right() - 1 << 16;
                this.posX = this.nextX;
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final boolean updateTimer(final int damage) {
        if (!GameEngine.invincible) {
            GameScreen.hidePlayer();
            this.showDamage(damage);
            this.timeLeft -= damage;
            if (this.timeLeft <= 0) {
                if ((this.state == 11 && this.animator.getAnimIndex() == 17) || this.state == 12 || this.state == 10 || this.state == 9) {
                    this.moveY = 163840;
                    this.setVelocity(0, this.moveY);
                }
                else {
                    this.nextAnim = 42;
                    this.restartAnim(this.nextAnim);
                }
                this.state = 16;
                this.timer = 30;
                this.alive = false;
                this.updateAnim = false;
                ++GameEngine.itemCounts[7];
                GameScreen.setCompanionActive(false);
                return true;
            }
            GameEngine.vibrate(100);
            switch (this.state) {
                case 2:
                case 3:
                case 4:
                case 6:
                case 18:
                case 20: {
                    this.nextAnim = 33;
                    this.restartAnim(this.nextAnim);
                    this.timer = 6;
                    this.updateAnim = false;
                    this.state = 0;
                    break;
                }
                case 11:
                case 12: {
                    this.startFalling();
                    this.timer = 8;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return false;
    }
    
    public final boolean takeMinorDamage(final int n) {
        if (!GameEngine.invincible) {
            if (this.timeLeft - 2 <= 0) {
                this.updateTimer(2);
                return true;
            }
            this.timeLeft -= 2;
            GameScreen.hidePlayer();
            this.showDamage(2);
        }
        return false;
    }
    
    private void die() {
        this.nextAnim = 42;
        this.state = 16;
        this.timer = 30;
        this.alive = false;
        this.updateAnim = false;
        this.setVelocity(0, 0);
        ++GameEngine.eventCounts[10];
        this.restartAnim(this.nextAnim);
    }
    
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
            return this.updateTimer(damage);
        }
        return false;
    }
    
    private void startFalling() {
        if (this.state != 10 && this.state != 16) {
            this.fallStartY = this.posY >> 16;
            this.state = 10;
            this.airDrag = 147456;
        }
    }
    
    @Override
    public final void reset(final int n, final int n2) {
        super.reset(n, n2);
        this.alive = true;
    }
    
    @Override
    public final boolean isSolid() {
        if (this.state != 0 && this.state != 2 && this.state != 3 && this.state != 4 && this.state != 6) {
            return false;
        }
        return true;
    }
    
    @Override
    public final void release() {
        super.release();
        if (PlayerSprite.companion != null) {
            PlayerSprite.companion.release();
            PlayerSprite.companion = null;
        }
    }
}
