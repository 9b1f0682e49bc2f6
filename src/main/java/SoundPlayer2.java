/**
 * Loads every music track from one stream and plays one at a time at a volume taken from the audio
 * settings. current holds the playing track index or -1; play stops it before starting another,
 * and startTrack skips play when that track is already current.
 */
public final class SoundPlayer2 {
    private static Task[] tracks = new Task[0];
    private static int current = -1;

    public static void load(DataReader in) {
        tracks = new Task[in.readShort()];
        for (int i = 0; i < tracks.length; i++) {
            int format = in.readByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            tracks[i] = PlatformUtil.createSoundPlayer(format, data);
        }
    }

    public static void play(int id) {
        // Nothing plays when audio setting 1 is 0, when setting 2 equals 1, or when the id is
        // outside the loaded tracks.
        if (GameCore.getAudioFlag(1) == 0 || GameCore.getAudioFlag(2) == 1 || id < 0 || id >= tracks.length) {
            return;
        }
        stopTrack();
        current = id;
        tracks[id].setLoopCount(-1);
        // Setting 1 is a level from 0 to 3 mapped onto 0 to 100, so 3 gives 100 and 1 gives 33.
        tracks[id].setVolume(GameCore.getAudioFlag(1) * 100 / 3);
        tracks[id].play();
    }

    public static void startTrack(int id) {
        if (current != id) {
            play(id);
        }
    }

    public static void stopTrack() {
        if (current != -1) {
            tracks[current].stop();
            current = -1;
        }
    }

    public static void stopAll() {
        Task.stopAll();
        // current is cleared so a following startTrack plays again instead of skipping.
        current = -1;
    }

    public static void setVolume(int level) {
        for (int i = 0; i < tracks.length; i++) {
            tracks[i].setVolume(level * 100 / 3);
        }
    }
}
