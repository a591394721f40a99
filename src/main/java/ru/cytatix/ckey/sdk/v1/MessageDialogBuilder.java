package ru.cytatix.ckey.sdk.v1;

import java.util.ArrayList;
import java.util.List;

/**
 * A message for the screen: texts shown in order and up to two buttons. The activity turns it
 * into a dialog.
 */
class MessageDialogBuilder {
    final List<Object> texts = new ArrayList<>();
    String positiveText;
    Runnable positiveAction;
    String negativeText;
    Runnable negativeAction;

    MessageDialogBuilder withText(int resId) {
        texts.add(resId);
        return this;
    }

    MessageDialogBuilder withText(String text) {
        texts.add(text);
        return this;
    }

    MessageDialogBuilder withPositiveButton(String text, Runnable action) {
        positiveText = text;
        positiveAction = action;
        return this;
    }

    MessageDialogBuilder withNegativeButton(String text, Runnable action) {
        negativeText = text;
        negativeAction = action;
        return this;
    }
}
