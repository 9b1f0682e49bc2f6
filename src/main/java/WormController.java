/**
 * Keeps a static registry of up to 16 worms and a single shared controller. The controller in use
 * is the last instance whose act ran while it was not already the controller; taking over hands
 * its health, delay and subState to the first living worm, and releaseEnemy repeats that hand-off
 * later.
 */
final class WormController extends Actor {
    static Worm[] enemies = new Worm[16];
    static int count;
    static WormController controller;

    static void addWorm(Worm worm) {
        worm.wormIndex = count;
        // Each worm's index is its slot in the registry, so later worms follow the earlier ones in
        // order.
        enemies[count++] = worm;
    }

    static void releaseEnemy(int index) {
        if (controller == null) {
            return;
        }
        // The search is circular and starts after index: with 3 worms and index 1 it checks 2, 0,
        // then 1; index -1 starts at 0.
        for (int i = 1; i <= count; ++i) {
            Worm worm = enemies[(index + i) % count];
            if (worm.alive) {
                worm.setControl(controller.health, controller.delay, controller.subState);
                return;
            }
        }
    }

    public final void act(Actor player) {
        if (controller != this) {
            controller = this;
            releaseEnemy(-1);
        }
    }
}
