/*
 * Continues document signing once the keys source for signParams' certificate is known. Any
 * identifier other than localGeneric leads to a PIN request. localGeneric, or a null identifier,
 * signs documentsToSign at once with a KeysSourceLocalGeneric and passes the results to
 * SignResultCallback. A failed lookup finishes with an error result.
 */
package ru.cytatix.ckey.sdk.v1;

import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.KeysSourceIdentifierCallback;

class SignKeysSourceCallback implements KeysSourceIdentifierCallback {
    final OperationViewModel viewModel;

    SignKeysSourceCallback(OperationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void success(KeysSourceIdentifier identifier) {
        this.viewModel.keysSourceIdentifier = identifier;
        if (identifier != null && !KeysSourceIdentifier.localGeneric.equals(identifier)) {
            this.viewModel.requestPinForKeys(ViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS);
        } else {
            this.viewModel.postState(-2);
            OperationsManagerNonQual.signDocuments(this.viewModel.user, this.viewModel.documentsToSign, this.viewModel.signParams, new KeysSourceLocalGeneric(), new SignResultCallback(this));
        }
    }

    @Override
    public void error(Error error) {
        this.viewModel.finishWithError(OperationsManager.ApproveRequest.builder().withError(error));
    }
}
