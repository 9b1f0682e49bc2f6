/*
 * Boots the game once and runs four ordered tests on that session: music against the sound setting
 * and the level state, level completion with unlocking and saving, the save record's byte layout
 * and read-back, and the cheat-code rules. Each test starts from the state the previous one left,
 * such as the main menu focus and the enabled cheats, so the order annotations are needed. Private
 * statics are read through Game.get, and every music check compares SoundPlayer2's current index
 * with the players really started.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Music, then level results (unlock, best score), then the save record's layout and the cheat-code rules.
 * One first run with the sound turned on at the sound question.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgressTest {
    @BeforeAll
    static void boot() throws Exception {
        Game.start("");
        Game.waitFor("the language chooser", () -> GameCore.gameState == 2 && GameCore.focusedWidget != null);
        // Picks the first language and says yes to sound, so the menu theme plays for the first
        // test.
        Game.choose(0);
        Game.waitFor("the sound question", () -> Game.text().startsWith(Game.s(68)));
        Game.answer(true);
        Game.waitFor("the main menu", () -> GameCore.focusedWidget == GameCore.mainMenu);
    }

    /** The track SoundPlayer2 plays (-1: none), checked against the players really started. */
    static int music() {
        // Each track's player must be STARTED exactly when its index equals current, so a stray
        // started player fails even when current is right; with current -1 no player may be
        // started.
        int current = (Integer) Game.get(SoundPlayer2.class, null, "current");
        Task[] tracks = (Task[]) Game.get(SoundPlayer2.class, null, "tracks");
        for (int i = 0; i < tracks.length; i++) {
            Player p = (Player) Game.get(SoundPlayer.class, tracks[i], "player");
            boolean started = p != null && p.getState() == Player.STARTED;
            assertEquals(i == current, started, "track " + i + " playing while current is " + current);
        }
        return current;
    }

    static void waitMusic(int track) {
        Game.waitFor("music " + track, () -> (Integer) Game.get(SoundPlayer2.class, null, "current") == track);
        // After current changes, two more ticks let the players start or stop before music()
        // checks them.
        Game.ticks(2);
        assertEquals(track, music());
    }

    static int unlocked() { return (Integer) Game.get(GameMenuScreen.class, null, "unlockedLevels"); }

    /**
     * Big-endian: the bytes {0, 0, 0x27, 0x10} give 0x2710 = 10000, and & 0xFF keeps a byte such
     * as 0x80 from spreading its sign into the upper bits.
     */
    static int intAt(byte[] b, int at) { return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF; }

    @Test @Order(1)
    void menuThemeAndLevelTrackFollowTheSoundSetting() {
        waitMusic(0);
        Game.choose(Game.s(7));
        Game.focus(0);
        while (!Game.s(55).equals(Game.selected()) && !Game.selected().endsWith(Game.s(55))) Game.press(Game.RIGHT);
        // The value matched above turns the music off, and one more RIGHT turns it on again.
        waitMusic(-1);
        Game.press(Game.RIGHT);
        waitMusic(0);
        Game.answer(false);

        Game.choose(Game.s(2));
        // nextState 4 is caught while the level loads, before play begins, to check that no track
        // plays in between.
        Game.waitFor("loading", () -> GameCore.nextState == 4);
        assertEquals(-1, music(), "no music while the level loads");
        Game.waitForLevel();
        waitMusic(1);
        // Hiding stops the level track, and showing again opens the pause menu instead of
        // resuming, so the music stays off until the pause item is chosen.
        GameCanvas.instance.hideNotify();
        waitMusic(-1);
        GameCanvas.instance.showNotify();
        Game.waitFor("the pause menu", () -> GameCore.focusedWidget == GameCore.pauseMenu);
        assertEquals(-1, music());
        Game.choose(Game.s(19));
        waitMusic(1);
        Game.quitLevel();
        waitMusic(0);

        // A player made with null data must take play and stop without throwing.
        SoundPlayer silent = new SoundPlayer(0, null);
        silent.play();                                    // played without data: no crash
        silent.stop();
    }

    @Test @Order(2)
    void completingALevelShowsResultsUnlocksTheNextAndKeepsTheBestScore() throws Exception {
        Game.choose(Game.s(2));
        Game.waitForLevel();
        assertEquals(0, unlocked());
        // Immortality keeps the player alive while the test teleports it and walks it through the
        // level.
        GameEngine.immortal = true;
        Game.teleport(620, 180);
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.waitFor("the extra life (upper floor, x 700)", () -> Game.px() > 710);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        Game.remove(5, 9, 11, 15, 17, 19);
        Game.teleport(2790, 324);
        Game.press(Game.DOWN);
        // DOWN from (2790, 324) brings the player to x 2826, where FIRE works the lever and entity
        // 21's animation switches to 1, the open gate.
        Game.waitFor("at the lever", () -> Game.px() == 2826);
        Game.press(Game.FIRE);
        Game.waitFor("the gate open", () -> Game.entity(21).animator.getAnimIndex() == 1);
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.waitFor("the outro", () -> Game.shownText() == 175);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitFor("the results", () -> Game.text().contains(Game.s(107)));
        String results = Game.text();
        assertTrue(results.contains(Game.s(152) + "\n" + Game.s(107)), "level name, then the result: " + results);
        // The results text puts each value on the line after its label, so the 1 extra life and
        // the 10000 score follow their labels after a newline.
        assertTrue(results.contains(Game.s(31) + ":\n1\n") && results.contains(Game.s(111) + ":\n10000"), "1 extra life, score 10000: " + results);
        assertEquals(1, unlocked(), "level 1 unlocked");
        byte[] saved = Game.savedRecord();
        assertEquals(1, intAt(saved, 8), "and saved");
        // Best scores follow the 14 stats ints that start at byte 17: 17 + 14 * 4 = 73, the same
        // offset checked after the replay.
        assertEquals(10000, intAt(saved, 17 + 14 * 4), "best score of level 0 saved");

        Game.answer(true);
        Game.waitForLevel();
        assertEquals(1, GameEngine.currentLevel, "Continue plays the next level");
        Game.quitLevel();
        Game.enableCheats();
        Game.choose(Game.s(2));
        Game.choose(Game.s(16));
        Game.choose(0);
        Game.waitForLevel();
        // With cheats on, level 0 is replayed and ended at once by #66*, which gives a score of 0
        // to compare with the saved 10000.
        Game.type("#66*");
        Game.waitFor("the outro", () -> Game.shownText() == 175);
        Game.press(Game.FIRE);
        Game.waitFor("the results", () -> Game.text().contains(Game.s(107)));
        assertTrue(Game.text().contains(Game.s(111) + ":\n0"), Game.text());
        assertEquals(1, unlocked(), "replaying level 0 unlocks nothing more");
        assertEquals(10000, GameEngine.bestScores[0], "the best score stays");
        assertEquals(10000, intAt(Game.savedRecord(), 73));
        Game.answer(false);
    }

    @Test @Order(3)
    void saveRecordLayoutAndRoundTrip() throws Exception {
        GameMenuScreen game = (GameMenuScreen) GameCore.instance;
        int unlocked = unlocked(), best = GameEngine.bestScores[0];
        // The distinct bytes 1, 2, 3 and 4 make the byte order visible in the record.
        GameEngine.totalStats[13] = 0x01020304;
        GameEngine.bestScores[18] = 77777;
        GameEngine.leftHanded = true;
        game.saveSettings(0);
        byte[] b = Game.savedRecord();
        // The 7 settings and the language fill bytes 0 to 7, progress bytes 8 to 16, stats 17 to
        // 72, and best scores 73 to 148 (19 * 4 = 76); byte 149 holds the controls, 150 bytes in
        // all.
        assertEquals(150, b.length, "7 settings, language, 3 progress fields, 14 + 19 ints, controls");
        assertEquals(GameCore.soundSettings[1], b[1]);
        assertEquals(GameCore.languageIndex, b[7]);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(b, 17 + 13 * 4, 17 + 14 * 4), "ints are big-endian");
        assertEquals(77777, intAt(b, 73 + 18 * 4));
        assertEquals(1, b[149]);

        // Progress is reset before reading, so the restored values can only come from the record.
        GameMenuScreen.resetProgress();
        assertEquals(0, GameEngine.bestScores[0]);
        ByteStream in = new ByteStream();
        in.reset(b, 0, b.length);
        game.onReadSettings(0, in);
        assertEquals(150, in.getPosition(), "read as written");
        assertEquals(Arrays.asList(unlocked, best, 77777, 0x01020304, true),
            Arrays.asList(unlocked(), GameEngine.bestScores[0], GameEngine.bestScores[18], GameEngine.totalStats[13], GameEngine.leftHanded));
    }

    @Test @Order(4)
    void cheatCodesNeedTwoDigitsAndCheatsOn() {
        // Cheats may still be on from the replay test, so enableCheats is called only if they are
        // not.
        if (!GameCore.instance.cheatsEnabled) Game.enableCheats();
        int before = unlocked();
        Game.type("#1*");
        Game.type("#111*");
        Game.type("#1111*");
        assertEquals(before, unlocked(), "one, three or four digits: no code");
        Game.type("#11*");
        assertEquals(before + 1, unlocked(), "two digits: code 0x11 unlocks the next level");
        Game.type("#000*");
        Game.type("#11*");
        assertEquals(before + 1, unlocked(), "#000* again turns the cheats off");
        Game.type("#000*");
        Game.type("#11*");
        assertEquals(before + 1, unlocked(), "and only the About page turns them on again");
    }
}
