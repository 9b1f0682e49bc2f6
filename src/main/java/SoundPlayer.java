/*
 * Plays one sound clip from bytes in memory through the Mobile Media API, choosing the MIME type
 * audio/ plus a format from a fixed list by index. The constructor registers the object as a Task.
 * play builds the Player lazily, running realize, prefetch, loop count and volume in that order,
 * and retries start. stop releases the Player completely, so the next play rebuilds it from the
 * stored bytes. The loop count reaches the Player only when it is built; the volume also reaches
 * it when changed while a Player exists.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Task implements PlayerListener {
   private static final String[] formats = new String[]{"midi", "x-wav", "amr", "x-ogg", "mpeg", "aac"};
   private int formatIndex;
   private byte[] data;
   private int volume;
   private int loopCount;
   private Player player;
   private VolumeControl volumeControl;

   public SoundPlayer(int formatIndex, byte[] data) {
      this.formatIndex = formatIndex;
      this.data = data;
      register(this);
   }

   public final void setLoopCount(int loopCount) {
      this.loopCount = loopCount;
   }

   /**
    * Repeated values are ignored; with no Player the level is kept for the next play.
    */
   public final void setVolume(int volume) {
      if (this.volume != volume) {
         this.volume = volume;
         if (this.player != null) {
            this.applyVolume();
         }
      }
   }

   /**
    * Waits 100 ms before starting and, on success, 100 ms after.
    */
   public final void play() {
      PlatformUtil.sleepMillis(100);
      int attempts = 0;

      // Creates or re-prefetches the player and starts it, trying up to three times.
      while(true) {
         // An existing Player is prefetched again; failures here are ignored and left for start to
         // report.
         if (this.player != null) {
            try {
               this.player.prefetch();

               try {
                  this.applyVolume();
               } catch (Exception e) {
               }
            } catch (Exception e) {
            }
         } else {
            InputStream stream;
            if (this.data != null) {
               stream = new ByteArrayInputStream(this.data, 0, this.data.length);
            } else {
               stream = null;
            }

            try {
               // A formatIndex outside the list or an unsupported type throws inside this try,
               // leaving player null so play returns without sound.
               this.player = Manager.createPlayer(stream, "audio/" + formats[this.formatIndex]);

               try {
                  this.player.realize();
               } catch (Exception e) {
               }

               try {
                  this.player.prefetch();
               } catch (Exception e) {
               }

               try {
                  this.player.setLoopCount(this.loopCount);
               } catch (Exception e) {
               }

               try {
                  this.applyVolume();
               } catch (Exception e) {
               }
            } catch (Exception e) {
               // Only creation itself lands here, because each later step catches its own
               // exceptions and keeps the Player.
               if (this.player != null) {
                  try {
                     this.player.close();
                  } catch (Exception closeError) {
                  }

                  this.player = null;
               }
            } finally {
               // The byte stream is closed whether or not creation worked.
               try {
                  if (stream != null) {
                     stream.close();
                  }
               } catch (Exception closeError) {
               }
            }
         }

         if (this.player == null) {
            return;
         }

         boolean failed = false;

         try {
            this.player.start();
         } catch (Exception e) {
            failed = true;
         }

         // A failed start counts an attempt, tears the Player down with stop so the next pass
         // recreates it, and waits 2 seconds; after three failures play gives up.
         if (failed) {
            ++attempts;
            this.stop();
            PlatformUtil.sleepMillis(2000);
         }

         if (!failed || attempts >= 3) {
            if (failed) {
               return;
            }

            PlatformUtil.sleepMillis(100);
            return;
         }
      }
   }

   /**
    * Reports true only in the STARTED state; any error counts as not playing.
    */
   public final boolean isPlaying() {
      if (this.player == null) {
         return false;
      } else {
         try {
            return this.player.getState() == Player.STARTED;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Each step is tried even if an earlier one throws, and the field is nulled at the end.
    */
   public final void stop() {
      if (this.player != null) {
         try {
            if (this.player != null) {
               this.player.stop();
            }
         } catch (Exception e) {
         }

         try {
            if (this.player != null) {
               this.player.deallocate();
            }
         } catch (Exception e) {
         }

         try {
            if (this.player != null) {
               this.player.close();
            }
         } catch (Exception e) {
         }

         this.player = null;
      }
   }

   /**
    * Looks the control up on every call; a Player without VolumeControl keeps its own level, and
    * MMAPI levels run from 0 to 100.
    */
   private void applyVolume() {
      this.volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
      if (this.volumeControl != null) {
         this.volumeControl.setLevel(this.volume);
      }

   }

   public final void playerUpdate(Player player, String event, Object eventData) {
   }
}
