final class WormController extends Actor {
    static Worm[] enemies = new Worm[16];
    static int count;
    static WormController controller;

    static void addWorm(Worm worm) {
        worm.playerIndex = count;
        enemies[count++] = worm;
    }

    static void releaseEnemy(int index) {
        if (controller == null) {
            return;
        }
        for (int i = 1; i <= count; ++i) {
            Worm worm = enemies[(index + i) % count];
            if (worm.alive) {
                worm.setControl(controller.timeLeft, controller.delay, controller.subState);
                return;
            }
        }
    }

    public final void onCollide(Actor player) {
        if (controller != this) {
            controller = this;
            releaseEnemy(-1);
        }
    }
}
