package ru.cytatix.ckey.sdk.v1;

/**
 * A network request of the SDK running on its own thread. After cancel() its result is dropped.
 */
public class AsyncTask {
    private final Thread thread;
    private volatile boolean cancelled;

    AsyncTask(Runnable work) {
        this.thread = new Thread(work, "ckey-task");
    }

    void start() {
        thread.start();
    }

    public void cancel() {
        cancelled = true;
        thread.interrupt();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
