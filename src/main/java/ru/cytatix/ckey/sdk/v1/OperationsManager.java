package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

import ru.cytatix.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.OperationsNetworkCallback;

/**
 * Operations of the user on the server and their documents.
 */
public class OperationsManager extends CallbackDispatcher {
    private static final String LOG_TAG = "OperationsManager";

    /**
     * Lists the operations of the user waiting on the server.
     *
     * @param user        user whose operations are listed
     * @param type        only operations of this type, or all when null
     * @param operationId only the operation with this id, or all when null
     * @param callback    callback to be called when the operation has finished
     */
    public static void getOperationsList(@NonNull User user, @Nullable String type, @Nullable String operationId, @Nullable OperationsNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "getOperationsList() for " + user + "; type = " + type + "; operation id = " + operationId);

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            finishWithError(callback, new NetworkError(NetworkError.ERROR_NOT_INITIALIZATED));
            return;
        }

        CKey.getInstance().core.keyRequestSender.getOperations(user, type, operationId, callback);
    }

    /**
     * Fetches the description of a document: its name and how it may be viewed.
     *
     * @param user       user to whom the document belongs
     * @param documentId id of the document
     * @param callback   callback to be called when the operation has finished
     */
    public static void getDocumentDescription(@NonNull User user, @NonNull String documentId, @Nullable DocumentNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "getDocumentDescription() for " + user + "; document id = " + documentId);

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            finishWithError(callback, new NetworkError(NetworkError.ERROR_NOT_INITIALIZATED));
            return;
        }

        CKey.getInstance().core.keyRequestSender.getDocument(user, documentId, callback);
    }

    /**
     * Fetches the document itself into a file in the app's cache.
     *
     * @param user       user to whom the document belongs
     * @param documentId id of the document
     * @param callback   callback to be called when the operation has finished
     */
    public static void getDocumentBinaryData(@NonNull User user, @NonNull String documentId, @Nullable GetDocumentBinaryDataCallback callback) {
        SdkLogger.trace(LOG_TAG, "getDocumentBinaryData() for " + user + "; document id = " + documentId);

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            finishWithError(callback, new NetworkError(NetworkError.ERROR_NOT_INITIALIZATED));
            return;
        }

        CKey.getInstance().core.keyRequestSender.getDocumentContent(user, documentId, callback);
    }

    /**
     * How the documents of an operation are signed when it is approved.
     */
    public enum SignMode {
        detached,
        attached
    }

    /**
     * The user's decision on an operation as the server took it, or the error that stopped it.
     */
    public static class ApproveRequest {
        public String operationId;
        public String[] approvedDocumentIds;
        public String[] declinedDocumentIds;
        @Nullable
        public Error error;
        @Nullable
        public NetworkError networkError;

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final ApproveRequest request = new ApproveRequest();

            public Builder withOperation(String operationId, String[] approved, String[] declined) {
                request.operationId = operationId;
                request.approvedDocumentIds = approved;
                request.declinedDocumentIds = declined;
                return this;
            }

            public ApproveRequest withError(Error error) {
                request.error = error;
                return request;
            }

            public ApproveRequest withNetworkError(NetworkError error) {
                request.networkError = error;
                return request;
            }

            public ApproveRequest build() {
                return request;
            }
        }
    }

    /**
     * The signature of one document.
     */
    public static class SignResults {
        public final String documentId;
        public final String signature;

        public SignResults(String documentId, String signature) {
            this.documentId = documentId;
            this.signature = signature;
        }
    }

    /**
     * What a list of documents is signed with.
     */
    public static class SignParams implements Serializable {
        private final String certId;

        public SignParams(@NonNull String certId) {
            this.certId = certId;
        }

        public String getCertId() {
            return certId;
        }
    }
}
