/*
 * A scrolling text box that wraps one game string into lines and draws it inside a two-tone frame.
 * The frame color and inner padding are static, so every box shares the values last passed to
 * configure. start stores position, font and anchor, then wraps the text; update moves the top
 * visible line with keys or closes the box; draw renders the frame sized to the visible lines,
 * then those lines. start must run before update or draw, because both read the wrapped lines
 * array.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
    private static int frameColor;
    private static int padding;
    private int textId = -1;
    private int x;
    private int y;
    private int width;
    private int lineCount;
    private int font;
    private int anchor;
    private int portrait = -1;
    private String[] lines;
    private int topLine;
    private boolean visible;

    public static void configure(int color, int margin) {
        frameColor = color;
        padding = margin;
    }

    public static void draw(Renderer r, int x, int y, int w, int h) {
        // A frame color of -1 falls back to black; the inner rectangle inset by 2 pixels on every
        // side then takes a fixed fill color, which leaves a 2-pixel border.
        r.setColor(frameColor == -1 ? 0 : frameColor);
        r.fillRect(x, y, w, h);
        r.setColor(15590866);
        r.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    public static void clearAll() {
    }

    public void clear() {
        textId = -1;
        lines = null;
        visible = false;
    }

    public void start(int textId, int x, int lineCount, int width, int y, int font, int anchor) {
        this.textId = textId;
        this.x = x;
        this.lineCount = lineCount;
        this.y = y;
        this.font = font;
        this.anchor = anchor;
        // font must be assigned first, because setWidth wraps the text with the current font.
        setWidth(width);
        visible = true;
    }

    public void setPriority(int portrait) {
        this.portrait = portrait;
    }

    public void setWidth(int width) {
        this.width = width;
        // The text area loses the padding on both sides, e.g. width 100 with padding 4 wraps at 92
        // pixels; textId must already index GameCore.strings, and rewrapping scrolls back to the
        // first line.
        lines = Font2.wrapText(font, GameCore.strings[textId], width - 2 * padding);
        topLine = 0;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private int visibleLines() {
        // A lineCount of zero or less, or one not smaller than the text, shows every line: with 5
        // wrapped lines, lineCount 3 gives 3 and lineCount 8 gives 5.
        return lineCount > 0 && lineCount < lines.length ? lineCount : lines.length;
    }

    public boolean update(int keys, int closeMask) {
        if (!visible) {
            return false;
        }
        // A closeMask of -1 means no key can close the box.
        if (closeMask != -1 && (keys & closeMask) != 0) {
            visible = false;
            return false;
        }
        if ((keys & 16) != 0 && topLine > 0) {
            --topLine;
        }
        // Scrolling down stops once the last line is on screen: 5 lines with 3 visible allow
        // topLine 0 to 2.
        if ((keys & 32) != 0 && topLine + visibleLines() < lines.length) {
            ++topLine;
        }
        return true;
    }

    public void draw(Renderer r) {
        if (!visible) {
            return;
        }
        int lineHeight = Font2.getHeight(font);
        int count = visibleLines();
        // The frame height covers just the visible lines plus the padding above and below.
        draw(r, x, y, width, count * lineHeight + 2 * padding);
        // The line x position follows the anchor: the box middle when centered, the right inner
        // edge when right-anchored, otherwise the left inner edge.
        int textX = (anchor & Graphics.HCENTER) != 0 ? x + width / 2 : (anchor & Graphics.RIGHT) != 0 ? x + width - padding : x + padding;
        for (int i = 0; i < count; i++) {
            Font2.drawText(font, lines[topLine + i], textX, y + padding + i * lineHeight, anchor);
        }
    }
}
