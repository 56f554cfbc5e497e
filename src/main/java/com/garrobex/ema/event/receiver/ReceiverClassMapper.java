/*
 * Maps each ReceiverManager.ReceiverType constant to the EmaBroadcastReceiver subclass that
 * handles it. Callers can then go from a type chosen elsewhere to a concrete receiver class.
 */
package com.garrobex.ema.event.receiver;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

/**
 * Provides mapping of each receiver class type to its implementation class.
 */
class ReceiverClassMapper {
    /**
     * Uses one switch over the type, so a null argument throws NullPointerException as soon as the
     * switch reads it.
     */
    Class<? extends EmaBroadcastReceiver> receiverClassFor(final ReceiverManager.ReceiverType receiverType) {
        final Class<? extends EmaBroadcastReceiver> receiverClazz;

        switch (receiverType) {
            case LOCALE_CHANGED:
                receiverClazz = LocaleChangedReceiver.class;
                break;
            case MY_PACKAGE_REPLACED:
                receiverClazz = MyPackageReplacedReceiver.class;
                break;
            case UPDATE_FOTA_VERSION_RESULT:
                receiverClazz = UpdateFotaVersionResultReceiver.class;
                break;
            case ACCOUNT_REAUTH_REQUIRED:
                receiverClazz = AccountReAuthRequiredReceiver.class;
                break;
            case BOOT:
                receiverClazz = BootReceiver.class;
                break;
            case DIRECT_BOOT:
                receiverClazz = DirectBootReceiver.class;
                break;
            case TIME_SET:
                receiverClazz = TimeSetReceiver.class;
                break;
            // Any type without a case here yields null, so callers must check the result before
            // using it.
            default:
                receiverClazz = null;
                break;
        }

        return receiverClazz;
    }
}
