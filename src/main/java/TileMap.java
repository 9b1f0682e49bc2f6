/*
 * Loads a level map from a resource stream and answers both drawing and tile queries from it. load
 * reads sections in a fixed order: header and tile grid, objects, camera bounds and linked cells,
 * entities, backdrops, colour rectangles, then scripts and dialogues. A static table counts which
 * tileset and backdrop images the loaded maps need. loadTiles then drops images no longer counted
 * and fetches missing ones, and setView takes the tileset image for drawing. drawMap paints
 * rectangles, backdrops and the scrolled tile grid, while getTileFlags, findTile and checkTile AND
 * tile table entries with a caller mask.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {
    private int pixelWidth, pixelHeight;
    public int mapPixelWidth, mapPixelHeight;
    private int columns, rows;
    /**
     * Row-major grid of columns*rows bytes, each an unsigned index into tileTable; null when the
     * level's leading byte was -1, and the queries then return early.
     */
    private byte[] tileIndices;
    /**
     * Entry per tile index: the low 14 bits give a tile number in the tileset image and the top
     * two bits a draw transform; queries AND the whole entry with a mask. Entry 0 is never read
     * from the stream and stays 0.
     */
    private int[] tileTable;
    public int tileSize;
    private int tilesetIndex;
    public Sprite currentImage;
    private int tilesPerRow, viewWidth;
    private int viewHeight;
    private int visibleCols, visibleRows;
    private int viewTileX, viewTileY;
    private int scrollX, scrollY;
    /**
     * Read from the objects section; stays -1 when the resource could not be read.
     */
    public int startScript = -1;

    /**
     * Slots 0 to 4 hold tileset images and slots 5 to 16 hold backdrop images.
     */
    private static Sprite[] tileImages;
    /**
     * Per-slot count of how many loaded maps asked for that image; loadTiles keeps or loads only
     * slots above zero.
     */
    private static int[] tileUsage;
    /**
     * Tile column and row of the last findTile hit, or -1 after a miss or a search outside the
     * map.
     */
    public static int hitTileX;
    public static int hitTileY;

    // Runtime parsed data
    int[] objects;
    /**
     * Four shorts per bound, in file order: x1, y1, x2, y2.
     */
    private short[] cameraBounds;
    /**
     * Cell positions, each decoded field multiplied by 4.
     */
    short[] cellX, cellY;
    private short[] cellFlags;
    /**
     * For cell i, its linked cells are nextCells[nextCellOffset[i]] up to but excluding
     * nextCellOffset[i] + nextCellCount[i]; all cells share one nextCells array.
     */
    short[] nextCellOffset, nextCellCount, nextCells;
    Actor[] entities;
    /**
     * Each row holds a backdrop image number (slot minus 5), then x and y in map pixels.
     */
    private short[][] backdrops;
    /**
     * Each row holds x, y, width and height, then an RGB colour for a filled rectangle.
     */
    private int[][] layers;
    public short[][] scripts;

    /**
     * Has to run before load or any other static tile method, since they all index these arrays.
     */
    public static void initTiles() {
        tileImages = new Sprite[17];
        tileUsage = new int[17];
    }

    private static void markUsed(int index) {
        tileUsage[index]++;
    }

    /**
     * Clears all counts and image references, so the next loadTiles fetches only slots marked by
     * maps loaded after this call.
     */
    public static void clearTiles() {
        int len = tileUsage.length;
        for (int i = 0; i < len; ++i) {
            tileUsage[i] = 0;
            tileImages[i] = null;
        }
    }

    /**
     * The first pass releases images whose slot is no longer counted. The second pass loads
     * counted slots that are still empty, so an image already held is reused.
     */
    public static void loadTiles() {
        int len = tileUsage.length;
        for (int i = 0; i < len; ++i) {
            if (tileUsage[i] == 0 && tileImages[i] != null) {
                tileImages[i] = null;
            }
        }
        for (int i = 0; i < len; ++i) {
            if (tileUsage[i] > 0 && tileImages[i] == null) {
                // Slots below 5 map to /ts plus the slot number, the others to /bg plus the slot
                // minus 5; slot 7 gives /bg2.
                String name = i >= 5 ? new StringBuffer().append("/bg").append(i - 5).toString() :
                        new StringBuffer().append("/ts").append(i).toString();
                tileImages[i] = PlatformUtil.loadImage(name);
            }
        }
    }

    /**
     * Takes the tileset image from the shared table, so loadTiles must already have fetched it;
     * otherwise currentImage is null and tilesPerRow keeps its old value.
     */
    public final void setView(int viewW, int viewH, int param3, int param4) {
        currentImage = tileImages[tilesetIndex];

        viewWidth = viewW;
        viewHeight = viewH;

        mapPixelWidth = 1 * pixelWidth;
        mapPixelHeight = 1 * pixelHeight;

        viewTileX = -1073741824;

        // One column past the whole tiles, plus one more for a remainder, covers the partial tiles
        // shown while scrolling: viewW 176 with tileSize 16 gives 11+1+0 = 12, and viewW 170 gives
        // 10+1+1 = 12.
        visibleCols = viewW / tileSize + 1 + (viewW % tileSize != 0 ? 1 : 0);
        visibleRows = viewH / tileSize + 1 + (viewH % tileSize != 0 ? 1 : 0);

        if (currentImage != null) {
            // The tileset image is read as rows of tileSize squares; a 128-pixel-wide image with
            // 16-pixel tiles gives 8 per row.
            tilesPerRow = currentImage.image.getWidth() / tileSize;
        }
    }

    /**
     * Draws back to front, with everything offset by the camera: colour rectangles first, then
     * backdrops, then tiles.
     */
    public final void drawMap(int camX, int camY) {
        Renderer canvas = PlatformUtil.getCanvas();

        if (layers != null) {
            // Solid colour rectangles
            for (int i = 0; i < layers.length; ++i) {
                canvas.setColor(layers[i][4]);
                // Each fill narrows the clip to its own rectangle, so the clip is widened back to
                // the engine view once all rectangles are drawn.
                canvas.setClip(layers[i][0] - camX, layers[i][1] - camY, layers[i][2], layers[i][3]);
                canvas.fillRect(layers[i][0] - camX, layers[i][1] - camY, layers[i][2], layers[i][3]);
            }

            canvas.setClip(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
        }

        if (backdrops != null) {
            for (int i = 0; i < backdrops.length; ++i) {
                int imageIdx = 5 + backdrops[i][0];
                // A backdrop whose image is not loaded is skipped.
                if (tileImages[imageIdx] != null) {
                    canvas.drawSprite(tileImages[imageIdx], backdrops[i][1] - camX, backdrops[i][2] - camY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // A map read without a grid stops after rectangles and backdrops.
        if (tileIndices == null) return;

        viewTileX = camX / tileSize;
        viewTileY = camY / tileSize;

        int tileEndX = viewTileX + visibleCols;
        int tileEndY = viewTileY + visibleRows;

        scrollX = 0;
        scrollY = 0;

        // Sub-tile camera offset: camX 37 with tileSize 16 gives viewTileX 2 and fineX 5, so
        // shifting by -5 lets tiles be placed at multiples of 16.
        int fineX = camX - viewTileX * tileSize;
        int fineY = camY - viewTileY * tileSize;

        // Graphics translations add up, so this shift is undone at the end of the method; without
        // that, later drawing would be offset.
        canvas.translate(-fineX, -fineY);
        canvas.setClip(0, 0, mapPixelWidth, mapPixelHeight);

        for (int tileX = viewTileX; tileX < tileEndX; ++tileX) {
            for (int tileY = viewTileY; tileY < tileEndY; ++tileY) {
                // For nonnegative coordinates past the grid, the modulo wraps back to its start,
                // so the grid repeats.
                int screenScrollX = tileX % columns + (tileY % rows) * columns;
                int tileIndex = tileIndices[screenScrollX] & 0xFF;

                // Index 0 marks an empty cell, which is not drawn.
                if (tileIndex != 0) {
                    // Because tileX - viewTileX lies in 0..visibleCols-1, this is the column's
                    // position in the window times tileSize.
                    screenScrollX = (tileX - viewTileX + visibleCols) % visibleCols * tileSize;
                    int screenScrollY = (tileY - viewTileY + visibleRows) % visibleRows * tileSize;

                    int tileValue = tileTable[tileIndex];
                    // Example: entry 0x4005 gives tile 5 and transform code 2; with 8 tiles per
                    // row and 16-pixel tiles the source is (80, 0).
                    int tileId = tileValue & 0x3FFF;

                    int srcX = tileId % tilesPerRow * tileSize;
                    int srcY = tileId / tilesPerRow * tileSize;

                    int transform = 0;
                    switch (tileValue & 0xC000) {
                        case 16384:
                            transform = 2;
                            break;
                        case 32768:
                            transform = 1;
                            break;
                        case 49152:
                            transform = 3;
                            break;
                    }

                    canvas.drawSpriteRegion(currentImage, srcX, srcY,
                            tileSize, tileSize, transform,
                            screenScrollX, screenScrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        canvas.translate(fineX, fineY);
    }

    /**
     * Stream order is tileset index, tile size, columns, rows, the grid (unless noData), then the
     * tile table.
     */
    private void readHeader(DataReader reader, boolean noData) {
        tilesetIndex = reader.readByte();
        tileSize = reader.readByte();
        columns = reader.readShort();
        rows = reader.readShort();
        if (!noData) {
            tileIndices = new byte[columns * rows];
            reader.readFully(tileIndices);
        }
        // The table gets one more slot than the count byte, and reading starts at 1: a byte of 3
        // gives 4 entries with 1 to 3 read.
        int count = (reader.readByte() & 0xFF) + 1;
        tileTable = new int[count];
        for (int i = 1; i < count; ++i) {
            tileTable[i] = RandomUtil.readTileEntry(reader);
        }
        pixelWidth = tileSize * columns;
        pixelHeight = tileSize * rows;
    }

    /**
     * Returns the masked table entry for the tile under pixel (x, y), or 0 outside the map or
     * without a grid; with tileSize 16, pixel (40, 20) reads column 2, row 1.
     */
    public final int getTileFlags(int x, int y, int mask) {
        if (x < 0 || x >= mapPixelWidth || y < 0 || y >= mapPixelHeight) return 0;
        if (tileIndices == null) return 0;

        x = Math.max(0, Math.min(x, mapPixelWidth - 1));
        y = Math.max(0, Math.min(y, mapPixelHeight - 1));

        int tileX = x / tileSize;
        int tileY = y / tileSize;

        int index = tileX % columns + (tileY % rows) * columns;
        int tileId = tileIndices[index] & 0xFF;
        int tileEntry = tileTable[tileId];

        return tileEntry & mask;
    }

    /**
     * Returns the masked entry of the first tile overlapped by the pixel box whose masked bits are
     * nonzero, and stores its position in hitTileX and hitTileY. The forward scan runs rows top to
     * bottom and left to right; the other scan starts at the bottom-right corner. Returns -1 if
     * the box leaves the map, and 0 with no grid or no hit.
     */
    public final int findTile(int x1, int y1, int x2, int y2, boolean searchForward, int mask) {
        hitTileX = -1;
        hitTileY = -1;

        if (x1 < 0 || x2 >= mapPixelWidth || y1 < 0 || y2 >= mapPixelHeight) return -1;
        if (tileIndices == null) return 0;

        x1 = Math.max(x1, 0);
        x2 = Math.min(x2, mapPixelWidth - 1);
        y1 = Math.max(y1, 0);
        y2 = Math.min(y2, mapPixelHeight - 1);

        // A pixel box from 10 to 40 with tileSize 16 covers tile columns 0 to 2.
        int minTX = x1 / tileSize;
        int maxTX = x2 / tileSize;
        int minTY = y1 / tileSize;
        int maxTY = y2 / tileSize;

        if (searchForward) {
            for (int y = minTY; y <= maxTY; ++y) {
                for (int x = minTX; x <= maxTX; ++x) {
                    int index = x % columns + (y % rows) * columns;
                    int tileId = tileIndices[index] & 0xFF;
                    if ((tileTable[tileId] & mask) != 0) {
                        hitTileX = x;
                        hitTileY = y;
                        return tileTable[tileId] & mask;
                    }
                }
            }
        } else {
            for (int y = maxTY; y >= minTY; --y) {
                for (int x = maxTX; x >= minTX; --x) {
                    int index = x % columns + (y % rows) * columns;
                    int tileId = tileIndices[index] & 0xFF;
                    if ((tileTable[tileId] & mask) != 0) {
                        hitTileX = x;
                        hitTileY = y;
                        return tileTable[tileId] & mask;
                    }
                }
            }
        }
        return 0;
    }

    // Queries a single tile at column x, row y
    public final int checkTile(int x, int y, int mask) {
        if (tileIndices == null) return 0;
        int index = x % columns + (y % rows) * columns;
        int tileId = tileIndices[index] & 0xFF;
        if ((tileTable[tileId] & mask) != 0) {
            return tileTable[tileId] & mask;
        }
        return 0;
    }

    /**
     * Opens the resource named name followed by levelNum. If openResource returns null, an empty
     * map with null arrays is returned and nothing is counted.
     */
    public static TileMap load(String name, int levelNum) {
        TileMap tileMap = new TileMap();
        DataReader reader = PlatformUtil.openResource(new StringBuffer().append(name).append(levelNum).toString());

        byte usedTileset = -1;

        if (reader != null) {
            usedTileset = reader.readByte();
            // A leading byte of -1 means no grid follows in the header; when the byte is 0 or more
            // it is counted as a used tileset slot.
            boolean noData = usedTileset == -1;
            tileMap.readHeader(reader, noData);

            // These reads must stay in this order because each consumes its own part of the one
            // stream.
            tileMap.readObjects(reader);
            tileMap.readBoundsAndCells(reader);

            // The entity count is read here, and EntityManager fills the array from the same
            // stream.
            tileMap.entities = new Actor[reader.readUnsignedShort()];
            EntityManager.readEntities(reader, tileMap.entities);

            tileMap.readBackdrops(reader);
            tileMap.readLayerGrid(reader);
            tileMap.readScripts(reader);

            if (reader != null) {
                reader.close();
            }
        }

        if (usedTileset >= 0) {
            markUsed(usedTileset);
        }
        return tileMap;
    }

    /**
     * Stores each object as five ints in a row (left, top, width, height, flags), so object i
     * starts at objects[i*5].
     */
    private void readObjects(DataReader reader) {
        startScript = reader.readShort();

        int count = reader.readUnsignedShort();
        objects = new int[count * 5];

        int idx = 0;
        for (int i = 0; i < count; ++i) {
            int left = reader.readUnsignedShort();
            int top = reader.readUnsignedShort();
            int width = reader.readUnsignedByte();
            int height = reader.readUnsignedByte();
            int flags = reader.readInt();

            objects[idx++] = left;
            objects[idx++] = top;
            objects[idx++] = width;
            objects[idx++] = height;
            objects[idx++] = flags;
        }
    }

    /**
     * Returns the index of the first listed object whose rectangle contains the tile and whose
     * flag bit 0 is clear, else -1; left 4 with width 3 covers columns 4 to 6 but not 7.
     */
    public final int findObjectAt(int tileX, int tileY) {
        if (objects == null) {
            return -1;
        }

        int count = objects.length / 5;
        for (int idx = 0; idx < count; ++idx) {
            int base = idx * 5;

            int left = objects[base++];
            int top = objects[base++];
            int width = objects[base++];
            int height = objects[base];

            if (tileX >= left && tileX < left + width && tileY >= top && tileY < top + height) {
                boolean enabled = false;
                if (objects != null && idx * 5 + 4 < objects.length) {
                    // Bit 0 set marks a disabled object; setObjectEnabled switches it.
                    if ((objects[idx * 5 + 4] & 1) == 0) enabled = true;
                }

                if (enabled) {
                    return idx;
                }
            }
        }

        return -1;
    }

    /**
     * Writes into the grid by flat index column + row * columns; the value is stored as a byte and
     * read back as 0 to 255.
     */
    public final void setTile(int index, int value) {
        tileIndices[index] = (byte) value;
    }

    public final short[] getCameraBounds() {
        return cameraBounds;
    }

    /**
     * Enabling clears bit 0 by ANDing with -2, which keeps every bit but the lowest; disabling
     * sets it. An index of -1, such as a findObjectAt miss, is ignored.
     */
    public final void setObjectEnabled(int index, boolean enabled) {
        if (objects == null) {
            return;
        }

        if (index != -1 && index * 5 + 4 < objects.length) {
            if (enabled) {
                objects[index * 5 + 4] &= -2;
            } else {
                objects[index * 5 + 4] |= 1;
            }
        }
    }

    private void readBoundsAndCells(DataReader r) {
        int boundsCount = r.readUnsignedShort();
        // Bounds are read unsigned but stored as shorts, so values above 32767 come back negative.
        cameraBounds = new short[boundsCount * 4];
        int idx = 0;
        for (int i = 0; i < boundsCount; ++i) {
            int x1 = r.readUnsignedShort();
            int y1 = r.readUnsignedShort();
            int x2 = r.readUnsignedShort();
            int y2 = r.readUnsignedShort();

            cameraBounds[idx++] = (short) x1;
            cameraBounds[idx++] = (short) y1;
            cameraBounds[idx++] = (short) x2;
            cameraBounds[idx++] = (short) y2;
        }

        int cellCount;
        // With a cell count of 0 the cell arrays stay null and no link total is read.
        if ((cellCount = r.readUnsignedShort()) != 0) {
            // The total link count for all cells is read first, so one shared array can hold every
            // cell's links.
            nextCells = new short[r.readUnsignedShort()];
            int nextIdx = 0;

            cellX = new short[cellCount];
            cellY = new short[cellCount];
            cellFlags = new short[cellCount];
            nextCellOffset = new short[cellCount];
            nextCellCount = new short[cellCount];

            for (int i = 0; i < cellCount; ++i) {
                int packed = r.readInt();

                // The low 12 bits give X and the next 12 give Y, each doubled twice, so a field of
                // 10 yields 40.
                int halfX = packed & 0xFFF;
                halfX *= 2;
                int halfY = packed >>> 12 & 0xFFF;
                halfY *= 2;
                int x = halfX << 1;
                int y = halfY << 1;

                int flags = packed >>> 24;
                // Bits 6 and 7 of the flag byte choose the link count: 0, 1 or 2 directly, or 3
                // meaning a count byte follows.
                int type = flags >>> 6 & 0x3;

                int nextCount = 0;
                switch (type) {
                    case 0:
                        nextCount = 0;
                        break;
                    case 1:
                        nextCount = 1;
                        break;
                    case 2:
                        nextCount = 2;
                        break;
                    case 3:
                        nextCount = r.readUnsignedByte();
                        break;
                }

                cellX[i] = (short) x;
                cellY[i] = (short) y;

                cellFlags[i] = (short) flags;
                // This cell's links start where the previous cell's links ended.
                nextCellOffset[i] = (short) nextIdx;
                nextCellCount[i] = (short) nextCount;

                for (int j = 0; j < nextCount; ++j) {
                    nextCells[nextIdx++] = r.readShort();
                }
            }
        }
    }

    /**
     * Reads an image number, x and y for each backdrop, and counts slot 5 plus the image number as
     * used so loadTiles will fetch it.
     */
    private void readBackdrops(DataReader r) {
        int count = r.readUnsignedShort();
        backdrops = new short[count][3];
        for (int i = 0; i < count; ++i) {
            backdrops[i][0] = (short) r.readUnsignedByte();
            backdrops[i][1] = r.readShort();
            backdrops[i][2] = r.readShort();
            markUsed(5 + backdrops[i][0]);
        }
    }

    /**
     * Reads x, y, width and height as signed shorts and a colour int for each rectangle that
     * drawMap fills.
     */
    private void readLayerGrid(DataReader r) {
        int count = r.readUnsignedShort();
        layers = new int[count][5];
        for (int i = 0; i < count; ++i) {
            layers[i][0] = r.readShort();
            layers[i][1] = r.readShort();
            layers[i][2] = r.readShort();
            layers[i][3] = r.readShort();
            layers[i][4] = r.readInt();
        }
    }

    private void readScripts(DataReader r) {
        short count = r.readShort();
        // A negative count is treated as no scripts.
        if (count < 0) count = 0;
        scripts = new short[count][];

        for (int i = 0; i < scripts.length; ++i) {
            short length = r.readShort();

            // The length is halved into a count of shorts, and four leading slots stay zero:
            // length 10 gives an array of 9 with entries 4 to 8 read, and an odd length is rounded
            // down.
            short[] data = new short[4 + length / 2];

            for (int j = 4; j < data.length; ++j) {
                data[j] = r.readShort();
            }
            scripts[i] = data;
        }

        // Dialogue data follows the scripts in the same stream, so this read has to come last.
        SoundManager.loadDialogues(r);
    }
}
