package com.solmetro.gd.ndkproxy.ui.data.dialog;

import android.util.Pair;

/**
 * Supplies the extra message keys an error dialog shows for an error code: the general message
 * first, the app-details message second.
 */
public interface AdditionalErrorMessageCreator {
    Pair<String, String> additionalErrorMessageKeys(int errorCode);
}
