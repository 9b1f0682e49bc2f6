import javax.microedition.lcdui.Graphics;

/**
 * A multi-part sprite format with frames, animations, and support for
 * instance cloning, dynamic image loading, and reference counting.
 * <p>
 * A sprite consists of:
 * <ul>
 *   <li>Parts: building blocks defining image regions with transforms</li>
 *   <li>Frames: combinations of parts with optional bitmask for visibility</li>
 *   <li>Animations: sequences of frame indices with durations</li>
 *   <li>Images: dynamically loaded image resources</li>
 * </ul>
 */
public final class Sprite2 {
    public int driftX;

    /** Horizontal offset relative to actor position. */
    public int offsetX;
    /** Vertical offset relative to actor position. */
    public int offsetY;

    /**
     * While false, draw paints nothing. Animation flag 0x8 clears it.
     */
    public boolean playing = true;
    /** Index of the part visibility mask to use; -1 draws all parts. */
    public byte maskIndex = -1;

    /** Palette variant offset for sprite coloring. */
    public byte paletteShift;

    /** 0 = no mirror, 1 = horizontally flipped around Y axis. */
    public byte mirror = 0;
    /**
     * -1 means no animation; animPos -1 also means the animation has finished.
     */
    private short animIndex = -1;
    private short animPos = -1;
    private short frameTimer;
    private short loopCounter;
    private boolean reset = false;

    /** All loaded sprite instances; clones reference the same frame data. */
    static Sprite2[] instances;
    /** Reference count for each instance. */
    private static int[] refCounts;

    /** Loaded image resources. */
    private static Sprite[] images;
    /** How many consecutive slots each loaded image occupies. */
    private static byte[] blockSizes;
    /** Whether each image index is used by any part. */
    private static boolean[] referenced;
    /** Reference count for each loaded image block. */
    private static int[] useCounts;

    /**
     * Creates a new sprite with default state.
     */
    public Sprite2() {
    }

    /**
     * Creates a clone of an existing sprite instance.
     * Clones share read-only data (frames, animations) but have independent
     * playback state.
     *
     * @param index index of the source instance to clone
     */
    public Sprite2(int index) {
        // Frame, animation and mask arrays are shared with the source. Playback state is copied,
        // and driftX starts at 0.
        Sprite2 source = instances[index];
        this.index = source.index;
        frameMasks = source.frameMasks;
        animations = source.animations;
        frames = source.frames;
        frameBounds = source.frameBounds;
        offsetX = source.offsetX;
        offsetY = source.offsetY;
        playing = source.playing;
        maskIndex = source.maskIndex;
        paletteShift = source.paletteShift;
        mirror = source.mirror;
        frameIndex = source.frameIndex;
        animIndex = source.animIndex;
        animPos = source.animPos;
        frameTimer = source.frameTimer;
        loopCounter = source.loopCounter;
    }

    /**
     * Renders the current frame at the specified position.
     *
     * @param x screen x position
     * @param y screen y position
     */
    public final void draw(int x, int y) {
        // Nothing is drawn while stopped or when frameIndex is -1.
        if (playing && frameIndex != -1) {
            int drawX = x + offsetX;
            int drawY = y + offsetY;

            short[] frame = frames[frameIndex];
            // Only rotate value 2 combined with mirror 1 flips the whole frame.
            int rotate = frame[0] & 0x3;
            // All bits set, so every part is drawn when there is no mask.
            long visibleParts = -1L;
            if (maskIndex >= 0 && frameMasks != null && frameMasks[frameIndex] != null && maskIndex < frameMasks[frameIndex].length) {
                visibleParts = frameMasks[frameIndex][maskIndex];
            }

            Renderer canvas = PlatformUtil.getCanvas();
            // Parts follow the 5-short header, 3 shorts each: x offset, y offset, packed block.
            int pos = 5;
            while (pos < frame.length) {
                // One mask bit per part, lowest bit first. Because >> is arithmetic, bit 63
                // repeats for parts past the 64th.
                if ((visibleParts & 1L) == 0L) {
                    pos += 3;
                } else {
                    int offX = frame[pos++];
                    int offY = frame[pos++];
                    // Bit 15 flips this part alone. The low 15 bits are the part index into
                    // partData.
                    int packedBlock = frame[pos++] & 0xFFFF;

                    int flip = 0;
                    if (rotate == 2 && mirror == 1) {
                        flip = 2;
                    }
                    boolean blockFlip = (packedBlock & 0x8000) != 0;
                    if (blockFlip) {
                        packedBlock &= 0x7FFF;
                        // A flipped part inside a flipped frame is drawn unflipped.
                        flip = flip == 2 ? 0 : 2;
                    }

                    int partPos = packedBlock * 5;
                    int imgX = partData[partPos++] & 0xFFFF;
                    int imgY = partData[partPos++] & 0xFFFF;
                    int w = partData[partPos++] & 0xFFFF;
                    int h = partData[partPos++] & 0xFFFF;
                    int imgIndex = partData[partPos] & 0xFFFF;

                    int blockSize = blockSizes[imgIndex];
                    // Select palette variant based on shift
                    byte shift = paletteShift < (blockSize & 0x7F) ? paletteShift : 0;
                    Sprite img = images[imgIndex + shift];

                    // Mirror the part's x offset when it is drawn flipped
                    if (flip == 2 && !blockFlip || flip == 0 && blockFlip) {
                        offX = -offX - w;
                    }

                    canvas.drawSpriteRegion(img, imgX, imgY, w, h, flip, offX + drawX, offY + drawY, Graphics.TOP | Graphics.LEFT);
                }
                // The mask shifts for every part, drawn or not, so bit n stays with part n.
                visibleParts >>= 1;
            }
        }
    }

    /**
     * Advances animation by one tick.
     * Handles frame timing, looping, and animation termination flags.
     */
    public final void advance() {
        // Does nothing without an animation or after it has finished.
        if (animIndex != -1 && animPos != -1) {
            short[] anim = animations[animIndex];
            if (anim != null) {
                while (true) {
                    frameTimer--;
                    // A keyframe of duration d stays d ticks. Duration 0 is passed over within the
                    // same tick.
                    if (frameTimer != -1) {
                        break;
                    }
                    // End of animation reached
                    if (animPos == anim.length) {
                        loopCounter++;
                        // A loop count of 0 or less repeats forever. Otherwise the animation ends
                        // after that many passes.
                        if (loopCounter >= anim[1] && anim[1] > 0) {
                            // Animation complete - handle chaining flags
                            animPos = -1;
                            if ((anim[2] & 0x40) > 0) {
                                playAnimation(animIndex - 1);
                            } else if ((anim[2] & 0x1) > 0) {
                                playAnimation(0);
                            } else if ((anim[2] & 0x2) > 0) {
                                playAnimation(1);
                            } else if ((anim[2] & 0x4) > 0) {
                                playAnimation(animIndex + 1);
                            } else if ((anim[2] & 0x8) > 0) {
                                playing = false;
                            } else if ((anim[2] & 0x10) > 0) {
                                playAnimation(animations.length - 2);
                            } else if ((anim[2] & 0x20) > 0) {
                                playAnimation(animations.length - 1);
                            }
                            return;
                        }
                        // frameTimer 0 makes the next pass of the loop load the first keyframe at
                        // once.
                        animPos = 3;
                        frameTimer = 0;
                    } else {
                        // Keyframes are [duration, dx, dy, frame], or [duration, frame] for type
                        // 4.
                        frameTimer = anim[animPos++];
                        // Skip offset values unless type 4 (frame-only animation)
                        if (anim[0] != 4) {
                            animPos += 2;
                        }
                        frameIndex = anim[animPos++];
                    }
                }
                // Move by the current keyframe's offset on every tick
                if (anim[0] != 4) {
                    // animPos now points just past the current keyframe, so -3 and -2 are its dx
                    // and dy. They are added on every tick the keyframe lasts.
                    int dx = anim[animPos - 3];
                    int dy = anim[animPos - 2];
                    if (mirror == 1) {
                        // The step is mirrored along with the sprite.
                        dx = -dx;
                    }
                    offsetX += dx;
                    offsetY += dy;
                }
            }
        }
    }

    /**
     * Returns the current animation index.
     *
     * @return animation index
     */
    public final int getAnimIndex() {
        return animIndex;
    }

    /**
     * Returns the current keyframe within the animation.
     *
     * @return current keyframe number (0-based), or -1 if not playing
     */
    public final int getKeyframe() {
        // animPos points past the last loaded keyframe. For type 0, animPos 7 gives keyframe 0;
        // for type 4, animPos 5 does. At animPos 3, before any keyframe loads, the result is -1.
        if (animIndex < 0 || animPos <= 0) {
            return -1;
        }
        short[] anim = animations[animIndex];
        int keyframe;
        // Type 4 animations have 2 values per keyframe, others have 4
        if (anim[0] != 4) {
            keyframe = (animPos - 3) / 4;
        } else {
            keyframe = (animPos - 3) / 2;
        }
        return keyframe - 1;
    }

    /**
     * Returns the total number of animations in this sprite.
     *
     * @return animation count
     */
    public final int getAnimationCount() {
        return animations.length;
    }

    /**
     * Sets the current animation, restarting it if it differs or has stopped.
     *
     * @param index animation index
     */
    public final void setAnimation(int index) {
        reset = false;
        // The same animation is not restarted while it is still running.
        if (animIndex != index || animPos == -1) {
            playAnimation(index);
        }
    }

    /**
     * Starts playing the specified animation from the beginning.
     *
     * @param index animation index
     */
    public final void playAnimation(int index) {
        // An out-of-range index leaves the current animation unchanged.
        if (index >= 0 && index < animations.length) {
            reset = false;
            animIndex = (short) index;
            animPos = 3;
            frameTimer = 0;
            loopCounter = 0;
        }
    }

    /** Returns the pixel width of the current frame. */
    public final int getWidth() {
        return getRight() - getLeft();
    }

    /** Returns the pixel height of the current frame. */
    public final int getHeight() {
        return getBottom() - getTop();
    }

    /** Returns the left bound of the current frame. */
    public final int getLeft() {
        if (frameIndex < 0 || frameIndex >= frames.length) {
            return 0;
        }
        // Mirroring swaps and negates the sides: left 2 and right 10 become -10 and -2.
        if (mirror != 0) {
            return -frames[frameIndex][3];
        }
        return frames[frameIndex][1];
    }

    /** Returns the top bound of the current frame. */
    public final int getTop() {
        if (frameIndex < 0 || frameIndex >= frames.length) {
            return 0;
        }
        return frames[frameIndex][2];
    }

    /** Returns the right bound of the current frame. */
    public final int getRight() {
        if (frameIndex < 0 || frameIndex >= frames.length) {
            return 0;
        }
        if (mirror != 0) {
            return -frames[frameIndex][1];
        }
        return frames[frameIndex][3];
    }

    /** Returns the bottom bound of the current frame. */
    public final int getBottom() {
        if (frameIndex < 0 || frameIndex >= frames.length) {
            return 0;
        }
        return frames[frameIndex][4];
    }

    /**
     * Tests collision between two sprites.
     *
     * @param a first sprite
     * @param ax x position of first sprite
     * @param ay y position of first sprite
     * @param b second sprite
     * @param bx x position of second sprite
     * @param by y position of second sprite
     * @return true if sprites intersect
     */
    public static boolean intersects(Sprite2 a, int ax, int ay, Sprite2 b, int bx, int by) {
        int aLeft = ax + a.offsetX + a.getLeft();
        int aRight = ax + a.offsetX + a.getRight();
        int aTop = ay + a.offsetY + a.getTop();
        int aBottom = ay + a.offsetY + a.getBottom();
        int bLeft = bx + b.offsetX + b.getLeft();
        int bRight = bx + b.offsetX + b.getRight();
        int bTop = by + b.offsetY + b.getTop();
        int bBottom = by + b.offsetY + b.getBottom();
        // Edges count, so boxes that only touch intersect.
        return aRight >= bLeft && aLeft <= bRight && aBottom >= bTop && aTop <= bBottom;
    }

    /**
     * Tests collision between a sprite and a rectangle.
     *
     * @param sprite the sprite
     * @param x sprite x position
     * @param y sprite y position
     * @param rectX rectangle left
     * @param rectY rectangle top
     * @param rectW rectangle width
     * @param rectH rectangle height
     * @return true if sprite intersects rectangle
     */
    public static boolean overlapsRect(Sprite2 sprite, int x, int y, int rectX, int rectY, int rectW, int rectH) {
        int left = x + sprite.offsetX + sprite.getLeft();
        int right = x + sprite.offsetX + sprite.getRight();
        int top = y + sprite.offsetY + sprite.getTop();
        int bottom = y + sprite.offsetY + sprite.getBottom();
        // The rectangle's right and bottom edges, at rectX + rectW and rectY + rectH, count as
        // inside.
        return right >= rectX && left <= rectX + rectW && bottom >= rectY && top <= rectY + rectH;
    }

    /**
     * Initializes the image cache with the specified capacity.
     *
     * @param maxImages maximum number of images to cache
     */
    public static void initCache(int maxImages) {
        // Every array is indexed by image number. This must run before loadParts, which writes
        // referenced.
        images = new Sprite[maxImages];
        referenced = new boolean[maxImages];
        useCounts = new int[maxImages];
        blockSizes = new byte[maxImages];
    }

    /**
     * Allocates space for sprite instances.
     *
     * @param count number of sprite instances to allocate
     */
    public static void initInstances(int count) {
        instances = new Sprite2[count];
        refCounts = new int[count];
    }

    /**
     * Loads sprite data from the data reader.
     * <p>
     * Data format:
     * <pre>
     * short (unused)
     * short (unused)
     * long flags (bit 0: frames have visibility masks, bit 1: masks are stored as longs)
     * short numFrames
     * for each frame:
     *   short numParts
     *   ubyte type, short left, top, right, bottom
     *   if masks: short numMasks, masks
     *   part data (3 shorts each)
     * short numAnims
     * for each animation:
     *   short numKeyframes
     *   byte type, byte loopCount, byte flags
     *   keyframe data (4 shorts each, or 2 for type 4)
     * </pre>
     *
     * @param reader data source
     */
    public final void readFrom(DataReader reader) {
        reader.readShort();
        reader.readShort();
        long flags = reader.readLong();
        boolean hasMasks = (flags & 0x1) != 0;
        boolean longMasks = (flags & 0x2) != 0;

        short numFrames = reader.readShort();
        frames = new short[numFrames][];

        for (int frameNum = 0; frameNum < numFrames; frameNum++) {
            short numParts = reader.readShort();
            // 5 header shorts, then 3 per part.
            short[] frame = new short[5 + numParts * 3];

            // With masks, the mask list sits between the header and the parts, so they are read
            // separately.
            if (hasMasks) {
                frame[0] = (short) reader.readUnsignedByte();
                RandomUtil.readShorts(reader, frame, 1, 4);

                int maskFlags = reader.readShort();
                if (maskFlags > 0) {
                    // Created on the first frame that has masks. Frames without masks stay null,
                    // and draw then shows all parts.
                    if (frameMasks == null) {
                        frameMasks = new long[numFrames][];
                    }
                    frameMasks[frameNum] = new long[maskFlags];
                    for (int maskNum = 0; maskNum < maskFlags; maskNum++) {
                        if (longMasks) {
                            frameMasks[frameNum][maskNum] = reader.readLong();
                        } else {
                            // An int mask is sign-extended, so bit 31 repeats into the upper bits.
                            frameMasks[frameNum][maskNum] = reader.readInt();
                        }
                    }
                }

                if (numParts > 0) {
                    RandomUtil.readShorts(reader, frame, 5, frame.length - 5);
                }
            } else {
                frame[0] = (short) reader.readUnsignedByte();
                // Without masks, the 4 remaining header shorts and the parts follow each other.
                RandomUtil.readShorts(reader, frame, 1, frame.length - 1);
            }

            frames[frameNum] = frame;
        }

        int numAnims = reader.readShort();
        animations = new short[numAnims][];

        for (int animNum = 0; animNum < animations.length; animNum++) {
            int animFrames = reader.readShort();
            int animType = reader.readByte();
            // Type 4 keyframes carry no offset, so they take 2 shorts instead of 4.
            int frameSize = animType == 4 ? 2 : 4;
            short[] anim = new short[3 + animFrames * frameSize];

            anim[0] = (short) animType;
            anim[1] = reader.readByte();
            anim[2] = reader.readByte();

            for (int i = 3; i < anim.length; i++) {
                anim[i] = reader.readShort();
            }

            animations[animNum] = anim;
        }

        // Calculate frame bounds
		int frameCount = frames.length;
        // Four shorts per frame. partData must already be loaded. A frame with no parts keeps its
        // start values, which truncate to -1 and 1.
        short[] bounds = new short[frameCount * 4];
        int boundsIdx = 0;
        // boundsIdx advances here and three times in the body, 4 per frame in all.
        for (int i = 0; i < frameCount; boundsIdx++) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE + 1;
            int maxY = Integer.MIN_VALUE + 1;

            short[] frame = frames[i];
            for (int p = 5; p < frame.length; p += 3) {
                int ox = frame[p];
                int oy = frame[p + 1];
                // The flip bit is dropped to get the part index.
                int block = frame[p + 2] & 0x7FFF;
                int partPos = block * 5;
                int pw = partData[partPos + 2] & 0xFFFF;
                int ph = partData[partPos + 3] & 0xFFFF;

                minX = Math.min(minX, ox);
                minY = Math.min(minY, oy);
                maxX = Math.max(maxX, ox + pw);
                maxY = Math.max(maxY, oy + ph);
            }

            bounds[boundsIdx++] = (short) minX;
            bounds[boundsIdx++] = (short) minY;
            bounds[boundsIdx++] = (short) maxX;
            bounds[boundsIdx] = (short) maxY;
			i++;
        }
        frameBounds = bounds;
    }

    /**
     * Loads part definitions from the data reader.
     * <p>
     * Data format:
     * <pre>
     * short numParts
     * short numBlocks
     * for each block:
     *   short partsInBlock
     *   byte imageIndex
     *   for each part:
     *     short srcX, srcY, width, height
     * </pre>
     *
     * @param reader data source
     */
    public static void loadParts(DataReader reader) {
        // 5 shorts per part: the four read values plus the image number.
        partData = new short[reader.readShort() * 5];

        int partIdx = 0;
        int numBlocks = reader.readShort();

        for (int block = numBlocks; block > 0; block--) {
            int partsInBlock = reader.readShort();
            int imageIndex = reader.readUnsignedByte();

            for (int p = partsInBlock; p > 0; p--) {
                RandomUtil.readShorts(reader, partData, partIdx, 4);
                partIdx += 4;
                partData[partIdx++] = (short) imageIndex;
                // Marks the image so flushUnused may load it. initCache must run first.
                referenced[imageIndex] = true;
            }
        }
    }

    /**
     * Marks a sprite instance as in use if it is not already,
     * incrementing the use counts of its images.
     *
     * @param index instance index
     */
    public static void acquire(int index) {
        // The count only goes from 0 to 1, so acquiring twice has no further effect, and one
        // release undoes it.
        if (refCounts[index] == 0) {
            refCounts[index]++;
            instances[index].adjustUseCounts(1);
        }
    }

    /**
     * If a sprite instance is in use, decrements its reference count
     * and the use counts of its images.
     *
     * @param index instance index
     */
    public static void release(int index) {
        // Indices past the end, empty slots and zero counts are ignored, so image use counts are
        // not lowered twice.
        if (index < instances.length && instances[index] != null) {
            if (refCounts[index] > 0) {
                refCounts[index]--;
                instances[index].adjustUseCounts(-1);
            }
        }
    }

    /**
     * Adjusts use counts for all images referenced by this sprite.
     *
     * @param delta amount to adjust (+1 to increment, -1 to decrement)
     */
    private void adjustUseCounts(int delta) {
        // Count all frames to get use counts for each image
        for (int frameNum = 0; frameNum < frames.length; frameNum++) {
            short[] frame = frames[frameNum];
            int p = 5;
            while (p < frame.length) {
                // Skips the part's x and y offsets to reach the packed block.
                p += 2;
                int blockIdx = frame[p++] & 0x7FFF;
                int imageIdx = partData[blockIdx * 5 + 4] & 0xFFFF;
                useCounts[imageIdx] += delta;
            }
        }
    }

    /**
     * Unloads images with zero use count and reloads images that now have usage.
     * Call after acquiring/releasing sprite instances.
     */
    public static void flushUnused() {
        // Unloading runs before loading, so a freed block is never reloaded in the same call.
        int count = useCounts.length;

        // Unload unused images
        for (int i = 0; i < count; i++) {
            if (referenced[i] && useCounts[i] == 0 && images[i] != null) {
                images[i] = null;
                // Clears the whole run of consecutive slots that the image block occupies,
                // starting at i.
                int blockSize = blockSizes[i] & 0x7F;
                blockSizes[i] = 0;
                for (int j = 0; j < blockSize; j++) {
                    images[i + j] = null;
                }
            }
        }

        // Load images that are now in use
        for (int i = 0; i < count; i++) {
            if (referenced[i] && useCounts[i] > 0 && images[i] == null) {
                // Each image number has its own resource, such as "/s12" for image 12.
                DataReader reader = PlatformUtil.openResource("/s" + i);
                RandomUtil.readImages(reader, images, blockSizes, i, -1);
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }

    public int index;

    /** Part data: [srcX, srcY, width, height, imageIndex] x parts. */
    private static short[] partData;
    /** Frame definitions: [rotate, left, top, right, bottom, part_data...]. */
    private short[][] frames;
    /** Bounding boxes for each frame: [left, top, right, bottom]. */
    private short[] frameBounds;
    /** Visibility bitmasks for parts in each frame. */
    private long[][] frameMasks;

    /**
     * -1 hides the sprite. Animations set this from their keyframes.
     */
    public short frameIndex = 0;
    /** Animation definitions: [type, loopCount, flags, frame_data...]. */
    private short[][] animations;
}
