package ru.cytatix.ckey.sdk.v1;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.cytatix.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.cytatix.ckey.sdk.v1.utils.AnyCallback;
import ru.cytatix.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.PDFNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.SignResultNetworkCallback;

/**
 * Operations and documents signed with the user's keys on this device. Each approved or signed
 * document is signed over the UTF-8 text "operationId/documentId" (for a document list:
 * "documents/documentId") with the key info installed for the certificate.
 */
public class OperationsManagerNonQual extends CallbackDispatcher {
    private static final String LOG_TAG = "OperationsManagerNonQual";
    /**
     * Native code of a PIN the keys refused.
     */
    private static final int NATIVE_WRONG_PIN = 0x8010006B;

    /**
     * Approves and declines documents of an operation. Approved documents are signed on the
     * device; declined ones are sent without a signature.
     *
     * @param core       the SDK's core
     * @param user       user to whom the operation belongs
     * @param operation  the operation
     * @param approved   documents to approve, or null
     * @param declined   documents to decline, or null
     * @param signMode   how the server signs the approved documents
     * @param keysSource source of the keys and their PIN
     * @param callback   callback to be called on the main thread
     */
    public static void approveOperation(@NonNull CKeyCore core, @NonNull User user, @NonNull Operation operation,
                                        @Nullable List<Operation.Document> approved, @Nullable List<Operation.Document> declined,
                                        @NonNull OperationsManager.SignMode signMode, @Nullable KeysSource keysSource,
                                        @Nullable ApproveRequestNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "approveOperation() for " + user + "; operation id = " + operation.id);

        String[] approvedIds = ids(approved);
        String[] declinedIds = ids(declined);
        OperationsManager.ApproveRequest.Builder builder = OperationsManager.ApproveRequest.builder()
                .withOperation(operation.id, approvedIds, declinedIds);

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            notifyApproveError(callback, builder.withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
            return;
        }

        if (approvedIds.length == 0) {
            // Declining needs no key.
            core.keyRequestSender.approveOperation(user, operation.id, new LinkedHashMap<>(), declinedIds, signMode, callback);
            return;
        }

        Map<String, String> data = new LinkedHashMap<>();
        for (String id : approvedIds) {
            data.put(id, operation.id + "/" + id);
        }
        signLocally(core, user, operation.certificateId, keysSource, data,
                signatures -> core.keyRequestSender.approveOperation(user, operation.id, signatures, declinedIds, signMode, callback),
                e -> notifyApproveError(callback, builder.withError(e)));
    }

    /**
     * Signs documents with the certificate of the sign params; the server answers a result per
     * document.
     *
     * @param user       user to whom the documents belong
     * @param documents  documents to sign
     * @param signParams certificate to sign with
     * @param keysSource source of the keys and their PIN
     * @param callback   callback to be called on the main thread
     */
    public static void signDocuments(@NonNull User user, @NonNull List<Operation.Document> documents, @NonNull OperationsManager.SignParams signParams,
                                     @Nullable KeysSource keysSource, @Nullable SignResultNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "signDocuments() for " + user + "; certificate id = " + signParams.getCertId());

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            finishWithError(callback, new Error(Error.ERROR_NOT_INITIALIZATED));
            return;
        }

        CKeyCore core = CKey.getInstance().core;
        Map<String, String> data = new LinkedHashMap<>();
        for (String id : ids(documents)) {
            data.put(id, "documents/" + id);
        }
        signLocally(core, user, signParams.getCertId(), keysSource, data,
                signatures -> core.keyRequestSender.signDocuments(user, signParams.getCertId(), signatures, callback),
                e -> finishWithError(callback, e));
    }

    /**
     * Signs documents without the keys at hand: the server queues them as a new operation of the
     * user, to be approved later. The result carries that operation's id.
     *
     * @param user       user to whom the documents belong
     * @param documents  documents to sign
     * @param signParams certificate to sign with
     * @param callback   callback to be called on the main thread
     */
    public static void signDocumentsOffline(@NonNull User user, @NonNull List<Operation.Document> documents, @NonNull OperationsManager.SignParams signParams,
                                            @Nullable ApproveRequestNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "signDocumentsOffline() for " + user + "; certificate id = " + signParams.getCertId());

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            notifyApproveError(callback, OperationsManager.ApproveRequest.builder().withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
            return;
        }

        CKey.getInstance().core.keyRequestSender.signDocumentsOffline(user, signParams.getCertId(), ids(documents), callback);
    }

    /**
     * Fetches count pages of the document from offset as one PDF file; the callback also receives
     * the document's total page count.
     */
    public static void getDocumentRawPDF(@NonNull User user, @NonNull String documentId, int offset, int count, @Nullable PDFNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "getDocumentRawPDF() for " + user + "; document id = " + documentId + "; offset = " + offset + "; count = " + count);

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            finishWithError(callback, new NetworkError(NetworkError.ERROR_NOT_INITIALIZATED));
            return;
        }

        CKey.getInstance().core.keyRequestSender.getDocumentRawPDF(user, documentId, offset, count, callback);
    }

    /**
     * Fetches the preview of the document as one PDF file with its page count.
     */
    public static void getDocumentPreview(@NonNull User user, @NonNull String documentId, @Nullable PDFNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "getDocumentPreview() for " + user + "; document id = " + documentId);

        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            finishWithError(callback, new NetworkError(NetworkError.ERROR_NOT_INITIALIZATED));
            return;
        }

        CKey.getInstance().core.keyRequestSender.getDocumentPreview(user, documentId, callback);
    }

    /**
     * Opens the SDK's screen for an operation of the user, to approve or decline its documents.
     *
     * @param parentActivity   activity to start the screen from, or null
     * @param user             user to whom the operation belongs
     * @param operationId      id of the operation
     * @param documentIds      ids of all its documents, in the order to show them
     * @param signMode         how the server signs the approved documents
     * @param selectionEnabled whether the user may tick single documents
     * @param skipSnippet      whether a single document opens at once
     * @param checkCertificate whether the screen warns about a certificate not fit for signing
     * @param callback         callback that receives the decision
     */
    public static void showOperation(@Nullable Activity parentActivity, @NonNull User user, @NonNull String operationId, @NonNull String[] documentIds,
                                     @NonNull OperationsManager.SignMode signMode, boolean selectionEnabled, boolean skipSnippet, boolean checkCertificate,
                                     @Nullable ApproveRequestNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "showOperation() for " + user + "; operation id = " + operationId);
        startScreen(parentActivity, user, callback, new Intent()
                .putExtra("ckey_extra_operation_id", operationId)
                .putExtra("ckey_extra_operation_document_ids", documentIds)
                .putExtra("ckey_extra_sign_mode", signMode.name())
                .putExtra("ckey_extra_is_selection_enabled", selectionEnabled)
                .putExtra("ckey_extra_is_skipping_snippet", skipSnippet)
                .putExtra("ckey_extra_check_certificate", checkCertificate));
    }

    /**
     * Opens the SDK's screen to sign documents with the keys on this device.
     */
    public static void showDocumentsForSigning(@Nullable Activity parentActivity, @NonNull User user, @NonNull ArrayList<String> documentIds,
                                               @NonNull OperationsManager.SignParams signParams, @Nullable SignResultNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "showDocumentsForSigning() for " + user);
        startScreen(parentActivity, user, callback, documentsIntent(documentIds, signParams, false));
    }

    /**
     * Opens the SDK's screen to sign documents offline: the result carries the operation that the
     * server queued for them.
     */
    public static void showDocumentsForOfflineSigning(@Nullable Activity parentActivity, @NonNull User user, @NonNull ArrayList<String> documentIds,
                                                      @NonNull OperationsManager.SignParams signParams, @Nullable ApproveRequestNetworkCallback callback) {
        SdkLogger.trace(LOG_TAG, "showDocumentsForOfflineSigning() for " + user);
        startScreen(parentActivity, user, callback, documentsIntent(documentIds, signParams, true));
    }

    private static Intent documentsIntent(ArrayList<String> documentIds, OperationsManager.SignParams signParams, boolean offline) {
        return new Intent()
                .putStringArrayListExtra("ckey_extra_document_ids", documentIds)
                .putExtra("ckey_extra_sign_params", signParams)
                .putExtra("ckey_extra_is_signing_offline", offline);
    }

    /**
     * Saves the app's callback, then starts the screen with the given extras.
     */
    private static void startScreen(@Nullable Activity parentActivity, User user, @Nullable AnyCallback callback, Intent extras) {
        if (CKey.getInstance() == null) {
            SdkLogger.error(LOG_TAG, "Sdk not initialized");
            if (callback instanceof ApproveRequestNetworkCallback) {
                notifyApproveError((ApproveRequestNetworkCallback) callback, OperationsManager.ApproveRequest.builder().withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
            } else {
                finishWithError((SignResultNetworkCallback) callback, new Error(Error.ERROR_NOT_INITIALIZATED));
            }
            return;
        }

        BaseCoordinator coordinator = CKey.getInstance().core.coordinator;
        coordinator.saveCallback(callback);
        coordinator.startAction(parentActivity, user, BaseCoordinator.Action.ShowOperation, null, null, extras);
    }

    /**
     * Signs each text of data (keyed by document id) with the key info of the certificate, off the
     * main thread, and hands the signatures to done there; any failure goes to failed instead.
     */
    private static void signLocally(CKeyCore core, User user, @Nullable String certId, @Nullable KeysSource keysSource,
                                    Map<String, String> data, Consumer<Map<String, byte[]>> done, Consumer<Error> failed) {
        if (user.getAuthKeyType() == AuthKeyType.cryptokey) {
            failed.accept(new Error(Error.ERROR_NOT_SUPPORTED));
            return;
        }

        KeyInfo keyInfo = null;
        for (KeyInfo info : core.keyInfoStore.getKeyInfos(user.keyStoreId)) {
            if (certId != null && certId.equals(info.certificateId)) {
                keyInfo = info;
                break;
            }
        }
        if (keyInfo == null) {
            SdkLogger.error(LOG_TAG, "No key container found for certificate " + certId);
            failed.accept(new Error(Error.ERROR_KEY_PAIR_DOES_NOT_EXIST));
            return;
        }

        final String pin;
        if (keysSource instanceof KeysSourceLocalGeneric) {
            pin = KeyInfo.getStoredPin(user.keyStoreId);
        } else if (keysSource instanceof KeysSourcePinAccessible) {
            pin = ((KeysSourcePinAccessible) keysSource).getPin();
        } else {
            pin = null;
        }
        if (pin == null || pin.isEmpty()) {
            failed.accept(new Error(Error.ERROR_PASS_EMPTY));
            return;
        }

        final KeyInfo key = keyInfo;
        final String cardSerial = keysSource instanceof KeysSourceRutokenNFC ? ((KeysSourceRutokenNFC) keysSource).cardSerial : null;
        new Thread(() -> {
            Map<String, byte[]> signatures = new LinkedHashMap<>();
            int[] result = new int[1];
            for (Map.Entry<String, String> entry : data.entrySet()) {
                byte[] bytes = ByteUtils.toBytes(entry.getValue());
                byte[] signature = NativeLibraryWrapper.signData(key.providerType, key.providerHandle, key.containerName, pin, bytes, bytes.length, result);
                if (signature == null || result[0] != 0) {
                    SdkLogger.error(LOG_TAG, "Failed to sign document " + entry.getKey() + ": " + result[0]);
                    if (result[0] == NATIVE_WRONG_PIN) {
                        if (cardSerial != null) {
                            core.storage.setPasswordIncorrect(cardSerial, true);
                        }
                        failed.accept(new Error(Error.ERROR_PASS_INCORRECT));
                    } else {
                        failed.accept(new Error(Error.ERROR_NATIVE_FUNCTION_FAILED, result[0]));
                    }
                    return;
                }
                signatures.put(entry.getKey(), signature);
            }
            if (cardSerial != null) {
                core.storage.setPasswordIncorrect(cardSerial, false);
            }
            done.accept(signatures);
        }, "ckey-sign-documents").start();
    }

    private static String[] ids(@Nullable List<Operation.Document> documents) {
        if (documents == null) {
            return new String[0];
        }
        String[] ids = new String[documents.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = documents.get(i).id;
        }
        return ids;
    }

    private static void notifyApproveError(@Nullable ApproveRequestNetworkCallback callback, OperationsManager.ApproveRequest request) {
        SdkLogger.debug(LOG_TAG, "Finishing with error " + (request.error != null ? request.error : request.networkError));
        post(() -> {
            if (callback != null) {
                callback.error(request);
            } else {
                SdkLogger.warning(LOG_TAG, "Invalid callback is null");
            }
        });
    }
}
