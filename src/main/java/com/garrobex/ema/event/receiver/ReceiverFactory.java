package com.garrobex.ema.event.receiver;

/**
 * Builds registrations per category, whereas ReceiverClassMapper maps per receiver type.
 */
public interface ReceiverFactory {
    /**
     * Creates a ReceiverRegistration instance for given Category {@link ReceiverManager.Category}
     * @param category The category of the required receiver
     * @return The ReceiverRegistration for a receiver which can receive events of given category
     */
    ReceiverRegistration create(ReceiverManager.Category category);
}
