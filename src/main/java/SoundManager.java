public final class SoundManager {
   private static Effect[] effects = new Effect[24];
   private static int[] effectIds = new int[24];
   private static int nextSlot;
   private static int activeSlot;
   public static int currentEffect;
   private static byte[] channelMap = new byte[2];
   private static byte[] noteKeys = new byte[10];
   private static byte[] noteVelocities = new byte[10];
   private static short[] noteDurations = new short[10];
   private static byte[] noteFlags = new byte[10];
   private static byte playCount;
   private static byte lastVolume;
   public static byte currentVolume;

   public static final void loadSequence(DataReader reader) {
      short groupCount;
      if ((groupCount = reader.readShort()) <= 0) {
         return;
      }

      if (!Level2.hasNoteData) {
         // data is not used here, only skipped
         for(int group = 0; group < groupCount; ++group) {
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

      playCount = 0;
      currentVolume = -1;

      for(int i = 0; i < channelMap.length; ++i) {
         channelMap[i] = 0;
      }

      int noteIndex = 0;

      for(int group = 0; group < groupCount; ++group) {
         short entryCount = reader.readShort();
         channelMap[group] = (byte)(entryCount + noteIndex);

         for(int entry = 0; entry < entryCount; ++entry) {
            noteKeys[noteIndex] = -1;
            noteKeys[noteIndex] = reader.readByte();
            noteVelocities[noteIndex] = reader.readByte();
            noteDurations[noteIndex] = reader.readShort();
            noteFlags[noteIndex] = reader.readByte();
            ++noteIndex;
         }
      }
   }

   public static boolean playNote(byte channel) {
      if (channel == -1) {
         channel = lastVolume;
      } else {
         lastVolume = channel;
      }

      if (channel >= 0 && channel < channelMap.length) {
         if (channelMap[channel] <= 0) {
            return false;
         } else if (playCount >= channelMap[channel]) {
            return false;
         } else {
            int priority;
            if (noteFlags[playCount] >= 0) {
               priority = noteFlags[playCount] + 1 << 8 | (noteKeys[playCount] >= 0 ? noteKeys[playCount] : 0);
            } else {
               priority = noteKeys[playCount];
            }

            playEffect(noteDurations[playCount], noteVelocities[playCount], 66, priority);
            ++playCount;
            return true;
         }
      } else {
         return false;
      }
   }

   public static final void init() {
      Effect.configure(-1, 7);
      nextSlot = 0;

      for(int i = 0; i < effects.length; ++i) {
         effectIds[i] = -1;
         effects[i] = new Effect();
      }

      activeSlot = -1;
      currentEffect = -1;
   }

   public static final void reset() {
      nextSlot = 0;

      for(int i = 0; i < effects.length; ++i) {
         effectIds[i] = -1;
         effects[i].clear();
      }

      activeSlot = -1;
      currentEffect = -1;
   }

   public static void playEffect(int effectId, int velocity, int effect, int priority) {
      int found = -1;

      for(int slot = 0; slot < effectIds.length; ++slot) {
         if (effectIds[slot] == effectId) {
            found = slot;
            break;
         }
      }

      currentEffect = effect;
      if (found != -1) {
         activeSlot = found;
         effects[activeSlot].setX(GameCore.screenWidth - 72);
         effects[activeSlot].setPlaying(true);
         return;
      }

      activeSlot = ++nextSlot % 24;
      effectIds[activeSlot] = effectId;
      effects[activeSlot].clear();
      effects[activeSlot].start(effectId, 36, velocity, GameCore.screenWidth - 72, GameCore.screenHeight / 3, 2, 17);
      effects[activeSlot].setPriority(priority);
   }

   public static boolean tickEffect(int time) {
      if (activeSlot == -1) {
         return false;
      } else if (!effects[activeSlot].update(time, currentEffect)) {
         activeSlot = -1;
         currentEffect = -1;
         return true;
      } else {
         return false;
      }
   }

   public static void setEffectPosition(int x) {
      if (activeSlot == -1) {
         return;
      } else if (effects == null) {
         return;
      } else if (effects[activeSlot] == null) {
         return;
      } else {
         effects[activeSlot].setX(x - 72);
      }
   }

   public static void stopEffect() {
      hideEffect();
      activeSlot = -1;
      currentEffect = -1;
   }

   public static void hideEffect() {
      if (activeSlot == -1) {
         return;
      } else {
         effects[activeSlot].setPlaying(false);
         activeSlot = -1;
      }
   }

   public static boolean isShowing() {
      return activeSlot != -1;
   }

   public static boolean render(Renderer renderer) {
      if (activeSlot == -1) {
         return false;
      } else {
         GameScreen.paintFade(renderer);
         effects[activeSlot].draw(renderer);
         if ((currentEffect & 66) != 0 && currentEffect != -1) {
            RandomUtil.drawFrame(GameCore.sprites[3], 0, GameCore.screenHeight - GameCore.sprites[3].image.getHeight(), 6, 1, 0, 0);
         }

         return true;
      }
   }
}
