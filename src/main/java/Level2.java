/**
 * Holds the loaded level: the main tile map plus optional back and front layers, the camera, and
 * the per-map event scripts. The camera works in two steps: aim computes a target from a pan node
 * or an actor and clamps it to the map or to a selected bounds rectangle, and followTarget or
 * updateCamera moves cameraX and cameraY toward it. In state 5 the horizontal target comes from
 * scrollAcc, a 16.16 accumulator that grows by scrollSpeed each tick. Each script is a short array
 * whose slots 0 to 3 hold the read position, wait ticks, hold count and a running flag, with code
 * from index 4; tickLevel resumes each running script through GameScreen.runScript, which reads it
 * through the shared script and scriptPos fields.
 */
final class Level2 {
    static TileMap tileMap;
    static TileMap backLayer;
    static TileMap frontLayer;
    static boolean keepDialogues = true;
    static Sprite titleImage;
    static boolean titleCentered;
    static boolean titleSingle;

    static int cameraX;
    static int cameraY;
    static int state;
    static int scrollSpeed;

    static int scriptPos;

    private static int targetX, targetY;
    private static int scrollAcc;
    private static int panNode = -1;
    private static int panSpeed;
    private static int boundsIndex = -1;

    /**
     * The script currently being run; the read and wait helpers below all act on it, so they are
     * only meaningful while tickLevel is running a script.
     */
    private static short[] script;
    private static int currentScript = -1;
    private static boolean holding;

    static void loadLayer(String prefix, int mainNo, int backNo, int frontNo) {
        // Old tiles are cleared before any layer loads, and loadTiles runs only after all three
        // layers are read.
        TileMap.clearTiles();
        WormController.count = 0;
        WormController.controller = null;
        keepDialogues = true;
        tileMap = TileMap.load(prefix, mainNo);
        // keepDialogues is false only while the back and front layers load and is true again
        // afterwards.
        keepDialogues = false;
        backLayer = backNo >= 0 ? TileMap.load(prefix, backNo) : null;
        frontLayer = frontNo >= 0 ? TileMap.load(prefix, frontNo) : null;
        keepDialogues = true;
        TileMap.loadTiles();
        resize(GameEngine.viewWidth, GameEngine.viewHeight);
    }

    static void clearLevel() {
        tileMap = null;
        backLayer = null;
        frontLayer = null;
        titleImage = null;
        script = null;
        currentScript = -1;
        holding = false;
        TileMap.clearTiles();
        resetCamera();
    }

    static int getWidth() {
        return tileMap.mapPixelWidth;
    }

    static int bottom() {
        return tileMap.mapPixelHeight;
    }

    static void setTitleImage(short image, int param, boolean centered, boolean single) {
        titleImage = image >= 0 ? GameMenuScreen.loadNumberedImage("/t", image) : null;
        titleCentered = centered;
        titleSingle = single;
    }

    static void clipToView(Renderer g) {
        g.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
    }

    static void resize(int w, int h) {
        tileMap.setView(w, h, 0, 0);
        if (backLayer != null) {
            backLayer.setView(w, h, 0, 0);
        }
        if (frontLayer != null) {
            frontLayer.setView(w, h, 0, 0);
        }
    }

    static void snapCamera(Actor actor, int w, int h) {
        aim(actor, w, h);
        updateCamera();
    }

    static void refresh() {
        EntityManager.updateEntities();
    }

    static void setTile(int index, int value) {
        tileMap.setTile(index, value);
    }

    static void activateExit(int zone) {
        tileMap.setObjectEnabled(zone, true);
    }

    static void selectCameraBounds(int index) {
        boundsIndex = index;
    }

    static void setSpawn(int node) {
        GameEngine.respawnX = tileX(node);
        GameEngine.respawnY = tileY(node);
    }

    static void checkTriggerZone(int key, int x, int y) {
        // Map coordinates are turned into tile cells; each object takes 5 shorts in objects, and
        // slot 4 holds its flags.
        int zone = tileMap.findObjectAt(x / tileMap.tileSize, y / tileMap.tileSize);
        if (zone < 0) {
            return;
        }
        int flags = tileMap.objects[zone * 5 + 4];
        // Bits 8 to 15 form a key mask: when it is non-zero the key must share a bit with it, e.g.
        // mask 3 accepts key 1 but rejects key 4; a zero mask accepts every key.
        if ((flags >> 8 & 0xFF) != 0 && (key & flags >> 8 & 0xFF) == 0) {
            return;
        }
        // Flag bit 2 makes the zone one-shot by disabling it once triggered.
        if ((flags & 2) != 0) {
            tileMap.setObjectEnabled(zone, false);
        }
        // The upper 16 bits select the script to start; startEvent ignores an out-of-range index.
        startEvent(flags >> 16);
    }

    static void followTarget(Actor target, int viewW, int viewH) {
        if (state == 5 && panNode < 0) {
            // In autoscroll the accumulator advances before aim reads it; while panning to a node
            // it stays put.
            scrollAcc += scrollSpeed;
        }
        aim(target, viewW, viewH);
        if (panNode >= 0 && panSpeed > 0) {
            // A pan moves at most panSpeed pixels per axis each call: speed 4 with 10 pixels left
            // moves 4, with -2 left moves -2.
            cameraX += Math.max(-panSpeed, Math.min(panSpeed, targetX - cameraX));
            cameraY += Math.max(-panSpeed, Math.min(panSpeed, targetY - cameraY));
            return;
        }
        if (state == 5 && panNode < 0) {
            cameraX = targetX;
        } else {
            // Outside autoscroll the camera eases a quarter of the remaining distance: 40 pixels
            // away moves 10, and integer division stops it within 3 pixels of the target.
            cameraX += (targetX - cameraX) / 4;
        }
        cameraY += (targetY - cameraY) / 4;
    }

    private static void aim(Actor target, int viewW, int viewH) {
        if (panNode >= 0) {
            targetX = tileX(panNode) - viewW / 2;
            targetY = tileY(panNode) - viewH / 2;
        } else {
            // The actor is centered in the view, except in state 5, where x follows the scroll
            // accumulator instead.
            targetX = state == 5 ? scrollAcc >> 16 : (target.posX >> 16) - viewW / 2;
            targetY = target.centerY() - viewH / 2;
        }
        int left = 0;
        int top = 0;
        int right = tileMap.mapPixelWidth;
        int down = tileMap.mapPixelHeight;
        if (boundsIndex >= 0) {
            short[] rect = tileMap.getCameraBounds();
            left = rect[boundsIndex * 4];
            top = rect[boundsIndex * 4 + 1];
            right = rect[boundsIndex * 4 + 2];
            down = rect[boundsIndex * 4 + 3];
        }
        // The minimum is applied last, so when the bounds are narrower than the view the camera
        // pins to the left or top edge.
        targetX = Math.max(left, Math.min(targetX, right - viewW));
        targetY = Math.max(top, Math.min(targetY, down - viewH));
        // After clamping, the accumulator is snapped back to the clamped x so autoscroll does not
        // keep counting past the map edge.
        if (state == 5 && panNode < 0 && targetX != scrollAcc >> 16) {
            scrollAcc = targetX << 16;
        }
    }

    static void updateCamera() {
        cameraX = targetX;
        cameraY = targetY;
    }

    static void scrollTo(int x, int y) {
        // x becomes the left edge of the view while y is centered, and both are clamped to the map
        // like in aim.
        scrollAcc = x << 16;
        cameraX = x;
        cameraY = y - GameEngine.viewHeight / 2;
        cameraX = Math.max(0, Math.min(cameraX, tileMap.mapPixelWidth - GameEngine.viewWidth));
        cameraY = Math.max(0, Math.min(cameraY, tileMap.mapPixelHeight - GameEngine.viewHeight));
        // Matching the target to the camera stops followTarget from easing away right after the
        // jump.
        targetX = cameraX;
        targetY = cameraY;
    }

    static void resetCamera() {
        panNode = -1;
        panSpeed = 0;
        boundsIndex = -1;
    }

    static void moveCamera(int node, int speed) {
        panNode = node;
        panSpeed = speed;
    }

    static int tileX(int n) {
        return tileMap.cellX[n];
    }

    static int tileY(int n) {
        return tileMap.cellY[n];
    }

    static short nextCell(short n) {
        int count = tileMap.nextCellCount[n];
        if (count == 0) {
            return -1;
        }
        // Successor cells for node n start at nextCellOffset[n]; with more than one, one is picked
        // at random, both ends included.
        return tileMap.nextCells[tileMap.nextCellOffset[n] + (count == 1 ? 0 : RandomUtil.randomRange(0, count - 1))];
    }

    static void tickLevel() {
        short[][] scripts = tileMap.scripts;
        for (int i = 0; i < scripts.length; ++i) {
            script = scripts[i];
            if (script[3] == 0) {
                continue;
            }
            // The wait counter drops once per tick before the script runs, so runScript sees the
            // remaining ticks.
            if (script[1] > 0) {
                --script[1];
            }
            currentScript = i;
            scriptPos = script[0];
            GameScreen.runScript();
            // The read position is written back so the script resumes there on the next tick;
            // running past the end stops it.
            script[0] = (short) scriptPos;
            if (scriptPos >= script.length) {
                script[3] = 0;
            }
        }
        // currentScript returns to -1 so hasCommands and holdScript report no running script
        // between ticks.
        currentScript = -1;
    }

    static boolean hasCommands() {
        return currentScript >= 0 && script[3] != 0 && scriptPos < script.length;
    }

    static boolean isWaiting() {
        // A script waits while it has ticks left, is held by others, while holding is set, or
        // while the sound close keys are not -1.
        return script[1] > 0 || script[2] > 0 || holding || SoundManager.closeKeys != -1;
    }

    static int nextOp() {
        int op = script[scriptPos];
        // Each op takes two shorts, so the position skips the slot after the opcode too.
        scriptPos += 2;
        return op;
    }

    static short readShort() {
        return script[scriptPos++];
    }

    static int readTileAt(int pos) {
        // Reads the short three slots before the given position.
        return script[pos - 3];
    }

    static void waitTicks(int n) {
        script[1] = (short) n;
    }

    static void jumpScript(int label) {
        // Labels count from the start of the code at index 4, so label 0 jumps to the first
        // command.
        scriptPos = 4 + label;
    }

    static void rewindAndWait(short delta, short ticks) {
        scriptPos += delta;
        waitTicks(ticks);
    }

    static void stopScript(int n) {
        if (n < 0) {
            n = currentScript;
        }
        if (n >= 0 && n < tileMap.scripts.length) {
            tileMap.scripts[n][3] = 0;
        }
    }

    static short holdScript(boolean acquire, short handle) {
        if (acquire) {
            if (currentScript < 0) {
                return -1;
            }
            // Acquiring raises the running script's hold count and returns its index as the handle
            // for the later release; with no running script it returns -1.
            ++script[2];
            return (short) currentScript;
        }
        // Release ignores bad handles and never lets the hold count drop below zero.
        if (handle >= 0 && handle < tileMap.scripts.length && tileMap.scripts[handle][2] > 0) {
            --tileMap.scripts[handle][2];
        }
        return -1;
    }

    static void startEvent(int n) {
        if (n < 0 || n >= tileMap.scripts.length) {
            return;
        }
        short[] s = tileMap.scripts[n];
        // A script that is already running is not restarted.
        if (s[3] != 0) {
            return;
        }
        s[0] = 4;
        s[1] = 0;
        s[2] = 0;
        s[3] = 1;
    }

    static void setScriptHold(boolean on) {
        holding = on;
    }

    static void resetScripts() {
        short[][] scripts = tileMap.scripts;
        for (int i = 0; i < scripts.length; ++i) {
            scripts[i][0] = 4;
            scripts[i][1] = 0;
            scripts[i][2] = 0;
            scripts[i][3] = 0;
        }
        holding = false;
        // After every script is stopped and rewound, the map's start script is launched.
        startEvent(tileMap.startScript);
    }
}
