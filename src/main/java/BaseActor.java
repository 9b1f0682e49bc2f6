/**
 * Declares an empty abstract base type with no fields or methods.
 */
public abstract class BaseActor {
}
