/*
 * Turns a JSON object into an operation with its id, certificate id, flags, optional caption and
 * selection mode, and its documents in array order. Required keys are read with getString and
 * getJSONArray; optional ones fall back to null or false. Documents compare by id alone, so sets
 * and contains checks treat two documents with the same id as one. OperationDescription keeps the
 * raw caption and splits it into label and value pairs when asked.
 */
package ru.cytatix.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An operation waiting on the server for the user's decision, with its documents.
 */
public class Operation {
    /**
     * fromJson maps selectionMode through valueOf, so the JSON text must match one of these names
     * exactly, case included.
     */
    public enum PackageOperationConfirmationMode {
        None,
        ForcePartialPackageOperation,
        ForceEntirePacketOperation
    }

    public String id;
    public Document[] documents;
    public String certificateId;
    public boolean localView;
    /**
     * Null when the JSON has no skipSnippet key, which keeps "absent" apart from false.
     */
    @Nullable
    public Boolean skipSnippet;
    private OperationDescription description;
    private PackageOperationConfirmationMode documentSelectionMode;

    public Document[] getDocuments() {
        return documents;
    }

    @Nullable
    public OperationDescription getDescription() {
        return description;
    }

    @Nullable
    public PackageOperationConfirmationMode getDocumentSelectionMode() {
        return documentSelectionMode;
    }

    /**
     * Missing id or documents makes getString or getJSONArray throw JSONException; every other key
     * is optional.
     */
    static Operation fromJson(JSONObject json) throws JSONException {
        Operation op = new Operation();
        op.id = json.getString("id");
        op.certificateId = json.optString("certificateId", null);
        op.localView = json.optBoolean("localView");
        op.skipSnippet = json.has("skipSnippet") ? json.getBoolean("skipSnippet") : null;
        op.description = json.has("caption") ? new OperationDescription(json.getString("caption")) : null;
        // An unknown selectionMode name makes valueOf throw IllegalArgumentException, which is not
        // a JSONException.
        op.documentSelectionMode = json.has("selectionMode") ? PackageOperationConfirmationMode.valueOf(json.getString("selectionMode")) : null;
        JSONArray docs = json.getJSONArray("documents");
        op.documents = new Document[docs.length()];
        for (int i = 0; i < docs.length(); i++) {
            op.documents[i] = Document.fromJson(docs.getJSONObject(i));
        }
        return op;
    }

    /**
     * A document of an operation. Documents are equal when their ids are.
     */
    public static class Document {
        public String id;
        public String name;
        public boolean previewAllowed;
        public boolean rawAllowed;
        public boolean cached;

        public String getId() {
            return id;
        }

        static Document fromJson(JSONObject json) throws JSONException {
            Document d = new Document();
            d.id = json.getString("id");
            // A document without a name gets an empty string rather than null.
            d.name = json.optString("name", "");
            d.previewAllowed = json.optBoolean("previewAllowed");
            d.rawAllowed = json.optBoolean("rawAllowed");
            d.cached = json.optBoolean("cached");
            return d;
        }

        @Override
        public boolean equals(Object o) {
            // Only ids are compared, so documents that differ in name or flags are still equal,
            // and two null ids are equal.
            return o instanceof Document && Objects.equals(id, ((Document) o).id);
        }

        @Override
        public int hashCode() {
            // Hashes the id alone, matching equals, so HashSet lookups work by id.
            return Objects.hashCode(id);
        }
    }

    public static class Caption {
        public final String label;
        public final String value;

        public Caption(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * The operation's caption: lines of the form "label: value".
     */
    public static class OperationDescription {
        private final String caption;

        OperationDescription(String caption) {
            this.caption = caption;
        }

        public String getCaption() {
            return caption;
        }

        /**
         * The labelled lines of the caption; empty when it has none.
         */
        @NonNull
        public List<Caption> parseCaption() {
            // Example: the line "Sum: 10: RUB" gives label "Sum" and value "10: RUB", because only
            // the first colon splits it.
            List<Caption> result = new ArrayList<>();
            for (String line : caption.split("\n")) {
                int colon = line.indexOf(':');
                // A line with no colon, or one starting with a colon, is skipped; trim also drops
                // a trailing carriage return.
                if (colon > 0) {
                    result.add(new Caption(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
                }
            }
            return result;
        }
    }
}
