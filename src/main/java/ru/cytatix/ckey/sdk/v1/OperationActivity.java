/*
 * Shows the SDK's screen and drives it from a view model, which is created for the intent's action
 * or taken back after a configuration change. The view model's state, message, shared-file and
 * page-counter LiveData are observed with observeForever, and the same observer objects are
 * removed in onDestroy. Each new state clears the screen and rebuilds only the views that state
 * needs: the document list, an open document's pages, PIN entry, card wait or fingerprint
 * confirmation. While the screen is resumed, NFC foreground dispatch sends tag intents back to
 * this instance. Leaving the screen before state -1 reports ERROR_ACTIVITY_WAS_CLOSED.
 */
package ru.cytatix.ckey.sdk.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.List;

import ru.cytatix.ckey.sdk.v1.utils.Error;

/**
 * The SDK's screen. It runs the view model of its intent: an operation to approve or decline, a
 * list of documents to sign, or a certificate action of the coordinator, and shows each state.
 */
public class OperationActivity extends Activity {
    /**
     * Outlives the activity through onRetainNonConfigurationInstance, so each new activity must
     * register its observers again.
     */
    private KeyAwareViewModel viewModel;
    /**
     * The same object as viewModel when that is an OperationViewModel, and null for certificate
     * actions.
     */
    private OperationViewModel operationModel;
    private TextView status;
    private LinearLayout documents;
    private LinearLayout pages;
    private EditText pin;
    private Button primary;
    private Button secondary;
    private Button share;
    private TextView documentText;
    /**
     * The counter of the document whose pages are on screen; showDocument compares it by identity
     * to tell a new document from a redisplay.
     */
    private LiveData<Integer> pageCounter;
    /**
     * The number of pages handed to renderPage so far, which is also the index the next-page
     * button requests.
     */
    private int shownPages;
    /** Counts the states shown: a certificate check speaks only to the list that asked for it. */
    private int shownStates;

    /**
     * Kept as fields because each method reference makes a new object, and removeObserver needs
     * the exact instance that was added.
     */
    private final Observer<Integer> stateObserver = this::showState;
    private final Observer<MessageDialogBuilder> messageObserver = this::showMessage;
    private final Observer<Integer> pageObserver = this::showPages;
    private final Observer<Object> sharedFileObserver = ready -> shareFile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ckey_activity_operation);
        status = findViewById(R.id.ckey_status);
        documents = findViewById(R.id.ckey_documents);
        pages = findViewById(R.id.ckey_pages);
        pin = findViewById(R.id.ckey_pin);
        primary = findViewById(R.id.ckey_button_primary);
        secondary = findViewById(R.id.ckey_button_secondary);
        share = findViewById(R.id.ckey_button_share);
        documentText = findViewById(R.id.ckey_document_text);

        CKey cKey = CKey.getInstance();
        if (cKey == null) {
            // viewModel stays null here, so onDestroy returns before touching observers.
            finish();
            return;
        }
        cKey.core.coordinator.attach(this);
        // Non-null only when the activity is recreated after a configuration change and gets back
        // the retained view model.
        boolean created = getLastNonConfigurationInstance() == null;
        viewModel = created ? createViewModel() : (KeyAwareViewModel) getLastNonConfigurationInstance();
        if (viewModel instanceof OperationViewModel) {
            operationModel = (OperationViewModel) viewModel;
            operationModel.getSharedFileLiveData().observeForever(sharedFileObserver);
        }
        viewModel.getState().observeForever(stateObserver);
        viewModel.getMessage().observeForever(messageObserver);
        // Only a fresh view model is initialized; a retained one keeps its state, and LiveData
        // delivers the current value to the new observers.
        if (created) {
            Error error = viewModel.initialize(getIntent());
            if (error.getType() != Error.ERROR_OK) {
                // An invalid intent ends here, so resolveNextState never runs.
                viewModel.closeWithError(error);
                return;
            }
            viewModel.resolveNextState();
        }
    }

    private KeyAwareViewModel createViewModel() {
        String action = getIntent().getStringExtra(BaseCoordinator.EXTRA_ACTION);
        // Only these two actions use CertificateActionViewModel; any other action, or none, gives
        // OperationViewModel.
        if (BaseCoordinator.Action.SignCertificateRequest.name().equals(action) || BaseCoordinator.Action.InstallCertificate.name().equals(action)) {
            return new CertificateActionViewModel(getApplication());
        }
        return new OperationViewModel(getApplication());
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return viewModel;
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // SINGLE_TOP sends the tag intent to this instance through onNewIntent instead of
            // starting a new activity, and FLAG_MUTABLE lets the system add the tag extras.
            Intent tag = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Null filters and tech lists route every tag to this screen while it is in the
            // foreground.
            adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, tag, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // Foreground dispatch is allowed only while the activity is resumed, so it is turned
            // off on every pause.
            adapter.disableForegroundDispatch(this);
        }
    }

    /**
     * An NFC card held to the device while the screen waits for it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        // Tags that arrive in any other state are ignored; -26 is the state in which showState
        // asks the user to hold the card.
        if (tagId != null && viewModel.getStateValue() == -26) {
            viewModel.onTagDetected(tagId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewModel == null) {
            return;
        }
        // Observers are removed on every destroy, rotation included, because the retained view
        // model would otherwise keep this activity referenced.
        viewModel.getState().removeObserver(stateObserver);
        viewModel.getMessage().removeObserver(messageObserver);
        if (pageCounter != null) {
            pageCounter.removeObserver(pageObserver);
        }
        if (operationModel != null) {
            operationModel.getSharedFileLiveData().removeObserver(sharedFileObserver);
        }
        // Closed by the user before the work ended.
        if (isFinishing() && viewModel.getStateValue() != -1) {
            // isFinishing is false during a configuration change, so a rotation does not end the
            // work.
            viewModel.closeWithError(new Error(Error.ERROR_ACTIVITY_WAS_CLOSED));
        }
    }

    private void showState(int state) {
        // Raising the counter makes any certificate callback still pending from an earlier
        // showDocuments drop its note.
        shownStates++;
        // The pages container is not cleared here, so pages already shown survive states such as
        // -2 and -3.
        status.setText(null);
        documents.removeAllViews();
        pin.setVisibility(View.GONE);
        primary.setVisibility(View.GONE);
        secondary.setVisibility(View.GONE);
        share.setVisibility(View.GONE);
        documentText.setVisibility(View.GONE);
        switch (state) {
            case -1:
                finish();
                break;
            case -2:
                status.setText(R.string.ckey_label_busy);
                break;
            case -3:
                // Back from a message: to the open document, else to the list.
                if (operationModel != null && operationModel.getCurrentDocument() != null) {
                    showDocument();
                } else if (operationModel != null && (operationModel.operation != null || operationModel.documentsToSign != null)) {
                    showDocuments();
                }
                break;
            case 1:
            case 4:
                // State 1 comes from loading and state 4 from closeDocument; both go back to the
                // list.
                showDocuments();
                break;
            case 2:
            case 3:
                // State 2 is a single document opened straight away, and state 3 is a document
                // opened from the list.
                showDocument();
                break;
            case 6:
                status.setText(R.string.ckey_label_document_unavailable);
                // State 6 means the document cannot be shown, so closing it is the only choice
                // offered.
                button(secondary, getString(R.string.ckey_action_close), v -> operationModel.closeDocument());
                break;
            case -25:
                // This check can close the flow itself and return false, in which case nothing is
                // shown.
                if (viewModel.canAccessKeyForPasswordDecryption()) {
                    status.setText(R.string.ckey_label_enter_pin);
                    pin.setText(null);
                    pin.setVisibility(View.VISIBLE);
                    // The PIN is read when OK is pressed, not when the state is shown.
                    button(primary, getString(R.string.ckey_action_ok), v -> viewModel.submitPin(pin.getText().toString()));
                }
                break;
            case -26:
                status.setText(R.string.ckey_label_hold_card);
                break;
            case -30:
                status.setText(R.string.ckey_label_fingerprint);
                button(primary, getString(R.string.ckey_action_ok), v -> viewModel.confirmFingerprint());
                break;
            default:
                break;
        }
    }

    /**
     * The operation's caption and documents, each to open and, where allowed, to tick.
     */
    private void showDocuments() {
        // Example: captions ("Sum", "10") and ("To", "A") give the status text "Sum: 10\nTo: A"
        // after trim.
        OperationViewModel model = operationModel;
        boolean operation = model.isShowingOperation();
        StringBuilder caption = new StringBuilder();
        for (Operation.Caption c : model.getCaptionList()) {
            caption.append(c.label).append(": ").append(c.value).append('\n');
        }
        status.setText(caption.toString().trim());
        // Dropping the counter means reopening the same document counts as new in showDocument, so
        // its pages are fetched and drawn again.
        pages.removeAllViews();
        if (pageCounter != null) {
            pageCounter.removeObserver(pageObserver);
            pageCounter = null;
        }
        // An operation lists the server's document array, already in the requested order; a
        // signing flow lists documentsToSign.
        List<Operation.Document> list = operation ? java.util.Arrays.asList(model.getOperation().getDocuments()) : model.getDocumentsToSign();
        for (Operation.Document document : list) {
            if (operation && model.isSelectionEnabled()) {
                CheckBox box = new CheckBox(this);
                // The tick comes from the selected set, which matches documents by id.
                box.setChecked(model.getSelectedDocuments().contains(document));
                // The listener is set after setChecked, so the initial tick does not call
                // selectDocument.
                box.setOnCheckedChangeListener((v, checked) -> {
                    if (checked) {
                        model.selectDocument(document);
                    } else {
                        model.unselectDocument(document);
                    }
                });
                documents.addView(box);
            }
            Button open = new Button(this);
            open.setText(document.name);
            // A document without preview opens in raw mode.
            open.setOnClickListener(v -> model.openDocument(document, !document.previewAllowed));
            documents.addView(open);
        }
        if (operation) {
            button(primary, getString(R.string.ckey_action_confirm), v -> model.confirmOperation());
            button(secondary, getString(R.string.ckey_action_decline), v -> model.declineOperation());
        } else {
            button(primary, getString(R.string.ckey_action_sign), v -> model.signDocuments());
        }
        if (model.isCheckingCertificate()) {
            String certificateId = operation ? model.getOperation().certificateId : model.signParams.getCertId();
            // Example: if state -2 arrives before the certificates load, shownStates no longer
            // equals shown, and the warning is not added to the new screen.
            int shown = shownStates;
            model.loadCertificates(() -> {
                if (shown == shownStates && (model.isProblemCertificate(certificateId) || model.isUnsupportKeyType(certificateId))) {
                    status.append("\n" + getString(R.string.ckey_label_certificate_problem));
                }
            });
        }
    }

    /**
     * The open document, page by page as they arrive.
     */
    private void showDocument() {
        OperationViewModel model = operationModel;
        status.setText(model.getCurrentDocument().name);
        button(secondary, getString(R.string.ckey_action_close), v -> model.closeDocument());
        button(share, getString(R.string.ckey_action_share), v -> model.downloadDocForSharing());
        // Requests the first page not yet shown.
        button(primary, getString(R.string.ckey_action_next_page), v -> model.downloadPage(shownPages));
        LiveData<Integer> counter = model.getDownloadedPagesCountForCurrentDocument();
        // Counters are kept per document id, so a redisplay after a dialog finds the same counter
        // and keeps its pages, while a different document resets the view.
        if (counter != pageCounter) {
            if (pageCounter != null) {
                pageCounter.removeObserver(pageObserver);
            }
            pages.removeAllViews();
            shownPages = 0;
            pageCounter = counter;
            model.downloadDocumentForView();
            // observeForever delivers the counter's current value at once, so pages already
            // fetched are drawn again from index 0.
            counter.observeForever(pageObserver);
        }
    }

    private void showPages(Integer count) {
        OperationViewModel model = operationModel;
        // Updates that arrive after the document was closed are ignored.
        if (count == null || model.getCurrentDocument() == null) {
            return;
        }
        if (model.getViewMode() == OperationViewModel.ViewMode.TEXT) {
            documentText.setText(model.getText());
            documentText.setVisibility(View.VISIBLE);
            // Text is shown whole, so the count is marked as shown and no image pages are drawn.
            shownPages = count;
            return;
        }
        // Half the screen width, which renderPage doubles; a 1080 px wide screen gives 540 here
        // and a 1080 px target there.
        float width = getResources().getDisplayMetrics().widthPixels / 2f;
        // Only pages not yet shown are drawn; with shownPages 2 and count 3, only index 2 is
        // rendered.
        for (; shownPages < count; shownPages++) {
            model.renderPage(shownPages, width, bitmap -> {
                ImageView page = new ImageView(this);
                page.setImageBitmap(bitmap);
                pages.addView(page);
            });
        }
    }

    private void shareFile() {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, SharedFileProvider.uriFor(operationModel.getFile()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.ckey_action_share)));
    }

    private void showMessage(MessageDialogBuilder message) {
        if (message == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Object part : message.texts) {
            // Integer parts are string resource ids; other parts are appended as text, one per
            // line.
            text.append(part instanceof Integer ? getString((Integer) part) : part).append('\n');
        }
        // The dialog cannot be cancelled, so it closes only through a button, and each button runs
        // its action.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(text.toString().trim()).setCancelable(false);
        // A button appears only when its text was set on the builder.
        if (message.positiveText != null) {
            dialog.setPositiveButton(message.positiveText, (d, w) -> message.positiveAction.run());
        }
        if (message.negativeText != null) {
            dialog.setNegativeButton(message.negativeText, (d, w) -> message.negativeAction.run());
        }
        dialog.show();
    }

    /**
     * Sets the text and click action and makes the button visible, undoing the hiding done at the
     * start of showState.
     */
    private static void button(Button button, String text, View.OnClickListener action) {
        button.setText(text);
        button.setOnClickListener(action);
        button.setVisibility(View.VISIBLE);
    }
}
