/*
 * Checks rules of level play by calling the engine's classes directly, without starting the
 * MIDlet. It covers key mapping, tile flag lookup, dialogue skipping, sprite loading and
 * mirroring, zero-distance moves and throws, splash attacks through walls, and the level script
 * interpreter. The helpers call, set and tile reach private members by reflection, while map and
 * sprite build small tile maps and sprites in the layouts the loaders and lookups read. Statics
 * such as Level2.tileMap and the Sprite2 tables are shared, so each test sets the ones it uses
 * before use.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** Rules that play in a level rests on, checked on the game's own code without starting it. */
class RulesTest {
    /**
     * Works only for static methods taking one int: the receiver passed to invoke is null, and
     * setAccessible opens private ones.
     */
    static Object call(Class<?> c, String name, int arg) throws Exception {
        Method m = c.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    /**
     * The field is always looked up on TileMap, so only TileMap fields can be set, whatever their
     * access.
     */
    static void set(Object o, String name, Object value) throws Exception {
        Field f = TileMap.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** The game mask (2 fire, 4 left, 8 right, 16 up, 32 down, 64 left soft key) of a MIDP key code. */
    static int mask(int key) throws Exception {
        // Two steps: the canvas turns the key code into an action, then the engine turns the
        // action into a mask.
        return (Integer) call(GameEngine.class, "keyToMask", (Integer) call(GameCanvas.class, "keyToAction", key));
    }

    @Test
    void keysMapToGameMasksArrowsDigitsAndDiagonals() throws Exception {
        // Digits mirror the arrows and 5 is fire, while 1, 3, 7 and 9 are diagonals that combine
        // two masks; for example, '1' is up 16 | left 4 = 20. Keys with no movement give 0.
        int[][] table = {
            {Game.UP, 16}, {Game.DOWN, 32}, {Game.LEFT, 4}, {Game.RIGHT, 8}, {Game.FIRE, 2}, {Game.SOFT_L, 64},
            {'2', 16}, {'8', 32}, {'4', 4}, {'6', 8}, {'5', 2},
            {'1', 16 | 4}, {'3', 16 | 8}, {'7', 32 | 4}, {'9', 32 | 8},
            {'0', 0}, {'*', 0}, {'#', 0}, {Game.SOFT_R, 0}, {'a', 0},
        };
        for (int[] row : table) assertEquals(row[1], mask(row[0]), "key " + row[0]);
        // These keys have actions of their own but no mask, which is why they give 0 in the table.
        assertEquals(15, call(GameCanvas.class, "keyToAction", Game.SOFT_R), "the right soft key is the pause action");
        assertEquals(12, call(GameCanvas.class, "keyToAction", '#'), "'#' starts a cheat code");
        assertEquals(11, call(GameCanvas.class, "keyToAction", '*'), "'*' ends it");
        assertEquals(1, call(GameCanvas.class, "keyToAction", '0'), "digit d is action d + 1");
    }

    /** A 3x2 map of 36-px tiles: row 0 = empty, ladder, solid; row 1 = solid, one-way floor, solid+ladder. */
    static TileMap map() throws Exception {
        // Each tileTable entry keeps flags in the upper bits and the tile's index in the low byte.
        // tileIndices picks entries row by row, so index 4 at column 2, row 1 carries both ladder
        // 0x800000 and solid 0x010000.
        TileMap m = new TileMap();
        set(m, "columns", 3);
        set(m, "rows", 2);
        m.tileSize = 36;
        m.mapPixelWidth = 108;
        m.mapPixelHeight = 72;
        set(m, "tileIndices", new byte[] {0, 1, 2, 2, 3, 4});
        set(m, "tileTable", new int[] {0, 0x800000 | 1, 0x010000 | 2, 0x400000 | 3, 0x810000 | 4});
        return m;
    }

    @Test
    void tileFlagsAreReadPerPixelAndSearchedInBothDirections() throws Exception {
        TileMap m = map();
        // Pixel (40, 10) lies in column 40 / 36 = 1 and row 10 / 36 = 0, the ladder tile.
        assertEquals(0x800000, m.getTileFlags(40, 10, 0xFF0000), "ladder tile (col 1, row 0)");
        assertEquals(0, m.getTileFlags(40, 10, 0x010000), "the mask selects the flags");
        assertEquals(0x010000, m.getTileFlags(107, 35, 0x010000), "last pixel of the solid tile (col 2, row 0)");
        assertEquals(0x400000, m.getTileFlags(36, 36, -1) & 0xFF0000, "one-way floor (col 1, row 1)");
        // x 108 gives column 3, past the last column 2, so the lookup finds nothing.
        assertEquals(0, m.getTileFlags(108, 10, -1), "right of the map: nothing");
        assertEquals(0, m.getTileFlags(-1, 10, -1), "left of the map: nothing");

        // Searched forward, the whole map meets the solid tile at (2, 0) first; searched backward
        // from the bottom right, it meets (2, 1) first. Both results are reported through the
        // static hitTileX and hitTileY.
        assertEquals(0x010000, m.findTile(0, 0, 107, 71, true, 0x010000));
        assertEquals(2, TileMap.hitTileX, "forward: first solid tile in row order");
        assertEquals(0, TileMap.hitTileY);
        assertEquals(0x010000, m.findTile(0, 0, 107, 71, false, 0x010000));
        assertEquals(2, TileMap.hitTileX, "backward: from the bottom right");
        assertEquals(1, TileMap.hitTileY);
        assertEquals(0x800000, m.findTile(0, 36, 107, 71, true, 0x800000));
        assertEquals(2, TileMap.hitTileX, "a tile with two flags answers for each");
        assertEquals(0, m.findTile(0, 0, 35, 35, true, -1), "empty area: 0");
        // x 108 makes the area leave the map, which returns -1 and sets hitTileX to -1, unlike the
        // 0 returned for an empty area.
        assertEquals(-1, m.findTile(0, 0, 108, 10, true, -1), "an area leaving the map: -1");
        assertEquals(-1, TileMap.hitTileX);
        assertEquals(0x400000, m.checkTile(1, 1, 0x400000), "checkTile reads by column and row");

        set(m, "tileIndices", null);
        assertEquals(0, m.getTileFlags(40, 10, -1), "a map stored without tiles has no flags");
        assertEquals(0, m.checkTile(1, 0, -1));
    }

    static DataReader reader(ByteArrayOutputStream bytes) {
        return new DataReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    void dialogueEntriesOfABackLayerAreSkippedWhole() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The layout is a group count, then for each group an entry count and entries of five
        // bytes (byte, byte, short id, byte); the trailing 0x1234 marks where the next read should
        // start.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        for (int g = 0; g < 2; g++) {            // intro and outro: one entry of 5 bytes each
            out.writeShort(1);
            out.writeByte(-1); out.writeByte(0); out.writeShort(174 + g); out.writeByte(-1);
        }
        out.writeShort(0x1234);
        DataReader in = reader(bytes);
        // false makes loadDialogues read past the entries; it is set back to true before the
        // check, so no later test sees false.
        Level2.keepDialogues = false;
        SoundManager.loadDialogues(in);
        Level2.keepDialogues = true;
        assertEquals(0x1234, in.readShort(), "the reader stands right after the skipped entries");
    }

    /**
     * A sprite of one 10x20 part of image 0 (block 0; with the flip bit 0x8000: drawn flipped) in one frame, and
     * n animations of one keyframe that moves it by (2, 3) on every tick.
     */
    static Sprite2 sprite(int animations, int block) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first block is consumed by loadParts and the rest by readFrom, in that order, from
        // the same reader; each animation adds one keyframe with motion (2, 3).
        out.writeShort(1); out.writeShort(1); out.writeShort(1); out.writeByte(0);
        out.writeShort(0); out.writeShort(0); out.writeShort(10); out.writeShort(20);
        out.writeShort(0); out.writeShort(0); out.writeLong(0);
        out.writeShort(1); out.writeShort(1);
        out.writeByte(0); out.writeShort(-5); out.writeShort(-20); out.writeShort(5); out.writeShort(0);
        out.writeShort(-5); out.writeShort(-20); out.writeShort(block);
        out.writeShort(animations);
        for (int i = 0; i < animations; i++) {
            out.writeShort(1); out.writeByte(0); out.writeByte(0); out.writeByte(0);
            out.writeShort(5); out.writeShort(2); out.writeShort(3); out.writeShort(0);
        }
        DataReader in = reader(bytes);
        Sprite2.initCache(1);
        Sprite2.loadParts(in);
        Sprite2 sprite = new Sprite2();
        sprite.readFrom(in);
        return sprite;
    }

    @Test
    void spritesWithFlippedPartsLoadCountTheirImageAndMoveMirrored() throws Exception {
        Sprite2 s = sprite(1, 0x8000);
        assertEquals(10, s.getWidth());
        Sprite2.initInstances(1);
        Sprite2.instances[0] = s;
        // Acquiring instance 0 counts the image of its part, because block 0x8000 still names
        // image 0 once the flip bit is set aside.
        Sprite2.acquire(0);
        assertEquals(1, ((int[]) Game.get(Sprite2.class, null, "useCounts"))[0], "the flipped part's image is in use");
        Sprite2.release(0);
        assertEquals(0, ((int[]) Game.get(Sprite2.class, null, "useCounts"))[0]);

        s.mirror = 1;
        s.playAnimation(0);
        s.advance();
        assertEquals(-2, s.offsetX, "mirrored: the keyframe's x motion turns round");
        assertEquals(3, s.offsetY, "but its y motion does not");
    }

    @Test
    void aMoverOnItsTargetAndAThrowAtItsOwnPlaceDoNotDivideByZero() throws Exception {
        Level2.tileMap = map();
        // Cell 0 is at (40, 50), exactly where the platform stands, so the move to it covers a
        // distance of zero.
        Level2.tileMap.cellX = new short[] {40};
        Level2.tileMap.cellY = new short[] {50};
        Actor platform = new Actor();
        platform.mode = 8;
        // Positions are 16.16 fixed point: 40 << 16 = 2621440 stands for pixel 40.
        platform.posX = 40 << 16;
        platform.posY = 50 << 16;
        platform.moveTo((short) 0, (short) 1);
        assertEquals(2, platform.moveResult, "a slow mover already on its node has arrived");
        assertEquals(40 << 16, platform.posX);

        Sprite2 grenade = sprite(1, 0);
        // The test places the projectile sprite in instance slot 5, which needs six slots.
        Sprite2.initInstances(6);
        Sprite2.instances[5] = grenade;
        EntityManager.initProjectiles(0);
        Actor thrower = new Actor();
        thrower.animator = sprite(1, 0);
        thrower.posX = 50 << 16;
        thrower.posY = 60 << 16;
        // Thrower and target are the same actor, so the throw's horizontal distance is zero.
        EntityManager.launchProjectile(thrower, thrower);
        Actor shot = ((Actor[]) Game.get(EntityManager.class, null, "projectiles"))[0];
        assertTrue(shot.alive, "thrown");
        assertEquals(0, shot.velX, "at a target in its own place: straight up");
        assertTrue(shot.velY < 0);
    }

    @Test
    void aSplashAttackHitsTheNearestThingInReachButNotThroughAWall() throws Exception {
        TileMap m = map();
        Level2.tileMap = m;
        GameEngine.viewWidth = 90;                 // reach: 36 px, from 36 px in front of the attacker
        EnemyActor attacker = new EnemyActor();
        attacker.animator = sprite(1, 0);
        attacker.posX = 10 << 16;
        attacker.posY = 60 << 16;                 // his blow flies at y 43-47 (row 1)
        Actor player = new Actor();               // out of reach, behind him
        player.animator = sprite(1, 0);
        Actor crate = new Actor();
        crate.animator = sprite(1, 0);
        crate.posX = 70 << 16;
        crate.posY = 60 << 16;
        crate.linkId = 1;
        crate.onScreen = true;
        ((Actor[]) Game.get(EntityManager.class, null, "allEntities"))[0] = crate;
        EntityManager.allCount = 1;
        Method attack = EnemyActor.class.getDeclaredMethod("tryAttackTarget", Actor.class, int.class);
        attack.setAccessible(true);

        set(m, "tileIndices", new byte[] {0, 2, 0, 0, 2, 0});   // a wall in column 1, between them
        crate.health = 100;
        attack.invoke(attacker, player, 30);
        assertEquals(100, crate.health, "the wall stops the blow");

        set(m, "tileIndices", new byte[6]);
        attack.invoke(attacker, player, 30);
        assertEquals(70, crate.health, "with no wall it lands");
    }

    /**
     * Operand counts as the scripts below use them: WAIT 2, SET_TILE 3, COND 6, MOVE 5.
     */
    static final int WAIT = 0x01, COND = 0x0a, MOVE = 0x0b, SET_TILE = 0x1e;

    static short[] script(int... ops) {
        // The four header shorts stay 0, and the test reads index 3 as the running flag. Jump
        // targets count from the first op at index 4, so the label 18 is the 4 + 3 + 4 + 7 shorts
        // of the ops before it.
        short[] s = new short[4 + ops.length];
        for (int i = 0; i < ops.length; i++) s[4 + i] = (short) ops[i];
        return s;
    }

    static byte tile(int i) throws Exception {
        Field f = TileMap.class.getDeclaredField("tileIndices");
        f.setAccessible(true);
        return ((byte[]) f.get(Level2.tileMap))[i];
    }

    @Test
    void scriptsWaitJumpAndHoldOnLocksAndDialogs() throws Exception {
        Level2.tileMap = map();
        Actor thing = new Actor();
        thing.mode = 10;
        Actor runner = new Actor();
        runner.mode = 5;
        // Four animations, so that animation 3, which a fast move plays, exists.
        runner.animator = sprite(4, 0);
        Level2.tileMap.entities = new Actor[] {thing, runner};
        Level2.tileMap.cellX = new short[] {100, 100};
        Level2.tileMap.cellY = new short[] {0, 0};
        // -1 lets scripts run, while 66 below makes a dialog block them.
        SoundManager.closeKeys = -1;
        Level2.tileMap.scripts = new short[][] {
            script(SET_TILE, 2, 0, 7, WAIT, 1, 3, SET_TILE, 2, 1, 7,
                COND, 5, 4, 0, 5, 1, 18,         // polls every tick while thing.subState != 5, then jumps to its label (next op)
                SET_TILE, 2, 2, 7,
                COND, 5, 5, 0, 5, 0, 0,          // subState == 5 holds, no poll flag: goes on, no jump
                SET_TILE, 2, 3, 7,
                COND, 5, 5, 0, 6, 0, 44,         // subState != 6: jump over the next op (to short 44)
                SET_TILE, 2, 4, 7,
                MOVE, 4, 0, 1, 1, 0,             // thing moves; the script holds until it arrives
                SET_TILE, 2, 5, 7),
            script(SET_TILE, 2, 5, 9, MOVE, 4, 1, 0, 0, 30),
        };
        Level2.tileMap.startScript = 0;
        Level2.resetScripts();

        // Tick 1 sets tile 0 and starts the 3-tick wait; ticks 2 and 3 only wait, and tick 4 sets
        // tile 1.
        Level2.tickLevel();
        assertEquals(7, tile(0), "runs at once");
        assertNotEquals(7, tile(1), "then waits 3 ticks");
        Level2.tickLevel();
        Level2.tickLevel();
        assertNotEquals(7, tile(1));
        Level2.tickLevel();
        assertEquals(7, tile(1), "after the wait");
        // Five ticks with thing.subState still 0 leave script 0 polling its first COND.
        for (int i = 0; i < 5; i++) Level2.tickLevel();
        assertNotEquals(7, tile(2), "the condition holds it while it is false");
        thing.subState = 5;
        Level2.tickLevel();
        Level2.tickLevel();
        assertEquals(7, tile(2), "and lets it go on when true");
        assertEquals(7, tile(3), "a true condition does not jump");
        // Tile 4 keeps its map index 3 because the jump to 44 skips its SET_TILE, and tile 5 keeps
        // 4 while the MOVE holds the script.
        assertEquals(3, tile(4), "a false one jumps to its label");
        assertEquals(1, thing.targetCell, "the move is given");
        assertEquals(4, tile(5), "and the script waits for the mover");
        // Script 1 is started while closeKeys 66 holds everything, so neither script advances on
        // this tick.
        Level2.startEvent(1);
        SoundManager.closeKeys = 66;
        Level2.tickLevel();
        assertEquals(4, tile(5), "a blocking dialog holds every script");
        SoundManager.closeKeys = -1;
        // holdScript(false, thing.lastCell) lets script 0 pass its MOVE and set tile 5 to 7, then
        // script 1 sets it to 9 on the same tick.
        Level2.holdScript(false, thing.lastCell);
        Level2.tickLevel();
        assertEquals(9, tile(5), "script 1 ran after script 0 (same tick, list order)");
        assertEquals(3, runner.animator.getAnimIndex(), "an enemy sent fast runs (animation 3)");
        assertEquals(0, Level2.tileMap.scripts[0][3], "both ended");
        Level2.startEvent(0);
        assertEquals(1, Level2.tileMap.scripts[0][3], "an ended script can run again");
        // A marker in header index 0 shows whether startEvent touches a script that is still
        // running.
        Level2.tileMap.scripts[0][0] = 8;
        Level2.startEvent(0);
        assertEquals(8, Level2.tileMap.scripts[0][0], "but a running one is not restarted");
    }
}
