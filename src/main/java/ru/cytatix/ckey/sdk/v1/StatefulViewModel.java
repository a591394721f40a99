package ru.cytatix.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;

/**
 * A view model of the SDK's screen: its state and messages as LiveData, and the network tasks it
 * started. State -1 means finished, -2 busy; the screen decides what the others show.
 */
public abstract class StatefulViewModel extends AndroidViewModel {
    private final MutableLiveData<Integer> state = new MutableLiveData<>(0);
    private final MutableLiveData<MessageDialogBuilder> message = new MutableLiveData<>();
    private final List<AsyncTask> tasks = new ArrayList<>();

    protected StatefulViewModel(@NonNull Application application) {
        super(application);
    }

    LiveData<Integer> getState() {
        return state;
    }

    LiveData<MessageDialogBuilder> getMessage() {
        return message;
    }

    protected void setState(int value) {
        state.setValue(value);
    }

    protected void postState(int value) {
        state.postValue(value);
    }

    protected int getStateValue() {
        Integer value = state.getValue();
        return value == null ? 0 : value;
    }

    protected void setMessage(MessageDialogBuilder builder) {
        message.setValue(builder);
    }

    protected void postMessage(MessageDialogBuilder builder) {
        message.postValue(builder);
    }

    protected synchronized void trackTask(AsyncTask task) {
        tasks.add(task);
    }

    protected String getString(int resId) {
        return getApplication().getString(resId);
    }

    /**
     * Reads the screen's intent; a non-zero type stops the screen with that error.
     */
    protected Error initialize(Intent intent) {
        return new Error(Error.ERROR_OK);
    }

    protected abstract void resolveNextState();

    /**
     * Called when the screen goes away before the work ended.
     */
    protected abstract void onWorkInterrupted();

    /**
     * True when the app's callback takes an ApproveRequest rather than the error itself.
     */
    protected abstract boolean isResultDeliveredAsApproveRequest();

    protected void closeWithError(Error e) {
        finishWork();
        BaseCoordinator coordinator = coordinator();
        if (coordinator == null) {
            return;
        }
        if (isResultDeliveredAsApproveRequest()) {
            coordinator.finishRejected(OperationsManager.ApproveRequest.builder().withError(e));
        } else {
            coordinator.finishWithError(e);
        }
    }

    protected void closeWithError(NetworkError e) {
        finishWork();
        BaseCoordinator coordinator = coordinator();
        if (coordinator == null) {
            return;
        }
        if (isResultDeliveredAsApproveRequest()) {
            coordinator.finishRejected(OperationsManager.ApproveRequest.builder().withNetworkError(e));
        } else {
            coordinator.finishWithError(e);
        }
    }

    private void finishWork() {
        onWorkInterrupted();
        cancelTasks();
        setState(-1);
    }

    private static BaseCoordinator coordinator() {
        CKey cKey = CKey.getInstance();
        return cKey == null ? null : cKey.core.coordinator;
    }

    /**
     * Cancels the tasks still running, so that their results are dropped.
     */
    synchronized void cancelTasks() {
        for (AsyncTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }
}
