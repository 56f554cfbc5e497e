/*
 * Reads system properties and returns the code of the first decoded key whose value matches. The
 * codes are 31 for "0", 32 or 33 for "1", and 34 when the value contains a decoded fragment. If
 * nothing matches, or an exception is thrown, it logs a fixed decoded message and returns 0.
 */
package integrity;

import java.util.Locale;

import util.SystemProperties;
import logging.ReportLogger;

class PropertyCheck extends IntegrityCheck {

    private final SystemProperties settings;
    PropertyCheck(final SystemProperties settings) {
        this.settings = settings;
    }

    protected int evaluate() {
        String key;
        String value;
        try {

            key = decode("c8cVdJlXj2um");
            value = settings.get(key);
            // Each test needs a non-null value and uses exact, case-sensitive comparison, so a
            // value such as "0 " does not match.
            if (value != null && value.equals("0")) {
                stage = 10;
                logger.log(ReportLogger.verboseLevel, PropertyCheck.class, key);
                return 31;
            }

            key = decode("c8ZVddYJZ==QsWnWiGum");
            value = settings.get(key);
            if (value != null && value.equals("1")) {
                stage = 10;
                logger.log(ReportLogger.verboseLevel, PropertyCheck.class, key);
                return 32;
            }

            key = decode("cVdlZ5ZIc9d==AvmuGhSjmy2");
            value = settings.get(key);
            if (value != null && value.equals("1")) {
                stage = 10;
                logger.log(ReportLogger.verboseLevel, PropertyCheck.class, key);
                return 33;
            }

            key = decode("c8YVbReBlX0Gpnum");
            value = settings.get(key);
            if (value != null && value.contains(decode("ZVdc=WiG"))) {
                stage = 10;
                logger.log(ReportLogger.verboseLevel, PropertyCheck.class, key);
                return 34;
            }

            // stage is set to 10 on every way out of the method: a matched key, no match, or a
            // caught exception.
            stage = 10;
            // The following values are read but do not change the result
            value = settings.get(decode("c8Y9d5ZJZlZJbRdFZ==Q0Gz3vGlmpX2Cvmum"));
            if (value != null && value.length() > 0) {
                value.toLowerCase(Locale.ENGLISH).contains(decode("ZJZ4=Wl3"));
            }

            value = settings.get(decode("c8Y9d5bFa5bNZQ=Wr2sCzGmCvmum"));
            if (value != null && value.length() > 0) {
                value.equals(decode("M==A"));
            }

            value = settings.get(decode("c8Y9d5ZJdlbRl2tHpX2Cvmum"));
            if (value != null && value.length() > 0) {
                value.toLowerCase(Locale.ENGLISH).contains(decode("Z5bJa5nWj3mW"));
            }

            value = settings.get(decode("c8Y9d5YJY5e9aQ=XiV0WyX3Cvmum"));
            if (value != null && value.length() > 0) {
                value.equals("1");
            }

            value = settings.get(decode("c8dFcFdlYl0mfHumy2um"));
            if (value != null && value.length() > 0) {
                value.equals("1");
            }
        }
        catch (Exception e) {
            // An exception from any property read is logged and swallowed, so a failure during the
            // first four tests gives 0 rather than a code.
            stage = 10;
            logger.logException(e);
        }
        logger.log(ReportLogger.verboseLevel, PropertyCheck.class, decode("ZlI5dBa5IFeBdNaNbVINcRbBc9ZJaVzW0XwmwSl35Hz3pWwXzSuGkWmCvGkG"));
        return 0;
    }

    @Override
    public int check() {
        return evaluate();
    }

    @Override
    public int getMask() {
        // The lowest mask bit, 10, equals the stage value this check sets.
        return 1<<10|1<<11|1<<12|1<<13|1<<14;
    }
}
