/**
 * Simple linked-list based task registry. Registered tasks that report
 * themselves active get {@link #onShow()} called by {@link #updateAll()}.
 */
public abstract class Task {
	/** Head of the singly-linked list of registered tasks. */
	private static Task head;
	/** Link to the next task in the registry. */
	private Task next;

    /**
     * By default does nothing.
     */
    public void onPress(int keyCode) {
    }

    /**
     * By default does nothing.
     */
    public void onTick(int deltaTime) {
    }

    /**
     * Indicates whether this task is currently active and should
     * receive event callbacks.
     *
     * @return always false in the base class; override to return true to activate
     */
    public boolean isActive() {
        return false;
    }

    /**
     * By default does nothing.
     */
    public void onHide() {
    }

    /**
     * Called by {@link #updateAll()} for each active task.
     * By default does nothing.
     */
    public void onShow() {
    }

	/**
	 * Adds a task to the head of the registry's linked list.
	 *
	 * @param task the task to register
	 */
	static void register(Task task) {
		task.next = Task.head;
		Task.head = task;
	}

	/**
	 * Calls {@link #onShow()} on all currently registered and active tasks.
	 */
	static void updateAll() {
		for (Task node = Task.head; node != null; node = node.next) {
			if (node.isActive()) {
				node.onShow();
			}
		}
	}
}
