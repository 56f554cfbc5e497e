/*
 * Probes three decoded file paths in turn and returns a distinct code for the first hit, otherwise
 * 0. It returns 21 when the first path exists and is both readable and writable, and 22 or 23 when
 * the second or third path merely exists. Each hit is logged at error level as a resource message
 * followed by the path.
 */
package integrity;

import android.content.Context;
import android.content.res.Resources;

import com.brarovia.mobilefusion.client.R;

import java.io.File;

import logging.ReportLogger;

class OldBootCheck extends IntegrityCheck {
    private final Context context;

    OldBootCheck(Context context) {
        this.context = context;
    }

    private int scanOldBoot() {
        int ret = 0;
        Resources res = context.getResources();
        // The do-while(false) block lets each hit break straight to the return, so later paths are
        // not probed. A SecurityException on one path simply moves on to the next.
        do {
            try {
                String path = decode("LRd9bNZQa1a9as=GjVlWvXr2zil2");
                File oldbootfile = new File(path);
                if (oldbootfile.exists()) {
                    // A first path that exists but lacks read or write access does not count, and
                    // scanning continues with the second path.
                    if (oldbootfile.canWrite() && oldbootfile.canRead()) {
                        stage = 13;
                        logger.log(ReportLogger.errorLevel, OldBootCheck.class, res.getString(R.string.oldboot_exists_readable_writable)
                                + path);
                        ret = 21;
                        break;
                    }
                }
            } catch (SecurityException e) {
            }

            try {
                String path = decode("LNcRb9aIblZ9ZxaVbVLNvnsmy2l2v2iGvWsSl353");
                File oldbootfile = new File(path);
                if (oldbootfile.exists()) {
                    stage = 13;
                    logger.log(ReportLogger.errorLevel, OldBootCheck.class, res.getString(R.string.oldboot_detected)
                            + path);
                    ret = 22;
                    break;
                }
            } catch (SecurityException ignored) {
            }
            stage = 13;
            try {
                String path = decode("LNcRb9cAR9ZxSVbVLFa==wwmsmy2l2v2vHhSl353");
                File oldbootfile = new File(path);
                if (oldbootfile.exists()) {
                    logger.log(ReportLogger.errorLevel, OldBootCheck.class, res.getString(R.string.oldboot_detected)
                            + path);
                    ret = 23;
                    break;
                }
            } catch (SecurityException ignored) {
            }
        } while (false);
        return ret;
    }

    @Override
    public int check() {
        return scanOldBoot();
    }

    @Override
    public int getMask() {
        return 1<<13|1<<14|1<<15|1<<16|1<<17;
    }
}
