/*
 * Lists running processes with a decoded command and keeps a name only when three tests pass. Its
 * uppercased line must contain decoded markers, the name must match a decoded pattern, and its
 * entropy must exceed 4.25 bits. check returns 56 when any name was kept.
 */
package integrity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.ReportLogger;

class ProcessScanner extends IntegrityCheck {
    /**
     * Computes Shannon entropy in bits per byte from byte frequencies. For example, "aabb" has two
     * symbols at 0.5 each, giving -(0.5*-1 + 0.5*-1) = 1.0.
     */
    private double entropy(String str) {
        int[] freq = new int[256];
        byte[] b = str.getBytes();
        int len = str.length();

        for (int i = 0; i < len; i++) {
            freq[b[i]]++;
        }
        double ret = 0;
        for (int i = 0; i < 256; i++) {
            if (freq[i] != 0) {
                double frq = (double) freq[i] / len;
                ret += (frq * (Math.log(frq) / Math.log(2)));
            }
        }
        return (-1) * ret;
    }

    protected List<String> scanProcesses() {
        List<String> processes = new ArrayList<>();
        BufferedReader in = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(decode("bVcRdAeE=GtCh30m"));
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                String[] info;
                String uline = line.toUpperCase(Locale.ENGLISH);
                // indexOf must be greater than 0, so a marker at the very start of the line does
                // not count. The first marker is required, together with either of the other two.
                if(uline.indexOf(decode("URRFNUS1")) > 0 && (uline.indexOf(decode("TlVVS5HUOETE")) > 0 || uline.indexOf(decode("Q9TVVVEEDkO0")) > 0)){
                    info = line.split(" ");
                    // The process name is the last space-separated field of the line.
                    String procname = info[info.length-1];
                    // The first character of the name is left out of the entropy measure.
                    if(procname.matches(decode("XtXtLpLoLleMfQ=SyzdTwXhVBVAl")) &&
                            entropy(procname.substring(1)) > 4.25) {
                        processes.add(procname);
                    }
                }
            }
        } catch (IOException e) {
            logger.logWithCause(ReportLogger.errorLevel, ProcessScanner.class, decode("Q9bQb9IJbBZRdFI==A0GzXui1H0mgG12"), e);
            // A null list marks a failed scan, and isSuspicious treats it the same as an empty
            // list.
            processes = null;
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
        return processes;
    }

    protected boolean isSuspicious() {
        List<String> p = scanProcesses();
        stage = 15;
        return p!=null&&!p.isEmpty();
    }

    @Override
    public int check() {
        int ret = 0;
        if(isSuspicious()) {
            ret = 56;
        }
        return ret;
    }

    @Override
    public int getMask() {
        return 1<<15|1<<16|1<<17|1<<18|1<<19;
    }

}
