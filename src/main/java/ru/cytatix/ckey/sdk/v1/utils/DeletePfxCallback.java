package ru.cytatix.ckey.sdk.v1.utils;

/**
 * Success carries no payload. Failures arrive through either ErrorsHandler overload.
 */
public interface DeletePfxCallback extends ErrorsHandler {
    /**
     * Called when the stored PFX has been deleted.
     */
    void success();
}
