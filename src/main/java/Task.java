/**
 * Base class of the sound tracks ({@link SoundPlayer}). Every track is kept in
 * a linked list, so that all tracks that are playing can be stopped at once.
 */
public abstract class Task {
	/** Head of the singly-linked list of registered tracks. */
	private static Task head;
	/** Link to the next track in the list. */
	private Task next;

    /**
     * Sets the playback volume (0 to 100). By default does nothing.
     */
    public void setVolume(int volume) {
    }

    /**
     * Sets how many times the track plays (-1: loops until stopped).
     * By default does nothing.
     */
    public void setLoopCount(int loopCount) {
    }

    /**
     * Indicates whether this track is playing.
     *
     * @return always false in the base class
     */
    public boolean isPlaying() {
        // Subclasses that play sound must override this, or stopAll never stops them.
        return false;
    }

    /**
     * Starts playing the track. By default does nothing.
     */
    public void play() {
    }

    /**
     * Stops the track and releases its player. Called by {@link #stopAll()}
     * for each track that is playing. By default does nothing.
     */
    public void stop() {
    }

	/**
	 * Adds a track to the head of the linked list.
	 *
	 * @param task the track to register
	 */
	static void register(Task task) {
		// The newest track comes first. Registering the current head again links it to itself.
		task.next = Task.head;
		Task.head = task;
	}

	/**
	 * Stops all registered tracks that are playing, by calling
	 * {@link #stop()} on each of them.
	 */
	static void stopAll() {
		// Tracks stay in the list after stopping. Only those reporting isPlaying are stopped.
		for (Task node = Task.head; node != null; node = node.next) {
			if (node.isPlaying()) {
				node.stop();
			}
		}
	}
}
