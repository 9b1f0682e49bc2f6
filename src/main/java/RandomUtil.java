/*
 * Shared helpers: integer square root, distance and a 256-step angle, random ranges, two-digit
 * radix strings, softkey labels, readers for strings, shorts and image groups, and drawing of grid
 * frames and digit strips. All state is static: a char buffer, one Random, and the angle lookup
 * table.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class RandomUtil {
    static final char[] charBuffer = new char[32];
    private static final Random random = new Random();
    private static final byte[] atanTable = {
            0, 1, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19,
            20, 21, 22, 23, 24, 25, 25, 26, 27, 28, 29, 29, 30, 31, 31, 32};

    /**
     * Bitwise integer square root that rounds down: for 10, bit falls to 4, then root goes 4 and
     * finally 3, leaving isqrt(10) = 3.
     */
    public static int isqrt(int value) {
        int root = 0;
        int bit = 1 << 30;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The result is rounded down to whole units, using isqrt on the squared distance.
        return isqrt(dx * dx + dy * dy);
    }

    /**
     * Angles use 256 steps per turn, so 64 is a quarter turn; the table is indexed by the smaller
     * axis over the larger, times 32 and rounded.
     */
    public static int angle(int y, int x) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // angle(0, 5) gives table index (0 + 2) / 5 = 0, so 0; angle(5, 0) takes the other branch
        // and gives 64.
        int a = ay <= ax ? atanTable[((ay << 5) + (ax >> 1)) / ax] : 64 - atanTable[((ax << 5) + (ay >> 1)) / ay];
        if (x < 0) {
            // A negative x mirrors the angle into the left half, so angle(0, -5) becomes 128.
            a = 128 - a;
        }
        if (y < 0) {
            a = 256 - a;
        }
        // The mask folds 256 back to 0 so the result stays in 0 to 255.
        return a & 0xFF;
    }

    public static int randomRange(int min, int max) {
        // Both ends are included: randomRange(0, 2) returns 0, 1 or 2.
        return min + random.nextInt(max - min + 1);
    }

    public static void fillArray(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    public static String toRadixString(int value, int radix) {
        String s = Integer.toString(value, radix).toUpperCase();
        // A single digit gets a leading zero, e.g. 10 in base 16 gives "0A".
        return s.length() < 2 ? "0" + s : s;
    }

    public static void drawSoftkeyLabels(int leftLabel, int rightLabel) {
        if (leftLabel >= 0) {
            Font2.drawText(2, GameCore.strings[leftLabel], 4, GameCore.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel >= 0) {
            Font2.drawText(2, GameCore.strings[rightLabel], GameCore.screenWidth - 4, GameCore.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static String[] readStringArray(DataReader in) {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    public static void readShorts(DataReader in, short[] dest, int offset, int count) {
        for (int i = 0; i < count; i++) {
            dest[offset + i] = in.readShort();
        }
    }

    public static int readTileEntry(DataReader in) {
        return in.readInt();
    }

    public static void readImage(DataReader in, Sprite[] dest, byte[] sizes, int index, int variant) {
        // The size byte is stored at the image's index before its data is read, so readImages can
        // read how many images belong to the group.
        sizes[index] = in.readByte();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        dest[index] = PlatformUtil.createImage(data, 0, data.length);
    }

    public static void readImages(DataReader in, Sprite[] dest, byte[] sizes, int index, int variant) {
        if (in == null) {
            return;
        }
        readImage(in, dest, sizes, index, variant);
        // The low 7 bits of the first image's size byte count the images in its group, which are
        // read into the following slots.
        for (int k = 1; k < (sizes[index] & 0x7F); k++) {
            readImage(in, dest, sizes, index + k, variant);
        }
    }

    public static void readImages(DataReader in, Sprite[] dest, byte[] sizes, int count) {
        // The loop jumps a whole group at a time and moves at least one slot, so a count of 0
        // cannot stall it.
        for (int i = 0; i < count; i += Math.max(1, sizes[i] & 0x7F)) {
            readImages(in, dest, sizes, i, -1);
        }
    }

    public static void drawFrame(Sprite sheet, int x, int y, int cols, int rows, int col, int row) {
        // The sheet is split evenly into cols by rows cells, and the chosen cell is drawn at x, y.
        int cellWidth = sheet.image.getWidth() / cols;
        int cellHeight = sheet.image.getHeight() / rows;
        PlatformUtil.getCanvas().drawSpriteRegion(sheet, col * cellWidth, row * cellHeight, cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageRegion(Sprite sprite, int srcX, int srcY, int width, int height, int destX, int destY, int anchor) {
        PlatformUtil.getCanvas().graphics.drawRegion(sprite.image, srcX, srcY, width, height, 0, destX, destY, anchor);
    }

    public static void drawNumber(Sprite digits, int value, int count, int x, int y, int spacing, boolean pad) {
        int step = digits.image.getWidth() / 10 + spacing;
        // Digits are drawn from the rightmost slot leftward, least significant first, each cell
        // being a tenth of the strip width plus spacing.
        x += (count - 1) * step;
        // Without pad the loop stops at leading zeros but always draws one digit: 42 in 4 slots
        // draws only 2 and 4 in the two rightmost slots.
        for (int i = 0; i < count && (pad || i == 0 || value != 0); i++) {
            drawFrame(digits, x, y, 10, 1, value % 10, 0);
            value /= 10;
            x -= step;
        }
    }
}
