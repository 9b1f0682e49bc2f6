/**
 * Represents a base menu component that can be laid out in the menu system.
 */
public final class MenuItem {

	/** Reference to the game's string table for label lookups. */
	String[] labels;
	short paddingLeft;
	short paddingTop;
	short gap;
	short rowHeight;
	/** The type of menu item. One of:<br/> 0 = content, 1 = text, 3 = focusable content, 4 = image, 6 = animated sprite, 9 = row of items, 10 = spacer of fixed height. */
	final byte kind;
	/** Whether this item is currently enabled and can be focused/interacted with. */
	private boolean enabled;
	byte align;
	/** Selected index into an array value (value types 5 and 6). */
	short selectedIndex;
	public short weight;
	short scrollOffset;
	/** Index into the string table of a caption drawn above the content; -1 = none. */
	short hintIndex;
	/** The content: String, MenuItem, MenuItem[], int[], Sprite or Sprite2 depending on content type; for an item that opens a widget, that Widget. */
	Object value;
	/** Index into the string table for the label text; the height for spacers (kind 10). */
	int labelIndex;
	/** Font style for the item's text: 0 for kinds 0 and 3, else 2. */
	byte font;
	byte sizeMode;
	/** The caption uses font 1 when this equals <code>font</code>, else font 0. */
	byte direction;
	private byte focusState;
	byte fontSize;
	/** Indicates how to render the item's content based on its <code>value</code>:
	 * <ul>
	 * <li>1 = MenuItem (container)</li>
	 * <li>2 = 2D Sprite</li>
	 * <li>3 = string defined in <code>labelIndex</code></li>
	 * <li>4 = String value</li>
	 * <li>5 = MenuItem[] array (with index in <code>selectedIndex</code>)</li>
	 * <li>6 = int[] indices that can be selected (with index in <code>selectedIndex</code>)</li>
	 * </ul>
	 */
	byte valueType;

	/**
	 * Text comes from the string table at labelIndex (value type 3). The kind is stored as given,
	 * and the font follows from it.
	 */
	public MenuItem(int kind, int labelIndex) {
		this.labels = GameCore.strings;
		this.weight = 0;
		this.scrollOffset = 0;
		this.enabled = true;
		this.focusState = 0;
		this.kind = (byte) kind;
		this.labelIndex = labelIndex;
		this.valueType = 3;
		this.hintIndex = -1;
		this.initFont(kind);
	}

	/**
	 * Shows the given string directly (value type 4) instead of a string-table entry.
	 */
	public MenuItem(int kind, String value) {
		this.labels = GameCore.strings;
		this.weight = 0;
		this.scrollOffset = 0;
		this.enabled = true;
		this.focusState = 0;
		this.kind = (byte) kind;
		this.value = value;
		this.valueType = 4;
		this.hintIndex = -1;
		this.initFont(kind);
	}

	/**
	 * The kind argument is not stored. The item is always kind 0 with font 0 and shows the sprite
	 * (value type 2).
	 */
	public MenuItem(int kind, Sprite sprite) {
		this.labels = GameCore.strings;
		this.weight = 0;
		this.scrollOffset = 0;
		this.enabled = true;
		this.focusState = 0;
		this.kind = 0;
		this.value = sprite;
		this.valueType = 2;
		this.hintIndex = -1;
		this.initFont(0);
	}

	/**
	 * The kind argument is not stored. The item is always kind 0, showing the string-table entry
	 * at indices[selectedIndex].
	 */
	public MenuItem(int kind, int[] indices) {
		this.labels = GameCore.strings;
		this.weight = 0;
		this.scrollOffset = 0;
		this.enabled = true;
		this.focusState = 0;
		this.kind = 0;
		this.value = indices;
		this.valueType = 6;
		this.hintIndex = -1;
		this.initFont(0);
	}

	/**
	 * Kinds 0 and 3 use font 0. Every other kind, including 6, uses font 2.
	 */
	private void initFont(int kind) {
		switch (kind) {
		case 0:
		case 3:
			this.font = 0;
			break;
		case 6:
			this.font = 2;
			break;
		default:
			this.font = 2;
			break;
		}
	}

	public final void paint(Renderer renderer, int drawAnchor) {
		int hintHeight = 0;
		if (this.hintIndex != -1) {
			final int hintFont = (this.font == this.direction) ? 1 : 0;
			final int height = Font2.getHeight(hintFont);
			// An index past the end of labels reads GameCore.strings with the labels length
			// subtracted. For example, with 100 labels, hint 105 reads GameCore.strings[5].
			final String hint = (this.hintIndex >= this.labels.length) ? GameCore.strings[this.hintIndex - this.labels.length] : this.labels[this.hintIndex];
			Font2.drawText(hintFont, hint, 0, 0, drawAnchor);
			// The content is drawn below the caption. hintHeight remembers the shift so it can be
			// taken back at the end.
			renderer.translate(0, hintHeight = height);
		}
		switch (this.kind) {
		case 0:
		case 3:
			if (this.valueType == 4) {
				Font2.drawText(this.font, (String) this.value, 0, 0, drawAnchor);
			} else if (this.valueType == 3) {
				Font2.drawText(this.font, this.labels[this.labelIndex], 0, 0, drawAnchor);
			} else if (this.valueType == 1) {
				((MenuItem) this.value).paint(renderer, drawAnchor);
			} else if (this.valueType == 2) {
				renderer.drawSprite((Sprite) this.value, 0, 0, drawAnchor);
			} else if (this.valueType == 5) {
				((MenuItem[]) this.value)[this.selectedIndex].paint(renderer, drawAnchor);
			} else if (this.valueType == 6) {
				final int[] indices = (int[]) this.value;
				Font2.drawText(this.font, this.labels[indices[this.selectedIndex]], 0, 0, drawAnchor);
			}
			break;
		case 1: {
			final String text = (this.valueType == 4) ? ((String) this.value) : this.labels[this.labelIndex];
			Font2.drawText(this.font, text, 0, 0, drawAnchor);
			break;
		}
		case 4:
			if (this.valueType == 2) {
				renderer.drawSprite((Sprite) this.value, 0, 0, drawAnchor);
			}
			break;
		case 9: {
			final MenuItem[] items = (MenuItem[]) this.value;
			// Children are drawn side by side by moving right by each width. The saved origin then
			// undoes the total: widths 10, 20 and 30 move 60 right, then 60 back.
			final int translateX = renderer.graphics.getTranslateX();
			for (int i = 0; i < items.length; ++i) {
				items[i].paint(renderer, drawAnchor);
				renderer.translate(items[i].getWidth(), 0);
			}
			renderer.translate(translateX - renderer.graphics.getTranslateX(), 0);
			break;
		}
		case 6: {
			final Sprite2 animation = (Sprite2) this.value;
			final int translateX = renderer.graphics.getTranslateX();
			final int translateY = renderer.graphics.getTranslateY();
			// Sprite2.draw takes absolute coordinates, so the translation is removed, the sprite
			// is drawn at the former origin, and the translation is put back.
			renderer.translate(-translateX, -translateY);
			// Subtracting the frame's top puts the top edge of the frame on the item's top edge.
			animation.draw(translateX, translateY - animation.getTop());
			renderer.translate(translateX, translateY);
			break;
		}
		}
		if (this.kind == 0 && (this.valueType == 1 || this.valueType == 5)) {
			return;
		}
		renderer.translate(0, -hintHeight);
	}

	public final boolean isFocusable() {
		// Only kinds 0, 3 and 9 can take focus, and only while enabled.
		return this.enabled && (this.kind == 3 || this.kind == 0 || this.kind == 9);
	}

	public final int getHeight() {
		int height = 0;
		if (this.hintIndex != -1) {
			// The caption height is always measured in font 0 plus 10 pixels, whichever font paint
			// uses.
			height = Font2.getHeight(0) + 10;
		}
		switch (this.kind) {
		case 3:
			// A disabled kind 3 takes no space. An enabled one is measured like kind 0.
			if (!this.isFocusable()) {
				return 0;
			}
		case 0:
		case 1:
			if (this.valueType == 1) {
				return height + ((MenuItem) this.value).getHeight();
			}
			if (this.valueType == 5) {
				return height + ((MenuItem[]) this.value)[this.selectedIndex].getHeight();
			}
			if (this.valueType == 2) {
				final Sprite sprite = (Sprite) this.value;
				// A sprite takes its image height plus 3 pixels, without the caption height.
				return sprite.image.getHeight() + 3;
			}
			// Fonts 0 and 1 get a quarter extra line spacing, so a 16-pixel font takes 20. Other
			// fonts take their plain height.
			return height + ((this.font == 0 || this.font == 1) ? (5 * Font2.getHeight(this.font) / 4) : Font2.getHeight(this.font));
		case 4:
			if (this.valueType == 2) {
				final Sprite sprite = (Sprite) this.value;
				return sprite.image.getHeight() + 3;
			}
		case 6:
			final Sprite2 animation = (Sprite2) this.value;
			return height + (animation.getBottom() - animation.getTop());
		case 9: {
			// A row is as tall as its tallest child, plus the caption.
			int maxHeight = 0;
			final MenuItem[] items = (MenuItem[]) this.value;
			int i = 0;
			while (i < items.length) {
				final int itemHeight = items[i].getHeight();
				if (itemHeight > maxHeight) {
					maxHeight = itemHeight;
				}
				++i;
			}
			return height + maxHeight;
		}
		case 10:
			// Spacers use labelIndex as their pixel height and add no caption.
			return this.labelIndex;
		default:
			return height;
		}
	}

	public final int getWidth() {
		int width = 0;
		switch (this.kind) {
		case 0:
		case 1:
		case 3:
			if (this.valueType == 4) {
				width = Font2.getStringWidth(this.font, (String) this.value);
				break;
			}
			if (this.valueType == 1) {
				width = ((MenuItem) this.value).getWidth();
				break;
			}
			if (this.valueType == 5) {
				width = ((MenuItem[]) this.value)[this.selectedIndex].getWidth();
				break;
			}
			if (this.valueType == 3) {
				width = Font2.getStringWidth(this.font, this.labels[this.labelIndex]);
				break;
			}
			if (this.valueType == 2) {
				final Sprite sprite = (Sprite) this.value;
				width = sprite.image.getWidth();
				break;
			}
			// The hintIndex check also passes for -1. Widths here are measured in font 1.
			if (this.valueType == 6 && this.labels != null && this.value != null && this.labels.length > this.hintIndex) {
				final int[] indices = (int[]) this.value;
				final int hintWidth = this.hintIndex != -1 ? Font2.getStringWidth(1, this.labels[this.hintIndex]) : 0;
				int valueWidth = 0;
				// An out-of-range selection or label index gives a value width of 0 instead of
				// failing.
				if (indices.length > this.selectedIndex && this.labels.length > indices[this.selectedIndex]) {
					valueWidth = Font2.getStringWidth(1, this.labels[indices[this.selectedIndex]]);
				}
				width = Math.max(hintWidth, valueWidth);
				break;
			}
			break;
		case 4:
			if (this.valueType == 2) {
				final Sprite sprite = (Sprite) this.value;
				width = 0 + sprite.image.getWidth();
				break;
			}
			break;
		case 9: {
			final MenuItem[] items = (MenuItem[]) this.value;
			int j = 0;
			while (j < items.length) {
				// A row is as wide as all its children together.
				width += items[j].getWidth();
				++j;
			}
			break;
		}
		}
		// A caption wider than the content decides the width.
		if (this.hintIndex != -1) {
			final int hintWidth = Font2.getStringWidth(1, this.hintIndex >= this.labels.length ? GameCore.strings[this.hintIndex - this.labels.length] : this.labels[this.hintIndex]);
			return Math.max(width, hintWidth);
		}
		return width;
	}
}
