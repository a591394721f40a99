/*
 * Drives the screen that shows a signing operation or a set of documents, then approves, declines
 * or signs them. initialize reads the intent and picks operation mode, where loadOperation fetches
 * and orders the operation's documents, or document mode, where policy params and document
 * descriptions are downloaded. resolveNextState moves through integer states set with setState or
 * postState. Viewing goes from openDocument to downloadDocumentForView or downloadPage and then
 * renderPage, with files, counts and renderers kept per document id until closeDocument or
 * deleteTempFiles. Approval and signing go through process or signDocuments, the key-source
 * callbacks and PIN or NFC handling, and end in finishWithSuccess or finishWithError.
 */
package ru.cytatix.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.cytatix.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.CertificatesNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.Error;
import ru.cytatix.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.cytatix.ckey.sdk.v1.utils.NetworkError;
import ru.cytatix.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.PDFNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.PolicyNetworkCallback;
import ru.cytatix.ckey.sdk.v1.utils.SignResultNetworkCallback;

public class OperationViewModel extends KeyAwareViewModel {
    /**
     * Compared with the lowercased text after the last dot of the document name in
     * downloadDocumentForView. "pdf" is handled separately, and any other unlisted extension ends
     * in state 6.
     */
    private static final String[] TEXT_EXTENSIONS = {"txt", "xml", "json"};
    private static final String[] IMAGE_EXTENSIONS = {"png", "jpeg", "jpg", "bmp"};

    /**
     * Holds the size of selectedDocuments. It is set with setValue after each select and unselect
     * and after the initial select-all in loadOperation, so those calls need the main thread.
     */
    private MutableLiveData<Integer> selectedDocumentsCounter;
    /**
     * Null until loadOperation finds the operation, and resolveNextState treats null as the cue to
     * load it. Its documents array is replaced with the ordered, filtered list.
     */
    Operation operation;
    private String text;
    private File sharedFile;
    private MutableLiveData<Boolean> sharedFileLiveData;
    /**
     * Read from the intent in document mode only. Its certificate id picks the key used for
     * signing and for PIN checks.
     */
    OperationsManager.SignParams signParams;
    /**
     * In document mode, null means the download has not started. resolveNextState creates the list
     * before its request, so a second call does not start it again. Entries are appended in the
     * order responses arrive.
     */
    List<Operation.Document> documentsToSign;
    private List<Operation.Caption> captionList;
    private ViewMode viewMode = ViewMode.OLD;
    /**
     * Per document id, the number of pages ready to show. Raw view counts the single-page files
     * fetched so far, preview and local PDF post the total page count at once, and local text or
     * image posts 1.
     */
    private HashMap<String, MutableLiveData<Integer>> downloadedPagesCount;
    /**
     * Per document id, the downloaded files. Raw view keeps one file per page, preview keeps one
     * file with the whole PDF, and local view keeps the single downloaded file. renderPage indexes
     * into this list.
     */
    private Map<String, List<File>> pdfPages;
    private Operation.Document currentDocument;
    /**
     * Renderer over the whole-file PDF of the current document. renderPdf creates it lazily and
     * openDocument resets it to null. renderPage uses it in every view except raw non-local.
     */
    private PdfRenderer pdfRenderer;
    /**
     * Per document id. 0 stands for a count not yet known, which downloadPage treats as leave to
     * keep fetching.
     */
    private HashMap<String, Integer> totalPageCounts;
    /**
     * Download tasks of the current document, cancelled by closeDocument. openDocument or
     * resolveNextState creates it, and it must exist before downloadPage starts a request, since
     * onTaskCreated adds to it.
     */
    private ArrayList<AsyncTask> renderTasks;
    /**
     * Used in document mode only. When set, signDocuments signs straight away without looking up a
     * keys source.
     */
    private boolean signingOffline;
    /**
     * Documents chosen for the operation. It is a HashSet, so adding one twice leaves the count
     * unchanged.
     */
    Set<Operation.Document> selectedDocuments;
    /**
     * Taken from the operation or from the policy params. When set, documents are fetched whole as
     * binary data and shown by file type instead of through downloadPage.
     */
    private boolean localView;
    /**
     * True when the intent carried an operation id. Many methods branch on it between the
     * operation flow and the document-signing flow.
     */
    private boolean showingOperation;
    private String operationId;
    /**
     * Wanted document ids in display order; loadOperation keeps the operation's documents in this
     * order.
     */
    private String[] operationDocumentIds;
    private ArrayList<String> documentIds;
    OperationsManager.SignMode signMode;
    private boolean selectionEnabled;
    private boolean skippingSnippet;
    private boolean checkCertificate;
    private Certificate[] certificates;
    /**
     * True for approval, false for decline. It decides whether the selection goes as the approve
     * list or the decline list, and which step retryAction repeats.
     */
    boolean confirmed;
    /**
     * Whether the current document is fetched as one-page raw PDFs rather than as one preview
     * file. It is set on open and read by downloadPage and renderPage.
     */
    private boolean rawView;
    // Retries the interrupted action after a failed request
    private final Runnable retryAction;

    public OperationViewModel(@NonNull Application application) {
        super(application);
        // In operation mode the confirmed flag picks the step, so after a decline the retry
        // reopens declineOperation's yes/no dialog instead of declining at once. Outside operation
        // mode it reruns signDocuments.
        this.retryAction = () -> {
            if (OperationViewModel.this.isShowingOperation()) {
                if (OperationViewModel.this.confirmed) {
                    OperationViewModel.this.confirmOperation();
                } else {
                    OperationViewModel.this.declineOperation();
                }
            } else {
                OperationViewModel.this.signDocuments();
            }

        };
    }

    /**
     * Fetches the operation list filtered by operationId under state -2, then looks for the
     * matching id. With no match the screen closes with ERROR_OPERATION_EXPIRED, and a request
     * error closes it with that error.
     */
    private void loadOperation() {
        this.setState(-2);
        OperationsManager.getOperationsList(this.user, null, this.operationId, new OperationsNetworkCallback() {
            @Override
            public void success(Operation[] operations) {
                for (Operation operation : operations) {
                    if (OperationViewModel.this.operationId.equals(operation.id)) {
                        SdkLogger.info("OperationViewModel", "Reloaded operation, moving to showing");
                        ArrayList<Operation.Document> documentsToSign = new ArrayList<>(operation.documents.length);

                        // Rebuilds the document list in the order of operationDocumentIds and
                        // drops ids the operation lacks. Example: documents A, B, C with ids [C,
                        // A, B] give C, A, B, while ids [C, A] give two entries against three
                        // documents and fail the check below.
                        for(int i = 0; i < OperationViewModel.this.operationDocumentIds.length; ++i) {
                            final int requiredIndex = i;
                            Operation.Document required = Arrays.stream(operation.getDocuments()).filter(
                                (document) -> {
                                    return document.getId().equals(OperationViewModel.this.operationDocumentIds[requiredIndex]);
                                }
                            ).findFirst().orElse(null);
                            if (required != null) {
                                documentsToSign.add(required);
                            }
                        }

                        // The number of matched ids must equal the number of operation documents;
                        // otherwise the screen closes with ERROR_BAD_ARGUMENTS.
                        if (documentsToSign.size() != operation.getDocuments().length) {
                            SdkLogger.fail("OperationViewModel", "Wrong list of documents for operation with " + OperationViewModel.this.operationId);
                            OperationViewModel.this.closeWithError(new Error(Error.ERROR_BAD_ARGUMENTS));
                            return;
                        }

                        operation.documents = new Operation.Document[documentsToSign.size()];
                        documentsToSign.toArray(operation.documents);
                        OperationViewModel.this.operation = operation;

                        // A document that allows neither preview nor raw view makes the whole
                        // operation close with ERROR_INVALID_DOCUMENT.
                        for (Operation.Document document : operation.getDocuments()) {
                            if (!document.previewAllowed && !document.rawAllowed) {
                                OperationViewModel.this.closeWithError(new NetworkError(NetworkError.ERROR_INVALID_DOCUMENT));
                                return;
                            }
                        }

                        Operation.OperationDescription description = OperationViewModel.this.operation.getDescription();
                        // Structured captions come from parseCaption. When parsing yields nothing,
                        // a non-empty raw caption is shown under one generic label. No description
                        // leaves captionList null until getCaptionList makes it an empty list.
                        if (description != null) {
                            OperationViewModel.this.captionList = new ArrayList<>(description.parseCaption());
                            if (OperationViewModel.this.captionList.isEmpty()) {
                                SdkLogger.fail("OperationViewModel", "Failed to parse caption");
                                if (description.getCaption() != null && !description.getCaption().isEmpty()) {
                                    OperationViewModel.this.captionList.add(new Operation.Caption(OperationViewModel.this.getString(R.string.ckey_label_operation_info), description.getCaption()));
                                }
                            }
                        } else {
                            OperationViewModel.this.captionList = null;
                        }

                        // All documents start selected, and the counter follows.
                        OperationViewModel.this.getSelectedDocuments().addAll(Arrays.asList(OperationViewModel.this.operation.getDocuments()));
                        OperationViewModel.this.getSelectedDocumentsCounter().setValue(OperationViewModel.this.getSelectedDocuments().size());
                        // State -3 is set first, then resolveNextState runs again; with operation
                        // now set, it picks state 2 or 1 instead of loading.
                        OperationViewModel.this.setState(-3);
                        OperationViewModel.this.resolveNextState();
                        return;
                    }
                }

                SdkLogger.fail("OperationViewModel", "Operation with id " + OperationViewModel.this.operationId + " not found, quitting");
                OperationViewModel.this.closeWithError(new NetworkError(NetworkError.ERROR_OPERATION_EXPIRED));
            }

            @Override
            public void error(NetworkError e) {
                OperationViewModel.this.closeWithError(e);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                OperationViewModel.this.trackTask(task);
            }
        });
    }

    /**
     * Requests every description in documentIds at once and appends each reply to documentsToSign.
     * State 1 is set when the list size reaches the size of documentIds, so the order follows
     * arrival, not documentIds. Any failure closes the screen.
     */
    private void downloadDocuments() {
        for (String id : this.documentIds) {
            OperationsManager.getDocumentDescription(this.user, id, new DocumentNetworkCallback() {
                @Override
                public void success(Operation.Document document) {
                    OperationViewModel.this.documentsToSign.add(document);
                    SdkLogger.info("OperationViewModel", "Downloaded " + OperationViewModel.this.documentsToSign.size() + " documents");
                    if (OperationViewModel.this.documentsToSign.size() == OperationViewModel.this.documentIds.size()) {
                        OperationViewModel.this.setState(1);
                    }

                }

                @Override
                public void error(NetworkError e) {
                    OperationViewModel.this.closeWithError(e);
                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    OperationViewModel.this.trackTask(task);
                }
            });
        }

    }

    /**
     * Opens the PDF once per opened document, since openDocument clears pdfRenderer. The page
     * count is recorded both as the total and as the downloaded count, because the whole file is
     * already local. Example: a 5-page file stores 5 in totalPageCounts and posts 5. A failure to
     * open sets state 6.
     */
    private void renderPdf(File content) {
        SdkLogger.verbose("OperationViewModel", "Rendering pdf");
        MutableLiveData<Integer> downloadedPagesCount = this.getDownloadedPagesCountForCurrentDocument();

        try {
            if (this.pdfRenderer == null) {
                this.pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(content, ParcelFileDescriptor.MODE_READ_ONLY));
            }

            int docPages = this.pdfRenderer.getPageCount();
            SdkLogger.info("OperationViewModel", "Document preview contains " + docPages + " pages");
            this.getTotalPageCounts().put(this.currentDocument.id, docPages);
            downloadedPagesCount.postValue(docPages);
        } catch (Exception e) {
            SdkLogger.error("OperationViewModel", "Caught exception while opening PDF", e);
            this.setState(6);
        }

    }

    /**
     * Retry sets state -3 and downloads the same page again. Close sets state 6 for page 0 and
     * state -3 for any later page.
     */
    private void showPageError(String msg, int pageIndex) {
        this.setMessage((new MessageDialogBuilder()).withText(R.string.ckey_dialog_failed_to_load_document).withText(msg).withPositiveButton(this.getString(R.string.ckey_action_retry), () -> {
            SdkLogger.debug("OperationViewModel", "Dialog notify about downloading pdf preview error set action is retry");
            this.setState(-3);
            this.downloadPage(pageIndex);
        }).withNegativeButton(this.getString(R.string.ckey_action_close), () -> {
            SdkLogger.debug("OperationViewModel", "Dialog notify about downloading pdf preview error set action is close");
            if (pageIndex == 0) {
                SdkLogger.debug("OperationViewModel", "First page is corrupted");
                this.setState(6);
            } else {
                this.setState(-3);
            }

        }));
    }

    final void showDownloadError(String downloadMessage) {
        // retryAction repeats the interrupted confirm, decline or sign step.
        this.setMessage((new MessageDialogBuilder()).withText(R.string.ckey_dialog_failed_to_load_document).withText(downloadMessage).withPositiveButton(this.getString(R.string.ckey_action_retry), this.retryAction).withNegativeButton(this.getString(R.string.ckey_action_close), () -> {
            this.setState(-3);
        }));
    }

    /**
     * Deletes the page files of every document in pdfPages but leaves the map entries in place;
     * closeDocument then clears them.
     */
    private void deleteTempFiles() {
        for (String pdfPagesKey : this.getPdfPages().keySet()) {
            SdkLogger.debug("OperationViewModel", "Removing files for: " + pdfPagesKey);
            List<File> pdfPagesValue = this.getPdfPages().get(pdfPagesKey);
            if (pdfPagesValue != null) {
                for (File file : pdfPagesValue) {
                    SdkLogger.debug("OperationViewModel", file.getAbsolutePath() + " deleted: " + file.delete());
                }
            }
        }
    }

    /**
     * Only one case is recovered: an NFC card key with ERROR_PASS_INCORRECT whose card serial
     * storage marks as password-incorrect. Then fingerprintChanged is set, and after the dialog
     * the PIN is asked for again. Otherwise the screen closes with the error, or finishes with
     * ERROR_NOT_INITIALIZATED when there is no CKey instance.
     */
    private void handleKeyError(Error e, String certId) {
        SdkLogger.info("OperationViewModel", "Key pair does not exist");
        if (super.keysSource instanceof KeysSourceRutokenNFC && e.getType() == Error.ERROR_PASS_INCORRECT) {
            SdkLogger.info("OperationViewModel", "Password for card incorrect");
            KeyInfo ci = this.findKeyInfo(certId);
            if (ci != null) {
                CKey cKey = CKey.getInstance();
                if (cKey == null) {
                    this.finishWithError(OperationsManager.ApproveRequest.builder().withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
                    return;
                }

                if (cKey.core.storage.isPasswordIncorrect(this.getSerialNumber(ci.keyId))) {
                    this.fingerprintChanged = true;
                    this.setMessage((new MessageDialogBuilder()).withText(R.string.ckey_dialog_internal_error_password_incorrect).withPositiveButton(this.getString(R.string.ckey_action_ok), () -> {
                        this.requestPinForKeys(ViewModelWithUser.CredentialsType.REQUIRED_PIN_FOR_KEYS);
                    }));
                    return;
                }
            } else {
                SdkLogger.fail("OperationViewModel", "Key pair does not exist");
            }
        }

        this.closeWithError(e);
    }

    /**
     * Writes the card serial of the key for certId into keyBinding and saves it. It is called
     * after a successful card operation when fingerprintChanged is set. With no keyBinding it does
     * nothing, and a missing key or serial is only logged.
     */
    private void bindCardKey(String certId) {
        if (super.keyBinding != null) {
            KeyInfo ci = this.findKeyInfo(certId);
            if (ci == null) {
                SdkLogger.fail("OperationViewModel", "Key pair does not exist");
                return;
            }

            String serialNumber = this.getSerialNumber(ci.keyId);
            if (serialNumber != null) {
                super.keyBinding.setSerialNumber(serialNumber);
                CKey cKey = CKey.getInstance();
                if (cKey == null) {
                    this.finishWithError(OperationsManager.ApproveRequest.builder().withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
                    return;
                }

                cKey.core.storage.saveKeyBinding(super.keyBinding);
            } else {
                SdkLogger.fail("OperationViewModel", "Failed to get serial number for " + ci.keyId);
            }
        }

    }

    ViewMode getViewMode() {
        return this.viewMode;
    }

    boolean isLocalView() {
        return this.localView;
    }

    @NonNull
    protected Operation getOperation() {
        return this.operation;
    }

    /**
     * Selection applies only to operations with more than one document.
     * ForcePartialPackageOperation turns it on and ForceEntirePacketOperation turns it off. None,
     * null or an unknown mode falls back to the intent flag. Example: two documents with mode None
     * and the extra set to true give true.
     */
    protected boolean isSelectionEnabled() {
        if (this.operation != null && this.operation.getDocuments().length > 1) {
            if (this.operation.getDocumentSelectionMode() != null && this.operation.getDocumentSelectionMode() != Operation.PackageOperationConfirmationMode.None) {
                if (this.operation.getDocumentSelectionMode() == Operation.PackageOperationConfirmationMode.ForcePartialPackageOperation) {
                    return true;
                }

                if (this.operation.getDocumentSelectionMode() == Operation.PackageOperationConfirmationMode.ForceEntirePacketOperation) {
                    return false;
                }

                SdkLogger.fail("OperationViewModel", "Unknown value of packageOperationConfirmationMode = " + this.operation.getDocumentSelectionMode() + ", continue with flag isSelectionEnabled = " + this.selectionEnabled);
                return this.selectionEnabled;
            } else {
                return this.selectionEnabled;
            }
        } else {
            return false;
        }
    }

    /**
     * A skipSnippet value on the operation overrides the intent flag. With no operation loaded the
     * answer is false.
     */
    protected boolean isSkippingSnippet() {
        if (this.operation != null) {
            return this.operation.skipSnippet != null ? this.operation.skipSnippet : this.skippingSnippet;
        } else {
            return false;
        }
    }

    boolean isCheckingCertificate() {
        return this.checkCertificate;
    }

    /**
     * Certificates are fetched once and cached, and later calls run loaded at once. A failed fetch
     * closes the screen, and loaded does not run.
     */
    protected void loadCertificates(Runnable loaded) {
        if (this.certificates == null) {
            SdkLogger.info("OperationViewModel", "Certificates loading");
            CertificatesManager.listCertificates(this.user, new CertificatesNetworkCallback() {
                @Override
                public void success(Certificate[] response) {
                    OperationViewModel.this.certificates = response;
                    SdkLogger.info("OperationViewModel", "Certificates loaded");
                    loaded.run();
                }

                @Override
                public void error(NetworkError e) {
                    OperationViewModel.this.closeWithError(e);
                }
            });
        } else {
            SdkLogger.info("OperationViewModel", "Certificates has been loaded");
            loaded.run();
        }
    }

    protected boolean isShowingOperation() {
        return this.showingOperation;
    }

    @NonNull
    protected Set<Operation.Document> getSelectedDocuments() {
        if (this.selectedDocuments == null) {
            this.selectedDocuments = new HashSet<>();
        }

        return this.selectedDocuments;
    }

    @NonNull
    protected MutableLiveData<Integer> getSelectedDocumentsCounter() {
        if (this.selectedDocumentsCounter == null) {
            this.selectedDocumentsCounter = new MutableLiveData<>();
        }

        return this.selectedDocumentsCounter;
    }

    @NonNull
    protected List<Operation.Caption> getCaptionList() {
        if (this.captionList == null) {
            this.captionList = new ArrayList<>();
        }

        return this.captionList;
    }

    @NonNull
    protected List<Operation.Document> getDocumentsToSign() {
        if (this.documentsToSign == null) {
            this.documentsToSign = new ArrayList<>();
        }

        return this.documentsToSign;
    }

    protected Operation.Document getCurrentDocument() {
        return this.currentDocument;
    }

    String getText() {
        return this.text;
    }

    @NonNull
    protected HashMap<String, Integer> getTotalPageCounts() {
        if (this.totalPageCounts == null) {
            this.totalPageCounts = new HashMap<>();
        }

        return this.totalPageCounts;
    }

    /**
     * Requires currentDocument to be set. A missing entry is stored as 0, so 0 means the count is
     * not known yet.
     */
    protected int getTotalPageCountForCurrentDocument() {
        if (!this.getTotalPageCounts().containsKey(this.currentDocument.id)) {
            this.getTotalPageCounts().put(this.currentDocument.id, 0);
        }

        Integer count = this.getTotalPageCounts().get(this.currentDocument.id);
        return count == null ? 0 : count;
    }

    @NonNull
    protected HashMap<String, MutableLiveData<Integer>> getDownloadedPagesCount() {
        if (this.downloadedPagesCount == null) {
            this.downloadedPagesCount = new HashMap<>();
        }

        return this.downloadedPagesCount;
    }

    /**
     * Creates a counter starting at 0 the first time a document asks; currentDocument must be set.
     */
    @NonNull
    protected MutableLiveData<Integer> getDownloadedPagesCountForCurrentDocument() {
        if (!this.getDownloadedPagesCount().containsKey(this.currentDocument.id)) {
            this.getDownloadedPagesCount().put(this.currentDocument.id, new MutableLiveData<>(0));
        }

        return Objects.requireNonNull(this.getDownloadedPagesCount().get(this.currentDocument.id));
    }

    @NonNull
    protected Map<String, List<File>> getPdfPages() {
        if (this.pdfPages == null) {
            this.pdfPages = new HashMap<>();
        }

        return this.pdfPages;
    }

    /**
     * Returns the list held in the map, so adding a file to it records that file for the document.
     */
    @NonNull
    protected List<File> getPdfPagesForCurrentDocument() {
        if (!this.getPdfPages().containsKey(this.currentDocument.id)) {
            this.getPdfPages().put(this.currentDocument.id, new ArrayList<>());
        }

        return Objects.requireNonNull(this.getPdfPages().get(this.currentDocument.id));
    }

    protected File getFile() {
        return this.sharedFile;
    }

    MutableLiveData<Boolean> getSharedFileLiveData() {
        if (this.sharedFileLiveData == null) {
            this.sharedFileLiveData = new MutableLiveData<>();
        }

        return this.sharedFileLiveData;
    }

    /**
     * QR codes get no handling on this screen.
     */
    @Override
    protected void checkRecognizedQR(@NonNull QRCode qrcode) {
    }

    /**
     * The base class is checked first. An operation id takes precedence over document ids and
     * selects operation mode with its sign mode and flags; otherwise document mode reads the sign
     * params and the offline flag. Any parse failure, such as a missing or unknown name in
     * SignMode.valueOf, returns ERROR_GENERAL. With neither id present it returns
     * ERROR_BAD_ARGUMENTS.
     */
    @Override
    protected Error initialize(Intent intent) {
        Error error = super.initialize(intent);
        if (error.getType() != Error.ERROR_OK) {
            return error;
        } else {
            try {
                this.operationId = intent.getStringExtra("ckey_extra_operation_id");
                this.documentIds = intent.getStringArrayListExtra("ckey_extra_document_ids");
                if (this.operationId != null || this.documentIds != null) {
                    if (this.operationId != null) {
                        this.operationDocumentIds = intent.getStringArrayExtra("ckey_extra_operation_document_ids");
                        this.showingOperation = true;
                        this.signMode = OperationsManager.SignMode.valueOf(intent.getStringExtra("ckey_extra_sign_mode"));
                        this.selectionEnabled = intent.getBooleanExtra("ckey_extra_is_selection_enabled", false);
                        this.skippingSnippet = intent.getBooleanExtra("ckey_extra_is_skipping_snippet", false);
                        this.checkCertificate = intent.getBooleanExtra("ckey_extra_check_certificate", false);
                    } else {
                        this.showingOperation = false;
                        this.signParams = (OperationsManager.SignParams)intent.getSerializableExtra("ckey_extra_sign_params");
                        this.signingOffline = intent.getBooleanExtra("ckey_extra_is_signing_offline", false);
                    }

                    return new Error(Error.ERROR_OK);
                } else {
                    SdkLogger.error("OperationViewModel", "Suddenly, both operation id and document ids are null");
                    return new Error(Error.ERROR_BAD_ARGUMENTS);
                }
            } catch (Exception e) {
                SdkLogger.error("OperationViewModel", "Failed to parse given intent", e);
                return new Error(Error.ERROR_GENERAL);
            }
        }
    }

    @Override
    protected void resolveNextState() {
        SdkLogger.info("OperationViewModel", "Resolving state, current state: " + this.getStateValue());
        if (this.showingOperation) {
            if (this.operation == null) {
                this.loadOperation();
            } else {
                this.localView = this.operation.localView;
                // A single document opens directly in state 2 when the snippet is skipped and the
                // document is raw-allowed, cached, or local view is on. rawView is true only for
                // raw or local view, so a document that is only cached uses the preview path.
                if (this.operation.getDocuments().length == 1 && this.isSkippingSnippet() && (this.operation.getDocuments()[0].rawAllowed || this.localView || this.operation.getDocuments()[0].cached)) {
                    this.currentDocument = this.operation.getDocuments()[0];
                    this.rawView = this.operation.getDocuments()[0].rawAllowed || this.localView;
                    this.renderTasks = new ArrayList<>();
                    this.setState(2);
                } else {
                    this.setState(1);
                }
            }
        } else if (this.documentIds != null && this.documentsToSign == null) {
            this.setState(-2);
            this.documentsToSign = new ArrayList<>();
            PolicyManager.getParams(this.user, new PolicyNetworkCallback() {
                @Override
                public void success(Params params) {
                    OperationViewModel.this.localView = params.localView;
                    OperationViewModel.this.downloadDocuments();
                }

                @Override
                public void error(NetworkError e) {
                    OperationViewModel.this.closeWithError(e);
                }
            });
        }

    }

    @Override
    protected void onWorkInterrupted() {
        this.deleteTempFiles();
    }

    /**
     * Operations and offline signing report their result as an ApproveRequest; online document
     * signing does not.
     */
    @Override
    protected boolean isResultDeliveredAsApproveRequest() {
        return this.showingOperation || this.signingOffline;
    }

    /**
     * The counter is set with setValue, so selection changes must come from the main thread.
     * Selecting an already selected document leaves the count unchanged.
     */
    protected void selectDocument(Operation.Document document) {
        SdkLogger.info("OperationViewModel", "Selected document " + document.id);
        this.getSelectedDocuments().add(document);
        this.getSelectedDocumentsCounter().setValue(this.getSelectedDocuments().size());
    }

    protected void unselectDocument(Operation.Document document) {
        SdkLogger.info("OperationViewModel", "Unselected document " + document.id);
        this.getSelectedDocuments().remove(document);
        this.getSelectedDocumentsCounter().setValue(this.getSelectedDocuments().size());
    }

    /**
     * Files and counts are kept per document id, so reopening a document reuses pages already
     * fetched. Only the renderer and the task list are reset before state 3 is set.
     */
    protected void openDocument(@NonNull Operation.Document document, boolean raw) {
        SdkLogger.info("OperationViewModel", "Opened document with id " + document.id + ", raw mode: " + raw);
        this.currentDocument = document;
        this.rawView = raw;
        this.pdfRenderer = null;
        this.renderTasks = new ArrayList<>();
        this.setState(3);
    }

    protected void confirmOperation() {
        this.confirmed = true;
        this.process();
    }

    /**
     * confirmed is cleared before the dialog so that a retry through retryAction also declines.
     * Choosing "No" leaves the screen unchanged.
     */
    protected void declineOperation() {
        this.confirmed = false;
        this.setMessage((new MessageDialogBuilder()).withText(R.string.ckey_dialog_question_decline_docs).withPositiveButton(this.getString(R.string.ckey_action_yes), () -> {
            this.confirmed = false;
            this.process();
        }).withNegativeButton(this.getString(R.string.ckey_action_no), () -> {
        }));
    }

    /**
     * checkKey gates the flow. KeysSourceCallback then chooses between a PIN request and immediate
     * approval with the local generic source.
     */
    protected void process() {
        if (this.checkKey()) {
            KeysManagerNonQual.getKeysSourceIdentifier(this.user, this.operation.certificateId, new KeysSourceCallback(this));
        }

    }

    /**
     * Offline signing goes straight to signDocumentsOffline under state -2, with no keys source
     * lookup. Online signing looks up the source for signParams' certificate and continues in
     * SignKeysSourceCallback. Nothing happens when checkKey fails.
     */
    protected void signDocuments() {
        if (this.checkKey()) {
            if (this.signingOffline) {
                this.setState(-2);
                OperationsManagerNonQual.signDocumentsOffline(this.user, this.documentsToSign, this.signParams, new ApproveRequestNetworkCallback() {
                    @Override
                    public void success(OperationsManager.ApproveRequest request) {
                        OperationViewModel.this.finishWithSuccess(request);
                    }

                    @Override
                    public void error(OperationsManager.ApproveRequest request) {
                        OperationViewModel.this.finishWithError(request);
                    }

                    @Override
                    public void onTaskCreated(AsyncTask task) {
                        OperationViewModel.this.trackTask(task);
                    }
                });
            } else {
                KeysManagerNonQual.getKeysSourceIdentifier(this.user, this.signParams.getCertId(), new SignKeysSourceCallback(this));
            }
        }

    }

    /**
     * Temp files are deleted and state -1 is set before the results are handed over. Without a
     * CKey instance the result becomes Error(53), which finishWithError can only log.
     */
    protected void finishWithSuccess(@NonNull OperationsManager.SignResults[] results) {
        this.deleteTempFiles();
        this.setState(-1);
        CKey cKey = CKey.getInstance();
        if (cKey == null) {
            this.finishWithError(OperationsManager.ApproveRequest.builder().withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
            return;
        }

        cKey.core.results.finishSigned(results);
    }

    protected void finishWithSuccess(@NonNull OperationsManager.ApproveRequest results) {
        this.deleteTempFiles();
        this.setState(-1);
        CKey cKey = CKey.getInstance();
        if (cKey == null) {
            this.finishWithError(OperationsManager.ApproveRequest.builder().withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
            return;
        }

        cKey.core.results.finishApproved(results);
    }

    /**
     * Ends with a rejected result. The request carries either an Error or a NetworkError, and
     * whichever is set is logged when no CKey instance exists.
     */
    protected void finishWithError(@NonNull OperationsManager.ApproveRequest results) {
        this.deleteTempFiles();
        this.setState(-1);
        CKey cKey = CKey.getInstance();
        if (cKey == null) {
            SdkLogger.error("OperationViewModel", "No CKey instance to hand the result to: " + (results.error != null ? results.error : results.networkError));
            return;
        }

        cKey.core.results.finishRejected(results);
    }

    /**
     * Local view fetches the whole file and shows it by extension; otherwise the first page is
     * fetched through downloadPage.
     */
    public void downloadDocumentForView() {
        String extension;
        int extensionStartIndex;
        if (this.localView) {
            if (this.getCurrentDocument() == null) {
                SdkLogger.debug("OperationViewModel", "CurrentDocument is null");
                return;
            }

            SdkLogger.info("OperationViewModel", "Local document view started");
            String fileName = this.currentDocument.name;
            // Example: "Scan.Final.PDF" yields "pdf", while "notes" or "notes." has no extension,
            // and the method returns without changing state.
            extensionStartIndex = fileName.lastIndexOf(".");
            if (extensionStartIndex == -1 || extensionStartIndex + 1 >= fileName.length()) {
                return;
            }

            extension = fileName.substring(extensionStartIndex + 1).toLowerCase();
            SdkLogger.info("OperationViewModel", "Type document is " + extension);
            // The current state is saved and restored when the request ends, with state -2 shown
            // while it runs.
            int state = this.getStateValue();
            this.postState(-2);
            OperationsManager.getDocumentBinaryData(this.user, this.currentDocument.id, new GetDocumentBinaryDataCallback() {
                @Override
                public void success(File file) {
                    OperationViewModel.this.setState(state);
                    if (extension.equals("pdf")) {
                        OperationViewModel.this.viewMode = ViewMode.PDF;
                        OperationViewModel.this.renderPdf(file);
                    } else {
                        // The text is decoded with the platform default charset.
                        if (Arrays.asList(TEXT_EXTENSIONS).contains(extension)) {
                            OperationViewModel.this.text = new String(FileUtils.readBytes(file));
                            OperationViewModel.this.viewMode = ViewMode.TEXT;
                        } else {
                            if (!Arrays.asList(IMAGE_EXTENSIONS).contains(extension)) {
                                SdkLogger.info("OperationViewModel", "Type of document unsupported " + extension);
                                OperationViewModel.this.setState(6);
                                return;
                            }

                            OperationViewModel.this.viewMode = ViewMode.IMAGE;
                        }

                        // Text and image files take the one-page path: the file is stored as page
                        // 0, and both the total and the downloaded count become 1.
                        try {
                            OperationViewModel.this.getPdfPagesForCurrentDocument().add(file);
                            MutableLiveData<Integer> downloadedPagesCount = OperationViewModel.this.getDownloadedPagesCountForCurrentDocument();
                            OperationViewModel.this.getTotalPageCounts().put(OperationViewModel.this.currentDocument.id, 1);
                            downloadedPagesCount.postValue(1);
                        } catch (Exception e) {
                            SdkLogger.error("OperationViewModel", "Caught exception while opening PDF", e);
                            OperationViewModel.this.setState(6);
                        }
                    }
                }

                @Override
                public void error(NetworkError e) {
                    OperationViewModel.this.setState(state);
                    // Retry downloads the file again, and close ends the whole screen with the
                    // network error.
                    OperationViewModel.this.setMessage((new MessageDialogBuilder()).withText(R.string.ckey_dialog_error_downloading_document).withText(e.getMessage()).withPositiveButton(OperationViewModel.this.getString(R.string.ckey_action_retry), () -> {
                        SdkLogger.debug("OperationViewModel", "Dialog notify about downloading local document error set action is retry");
                        OperationViewModel.this.downloadDocumentForView();
                    }).withNegativeButton(OperationViewModel.this.getString(R.string.ckey_action_close), () -> {
                        SdkLogger.debug("OperationViewModel", "Dialog notify about downloading local document error set action is close");
                        OperationViewModel.this.closeWithError(e);
                    }));
                }
            });
        } else {
            this.downloadPage(0);
        }

    }

    /**
     * Fetches the next page for the current document. Raw view requests a single page after those
     * already fetched, and preview requests the whole file once. A failure on page 0 sets state 6,
     * and a failure on a later page shows the retry dialog.
     */
    protected void downloadPage(int pageIndex) {
        if (this.getCurrentDocument() == null) {
            SdkLogger.debug("OperationViewModel", "CurrentDocument is null");
        } else {
            MutableLiveData<Integer> downloadedCount = this.getDownloadedPagesCountForCurrentDocument();
            int downloadedPages;
            if (downloadedCount.getValue() == null) {
                downloadedPages = 0;
            } else {
                downloadedPages = downloadedCount.getValue();
            }

            SdkLogger.debug("OperationViewModel", "Currently downloaded " + downloadedPages + " pages");
            int totalPageCount = this.getTotalPageCountForCurrentDocument();
            // With a known total, an index at or past it stops here. Example: total 3 and
            // pageIndex 3 return, while total 0 (unknown) passes this check.
            if (totalPageCount != 0 && pageIndex >= totalPageCount) {
                SdkLogger.debug("OperationViewModel", "All pages have been downloaded");
            } else {
                List<File> pages = this.getPdfPagesForCurrentDocument();
                // In raw view, a page below pages.size() is already on disk. In preview, a
                // non-empty list means the whole file is there and only the renderer may need
                // reopening.
                if (!pages.isEmpty()) {
                    if (this.rawView && pageIndex < pages.size()) {
                        SdkLogger.debug("OperationViewModel", "Page with index " + pageIndex + " was already downloaded");
                        return;
                    }

                    if (!this.rawView) {
                        SdkLogger.debug("OperationViewModel", "Already downloaded entire file");
                        // A reopened document needs its renderer again: openDocument cleared it.
                        if (this.pdfRenderer == null) {
                            this.renderPdf(pages.get(0));
                        }
                        return;
                    }
                }

                SdkLogger.info("OperationViewModel", "Loading page with index " + pageIndex + " for " + (this.rawView ? "raw view" : "preview"));
                // downloadedPages is captured now, and on success the counter becomes that value
                // plus one. The file is appended to the list captured above even if the document
                // was closed in the meantime.
                PDFNetworkCallback callback = new PDFNetworkCallback() {
                    @Override
                    public void success(File file, int pageCount) {
                        pages.add(file);
                        if (OperationViewModel.this.currentDocument == null) {
                            SdkLogger.debug("OperationViewModel", "Current document is null");
                        } else {
                            if (OperationViewModel.this.rawView) {
                                SdkLogger.info("OperationViewModel", "Raw document contains " + pageCount + " pages");
                                downloadedCount.setValue(downloadedPages + 1);
                                OperationViewModel.this.getTotalPageCounts().put(OperationViewModel.this.currentDocument.id, pageCount);
                            } else {
                                OperationViewModel.this.renderPdf(file);
                            }

                        }
                    }

                    @Override
                    public void error(NetworkError e) {
                        SdkLogger.error("OperationViewModel", "Failed download PDF with " + e.getMessage());
                        if (pageIndex == 0) {
                            OperationViewModel.this.setState(6);
                        } else {
                            OperationViewModel.this.showPageError(e.getMessage(), pageIndex);
                        }

                    }

                    @Override
                    public void onTaskCreated(AsyncTask task) {
                        OperationViewModel.this.trackTask(task);
                        OperationViewModel.this.renderTasks.add(task);
                    }
                };
                // Raw view passes downloadedPages and 1. Example: with 2 raw pages fetched it
                // passes 2 and 1, and success sets the counter to 3 and stores the server's page
                // count as the total.
                if (this.rawView) {
                    OperationsManagerNonQual.getDocumentRawPDF(this.user, this.currentDocument.id, downloadedPages, 1, callback);
                } else {
                    OperationsManagerNonQual.getDocumentPreview(this.user, this.currentDocument.id, callback);
                }

            }
        }
    }

    /**
     * Produces a bitmap of the page at about twice maxWidth and hands it to the listener. Raw
     * non-local view opens a fresh renderer on that page's one-page file and closes it in finally.
     * Other views use the shared pdfRenderer at the given index and leave it open. Image mode
     * decodes the file itself and uses no renderer.
     */
    protected void renderPage(int index, float maxWidth, OperationViewModel.PageRenderingListener pageRenderingListener) {
        SdkLogger.debug("OperationViewModel", "Rendering page with index " + index + " to fit width of " + maxWidth + "px");
        PdfRenderer renderer;
        int pageToRenderIndex;

        try {
            if (this.rawView && !this.localView) {
                File file = this.getPdfPagesForCurrentDocument().get(index);
                SdkLogger.debug("OperationViewModel", "Trying to render first (and only) page from " + file.getAbsolutePath());
                renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                pageToRenderIndex = 0;
            } else {
                SdkLogger.debug("OperationViewModel", "Trying to render page " + index + " from the only file");
                renderer = this.pdfRenderer;
                pageToRenderIndex = index;
            }
        } catch (Exception e) {
            SdkLogger.error("OperationViewModel", "Caught exception while opening PDF", e);
            this.showPageError(this.getString(R.string.ckey_error_opening_pdf), index);
            return;
        }

        PdfRenderer.Page page = null;

        try {
            int width;
            int height;
            // Only the bounds are decoded here, which gives the size without loading pixels.
            if (this.viewMode == ViewMode.IMAGE) {
                File file = this.getPdfPagesForCurrentDocument().get(index);
                BitmapFactory.Options optionsToGetSize = new BitmapFactory.Options();
                optionsToGetSize.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), optionsToGetSize);
                width = optionsToGetSize.outWidth;
                height = optionsToGetSize.outHeight;
            } else {
                page = renderer.openPage(pageToRenderIndex);
                width = page.getWidth();
                height = page.getHeight();
            }

            SdkLogger.debug("OperationViewModel", "page size: " + width + 'x' + height);

            Bitmap renderedPage = null;
            // Example: maxWidth 540 gives pixelWidth 1080. A 612x792 page gives destHeight
            // (int)(1080 / 612 * 792) = 1397, and 1080 * 1397 * 4 = 6,035,040 bytes is under the
            // limit, so it renders on the first pass.
            float pixelWidth = maxWidth * 2.0F;
            // Halve the target width until the bitmap fits the size limit and can be allocated
            do {
                float destHeight = (int)(pixelWidth / width * height);
                SdkLogger.debug("OperationViewModel", "Calculated page size: " + pixelWidth + 'x' + destHeight);
                // The limit is in bytes at 4 bytes per ARGB_8888 pixel. An attempt that is too
                // large, or that runs out of memory, halves pixelWidth and tries again.
                if (pixelWidth * destHeight * 4.0F > 1.048576E8F) {
                    SdkLogger.debug("OperationViewModel", "Size larger than MAX_BITMAP_SIZE = 104857600");
                } else if (page == null) {
                    try {
                        // Example: a 4000-pixel-wide image with pixelWidth 1080 gets inSampleSize
                        // (int)(4000 / 1080) = 3.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        // Every inSampleSize-th pixel is decoded, so the bitmap is about pixelWidth wide.
                        options.inSampleSize = Math.max(1, (int)(width / pixelWidth));
                        renderedPage = BitmapFactory.decodeFile(this.getPdfPagesForCurrentDocument().get(index).getAbsolutePath(), options);
                        break;
                    } catch (OutOfMemoryError e) {
                        SdkLogger.error("OperationViewModel", "Very large renderedPage", e);
                    }
                } else {
                    try {
                        renderedPage = Bitmap.createBitmap((int)pixelWidth, (int)destHeight, Bitmap.Config.ARGB_8888);
                        page.render(renderedPage, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        break;
                    } catch (OutOfMemoryError e) {
                        SdkLogger.error("OperationViewModel", "Very large renderedPage", e);
                    }
                }

                pixelWidth /= 2.0F;
            } while (pixelWidth > 0.0F);

            // If no attempt succeeded, renderedPage is still null and the listener receives null.
            if (page != null) {
                page.close();
            }

            pageRenderingListener.onPageRendered(renderedPage);
        } catch (Exception e) {
            SdkLogger.error("OperationViewModel", "Caught exception while rendering PDF", e);
            this.showPageError(this.getString(R.string.ckey_error_rendering_pdf), index);
        } finally {
            try {
                // Only the per-page renderer is closed here; the shared one stays open for later
                // pages.
                if (this.rawView && !this.localView) {
                    renderer.close();
                }
            } catch (Exception e) {
                SdkLogger.error("OperationViewModel", "Caught exception trying to close renderer", e);
            }

        }

    }

    /**
     * Cancels pending page downloads. For cached raw documents it also drops the files and
     * counters of every document, so reopening fetches them again. Any exception is logged and the
     * state is left as it was.
     */
    protected void closeDocument() {
        try {
            // The shared renderer is closed, but the field keeps the object until openDocument
            // clears it.
            if (this.pdfRenderer != null) {
                this.pdfRenderer.close();
            }

            for (AsyncTask task : this.renderTasks) {
                task.cancel();
            }

            if (this.currentDocument.rawAllowed && this.currentDocument.cached) {
                this.deleteTempFiles();
                this.getDownloadedPagesCount().clear();
                this.getPdfPages().clear();
            }

            this.currentDocument = null;
            this.renderTasks = null;
            SdkLogger.debug("OperationViewModel", "current document set to null");
            this.setState(4);
        } catch (Exception e) {
            SdkLogger.error("OperationViewModel", "Failed to close document", e);
        }

    }

    /**
     * Copies the document into a cache subfolder under its own name. State -2 is shown during the
     * download, and the earlier state is restored on every outcome. The copy is published through
     * sharedFile and sharedFileLiveData.
     */
    public void downloadDocForSharing() {
        int state = this.getStateValue();
        this.setState(-2);
        final String fileName = this.currentDocument.name;
        OperationsManager.getDocumentBinaryData(this.user, this.currentDocument.id, new GetDocumentBinaryDataCallback() {
            @Override
            public void success(final File file) {
                (new Thread(() -> {
                    File cacheDir = new File(OperationViewModel.this.getApplication().getCacheDir(), "ckey_downloaded_docs");
                    if (!cacheDir.exists()) {
                        boolean res = cacheDir.mkdir();
                        if (!res) {
                            SdkLogger.error("OperationViewModel", "Cannot create documents directory");
                            OperationViewModel.this.postState(state);
                            OperationViewModel.this.postMessage((new MessageDialogBuilder()).withText(R.string.ckey_dialog_error_downloading_document).withPositiveButton(OperationViewModel.this.getString(R.string.ckey_action_close), () -> {
                            }));
                            return;
                        }
                    }

                    File sharedCopy = new File(cacheDir, fileName);
                    // A name that resolves outside cacheDir, such as "../a.pdf", fails this check
                    // and is reported like a write failure.
                    boolean res = isInsideDirectory(cacheDir, sharedCopy) && FileUtils.writeBytes(sharedCopy, FileUtils.readBytes(file));
                    if (!res) {
                        SdkLogger.error("OperationViewModel", "Cannot create file");
                        OperationViewModel.this.postState(state);
                        OperationViewModel.this.postMessage((new MessageDialogBuilder()).withText(R.string.ckey_dialog_error_downloading_document).withPositiveButton(OperationViewModel.this.getString(R.string.ckey_action_close), () -> {
                        }));
                    } else {
                        OperationViewModel.this.sharedFile = sharedCopy;
                        OperationViewModel.this.sharedFileLiveData.postValue(true);
                        OperationViewModel.this.postState(state);
                    }
                })).start();
            }

            @Override
            public void error(NetworkError e) {
                OperationViewModel.this.setState(state);
                OperationViewModel.this.setMessage((new MessageDialogBuilder()).withText(R.string.ckey_dialog_error_downloading_document).withPositiveButton(OperationViewModel.this.getString(R.string.ckey_action_close), () -> {
                }));
            }
        });
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling sharing the prefix does not
     * count. With dir /c/docs, /c/docs/a.pdf is inside but /c/docs2/a.pdf is not. A path that
     * cannot be resolved counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            SdkLogger.error("OperationViewModel", "Cannot resolve file path", e);
            return false;
        }
    }

    /**
     * A certificate counts as a problem unless a Crt certificate with that id exists, is active,
     * and the current time in seconds lies within startTime..endTime inclusive. Time comes from
     * the CKey core when there is an instance, else from the device clock. Example: startTime
     * 1000, endTime 2000 and now 2500 give true. certificates must already be loaded, for example
     * by loadCertificates.
     */
    public boolean isProblemCertificate(@NonNull String certId) {
        Optional<Certificate> optional = Arrays.stream(this.certificates).filter((c) -> {
            return Objects.equals(c.id, certId) && c.type == Certificate.Type.Crt;
        }).findFirst();
        if (optional.isPresent()) {
            long nowSeconds = System.currentTimeMillis() / 1000L;
            if (CKey.getInstance() != null) {
                nowSeconds = CKey.getInstance().core.getTime() / 1000L;
            }

            boolean expired = nowSeconds > optional.get().endTime || nowSeconds < optional.get().startTime;
            return optional.get().state != Certificate.State.active || expired;
        } else {
            return true;
        }
    }

    /**
     * Returns false when any stored key for the certificate matches the user's key type: cryptokey
     * users need a key with cryptoKey set, and other users a key without it. With no matching key,
     * or no key for that certificate at all, it returns true.
     */
    public boolean isUnsupportKeyType(@NonNull String certificateId) {
        for (KeyInfo keyInfo : CKey.getInstance().core.storage.listKeys(this.user.userId)) {
            if (Objects.equals(keyInfo.certificateId, certificateId)) {
                if (this.user.getAuthKeyType() == AuthKeyType.cryptokey && keyInfo.cryptoKey != null) {
                    return false;
                }

                if (this.user.getAuthKeyType() != AuthKeyType.cryptokey && keyInfo.cryptoKey == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Only state -25 is handled here. The key for the operation's certificate, or for the
     * sign-params certificate, is looked up and its PIN protection resolved. A missing key closes
     * the screen with ERROR_KEY_PAIR_DOES_NOT_EXIST. Other states defer to the base class.
     */
    @Override
    protected boolean canAccessKeyForPasswordDecryption() {
        SdkLogger.info("OperationViewModel", "canAccessKeyForPasswordDecryption() getStateValue = " + this.getStateValue());
        if (this.getStateValue() == -25) {
            String certificateId = this.showingOperation ? this.operation.certificateId : this.signParams.getCertId();
            KeyInfo keyInfo = this.findKeyInfo(certificateId);
            if (keyInfo == null) {
                this.closeWithError(new Error(Error.ERROR_KEY_PAIR_DOES_NOT_EXIST));
                return false;
            } else {
                return this.resolvePinProtection(keyInfo);
            }
        } else {
            return super.canAccessKeyForPasswordDecryption();
        }
    }

    /**
     * A password keys source runs the approval or signing right away, with the PIN as the
     * password. Any other source gets the PIN stored in a KeysSourceRutokenNFC, and the state
     * moves to -30 or -26.
     */
    @Override
    protected void provideKeysPin(String pin) {
        if (super.keysSourceIdentifier.equals(KeysSourceIdentifier.password)) {
            this.setState(-2);
            super.keysSource = new KeysSourcePassword(pin);
            if (this.isShowingOperation()) {
                // Same approve-or-decline split as in KeysSourceCallback. Key errors finish at
                // once, and network errors offer a retry.
                ArrayList<Operation.Document> selectedDocuments = new ArrayList<>(this.selectedDocuments);
                CKey cKey = CKey.getInstance();
                if (cKey == null) {
                    this.finishWithError((new OperationsManager.ApproveRequest.Builder()).withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
                    return;
                }

                OperationsManagerNonQual.approveOperation(cKey.core, this.user, this.operation, this.confirmed ? selectedDocuments : null, this.confirmed ? null : selectedDocuments, this.signMode, super.keysSource, new ApproveRequestNetworkCallback() {
                    @Override
                    public void success(OperationsManager.ApproveRequest request) {
                        OperationViewModel.this.finishWithSuccess(request);
                    }

                    @Override
                    public void error(OperationsManager.ApproveRequest request) {
                        if (request.error != null) {
                            OperationViewModel.this.finishWithError(request);
                        } else {
                            OperationViewModel.this.showDownloadError(request.networkError.getMessage());
                        }

                    }

                    @Override
                    public void onTaskCreated(AsyncTask task) {
                        OperationViewModel.this.trackTask(task);
                    }
                });
            } else {
                // Signing errors close the screen, and network errors offer a retry.
                OperationsManagerNonQual.signDocuments(this.user, this.documentsToSign, this.signParams, super.keysSource, new SignResultNetworkCallback() {
                    @Override
                    public void success(OperationsManager.SignResults[] results) {
                        OperationViewModel.this.finishWithSuccess(results);
                    }

                    @Override
                    public void error(Error error) {
                        OperationViewModel.this.closeWithError(error);
                    }

                    @Override
                    public void error(NetworkError error) {
                        OperationViewModel.this.showDownloadError(error.getMessage());
                    }

                    @Override
                    public void onTaskCreated(AsyncTask task) {
                        OperationViewModel.this.trackTask(task);
                    }
                });
            }
        } else {
            super.keysSource = new KeysSourceRutokenNFC(pin);
            // The |= keeps fingerprintChanged set once it is true. State -30 is chosen only when
            // the flag is set and fingerprints are enabled; otherwise the state is -26.
            if (this.fingerprintChanged |= !this.isFingerprintForPin()) {
                if (KeyRequestSender.getInstance().isFingerprintEnabled()) {
                    this.setState(-30);
                } else {
                    this.setState(-26);
                }
            } else {
                this.setState(-26);
            }
        }

    }

    /**
     * Runs the approval or signing with the card keys source. On success the card key is rebound
     * first if fingerprintChanged is set. Key errors go to handleKeyError, which may ask for the
     * PIN again, and network errors show the retry dialog.
     */
    @Override
    protected void actionAfterDetectedTag() {
        SdkLogger.info("OperationViewModel", "Action after detected tag");
        if (this.isShowingOperation()) {
            ArrayList<Operation.Document> selectedDocuments = new ArrayList<>(this.selectedDocuments);
            CKey cKey = CKey.getInstance();
            if (cKey == null) {
                this.finishWithError((new OperationsManager.ApproveRequest.Builder()).withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
                return;
            }

            OperationsManagerNonQual.approveOperation(cKey.core, this.user, this.operation, this.confirmed ? selectedDocuments : null, this.confirmed ? null : selectedDocuments, this.signMode, super.keysSource, new ApproveRequestNetworkCallback() {
                @Override
                public void success(OperationsManager.ApproveRequest request) {
                    if (OperationViewModel.this.fingerprintChanged) {
                        SdkLogger.info("OperationViewModel", "New fingerprint was required");
                        OperationViewModel.this.bindCardKey(OperationViewModel.this.operation.certificateId);
                    }

                    OperationViewModel.this.finishWithSuccess(request);
                }

                @Override
                public void error(OperationsManager.ApproveRequest request) {
                    if (request.error != null) {
                        OperationViewModel.this.handleKeyError(request.error, OperationViewModel.this.operation.certificateId);
                    } else {
                        OperationViewModel.this.showDownloadError(request.networkError.getMessage());
                    }

                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    OperationViewModel.this.trackTask(task);
                }
            });
        } else {
            OperationsManagerNonQual.signDocuments(this.user, this.documentsToSign, this.signParams, super.keysSource, new SignResultNetworkCallback() {
                @Override
                public void success(OperationsManager.SignResults[] results) {
                    if (OperationViewModel.this.fingerprintChanged) {
                        SdkLogger.info("OperationViewModel", "New fingerprint is required");
                        OperationViewModel.this.bindCardKey(OperationViewModel.this.signParams.getCertId());
                    }

                    OperationViewModel.this.finishWithSuccess(results);
                }

                @Override
                public void error(Error error) {
                    OperationViewModel.this.handleKeyError(error, OperationViewModel.this.signParams.getCertId());
                }

                @Override
                public void error(NetworkError error) {
                    OperationViewModel.this.showDownloadError(error.getMessage());
                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    OperationViewModel.this.trackTask(task);
                }
            });
        }

    }

    @Override
    boolean supportsPinCheck() {
        return true;
    }

    /**
     * True only when fingerprints are enabled and a public key is stored for the serial of the key
     * behind the current certificate. With no CKey instance it also finishes with an error before
     * returning false.
     */
    @Override
    protected boolean isFingerprintForPin() {
        CKey cKey = CKey.getInstance();
        if (cKey == null) {
            this.finishWithError(OperationsManager.ApproveRequest.builder().withError(new Error(Error.ERROR_NOT_INITIALIZATED)));
            return false;
        } else {
            StorageManager storageManager = cKey.core.storage;
            KeyInfo ci = this.isShowingOperation() ? this.findKeyInfo(this.operation.certificateId) : this.findKeyInfo(this.signParams.getCertId());
            if (ci != null) {
                return KeyRequestSender.getInstance().isFingerprintEnabled() && storageManager.findPublicKey(this.getSerialNumber(ci.keyId)) != null;
            } else {
                SdkLogger.fail("OperationViewModel", "Key pair does not exist");
                return false;
            }
        }
    }

    /**
     * Receives the rendered page, or null when every size attempt failed.
     */
    protected interface PageRenderingListener {
        void onPageRendered(@Nullable Bitmap bitmap);
    }

    /**
     * Set only by downloadDocumentForView in local view, from the file extension; it stays OLD
     * until then.
     */
    enum ViewMode {
        OLD,
        PDF,
        TEXT,
        IMAGE
    }

}
