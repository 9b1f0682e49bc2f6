/**
 * Shows dialogue text boxes. loadDialogues reads per-group entry tables, showNextDialogue walks
 * them in order, and showText displays each entry through a cache of 24 Effect boxes keyed by text
 * id. Only one box is active at a time, tracked by activeSlot; tickEffect feeds it input each
 * frame and render draws it. closeKeys holds the key mask given to the active box and is set back
 * to -1 by init, reset, stopEffect, and tickEffect when a box closes. init must run first because
 * it creates the Effect objects that reset and showText reuse.
 */
public final class SoundManager {
   private static Effect[] effects = new Effect[24];
   private static int[] effectIds = new int[24];
   private static int nextSlot;
   private static int activeSlot;
   public static int closeKeys;
   private static byte[] groupEnds = new byte[2];
   private static byte[] noteKeys = new byte[10];
   private static byte[] lineCounts = new byte[10];
   private static short[] textIds = new short[10];
   private static byte[] noteFlags = new byte[10];
   private static byte nextEntry;
   private static byte lastGroup;
   public static byte pendingState;

   /**
    * A count of zero or less loads nothing and leaves the previous tables untouched.
    */
   public static final void loadDialogues(DataReader reader) {
      short groupCount;
      if ((groupCount = reader.readShort()) <= 0) {
         return;
      }

      if (!Level2.keepDialogues) {
         // data is not used here, only skipped
         for(int group = 0; group < groupCount; ++group) {
            // Each entry is five bytes (byte, byte, short, byte), read and dropped so the stream
            // stays aligned for what follows.
            short entryCount = reader.readShort();

            for(int entry = 0; entry < entryCount; ++entry) {
               reader.readByte();
               reader.readByte();
               reader.readShort();
               reader.readByte();
            }
         }

         return;
      }

      // nextEntry is one cursor shared by all groups and reset here; groupEnds gets each group's
      // end as an index into the flat tables, so groups of 3 and 2 entries give ends 3 and 5.
      nextEntry = 0;
      pendingState = -1;

      for(int i = 0; i < groupEnds.length; ++i) {
         groupEnds[i] = 0;
      }

      int entryIndex = 0;

      for(int group = 0; group < groupCount; ++group) {
         short entryCount = reader.readShort();
         groupEnds[group] = (byte)(entryCount + entryIndex);

         for(int entry = 0; entry < entryCount; ++entry) {
            noteKeys[entryIndex] = -1;
            noteKeys[entryIndex] = reader.readByte();
            lineCounts[entryIndex] = reader.readByte();
            textIds[entryIndex] = reader.readShort();
            noteFlags[entryIndex] = reader.readByte();
            ++entryIndex;
         }
      }
   }

   /**
    * A group of -1 reuses the last group asked for.
    */
   public static boolean showNextDialogue(byte group) {
      if (group == -1) {
         group = lastGroup;
      } else {
         lastGroup = group;
      }

      if (group >= 0 && group < groupEnds.length) {
         if (groupEnds[group] <= 0) {
            return false;
         } else if (nextEntry >= groupEnds[group]) {
            return false;
         } else {
            int priority;
            // With a flag of zero or more, the priority packs flag + 1 into the high byte and a
            // non-negative key into the low byte, so flag 0 and key 5 give 256 | 5 = 261; a
            // negative flag uses the key alone.
            if (noteFlags[nextEntry] >= 0) {
               priority = noteFlags[nextEntry] + 1 << 8 | (noteKeys[nextEntry] >= 0 ? noteKeys[nextEntry] : 0);
            } else {
               priority = noteKeys[nextEntry];
            }

            // Every dialogue entry uses 66 as its close mask.
            showText(textIds[nextEntry], lineCounts[nextEntry], 66, priority);
            ++nextEntry;
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Builds all 24 Effect boxes once; reset later clears them instead of reallocating.
    */
   public static final void init() {
      Effect.configure(-1, 7);
      nextSlot = 0;

      for(int i = 0; i < effects.length; ++i) {
         effectIds[i] = -1;
         effects[i] = new Effect();
      }

      activeSlot = -1;
      closeKeys = -1;
   }

   public static final void reset() {
      nextSlot = 0;

      for(int i = 0; i < effects.length; ++i) {
         effectIds[i] = -1;
         effects[i].clear();
      }

      activeSlot = -1;
      closeKeys = -1;
   }

   public static void showText(int textId, int lineCount, int closeMask, int priority) {
      int found = -1;

      // A text already held in a slot is reused and shown again at the current screen width
      // instead of being rebuilt.
      for(int slot = 0; slot < effectIds.length; ++slot) {
         if (effectIds[slot] == textId) {
            found = slot;
            break;
         }
      }

      closeKeys = closeMask;
      if (found != -1) {
         activeSlot = found;
         effects[activeSlot].setWidth(GameCore.screenWidth - 72);
         effects[activeSlot].setVisible(true);
         return;
      }

      // nextSlot is pre-incremented, so the first new text after init or reset goes to slot 1 and
      // slot 0 is first used on the 24th; that slot's previous text is evicted.
      activeSlot = ++nextSlot % 24;
      effectIds[activeSlot] = textId;
      effects[activeSlot].clear();
      effects[activeSlot].start(textId, 36, lineCount, GameCore.screenWidth - 72, GameCore.screenHeight / 3, 2, 17);
      effects[activeSlot].setPriority(priority);
   }

   /**
    * Returns true only on the tick the active box finishes (its update returns false), after which
    * no box is active.
    */
   public static boolean tickEffect(int keys) {
      if (activeSlot == -1) {
         return false;
      } else if (!effects[activeSlot].update(keys, closeKeys)) {
         activeSlot = -1;
         closeKeys = -1;
         return true;
      } else {
         return false;
      }
   }

   public static void resizeToScreen(int screenWidth) {
      if (activeSlot == -1) {
         return;
      } else if (effects == null) {
         return;
      } else if (effects[activeSlot] == null) {
         return;
      } else {
         effects[activeSlot].setWidth(screenWidth - 72);
      }
   }

   /**
    * Unlike hideEffect this also clears closeKeys; both leave the box cached so showText can bring
    * it back.
    */
   public static void stopEffect() {
      hideEffect();
      activeSlot = -1;
      closeKeys = -1;
   }

   public static void hideEffect() {
      if (activeSlot == -1) {
         return;
      } else {
         effects[activeSlot].setVisible(false);
         activeSlot = -1;
      }
   }

   public static boolean isShowing() {
      return activeSlot != -1;
   }

   /**
    * Draws the fade and the box; the bottom prompt frame is added only when closeKeys shares a bit
    * with 66, and -1 is excluded explicitly because it has every bit set.
    */
   public static boolean render(Renderer renderer) {
      if (activeSlot == -1) {
         return false;
      } else {
         GameScreen.paintFade(renderer);
         effects[activeSlot].draw(renderer);
         if ((closeKeys & 66) != 0 && closeKeys != -1) {
            RandomUtil.drawFrame(GameCore.sprites[3], 0, GameCore.screenHeight - GameCore.sprites[3].image.getHeight(), 6, 1, 0, 0);
         }

         return true;
      }
   }
}
