package ru.cytatix.ckey.sdk.v1;

/**
 * The user's policy: localView means documents are fetched whole and shown on the device.
 */
public class Params {
    public final boolean localView;

    Params(boolean localView) {
        this.localView = localView;
    }
}
