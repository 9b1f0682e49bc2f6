/*
 * Drives level 1 (the boss) and level 2 (the vehicle) after one shared boot with cheats on,
 * entering each level through the Play and level-select menus via play. The first test throws the
 * carried car at the stunned boss from both sides and follows the boss's death through to the
 * results screen. The second checks the autoscroll and the order in which two worms attack. JUnit
 * runs the tests by their Order, and both share the one start.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The boss level 1 (/a1) and the vehicle level 2 (/a2). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BossVehicleTest {
    /**
     * Runs once for the class, so both tests share this boot and the cheat code typed after it.
     */
    @BeforeAll
    static void boot() throws Exception {
        Game.toMainMenu("");
        Game.enableCheats();
        Game.type("#22*");
    }

    /**
     * Goes Play, then the level-select item, then the level's name found through levelNameIds, and
     * fails if a different level loads.
     */
    static void play(int level) {
        Game.choose(Game.s(2));
        Game.choose(Game.s(16));
        Game.choose(Game.s(GameEngine.levelNameIds[level]));
        Game.waitForLevel();
        assertEquals(level, GameEngine.currentLevel);
    }

    /**
     * Reads the hero's private stage field by reflection: 3 at the start, 2 after one hit that
     * counts.
     */
    static int stage() { return (Integer) Game.get(HeroSprite.class, null, "stage"); }

    /** Presses FIRE while he holds the car, and waits until the car is in the air. */
    static void throwCar() {
        // The car counts as held when the mask index is non-zero while the player is in sub-state
        // 2.
        Game.waitFor("the car in his hands", () -> Game.player().animator.maskIndex != 0 && Game.player().subState == 2);
        Game.press(Game.FIRE);
        Game.waitFor("the car thrown", () -> PlayerSprite.companion.subState != 0);
    }

    @Test @Order(1)
    void theBossFallsOnlyToCarHitsInItsBackWhileStunnedAndItsDeathEndsTheLevel() {
        play(1);
        // The immortality toggle from LevelTest, so the boss's attacks do not end the run.
        Game.type("#44*");
        HeroSprite boss = (HeroSprite) Game.entity(1);
        assertEquals(3, stage());
        // The raw key is held until x 200 and then let go, rather than held for a fixed number of
        // ticks.
        GameCanvas.instance.keyPressed(Game.RIGHT);
        Game.waitFor("x 200", () -> Game.px() >= 200);
        GameCanvas.instance.keyReleased(Game.RIGHT);
        Game.waitFor("the boss charging", () -> boss.subState == 2);
        assertEquals(1, boss.animator.mirror, "it comes from the right, facing left");
        Game.waitFor("the crate stunning the boss", () -> boss.subState == 4);
        // Positions are 16.16 fixed point: 80 << 16 puts him 80 pixels left of the boss, and
        // mirror 0 faces him right, into the face of the left-facing boss.
        Game.player().posX = boss.posX - (80 << 16);
        Game.player().animator.mirror = 0;
        throwCar();
        Game.waitFor("the car crashing on its face", () -> PlayerSprite.companion.subState == 3);
        assertEquals(3, stage(), "a hit in its face does not count");
        Game.waitFor("the car back", () -> Game.player().animator.maskIndex != 0 && Game.player().subState == 2);
        assertEquals(4, boss.subState, "still stunned");
        // Now 80 pixels to its right and facing left, so the car reaches the boss's back.
        Game.player().posX = boss.posX + (80 << 16);
        Game.player().animator.mirror = 1;
        throwCar();
        Game.waitFor("the hit in its back", () -> stage() == 2);
        assertTrue(boss.subState != 7 && boss.health == 200, "one stage down, alive");

        Game.type("#77*");
        Game.waitFor("the boss dead", () -> boss.subState == 7);
        assertEquals(-1, boss.health);
        // FIRE closes the dialogue with id 182 to reach the results.
        Game.waitFor("the outro", () -> Game.shownText() == 182);
        Game.press(Game.FIRE);
        Game.waitFor("the results", () -> Game.text().contains(Game.s(107)));
        // Example: finalHealth 150 gives 20000 + 4500 = 24500, which must appear after the score
        // label and also be stored as level 1's best score.
        int score = 20000 + GameEngine.finalHealth * 30;
        assertTrue(GameEngine.finalHealth > 0 && Game.text().contains(Game.s(111) + ":\n" + score),
            "boss level score: 20000 + 30 per health point left (" + GameEngine.finalHealth + "): " + Game.text());
        assertEquals(score, GameEngine.bestScores[1]);
        Game.answer(false);
    }

    @Test @Order(2)
    void theVehicleLevelScrollsByItselfAndItsWormsAttackInTurn() {
        play(2);
        Game.type("#44*");
        Actor ship = GameEngine.player;
        assertEquals(5, Level2.state, "autoscroll");
        // Twenty ticks are about 1440 ms, and in that time both the camera and the ship must gain
        // more than 25 pixels with no key held.
        int cam = Level2.cameraX, x = Game.px();
        Game.ticks(20);
        assertTrue(Level2.cameraX > cam + 25 && Game.px() > x + 25, "with no key the view and the ship move right: camera " + cam + " -> " + Level2.cameraX + ", ship " + x + " -> " + Game.px());

        // Skips ahead: the camera to 1900 and the ship to x 1960 (as 16.16), where the worm phase
        // is watched.
        Level2.scrollTo(1900, ship.centerY());
        ship.posX = 1960 << 16;
        Actor first = Game.entity(7), second = Game.entity(8);
        int[] started = new int[2];
        // Polls every 20 ms for up to 400 rounds (about 8 s) and stops once the second worm
        // starts; UP is pressed while feet y exceeds 160 and released below 135, keeping the ship
        // in that band.
        for (int i = 0; i < 400 && started[1] == 0; i++) {
            Game.sleep(20);
            if (Game.py() > 160) GameCanvas.instance.keyPressed(Game.UP);
            else if (Game.py() < 135) GameCanvas.instance.keyReleased(Game.UP);
            // Each start is stamped once with the game tick; worm 8 must be in state 13 while worm
            // 7 is in 12, and worm 7 back in 11 when worm 8 reaches 14.
            if (started[0] == 0 && first.subState == 12) {
                started[0] = GameEngine.tickCount;
                assertEquals(13, second.subState, "the second worm waits while the first shoots");
            }
            if (started[1] == 0 && second.subState == 14) {
                started[1] = GameEngine.tickCount;
                assertEquals(11, first.subState, "the first worm is done when the second one starts");
            }
        }
        GameCanvas.instance.keyReleased(Game.UP);
        assertTrue(started[0] > 0 && started[1] > started[0], "worm 7 shoots, then worm 8 attacks: ticks " + Arrays.toString(started));
        assertTrue(ship.health > 0);
        Game.quitLevel();
    }
}
