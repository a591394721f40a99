/*
 * Hands signing results back to the view model reached through SignKeysSourceCallback. Results
 * finish with success, an Error finishes as a rejected ApproveRequest, and created tasks are
 * tracked.
 */
package ru.cytatix.ckey.sdk.v1;

import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.SignResultNetworkCallback;

class SignResultCallback implements SignResultNetworkCallback {
    final SignKeysSourceCallback signKeysSourceCallback;

    SignResultCallback(SignKeysSourceCallback signKeysSourceCallback) {
        this.signKeysSourceCallback = signKeysSourceCallback;
    }

    @Override
    public void success(OperationsManager.SignResults[] results) {
        this.signKeysSourceCallback.viewModel.finishWithSuccess(results);
    }

    @Override
    public void error(Error error) {
        this.signKeysSourceCallback.viewModel.finishWithError(OperationsManager.ApproveRequest.builder().withError(error));
    }

    /**
     * A NetworkError does not end the screen; it opens the retry dialog instead.
     */
    @Override
    public void error(NetworkError error) {
        this.signKeysSourceCallback.viewModel.showDownloadError(error.getMessage());
    }

    @Override
    public void onTaskCreated(AsyncTask task) {
        this.signKeysSourceCallback.viewModel.trackTask(task);
    }
}
