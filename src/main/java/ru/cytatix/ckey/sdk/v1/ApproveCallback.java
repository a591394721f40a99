/*
 * Passes each approval result back to the view model. Success finishes with the request. An error
 * whose request.error is set finishes with that error. Any other error shows networkError's
 * message in the retry dialog. Created tasks are tracked.
 */
package ru.cytatix.ckey.sdk.v1;

import ru.cytatix.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;

class ApproveCallback implements ApproveRequestNetworkCallback {
    final KeysSourceCallback keysSourceCallback;

    ApproveCallback(KeysSourceCallback keysSourceCallback) {
        this.keysSourceCallback = keysSourceCallback;
    }

    @Override
    public void success(OperationsManager.ApproveRequest request) {
        this.keysSourceCallback.viewModel.finishWithSuccess(request);
    }

    @Override
    public void error(OperationsManager.ApproveRequest request) {
        if (request.error != null) {
            this.keysSourceCallback.viewModel.finishWithError(request);
        } else {
            this.keysSourceCallback.viewModel.showDownloadError(request.networkError.getMessage());
        }

    }

    @Override
    public void onTaskCreated(AsyncTask task) {
        this.keysSourceCallback.viewModel.trackTask(task);
    }
}
