package ru.cytatix.ckey.sdk.v1;

/**
 * A network request of the SDK running on its own thread. After cancel() its result is dropped.
 */
public class AsyncTask {
    private final Thread thread;
    private volatile boolean cancelled;
    private volatile Runnable cancelAction;

    AsyncTask(Runnable work) {
        this.thread = new Thread(work, "ckey-task");
    }

    void start() {
        thread.start();
    }

    public void cancel() {
        cancelled = true;
        thread.interrupt();
        Runnable action = cancelAction;
        if (action != null) {
            action.run();
        }
    }

    /**
     * Runs the action when the task is cancelled, for what its result would have released.
     */
    void whenCancelled(Runnable action) {
        cancelAction = action;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
