/*
 * Measures, draws and wraps text for fonts given by integer index, passing metrics and rendering
 * to PlatformUtil. wrapText measures candidate lines with getStringWidth, so its breaks use the
 * same widths as drawing, and drawText always draws in colour 0.
 */
import java.util.Vector;

public final class Font2 {

    static String resourcePath = "/f";

    public static boolean isAvailable() {
        return false;
    }

    public static void load(DataReader in) {
    }

    public static int getHeight(int font) {
        return PlatformUtil.fonts[font].getHeight();
    }

    public static int getStringWidth(int font, String text) {
        return PlatformUtil.getStringWidth(font, text);
    }

    public static void drawText(int font, String text, int x, int y, int anchor) {
        Renderer renderer = PlatformUtil.getCanvas();
        renderer.setColor(0);
        renderer.drawText(font, text, x, y, anchor);
    }

    /**
     * Returns at least one line; each newline starts a new line, and an empty segment gives an
     * empty string.
     */
    public static String[] wrapText(int font, String text, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (true) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            String line = "";
            int pos = start;
            while (pos < end) {
                int wordEnd = text.indexOf(' ', pos);
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(pos, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                // Words are packed greedily, joining the current line while the joined width still
                // fits.
                if (getStringWidth(font, joined) <= maxWidth) {
                    line = joined;
                } else if (line.length() > 0) {
                    lines.addElement(line);
                    line = "";
                    // pos is not advanced, so the same word is retried on the now-empty line.
                    continue;
                } else {
                    // A lone word wider than maxWidth is split at its longest fitting prefix; cut
                    // starts at 1, so each piece keeps at least one character even if that
                    // character alone is too wide.
                    int cut = 1;
                    while (cut < word.length() && getStringWidth(font, word.substring(0, cut + 1)) <= maxWidth) {
                        ++cut;
                    }
                    if (cut < word.length()) {
                        lines.addElement(word.substring(0, cut));
                        pos += cut;
                        continue;
                    }
                    line = word;
                }
                pos = wordEnd + 1;
            }
            lines.addElement(line);
            if (end >= length) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
