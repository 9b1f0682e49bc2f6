/*
 * Forwards drawing calls to the MIDP Graphics in the graphics field, which has to be set before
 * any call; Sprite arguments are drawn through their image field.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer {
    Graphics graphics;

    protected Renderer() {
    }

    public final void drawSprite(Sprite image, int destX, int destY, int anchor) {
        graphics.drawImage(image.image, destX, destY, anchor);
    }

    public final void drawSpriteRegion(Sprite image, int x, int y,
                                       int srcW, int srcH,
                                       int transform,
                                       int dstX, int dstY, int anchor) {
        // Always anchors at top-left; the transform code goes straight to drawRegion, which
        // applies it to the source region.
        graphics.drawRegion(image.image, x, y, srcW, srcH, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public final void drawText(int fontIndex, String text, int x, int y, int anchor) {
        // Picks a font from the shared PlatformUtil.fonts table by index; the font stays set on
        // the Graphics for later text.
        graphics.setFont(PlatformUtil.fonts[fontIndex]);
        graphics.drawString(text, x, y, anchor);
    }
}
