/*
 * Runs the shared game-screen layer. Touch and key input become a bitmask of held actions, pausing
 * and state changes are gated here, and the on-screen control pad is laid out and drawn. Most
 * state is static, so all instances share one key mask, phase, pause flag and player. pump is the
 * per-tick entry: it calls the onUpdate hook, then, when not paused, plays any queued track and
 * requests a repaint. render draws the backdrop, the portrait control strip, the overlay and the
 * pads. layoutScreen must run before pad drawing or pointer hit tests, since both read the
 * positions it fills.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameEngine {
    static int currentLevel;
    static int levelCount;

    public static boolean leftHanded;

    /**
     * Key codes of the eight touch pads. Pad i is centred at positions[2i], positions[2i+1], so
     * entry 7 (key 15, the pause key) sits at positions[14] and positions[15].
     */
    private static int[] keyCodes = {5, 3, 7, 16, 9, 2, 4, 15};

    /**
     * Frame selectors for the first seven pads, which are drawn only in landscape; the eighth pad
     * is drawn separately.
     */
    private static int[] slotIndices = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Centre x,y pairs, two ints for each entry of keyCodes, filled by layoutScreen.
     */
    private static int[] positions = new int[keyCodes.length << 1];
    /**
     * Half of a pad's size. unitWidth is one fourteenth of sprite 16's width and unitHeight is
     * half its height, so each pad box is the sprite width / 7 wide and the full sprite height
     * tall.
     */
    private static int unitWidth;
    private static int unitHeight;

    static int tickCount;
    static int playTicks;
    static int shakeTime;
    static int score;
    static int coins;
    /**
     * Bitmask of actions currently held, built from keyToMask values; lastKey holds only the mask
     * of the most recent press.
     */
    static int keyMask;
    static int lastKey;
    /**
     * While true, pressKey ignores every key; tryPause and pause set it.
     */
    static boolean inputLocked = false;
    static int state;
    
    static boolean paused;
    /**
     * Phase at the moment pausing began.
     */
    static int pausedPhase;

    /**
     * Screen phase. At 0, pausing is refused and a resize does no relayout; 4 also skips relayout;
     * 3 hides the portrait control strip and is entered when changeState defers to a dialogue.
     */
    static int phase;
    /**
     * Track id queued by loadLevelTrack; pump plays it once and then sets it to -1, meaning
     * nothing is queued.
     */
    private static int soundId;

    /**
     * Area left for the level view; in portrait it excludes the 180-pixel control strip at the
     * bottom.
     */
    static int viewWidth;
    static int viewHeight;
    static Actor player;
    static int respawnX;
    static int respawnY;
    public static int[] keysOwned = new int[5];
    
    protected static int bulletCount;
    protected static int livesLeft;
    protected static int powerLevel;
    
    public static int[] levelStats = new int[8];
    public static int[] totalStats = new int[14];
    public static int[] bestScores = new int[19];
    public static int finalHealth;
    public static int fadeSpeed;
    public static int fadeHeight;
    static short[] levelNameIds;
    static short[] levelTitleImages;
    static short[] levelMainMaps;
    static short[] levelBackMaps;
    static short[] levelFrontMaps;
    static int[] levelTopColors;
    static int[] levelBottomColors;
    static int[] spriteRangeY;
    static boolean[] levelTitleCentered;
    static boolean[] levelTitleSingle;
    static short[] levelObjectiveIds;
    static byte[] spriteKind;
    private static int[] levelTracks;
    static short[] levelTypes;
    private static int[] spriteTarget;
    
    public static boolean immortal = false;
    public static boolean wallsPassable = false;
    
    /**
     * Sprite slots 0 to 8 survive resetLevel and are always listed first by setActiveSprites.
     */
    private static final int[] reservedIds = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    // tables built here are never read
    static {
        int[] maskTable = {4, 16, 8, 2, 32, 20, 24, -1};
        int[] paletteColors = {16169825, 16626010, 16426564, 15830813, 14908937, 14251781, 13529093, 13200901, 12281605, 11099653,
                9983493, 8867333, 8013829, 7882501};
    }

    public GameEngine() {
    }

    /**
     * Clears both masks; used wherever pausing or a deferred state change must drop held input.
     */
    public static void resetKeyState() {
        keyMask = 0;
        lastKey = 0;
    }

    /**
     * Releases only the given bits and forgets the last press, e.g. clearKeys(32) turns a held
     * mask of 36 into 4.
     */
    public static void clearKeys(int mask) {
        lastKey = 0;
        keyMask &= ~mask;
    }

    /**
     * Keys 15 and 13 only request a pause and never enter keyMask, and they are ignored while a
     * fade or dialogue is showing. Other keys OR their mask into keyMask, except keys 8 and 10
     * while the player's mode is 4.
     */
    public final void pressKey(int key) {
        if (inputLocked) {
            return;
        }
        if (key == 15 || key == 13) {
            if (fadeHeight > 0 || SoundManager.isShowing()) {
                return;
            }
            if (tryPause()) {
                return;
            }
            return;
        }
        if (player == null || player.mode != 4 || (key != 8 && key != 10)) {
            int mask;
            // lastKey takes this press alone while keyMask accumulates; for example, key 8 adds
            // 36.
            lastKey = mask = keyToMask(key);
            keyMask |= mask;
        }

    }

    /**
     * Pauses only from phase 1 upward and only if not already paused. It returns false in those
     * refused cases, so the caller can tell whether a pause began.
     */
    public static final boolean tryPause() {
        if (phase >= 1 && !paused) {
            paused = true;
            inputLocked = true;
            resetKeyState();
            pausedPhase = phase;
            return true;
        }
        return false;
    }

    public final void releaseKey(int key) {
        keyMask &= ~keyToMask(key);
    }

    /**
     * Several raw codes share a mask (3 and 17 give 16, 5 and 19 give 4). Codes 2, 4, 8 and 10
     * combine two bits, e.g. 2 gives 16|4 = 20. Unlisted codes give 0 and so add nothing.
     */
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

    /**
     * Same effect as tryPause, without reporting whether it paused.
     */
    protected static void pause() {
        if (phase < 1) {
            return;
        }
        if (!paused) {
            paused = true;
            inputLocked = true;
            resetKeyState();
            pausedPhase = phase; 
        }
    }

    /**
     * Unpauses and drops held keys; inputLocked is left as it is.
     */
    protected final void restartGame() {
        resetKeyState();
        paused = false;
        PlatformUtil.currentTimeMillis();
    }

    /**
     * Zeroes the state and the tick counters before unpausing.
     */
    void onEnter() {
        resetCounters();
        restartGame();
    }

    /**
     * Returns true exactly when state is nonzero. Pausing only suppresses the queued track and the
     * repaint request; onUpdate runs on every call, paused or not.
     */
    public final boolean pump() {
        boolean result;
        onUpdate();
        
        if (!paused) {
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
        // Portrait only: the bottom 180 pixels hold a control strip, which is blacked out while
        // paused, fading or showing a dialogue.
        if (GameCore.screenWidth < GameCore.screenHeight) {
            canvas.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            if (phase != 3) {
                if (paused || fadeHeight > 0 || SoundManager.isShowing()) {
                    canvas.setColor(0);
                    canvas.fillRect(0, GameCore.screenHeight - 180, GameCore.screenWidth, 180);
                } else if (leftHanded) {
                    // In the left-handed layout, sprite 17 is drawn at the left edge with
                    // transform value 2; otherwise it is centred horizontally.
                    panelWidth = GameCore.getSpriteWidth(17);
                    panelHeight = GameCore.getSpriteHeight(17);
                    canvas.drawSpriteRegion(GameCore.sprites[17], 0, 0, panelWidth, panelHeight, 2, 0, GameCore.screenHeight - 180, Graphics.TOP | Graphics.LEFT);
                } else {
                    canvas.drawSprite(GameCore.sprites[17], GameCore.screenWidth >> 1, GameCore.screenHeight - 180, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        
        // Nothing further is drawn while paused. When SoundManager.render returns true it has
        // drawn instead, and the overlay and pads are skipped.
        if (!paused) {
            canvas.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            if (!SoundManager.render(canvas)) {
                drawOverlay(canvas);
                if (fadeHeight <= 0) {
                    canvas.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    // Positions are pad centres, so subtracting unitWidth and unitHeight gives the
                    // top-left corner. The pause pad is drawn in every orientation.
                    RandomUtil.drawFrame(GameCore.sprites[3], positions[14] - unitWidth, positions[15] - unitHeight, 6, 1, 1, 0);
                    // The other seven pads appear only in landscape, though their hit boxes stay
                    // active in portrait too.
                    if (GameCore.screenWidth > GameCore.screenHeight) {
                        for (int k = 0; k < slotIndices.length; k++) {
                            RandomUtil.drawFrame(GameCore.sprites[16], positions[k << 1] - unitWidth, positions[(k << 1) + 1] - unitHeight, 7, 1, slotIndices[k], 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hook drawn first, under the control strip; it is empty by default.
     */
    protected void drawBackdrop(Renderer r) {
    }
    
    /**
     * Hook drawn after the strip, only when unpaused and SoundManager drew nothing.
     */
    protected void drawOverlay(Renderer r) {
    }

    /**
     * Requires a non-null player, since its health is saved first. A request for state 2 becomes a
     * dialogue when SoundManager.showNextDialogue accepts it: the state is stored as pending,
     * phase becomes 3, the player is deactivated, and state itself stays unchanged.
     */
    public static void changeState(int newState) {
        finalHealth = player.health;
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
        tickCount = 0;
        playTicks = 0;
    }
    
    
    
    /**
     * Releases every Sprite2 slot whose index is not in reservedIds, then runs the level-start
     * hook. For example, with 20 slots, slots 9 to 19 are released.
     */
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
    
    
    
    
    
    /**
     * Worked example, right-handed, 240x320 screen, sprite 16 at 280x40: unitWidth 20, unitHeight
     * 20, viewHeight 140. The top row sits at y 210 with x 20, 60 and 100, and the bottom row at y
     * 250 with the same x values. Pad 3 goes to x 215, and the pause pad to 228, 20.
     */
    static final void layoutScreen(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // The pad rows are measured from the full height, not viewHeight: their centres lie 90
        // pixels up, one unit above and one unit below that line.
        if (height > width) {
            viewHeight -= 180;
        }
        unitWidth = GameCore.getSpriteWidth(16) / 14;
        unitHeight = GameCore.getSpriteHeight(16) / 2;
        int offset = 0 * unitWidth / 10;
        int quarter = unitWidth >> 2;
        // The left-handed layout mirrors the six-pad cluster to the right edge (x = width minus 5,
        // 3 and 1 units) and moves pad 3 to the left; the pause pad stays top right.
        if (leftHanded) {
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
        // Vibrates only when audio flag 0 equals 1.
        if (GameCore.getAudioFlag(0) == 1) {
            PlatformUtil.vibrate(duration);
        }
    }
    
    /**
     * Requires loadLevel to have filled levelTracks; the queued id is played on the next unpaused
     * pump.
     */
    static final void loadLevelTrack() {
        soundId = levelTracks[currentLevel];
    }
    
    /**
     * Reads a header short that is discarded, then a level count, then for each level its fixed
     * fields in this order, followed by a count of tagged properties. Each level's optional values
     * are reset before its properties are read, so a level without them gets 0 and false.
     */
    public static void loadLevel(DataReader reader) {
        reader.readShort();
        
        int i, propertyCount;
        levelCount = reader.readShort();
        levelNameIds = new short[levelCount];
        levelTitleImages = new short[levelCount];
        levelMainMaps = new short[levelCount];
        levelBackMaps = new short[levelCount];
        levelFrontMaps = new short[levelCount];
        levelObjectiveIds = new short[levelCount];
        spriteKind = new byte[levelCount];
        levelTracks = new int[levelCount];
        levelTypes = new short[levelCount];
        levelTopColors = new int[levelCount];
        levelBottomColors = new int[levelCount];
        spriteRangeY = new int[levelCount];
        levelTitleCentered = new boolean[levelCount];
        levelTitleSingle = new boolean[levelCount];
        spriteTarget = new int[levelCount];
        for (i = 0; i < levelCount; i = i + 1) {
            levelTitleImages[i] = reader.readByte();
            levelMainMaps[i] = reader.readByte();
            levelBackMaps[i] = reader.readByte();
            levelFrontMaps[i] = reader.readByte();
            levelObjectiveIds[i] = reader.readShort();
            spriteKind[i] = reader.readByte();
            levelNameIds[i] = reader.readShort();
            levelTracks[i] = reader.readInt();
            levelTypes[i] = reader.readShort();

            levelTopColors[i] = 0;
            levelBottomColors[i] = 0;
            spriteRangeY[i] = 0;
            levelTitleCentered[i] = false;
            levelTitleSingle[i] = false;
            spriteTarget[i] = 0;
            // optional properties: a type byte followed by its value
            propertyCount = reader.readShort();
            // Type 0 sets both colours and type 1 only the bottom one, so a type 0 after a type 1
            // overwrites the bottom colour. Types 3 and 4 read a flag that is true for any byte
            // value from 0 to 127. Other types read no value.
            while (--propertyCount >= 0) {
                byte type = reader.readByte();
                switch (type) {
                    case 0:
                        levelTopColors[i] = reader.readInt();
                        levelBottomColors[i] = levelTopColors[i];
                        break;
                    case 1:
                        levelBottomColors[i] = reader.readInt();
                        break;
                    case 2:
                        spriteRangeY[i] = reader.readInt();
                        break;
                    case 3:
                        levelTitleCentered[i] = reader.readByte() >= 0;
                        break;
                    case 4:
                        levelTitleSingle[i] = reader.readByte() >= 0;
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

    /**
     * Debug codes: 'f' requests state 2, and 'w' deals 999 damage to each entity in mode 13. 'F'
     * and 'D' toggle wall passing and immortality, and 'E' fills key slots 2 to 4 with 1, 2 and 3.
     * Every code but 'f' shows a message; unknown codes do nothing.
     */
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
                                actor.takeDamage(999);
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

    /**
     * Builds the list passed to GameCore.loadSpriteSet: the nine reserved ids first, then the
     * typeId of each tile-map entity in order. The entity ids are added only when a screen is
     * given and the tile map has entities.
     */
    public static void setActiveSprites(int[] ids, GameScreen screen) {
        int index = 0;
        int length = reservedIds.length;
        if (screen != null && Level2.tileMap != null && Level2.tileMap.entities != null) {
            length += Level2.tileMap.entities.length;
        }
        int[] active = new int[length];

        for (int i = 0; i < reservedIds.length; i++) {
            active[index] = reservedIds[i];
            index++;
        }

        if (screen != null && Level2.tileMap != null) {
            if (Level2.tileMap.entities != null) {
                for (int i = 0; i < Level2.tileMap.entities.length; i++) {
                    active[index] = Level2.tileMap.entities[i].typeId;
                    index++;
                }
            }
        }

        GameCore.loadSpriteSet(active);
    }
    
    /**
     * 0 before any press, 1 after a press, 2 after a release that follows a press.
     */
    public int dragState = 0;
    private int holdCount = 0;

    /**
     * The first six hold events do nothing. From the seventh on, each call clears keyMask and
     * hit-tests the point again as a fresh press.
     */
    public final void onPointerHold(int px, int py) {
        if (++holdCount < 7) {
            return;
        }
        keyMask = 0;
        onPointerPressed(px, py);
    }

    /**
     * Held keys are cleared only if no press was seen. After a press, the mask is kept and
     * dragState becomes 2.
     */
    public final void onPointerReleased() {
        if (dragState == 0) {
            keyMask = 0;
        } else {
            dragState = 2;
        }
        holdCount = 0;
    }

    /**
     * While a dialogue or fade is up, only touches in the bottom 90 pixels and the left three
     * quarters count. Example at width 240: x below 60 sends key 14. With a dialogue, x 60 to 119
     * sends 17 and 121 to 180 sends 18, while x 120 sends nothing.
     */
    public final void onPointerPressed(int px, int py) {
        dragState = 1;
        holdCount = 0;
        if (SoundManager.isShowing() || fadeHeight > 0) {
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
        // Otherwise hit-tests the eight pad boxes in keyCodes order, each 2 units wide and 2 high
        // around its centre. The first hit wins, and a miss presses nothing.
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

    /**
     * Relayout happens only outside phases 0 and 4, with a tile map present and loading either not
     * started or at step 12 or later; the camera then snaps to the player in the new view. A
     * resize also pauses the game whenever tryPause allows it.
     */
    public static void onResize(int width, int height) {
        if (phase != 0 && phase != 4) {
            if (Level2.tileMap != null && (GameCore.loadStep < 0 || GameCore.loadStep >= 12)) {
                layoutScreen(width, height);
                Level2.resize(viewWidth, viewHeight);
                Level2.snapCamera(GameEngine.player, GameEngine.viewWidth, GameEngine.viewHeight);
                Level2.refresh();
            }
        }

        SoundManager.resizeToScreen(width);
        
        if (!paused) {
            tryPause();
        }
    }
}
