/**
 * Starts the level script eventId when the inherited takeDamage accepts a hit; with the default -1
 * nothing starts, and setLinkedIds keeps only its last argument.
 */
final class Lever extends Actor {
    private short eventId = -1;

    public final void setLinkedIds(short target, boolean flag, short eventId) {
        this.eventId = eventId;
    }

    public final boolean takeDamage(int hit) {
        if (super.takeDamage(hit)) {
            Level2.startEvent(eventId);
            return true;
        }
        return false;
    }
}
