/*
 * Continues an approval or decline once the keys source for the operation's certificate is known.
 * The identifier is stored on the view model. Any source other than localGeneric leads to a PIN
 * request. localGeneric, or a null identifier, approves or declines at once with a
 * KeysSourceLocalGeneric and hands the outcome to ApproveCallback. A missing CKey instance or a
 * failed lookup ends with an error result.
 */
package ru.cytatix.ckey.sdk.v1;

import java.util.ArrayList;

import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.KeysSourceIdentifierCallback;

class KeysSourceCallback implements KeysSourceIdentifierCallback {
    final OperationViewModel viewModel;

    KeysSourceCallback(OperationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void success(KeysSourceIdentifier identifier) {
        this.viewModel.keysSourceIdentifier = identifier;
        CKey cKey = CKey.getInstance();
        if (cKey == null) {
            this.viewModel.finishWithError(OperationsManager.ApproveRequest.builder().withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
        } else if (this.viewModel.keysSourceIdentifier != null && !this.viewModel.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
            this.viewModel.requestPinForKeys(ViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS);
        } else {
            this.viewModel.postState(-2);
            ArrayList<Operation.Document> selectedDocuments = new ArrayList<>(this.viewModel.selectedDocuments);
            // The confirmed flag picks the slot: approval passes the copied selection as the first
            // list and null as the second, and a decline does the reverse.
            OperationsManagerNonQual.approveOperation(cKey.core, this.viewModel.user, this.viewModel.operation, this.viewModel.confirmed ? selectedDocuments : null, this.viewModel.confirmed ? null : selectedDocuments, this.viewModel.signMode, new KeysSourceLocalGeneric(), new ApproveCallback(this));
        }
    }

    @Override
    public void error(Error error) {
        this.viewModel.finishWithError(OperationsManager.ApproveRequest.builder().withError(error));
    }
}
