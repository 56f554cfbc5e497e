package com.solmetro.gt.icc;

import com.solmetro.gt.utils.IccAppInfo;

/**
 * Told the result code of each message sent to another app over the side channel.
 */
public interface OnSideChannelDataSentListener {
    void onSideChannelDataSent(IccAppInfo appInfo, int result);
}
