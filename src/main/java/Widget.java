/*
 * A scrolling, vertical list of menu items laid out inside screen margins, driven by keys and by
 * touch. layout sums item heights and spacing, keeps the selection on a focusable item and clamps
 * scrollY so the selection stays in view; most input paths end in it. paint draws only the items
 * that overlap the view box, each clipped and translated before GameCore paints it, then the two
 * softkey labels. Selecting an item calls the owner, or GameCore.instance when there is no owner,
 * and an item whose value is another Widget moves focus there.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Widget {
    int flags;
    int posX;
    int posY;
    int anchorFlags;
    int width;
    int height;
    int scrollMax;
    int boundWidth;
    int spacing;
    int font;
    String text;
    Vector items;
    GameCore owner;
    MenuItem defaultItem;
    MenuItem backItem;
    MenuItem selectedItem;
    private final int marginX;
    private final int top;
    private final int bottomMargin;
    private int scrollY;
    private int contentHeight;
    private MenuItem pressedItem;
    private int dragY;

    public Widget(int marginX, int top, int bottomMargin) {
        this.marginX = marginX;
        this.top = top;
        this.bottomMargin = bottomMargin;
        this.posX = marginX;
        this.posY = top;
        // 20 is Graphics.TOP | Graphics.LEFT; bit 1, Graphics.HCENTER, switches the list to
        // centering on posX.
        this.anchorFlags = 20;
        this.text = "";
        this.items = new Vector();
        this.font = 2;
        // The margins must be set before this call, since layout(int) derives width and height
        // from them.
        this.layout(GameCore.screenWidth);
    }

    public final MenuItem addItem(MenuItem item) {
        this.items.addElement(item);
        return item;
    }

    public final void addItem(String text) {
        if (text.equals("|")) {
            // A "|" line becomes a spacer half a line tall instead of text.
            this.addItem(new MenuItem(10, Font2.getHeight(this.font) / 2));
            return;
        }
        // Long text is wrapped to the list width, one item per line, each tagged with the current
        // font.
        String[] lines = Font2.wrapText(this.font, text, this.width);
        for (int i = 0; i < lines.length; ++i) {
            this.addItem(new MenuItem(1, lines[i])).font = (byte) this.font;
        }
    }

    public final void addText(String text) {
        // The raw text is kept, joined with newlines, so update can rebuild the items after a
        // width change.
        this.text = this.text.length() == 0 ? text : this.text + "\n" + text;
        this.addItem(text);
    }

    public final void layout() {
        int offset = 0;
        int selectedTop = -1;
        int firstTop = 0;
        MenuItem first = null;
        // Offsets are measured from the top of the content; the selected item and the first
        // focusable item record where they start.
        for (int i = 0; i < this.items.size(); ++i) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            if (item.isFocusable()) {
                if (item == this.selectedItem) {
                    selectedTop = offset;
                }
                if (first == null) {
                    first = item;
                    firstTop = offset;
                }
            }
            offset += item.getHeight() + this.spacing;
        }
        this.contentHeight = offset;
        // If the selection is missing or not focusable, it falls back to the first focusable item,
        // or null when there is none.
        if (selectedTop < 0) {
            this.selectedItem = first;
            selectedTop = firstTop;
        }
        if (this.selectedItem != null) {
            if (selectedTop < this.scrollY) {
                this.scrollY = selectedTop;
            } else if (selectedTop + this.selectedItem.getHeight() > this.scrollY + this.height) {
                this.scrollY = selectedTop + this.selectedItem.getHeight() - this.height;
            }
        }
        // The upper clamp goes first, so content shorter than the view gives a negative value that
        // the next check sets to 0.
        if (this.scrollY > this.contentHeight - this.height) {
            this.scrollY = this.contentHeight - this.height;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
    }

    public final void layout(int screenWidth) {
        this.boundWidth = screenWidth;
        this.width = screenWidth - 2 * this.marginX;
        // The visible height is what remains of the screen below top and above bottomMargin.
        this.height = this.scrollMax = GameCore.screenHeight - this.top - this.bottomMargin;
        if ((this.anchorFlags & 1) != 0) {
            this.posX = screenWidth / 2;
        }
        this.layout();
    }

    public final void refresh() {
        this.layout();
    }

    public final void clear() {
        this.selectedItem = null;
        this.pressedItem = null;
        this.scrollY = 0;
        this.text = "";
    }

    public final void update() {
        // The text is copied first because clear empties it before the items are rebuilt.
        String text = this.text;
        this.items.removeAllElements();
        this.clear();
        this.addText(text);
        this.layout();
    }

    public final void paint(Renderer renderer) {
        GameCore handler = this.owner != null ? this.owner : GameCore.instance;
        boolean centered = (this.anchorFlags & 1) != 0;
        int left = centered ? this.posX - this.width / 2 : this.posX;
        int textAnchor = centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        int itemY = this.posY - this.scrollY;
        for (int i = 0; i < this.items.size(); ++i) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            int itemHeight = item.getHeight();
            // Items wholly above or below the view box are skipped, but their height still moves
            // itemY on.
            if (itemY + itemHeight > this.posY && itemY < this.posY + this.height) {
                renderer.setClip(left, this.posY, this.width, this.height);
                int translateX = renderer.graphics.getTranslateX();
                int translateY = renderer.graphics.getTranslateY();
                renderer.translate(centered ? this.posX : left, itemY);
                handler.paintItem(this, item, textAnchor);
                // translate is relative, so the saved translation is restored by applying the
                // difference from the current one.
                renderer.translate(translateX - renderer.graphics.getTranslateX(), translateY - renderer.graphics.getTranslateY());
                // Value arrows are drawn under the selected item only when flag 65536 is set, the
                // item cycles an int array of labels, and sprite 4 is loaded.
                if (item == this.selectedItem && (this.flags & 65536) != 0 && item.valueType == 6 && GameCore.sprites[4] != null) {
                    int valueWidth = Font2.getStringWidth(item.font, item.labels[((int[]) item.value)[item.selectedIndex]]);
                    int valueLeft = centered ? this.posX - valueWidth / 2 : left;
                    handler.drawValueArrows(false, true, false, false, valueLeft, itemY + itemHeight);
                    handler.drawValueArrows(true, false, false, false, valueLeft + valueWidth, itemY + itemHeight);
                }
            }
            itemY += itemHeight + this.spacing;
        }
        renderer.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        if (this.defaultItem != null) {
            Font2.drawText(2, label(this.defaultItem), 4, GameCore.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.backItem != null) {
            Font2.drawText(2, label(this.backItem), GameCore.screenWidth - 4, GameCore.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static String label(MenuItem item) {
        return item.valueType == 4 ? (String) item.value : item.labels[item.labelIndex];
    }

    public final void keyPressed(int code) {
        MenuItem item = this.selectedItem;
        // Codes 17 and 3 move up, 18 and 9 move down; with no selection the list scrolls by one
        // line of font 2 instead.
        if (code == 17 || code == 3 || code == 18 || code == 9) {
            int direction = (code == 17 || code == 3) ? -1 : 1;
            if (item != null) {
                MenuItem next = this.nextFocusable(direction);
                if (next != null) {
                    this.selectedItem = next;
                }
            } else {
                this.scrollY += direction * Font2.getHeight(2);
            }
            this.layout();
        } else if (item != null && valueCount(item) > 0 && (code == 19 || code == 5 || code == 20 || code == 7 || code == 16 || code == 6)) {
            int count = valueCount(item);
            // Stepping back adds count - 1 modulo count: with 3 values, index 0 goes to 2.
            item.selectedIndex = (short) ((item.selectedIndex + ((code == 19 || code == 5) ? count - 1 : 1)) % count);
            (this.owner != null ? this.owner : GameCore.instance).onMenuSelected(item, this);
        } else if (code == 16 || code == 6 || code == 14) {
            // Confirm activates the selection, or the default item when nothing is selected.
            this.activate(item != null ? item : this.defaultItem);
        } else if (code == 15 || code == 13) {
            // Back codes activate the back item; activate ignores a null.
            this.activate(this.backItem);
        }
    }

    private static int valueCount(MenuItem item) {
        if (item.valueType == 6) {
            return ((int[]) item.value).length;
        }
        if (item.valueType == 5) {
            return ((MenuItem[]) item.value).length;
        }
        return 0;
    }

    private void activate(MenuItem item) {
        if (item == null) {
            return;
        }
        GameCore handler = this.owner != null ? this.owner : GameCore.instance;
        handler.onMenuSelected(item, this);
        // The selection callback runs before focus moves to the child widget.
        if (item.value instanceof Widget) {
            handler.setFocus((Widget) item.value);
        }
    }

    private MenuItem nextFocusable(int direction) {
        // The search starts next to the selected item and stops at either end without wrapping.
        for (int i = this.items.indexOf(this.selectedItem) + direction; i >= 0 && i < this.items.size(); i += direction) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            if (item.isFocusable()) {
                return item;
            }
        }
        return null;
    }

    public final boolean canScrollDown() {
        // With a selection the arrows depend on more focusable items; without one they depend on
        // the scroll range.
        if (this.selectedItem != null) {
            return this.nextFocusable(1) != null;
        }
        return this.scrollY < this.contentHeight - this.height;
    }

    public final boolean canScrollUp() {
        if (this.selectedItem != null) {
            return this.nextFocusable(-1) != null;
        }
        return this.scrollY > 0;
    }

    private MenuItem itemAt(int x, int y) {
        int left = (this.anchorFlags & 1) != 0 ? this.posX - this.width / 2 : this.posX;
        // Points outside the list box hit nothing, even where a partly visible item would reach.
        if (x < left || x >= left + this.width || y < this.posY || y >= this.posY + this.height) {
            return null;
        }
        int itemY = this.posY - this.scrollY;
        for (int i = 0; i < this.items.size(); ++i) {
            MenuItem item = (MenuItem) this.items.elementAt(i);
            int itemHeight = item.getHeight();
            if (y >= itemY && y < itemY + itemHeight) {
                // A point on a spacer or another non-focusable item hits nothing.
                return item.isFocusable() ? item : null;
            }
            itemY += itemHeight + this.spacing;
        }
        return null;
    }

    public final void pressAt(int x, int y) {
        this.dragY = y;
        this.pressedItem = this.itemAt(x, y);
        if (this.pressedItem != null) {
            this.selectedItem = this.pressedItem;
        }
    }

    public final void releaseAt(int x, int y) {
        // A tap confirms only if it is released over the same item it pressed, and it goes through
        // keyPressed as confirm code 16.
        if (this.pressedItem != null && this.pressedItem == this.itemAt(x, y)) {
            this.keyPressed(16);
        }
        this.pressedItem = null;
    }

    public final void dragAt(int x, int y) {
        // Moving the finger up raises scrollY; layout then clamps it and may pull it back so the
        // selection stays visible.
        this.scrollY -= y - this.dragY;
        this.dragY = y;
        this.layout();
    }
}
