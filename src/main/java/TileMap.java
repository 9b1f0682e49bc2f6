public final class TileMap {
    private int pixelWidth, pixelHeight;
    public int mapPixelWidth, mapPixelHeight;
    private int columns, rows;
    private byte[] tileIndices;
    private int[] tileTable;
    public int tileSize;
    private int currentIndex;
    public Sprite currentImage;
    private int tilesPerRow, viewWidth;
    private int viewHeight;
    private int visibleCols, visibleRows;
    private int viewTileX, viewTileY;
    private int scrollX, scrollY;
    public int startIndex = -1;

    private static Sprite[] tileImages;
    private static int[] tileUsage;
    public static int hitTileX;
    public static int hitTileY;

    // Runtime parsed data
    int[] objects;
    private short[] objectBounds;
    short[] animStart, animEnd;
    private short[] animSpeed;
    short[] animOffset, animCount, animFrames;
    Actor[] animations;
    private short[][] spawns;
    private int[][] layers;
    public short[][] tileAnims;

    public static void initTiles() {
        tileImages = new Sprite[17];
        tileUsage = new int[17];
    }

    private static void markUsed(int index) {
        tileUsage[index]++;
    }

    public static void clearTiles() {
        int len = tileUsage.length;
        for (int i = 0; i < len; ++i) {
            tileUsage[i] = 0;
            tileImages[i] = null;
        }
    }

    public static void loadTiles() {
        int len = tileUsage.length;
        for (int i = 0; i < len; ++i) {
            if (tileUsage[i] == 0 && tileImages[i] != null) {
                tileImages[i] = null;
            }
        }
        for (int i = 0; i < len; ++i) {
            if (tileUsage[i] > 0 && tileImages[i] == null) {
                String name = i >= 5 ? new StringBuffer().append("/bg").append(i - 5).toString() :
                        new StringBuffer().append("/ts").append(i).toString();
                tileImages[i] = PlatformUtil.loadImage(name);
            }
        }
    }

    public final void setView(int viewW, int viewH, int param3, int param4) {
        currentImage = tileImages[currentIndex];

        viewWidth = viewW;
        viewHeight = viewH;

        mapPixelWidth = 1 * pixelWidth;
        mapPixelHeight = 1 * pixelHeight;

        viewTileX = -1073741824;

        visibleCols = viewW / tileSize + 1 + (viewW % tileSize != 0 ? 1 : 0);
        visibleRows = viewH / tileSize + 1 + (viewH % tileSize != 0 ? 1 : 0);

        if (currentImage != null) {
            tilesPerRow = currentImage.image.getWidth() / tileSize;
        }
    }

    public final void drawMap(int camX, int camY) {
        Renderer canvas = PlatformUtil.getCanvas();
        int layerX = camX;

        int layerY = camY;
        Renderer g = canvas;

        TileMap map = this;

        if (map.layers != null) {
            // MapLayer filling
            for (int i4 = 0; i4 < map.layers.length; ++i4) {
                g.setColor(map.layers[i4][4]);
                g.setClip(map.layers[i4][0] - layerX, map.layers[i4][1] - layerY, map.layers[i4][2], map.layers[i4][3]);
                g.fillRect(map.layers[i4][0] - layerX, map.layers[i4][1] - layerY, map.layers[i4][2], map.layers[i4][3]);
            }

            g.setClip(0, 0, GameEngine.centerX, GameEngine.centerY);
        }

        if (map.spawns != null) {
            for (int i4 = 0; i4 < map.spawns.length; ++i4) {
                int objIdx = 5 + map.spawns[i4][0];
                if (tileImages[objIdx] != null) {
                    g.drawSprite(tileImages[objIdx], map.spawns[i4][1] - layerX, map.spawns[i4][2] - layerY, 20);
                }
            }
        }

        if (tileIndices == null) return;

        viewTileX = camX / tileSize;
        viewTileY = camY / tileSize;

        int tileEndX = viewTileX + visibleCols;
        int tileEndY = viewTileY + visibleRows;

        scrollX = 0;
        scrollY = 0;

        int i5 = camX - viewTileX * tileSize;
        int mapY = camY - viewTileY * tileSize;

        canvas.translate(-i5, -mapY);
        canvas.setClip(0, 0, mapPixelWidth, mapPixelHeight);

        for (int tileX = viewTileX; tileX < tileEndX; ++tileX) {
            for (int tileY = viewTileY; tileY < tileEndY; ++tileY) {
                Renderer g2 = canvas;
                TileMap map2 = this;

                int screenScrollX = tileX % map2.columns + (tileY % map2.rows) * map2.columns;
                int tileIndex = map2.tileIndices[screenScrollX] & 0xFF;

                if (tileIndex != 0) {
                    screenScrollX = (tileX - map2.viewTileX + map2.visibleCols) % map2.visibleCols * map2.tileSize;
                    int screenScrollY = (tileY - map2.viewTileY + map2.visibleRows) % map2.visibleRows * map2.tileSize;

                    int tileValue = map2.tileTable[tileIndex];
                    int tileId = tileValue & 0x3FFF;

                    int srcX = tileId % map2.tilesPerRow * map2.tileSize;
                    int srcY = tileId / map2.tilesPerRow * map2.tileSize;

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

                    g2.drawSpriteRegion(map2.currentImage, srcX, srcY,
                            map2.tileSize, map2.tileSize, transform,
                            screenScrollX, screenScrollY, 20);
                }
            }
        }

        canvas.translate(i5, mapY);
    }

    private void readHeader(DataReader reader, boolean noData) {
        currentIndex = reader.readByte();
        tileSize = reader.readByte();
        columns = reader.readShort();
        rows = reader.readShort();
        if (!noData) {
            tileIndices = new byte[columns * rows];
            reader.readFully(tileIndices);
        }
        int count = (reader.readByte() & 0xFF) + 1;
        tileTable = new int[count];
        for (int i = 1; i < count; ++i) {
            tileTable[i] = RandomUtil.readTileEntry(reader);
        }
        pixelWidth = tileSize * columns;
        pixelHeight = tileSize * rows;
    }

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

    public final int findTile(int x1, int y1, int x2, int y2, boolean searchForward, int mask) {
        hitTileX = -1;
        hitTileY = -1;

        if (x1 < 0 || x2 >= mapPixelWidth || y1 < 0 || y2 >= mapPixelHeight) return -1;
        if (tileIndices == null) return 0;

        x1 = Math.max(x1, 0);
        x2 = Math.min(x2, mapPixelWidth - 1);
        y1 = Math.max(y1, 0);
        y2 = Math.min(y2, mapPixelHeight - 1);

        int minTX = x1 / tileSize;
        int maxTX = x2 / tileSize;
        int minTY = y1 / tileSize;
        int maxTY = y2 / tileSize;

        int result = 0;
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
        return result;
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

    public static TileMap load(String name, int levelNum) {
        TileMap tileMap = new TileMap();
        DataReader reader = PlatformUtil.openResource(new StringBuffer().append(name).append(levelNum).toString());

        byte msg = -1;

        if (reader != null) {
            msg = reader.readByte();
            int val = msg;
            boolean noData = val == -1;
            tileMap.readHeader(reader, noData);

            TileMap map = tileMap;

            map.readObjects(reader);
            map.readLayers(reader);

            DataReader r = reader;
            TileMap m = map;

            m.animations = new Actor[r.readUnsignedShort()];
            EntityManager.readEntities(r, m.animations);

            map.readSpawns(reader);
            map.readLayerGrid(reader);
            map.readAnimations(reader);

            if (reader != null) {
                reader.close();
            }
        }

        if (msg >= 0) {
            markUsed(msg);
        }
        return tileMap;
    }

    private void readObjects(DataReader reader) {
        startIndex = reader.readShort();

        int count = reader.readUnsignedShort();
        objects = new int[count * 5];

        int idx = 0;
        for (int i = 0; i < count; ++i) {
            int gid = reader.readUnsignedShort();
            int x = reader.readUnsignedShort();
            int y = reader.readUnsignedByte();
            int w = reader.readUnsignedByte();
            int h = reader.readInt();

            objects[idx++] = gid;
            objects[idx++] = x;
            objects[idx++] = y;
            objects[idx++] = w;
            objects[idx++] = h;
        }
    }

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
                int objIndex = idx;
                TileMap map = this;

                boolean enabled = false;
                if (map.objects != null && objIndex * 5 + 4 < map.objects.length) {
                    if ((map.objects[objIndex * 5 + 4] & 1) == 0) enabled = true;
                }

                if (enabled) {
                    return idx;
                }
            }
        }

        return -1;
    }

    public final void setTile(int index, int value) {
        tileIndices[index] = (byte) value;
    }

    public final short[] getObjectBounds() {
        return objectBounds;
    }

    public final void setObjectEnabled(int i, boolean flag) {
        if (objects == null) {
            return;
        }

        if (i != -1 && i * 5 + 4 < objects.length) {
            if (flag) {
                objects[i * 5 + 4] &= -2;
            } else {
                objects[i * 5 + 4] |= 1;
            }
        }
    }

    private void readLayers(DataReader r) {
        int triggerCount = r.readUnsignedShort();
        objectBounds = new short[triggerCount * 4];
        int idx = 0;
        for (int i = 0; i < triggerCount; ++i) {
            int x1 = r.readUnsignedShort();
            int y1 = r.readUnsignedShort();
            int x2 = r.readUnsignedShort();
            int y2 = r.readUnsignedShort();

            objectBounds[idx++] = (short) x1;
            objectBounds[idx++] = (short) y1;
            objectBounds[idx++] = (short) x2;
            objectBounds[idx++] = (short) y2;
        }

        int entryCount;
        if ((entryCount = r.readUnsignedShort()) != 0) {
            animFrames = new short[r.readUnsignedShort()];
            int frameIdx = 0;

            animStart = new short[entryCount];
            animEnd = new short[entryCount];
            animSpeed = new short[entryCount];
            animOffset = new short[entryCount];
            animCount = new short[entryCount];

            for (int i = 0; i < entryCount; ++i) {
                int packed = r.readInt();

                int startX = packed & 0xFFF;
                startX *= 2;
                int startY = packed >>> 12 & 0xFFF;
                startY *= 2;
                int endX = startX << 1;
                int endY = startY << 1;

                int speedFlags = packed >>> 24;
                int type = speedFlags >>> 6 & 0x3;

                int frameCount = 0;
                switch (type) {
                    case 0:
                        frameCount = 0;
                        break;
                    case 1:
                        frameCount = 1;
                        break;
                    case 2:
                        frameCount = 2;
                        break;
                    case 3:
                        frameCount = r.readUnsignedByte();
                        break;
                }

                animStart[i] = (short) endX;
                animEnd[i] = (short) endY;

                animSpeed[i] = (short) speedFlags;
                animOffset[i] = (short) frameIdx;
                animCount[i] = (short) frameCount;

                for (int j = 0; j < frameCount; ++j) {
                    animFrames[frameIdx++] = r.readShort();
                }
            }
        }
    }

    private void readSpawns(DataReader r) {
        int count = r.readUnsignedShort();
        spawns = new short[count][3];
        for (int i = 0; i < count; ++i) {
            spawns[i][0] = (short) r.readUnsignedByte();
            spawns[i][1] = r.readShort();
            spawns[i][2] = r.readShort();
            markUsed(5 + spawns[i][0]);
        }
    }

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

    private void readAnimations(DataReader r) {
        short count = r.readShort();
        if (count < 0) count = 0;
        tileAnims = new short[count][];

        for (int i = 0; i < tileAnims.length; ++i) {
            short length = r.readShort();

            short[] data = new short[4 + length / 2];

            for (int j = 4; j < data.length; ++j) {
                data[j] = r.readShort();
            }
            tileAnims[i] = data;
        }

        SoundManager.loadSequence(r);
    }
}
