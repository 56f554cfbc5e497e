package com.solmetro.gd.ienfe;

import com.solmetro.gd.http.MessageLogger;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gt.util.OSCheckUtils;

import java.lang.reflect.Field;
import java.util.Map;

public final class PropertyReader {

    private static PropertyReader instance = null;

    private PropertyReader() {
    }

    public static PropertyReader getInstance() {
        if (instance == null) {
            instance = new PropertyReader();
        }
        return instance;
    }

    /**
     * Reads a value by name: "n" from the native properties, "s" from the
     * system properties, "j" from a static field given as "class.field".
     * Returns an empty string when nothing is found.
     */
    public static String getProperty(final String attrname, final String type) {
        String search = "";
        // type is read before anything else, so a null type throws; an unrecognised type returns
        // the empty string.
        if (type.equals("n")) {
            if ((attrname == null) || attrname.isEmpty()) {
                return search;
            }
            final Map<String, String> mapnative = OSCheckUtils.getInstance()
                    .getNativeProperties();
            GDLog.DBGPRINTF(19,
                    "CustomLayoutControl attr = " + attrname + "\n");
            search = mapnative.get(attrname);
            if (search == null) {
                return "";
            }
        } else if (type.equals("s")) {
            if ((attrname == null) || attrname.isEmpty()) {
                return search;
            }
            GDLog.DBGPRINTF(19,
                    "CustomLayoutControl attr = " + attrname + "\n");
            search = System.getProperty(attrname);
            if (search == null) {
                return "";
            }
        } else if (type.equals("j")) {
            MessageLogger.log("CustomLayoutControl attr = ", attrname, "\n",
                    16);
            try {
                // Splits at the last dot: "a.b.C.FIELD" gives class "a.b.C" and field "FIELD".
                // With no dot, substring(0, -1) throws and the catch returns "".
                final int i = attrname.lastIndexOf('.');
                final String property = attrname.substring(i + 1);
                final String sClassName = attrname.substring(0, i);
                final Class<?> cls = Class.forName(sClassName);
                Object value = null;
                final Field field = cls.getDeclaredField(property);
                // For a static field the argument is ignored; other fields throw and fall to the
                // catch.
                value = field.get(cls);
                search = value.toString();
            } catch (final Throwable e) {
                MessageLogger
                        .log(" CustomLayoutControl error  = ", attrname, "\n",
                                12);
                return "";
            }
            if (search == null) {
                return "";
            }

        }

        return search;
    }
}
