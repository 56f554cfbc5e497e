package com.solmetro.gt.icc;

import java.util.Map;

/**
 * What IccProtocol reads out of a received ICC intent: the annotations the sender attached.
 */
public final class IccSideChannelEvent {
    public final Map<String, Object> annotations;

    public IccSideChannelEvent(Map<String, Object> annotations) {
        this.annotations = annotations;
    }
}
