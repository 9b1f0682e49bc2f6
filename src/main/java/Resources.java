/**
 * Offers a static load entry point whose body does nothing.
 */
final class Resources {
    static void load() {
    }
}
