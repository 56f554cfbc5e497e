/*
 * Runs a decoded command against each of eleven decoded paths, joins each run's output into one
 * string, and tests that string against a decoded pattern. check returns 55 only when some path
 * gives a definite match.
 */
package integrity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

class SuBinaryCheck extends IntegrityCheck {
    /**
     * Gives a three-valued result. It returns true at the first matching path and stops there.
     * Otherwise it returns null if any path was uncertain, else false; for example, the results
     * false, null, false give null.
     */
    protected Boolean checkPaths(List<String> paths) {
        boolean uncertain = false;
        for(String path : paths) {
            Boolean res = checkPath(path);
            if(Boolean.TRUE.equals(res)) {
                return true;
            }
            if (res == null) {
                uncertain = true;
            }
        }
        return uncertain?null:false;
    }

    /**
     * Returns null when the command cannot be started or its output cannot be read, because res
     * keeps its initial value. Otherwise the result is true or false from the match. Each output
     * line is followed by a space before the whole string is matched.
     */
    protected Boolean checkPath(String path) {
        BufferedReader in = null;
        Boolean res = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(decode("cRd==Ah3") + " " + path);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            StringBuilder info = new StringBuilder();
            while ((line = in.readLine()) != null) {
                info.append(line + " ");
            }
            res = info.toString().matches(decode("Lpb9ZoLpYNcMI4VlOAKFYVcoLpbRZkI4QhbdOAK==guilmh2qC6np2Nigzz2jkuikWqC63l2BigTkmJi"));
        } catch (IOException e) {
            logger.log(ReportLogger.errorLevel, SuBinaryCheck.class, decode("Q9bQb9IJbBdFIdZ4YhYtbccFa==A0Ggmp2l2gWoH0Gzi1H0mgG12"));
        } finally {
            if(in!=null) {
                try {
                    in.close();
                } catch (IOException ignored) {}
            }
            if(process!=null) {
                process.destroy();
            }
        }
        return res;
    }

    protected Boolean checkKnownPaths() {
        List<String> suPaths = new ArrayList<>();
        suPaths.add(decode("LlaQbFaNLJjnrXnWuXu2"));
        suPaths.add(decode("L1Zla==wz2h2"));
        suPaths.add(decode("LNcRb9a4bFaNrXnWvWiSl353"));
        suPaths.add(decode("LNcRb9YlL1Zla==wz2h2um4Sl353"));
        suPaths.add(decode("LNcRb9YlL1Zla==wz2h2umzSl353"));
        suPaths.add(decode("LNcRb9bNb9a4bFaNrXnWvWiCh2sSl353"));
        suPaths.add(decode("LNcRb9bNb9YlL1Zla==wz2h2um4Ch2sSl353"));
        suPaths.add(decode("LNcRb9bNb9YlL1Zla==wz2h2umzCh2sSl353"));
        suPaths.add(decode("LNa4bFaNrXnWvWi3"));
        suPaths.add(decode("Lha4bFaNrXnWvWi3"));
        suPaths.add(decode("LJb9Ydcs=2pWtip2"));
        stage = 14;
        return checkPaths(suPaths);
    }

    @Override
    public int check() {
        int ret = 0;
        // An uncertain null result scores the same as false. The identity comparison works because
        // autoboxing true yields the Boolean.TRUE instance.
        if(checkKnownPaths() == Boolean.TRUE) {
            ret = 55;
        }
        return ret;
    }

    @Override
    public int getMask() {
        return 1<<14|1<<15|1<<16|1<<17|1<<18;
    }
}
