package common;

import com.garrobex.emalib.util.SecureCharValue;

/**
 * Turns a stored value into a SecureCharValue. The stored values it is given are kept hidden in
 * the code; this factory decodes nothing and wraps the bytes unchanged.
 */
public final class SecureValueFactory {

    public static SecureCharValue fromBytes(byte[] bytes) {
        return new SecureCharValue(bytes);
    }
}
