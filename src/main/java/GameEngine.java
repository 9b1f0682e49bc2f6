import javax.microedition.lcdui.Graphics;

public abstract class GameEngine {
    static int currentLevel;
    static int entityCount;

    public static boolean bossMode;

    private static int[] keyCodes = {5, 3, 7, 16, 9, 2, 4, 15};

    private static int[] slotIndices = {0, 1, 2, 3, 4, 5, 6};
    private static int[] positions = new int[keyCodes.length << 1];
    private static int unitWidth;
    private static int unitHeight;

    static int pendingCode;
    static int pendingKey;
    static int shakeTime;
    static int score;
    static int coins;
    static int keyMask;
    static int lastKey;
    static boolean inputLocked = false;
    static int state;
    
    static boolean gameOver;
    static int savedLevel;

    static int phase;
    private static int soundId;

    static int centerX;
    static int centerY;
    static Actor player;
    static int ammo;
    static int health;
    public static int[] keysOwned = new int[5];
    
    protected static int bulletCount;
    protected static int livesLeft;
    protected static int powerLevel;
    
    public static int[] itemCounts = new int[8];
    public static int[] weaponLevels = new int[14];
    public static int[] enemyKills = new int[19];
    public static int previousState;
    public static int time;
    public static int cooldown;
    static short[] spriteFrames;
    static short[] spriteY;
    static short[] spriteVx;
    static short[] spriteVy;
    static short[] spriteHp;
    static int[] spriteHomeX;
    static int[] spriteRangeX;
    static int[] spriteRangeY;
    static boolean[] spriteFacingLeft;
    static boolean[] spriteFlag;
    static short[] spriteType;
    static byte[] spriteKind;
    private static int[] levelTracks;
    static short[] spriteWidth;
    private static int[] spriteTarget;
    
    public static boolean immortal = false;
    public static boolean wallsPassable = false;
    
    private static final int[] reservedIds = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    // tables built here are never read
    static {
        int[] maskTable = {4, 16, 8, 2, 32, 20, 24, -1};
        int[] paletteColors = {16169825, 16626010, 16426564, 15830813, 14908937, 14251781, 13529093, 13200901, 12281605, 11099653,
                9983493, 8867333, 8013829, 7882501};
    }

    public GameEngine() {
    }

    public static void resetKeyState() {
        keyMask = 0;
        lastKey = 0;
    }

    public static void clearKeys(int mask) {
        lastKey = 0;
        keyMask &= ~mask;
    }

    public final void pressKey(int key) {
        if (inputLocked) {
            return;
        }
        if (key == 15 || key == 13) {
            if (cooldown > 0 || SoundManager.isShowing()) {
                return;
            }
            if (tryEnterLevel()) {
                return;
            }
            return;
        }
        if (player == null || player.mode != 4 || (key != 8 && key != 10)) {
            int mask;
            lastKey = mask = keyToMask(key);
            keyMask |= mask;
        }

    }

    public static final boolean tryEnterLevel() {
        if (phase >= 1 && !gameOver) {
            gameOver = true;
            inputLocked = true;
            resetKeyState();
            savedLevel = phase;
            return true;
        }
        return false;
    }

    public final void releaseKey(int key) {
        keyMask &= ~keyToMask(key);
    }

    private static int keyToMask(int key) {
        switch (key) {
            case 2:
                return 20;
            case 3:
            case 17:
                return 16;
            case 4:
                return 24;
            case 5:
            case 19:
                return 4;
            case 6:
            case 16:
                return 2;
            case 7:
            case 20:
                return 8;
            case 8:
                return 32 | 4;
            case 9:
            case 18:
                return 32;
            case 10:
                return 8 | 32;
            case 14:
                return 64;
        }
        return 0;
    }

    protected static void enterLevel() {
        if (phase < 1) {
            return;
        }
        if (!gameOver) {
            gameOver = true;
            inputLocked = true;
            resetKeyState();
            savedLevel = phase; 
        }
    }

    protected final void restartGame() {
        resetKeyState();
        gameOver = false;
        PlatformUtil.currentTimeMillis();
    }

    void onEnter() {
        resetCounters();
        restartGame();
    }

    public final boolean pump() {
        boolean result;
        onUpdate();
        
        if (!gameOver) {
            if (soundId != -1) {
                SoundPlayer2.play(soundId);
                soundId = -1;
            }

            PlatformUtil.requestRepaint();

            result = state != 0;
        } else {
            result = false;
        }
        if (state != 0) {
            return true;
        }
        return result;
    }

    public final void render() {
        Renderer canvas = PlatformUtil.getCanvas();
        
        drawBackdrop(canvas);
        
        int panelWidth;
        int panelHeight;
        if (GameCore.screenWidth < GameCore.screenHeight) {
            canvas.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            if (phase != 3) {
                if (gameOver || cooldown > 0 || SoundManager.isShowing()) {
                    canvas.setColor(0);
                    canvas.fillRect(0, GameCore.screenHeight - 180, GameCore.screenWidth, 180);
                } else if (bossMode) {
                    panelWidth = GameCore.getSpriteWidth(17);
                    panelHeight = GameCore.getSpriteHeight(17);
                    canvas.drawSpriteRegion(GameCore.sprites[17], 0, 0, panelWidth, panelHeight, 2, 0, GameCore.screenHeight - 180, Graphics.TOP | Graphics.LEFT);
                } else {
                    canvas.drawSprite(GameCore.sprites[17], GameCore.screenWidth >> 1, GameCore.screenHeight - 180, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        
        if (!gameOver) {
            canvas.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            if (!SoundManager.render(canvas)) {
                drawOverlay(canvas);
                if (cooldown <= 0) {
                    canvas.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    RandomUtil.drawFrame(GameCore.sprites[3], positions[14] - unitWidth, positions[15] - unitHeight, 6, 1, 1, 0);
                    if (GameCore.screenWidth > GameCore.screenHeight) {
                        for (int k = 0; k < slotIndices.length; k++) {
                            RandomUtil.drawFrame(GameCore.sprites[16], positions[k << 1] - unitWidth, positions[(k << 1) + 1] - unitHeight, 7, 1, slotIndices[k], 0);
                        }
                    }
                }
            }
        }
    }

    protected void drawBackdrop(Renderer r) {
    }
    
    protected void drawOverlay(Renderer r) {
    }

    public static void changeState(int newState) {
        previousState = player.timeLeft;
        if (newState == 2) {
            if (SoundManager.showNextDialogue((byte) 1)) {
                SoundManager.pendingState = (byte) newState;
                phase = 3;
                player.active = false;
                resetKeyState();
                return;
            }
        }
        state = newState;
    }

    public static void resetCounters() {
        state = 0;
        pendingCode = 0;
        pendingKey = 0;
    }
    
    
    
    public final void resetLevel() {
        
        
        phase = 0;
        
        for (int i = 0; i < Sprite2.instances.length; i++) {
            boolean reserved = false;
            for (int k = 0; k < reservedIds.length; k++) {
                if (i == reservedIds[k]) {
                    reserved = true;
                    break;
                }
            }
            if (!reserved) {
                Sprite2.release(i);
            }
        }

        onLevelStart();
    }
    
    public void onLevelStart() {
    }
    protected void onUpdate() {
    }
    
    
    
    
    
    static final void layoutSprites(int width, int height) {
        centerX = width;
        centerY = height;
        if (height > width) {
            centerY -= 180;
        }
        unitWidth = GameCore.getSpriteWidth(16) / 14;
        unitHeight = GameCore.getSpriteHeight(16) / 2;
        int offset = 0 * unitWidth / 10;
        int quarter = unitWidth >> 2;
        if (bossMode) {
            positions[10] = width - (50 * unitWidth / 10) - offset;
            positions[11] = height - 90 - unitHeight;
            positions[2] = width - (30 * unitWidth / 10) - offset;
            positions[3] = height - 90 - unitHeight;
            positions[12] = width - (10 * unitWidth / 10) - offset;
            positions[13] = height - 90 - unitHeight;
            positions[0] = width - (50 * unitWidth / 10) - offset;
            positions[1] = height - 90 + unitHeight;
            positions[8] = width - (30 * unitWidth / 10) - offset;
            positions[9] = height - 90 + unitHeight;
            positions[4] = width - (10 * unitWidth / 10) - offset;
            positions[5] = height - 90 + unitHeight;
            positions[6] = unitWidth + quarter;
            positions[7] = height - 90 + unitHeight;
            positions[14] = width - (1 * unitWidth) + 8;
            positions[15] = unitHeight;
            return;
        }
        positions[10] = (10 * unitWidth / 10) + offset;
        positions[11] = height - 90 - unitHeight;
        positions[2] = (30 * unitWidth / 10) + offset;
        positions[3] = height - 90 - unitHeight;
        positions[12] = (50 * unitWidth / 10) + offset;
        positions[13] = height - 90 - unitHeight;
        positions[0] = (10 * unitWidth / 10) + offset;
        positions[1] = height - 90 + unitHeight;
        positions[8] = (30 * unitWidth / 10) + offset;
        positions[9] = height - 90 + unitHeight;
        positions[4] = (50 * unitWidth / 10) + offset;
        positions[5] = height - 90 + unitHeight;
        positions[6] = width - unitWidth - quarter;
        positions[7] = height - 90 + unitHeight;
        positions[14] = width - (1 * unitWidth) + 8;
        positions[15] = unitHeight;
    }
    
    public static void vibrateIfEnabled(int duration) {
        if (GameCore.getAudioFlag(0) == 1) {
            PlatformUtil.vibrate(duration);
        }
    }
    
    static final void loadSpriteTimer() {
        soundId = levelTracks[currentLevel];
    }
    
    public static void loadLevel(DataReader reader) {
        reader.readShort();
        
        int i, propertyCount;
        entityCount = reader.readShort();
        spriteFrames = new short[entityCount];
        spriteY = new short[entityCount];
        spriteVx = new short[entityCount];
        spriteVy = new short[entityCount];
        spriteHp = new short[entityCount];
        spriteType = new short[entityCount];
        spriteKind = new byte[entityCount];
        levelTracks = new int[entityCount];
        spriteWidth = new short[entityCount];
        spriteHomeX = new int[entityCount];
        spriteRangeX = new int[entityCount];
        spriteRangeY = new int[entityCount];
        spriteFacingLeft = new boolean[entityCount];
        spriteFlag = new boolean[entityCount];
        spriteTarget = new int[entityCount];
        for (i = 0; i < entityCount; i = i + 1) {
            spriteY[i] = reader.readByte();
            spriteVx[i] = reader.readByte();
            spriteVy[i] = reader.readByte();
            spriteHp[i] = reader.readByte();
            spriteType[i] = reader.readShort();
            spriteKind[i] = reader.readByte();
            spriteFrames[i] = reader.readShort();
            levelTracks[i] = reader.readInt();
            spriteWidth[i] = reader.readShort();

            spriteHomeX[i] = 0;
            spriteRangeX[i] = 0;
            spriteRangeY[i] = 0;
            spriteFacingLeft[i] = false;
            spriteFlag[i] = false;
            spriteTarget[i] = 0;
            // optional properties: a type byte followed by its value
            propertyCount = reader.readShort();
            while (--propertyCount >= 0) {
                byte type = reader.readByte();
                switch (type) {
                    case 0:
                        spriteHomeX[i] = reader.readInt();
                        spriteRangeX[i] = spriteHomeX[i];
                        break;
                    case 1:
                        spriteRangeX[i] = reader.readInt();
                        break;
                    case 2:
                        spriteRangeY[i] = reader.readInt();
                        break;
                    case 3:
                        spriteFacingLeft[i] = reader.readByte() >= 0;
                        break;
                    case 4:
                        spriteFlag[i] = reader.readByte() >= 0;
                        break;
                    case 5:
                        spriteTarget[i] = reader.readInt();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void handleCheat(int code) {
        switch (code) {
            case 'f':
                changeState(2);
                break;
            case 'w': {
                    for (int i = 0; i < EntityManager.allCount; i++) {
                        Actor actor = EntityManager.getEntity(i);

                        switch (actor.mode) {
                            case 13:
                                actor.updateTimer(999);
                                break;
                            default:
                                break;
                        }
                    }
                    GameCore.showMessage("KILL THE BOSS");
                    break;
                }
            case 70: //F
                wallsPassable = !wallsPassable;

                GameCore.showMessage("GO THROUGHT WALLS: " + wallsPassable);

                break;
            case 68: //D
                immortal = !immortal;

                GameCore.showMessage("IMMORTALITY: " + immortal);
                break;
            case 69: //E
                keysOwned[2] = 1;
                keysOwned[3] = 2;
                keysOwned[4] = 3;

                GameCore.showMessage("ALL KEYS AVAILABLE");
                break;
        }
    }

    public static void setActiveSprites(int[] ids, GameScreen screen) {
        int index = 0;
        int length = reservedIds.length;
        if (screen != null && Level2.tileMap != null && Level2.tileMap.animations != null) {
            length += Level2.tileMap.animations.length;
        }
        int[] active = new int[length];

        for (int i = 0; i < reservedIds.length; i++) {
            active[index] = reservedIds[i];
            index++;
        }

        if (screen != null && Level2.tileMap != null) {
            if (Level2.tileMap.animations != null) {
                for (int i = 0; i < Level2.tileMap.animations.length; i++) {
                    active[index] = Level2.tileMap.animations[i].typeId;
                    index++;
                }
            }
        }

        GameCore.loadSpriteSet(active);
    }
    
    public int dragState = 0;
    private int holdCount = 0;

    public final void onPointerHold(int px, int py) {
        if (++holdCount < 7) {
            return;
        }
        keyMask = 0;
        onPointerPressed(px, py);
    }

    public final void onPointerReleased() {
        if (dragState == 0) {
            keyMask = 0;
        } else {
            dragState = 2;
        }
        holdCount = 0;
    }

    public final void onPointerPressed(int px, int py) {
        dragState = 1;
        holdCount = 0;
        if (SoundManager.isShowing() || cooldown > 0) {
            if (py < GameCore.screenHeight - 90) {
                return;
            }
            if (px > (GameCore.screenWidth * 3) / 4) {
                return;
            }
            if (px < GameCore.screenWidth / 4) {
                pressKey(14);
                return;
            }
            if (SoundManager.isShowing()) {
                if (px < GameCore.screenWidth / 2) {
                    pressKey(17);
                    return;
                }
                if (px > GameCore.screenWidth / 2) {
                    pressKey(18);
                    return;
                }
            }
            return;
        }
        int i;
        int y;
        int x;
        i = 0;
        while (i < keyCodes.length) {
            x = positions[i << 1] - unitWidth;
            y = positions[(i << 1) + 1] - unitHeight;
            if (px >= x && px <= x + (unitWidth << 1) && py >= y && py <= y + (unitHeight << 1)) {
                pressKey(keyCodes[i]);
                break;
            }
            i++;
        }
    }

    public static void onTouch(int width, int height) {
        if (phase != 0 && phase != 4) {
            if (Level2.tileMap != null && (GameCore.loadStep < 0 || GameCore.loadStep >= 12)) {
                layoutSprites(width, height);
                Level2.resize(centerX, centerY);
                Level2.placeActor(GameEngine.player, GameEngine.centerX, GameEngine.centerY);
                Level2.refresh();
            }
        }

        SoundManager.resizeToScreen(width);
        
        if (!gameOver) {
            tryEnterLevel();
        }
    }
}
