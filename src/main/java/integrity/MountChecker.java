/*
 * Reads the mount table from the file named by PROC_FILE_MOUNT. It keeps each line that has at
 * least six fields, with the first four non-empty, as a MountEntry. Any entry that isAllowedMount
 * rejects returns 60 at once. Only when all entries pass does a second pass look for a suspicious
 * read-only mount and return 65. An unreadable file, or one with no usable lines, returns 0.
 */
package integrity;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

class MountChecker extends IntegrityCheck {

    /**
     * Only read-only entries can be flagged. Such an entry is suspicious when its device equals
     * one decoded name or its lowercased mount point starts with one of two decoded prefixes, and
     * checkMount does not accept it.
     */
    private boolean isSuspiciousMount(final String device, final String mountPoint, final boolean readOnly,
                                      final String fsType) {
        if (!readOnly) {
            return false;
        }
        final String matchedDevice = decode("LRd9dNlXmil2");
        final String firstPrefix = decode("LRdE=Gh2");
        final String secondPrefix = decode("LBcNcQ=3pnl3");

        if (device.equalsIgnoreCase(matchedDevice)
                || mountPoint.toLowerCase(Locale.ENGLISH).startsWith(firstPrefix)
                || mountPoint.toLowerCase(Locale.ENGLISH).startsWith(secondPrefix)) {
            return !checkMount(device, mountPoint, fsType);
        }

        return false;
    }

    /**
     * Accepts a mount in three cases: its filesystem type equals one decoded name; the type equals
     * a second name and the device contains a decoded fragment; or the mount point starts with a
     * decoded prefix. All comparisons ignore case.
     */
    protected boolean checkMount(final String device, final String mountPoint, final String fsType) {
        if (fsType.equalsIgnoreCase(decode("ZJZM=nvX"))
                || (fsType.equalsIgnoreCase(decode("ZNeBZM=n0XyW")) && device.toLowerCase(Locale.ENGLISH)
                .contains(decode("a5e==Av2")))) {
            return true;
        }

        return mountPoint.toLowerCase(Locale.ENGLISH).startsWith(
                decode("LRdEdVZ9LVYxZ==Ap212yGumvGh2"));
    }
    /**
     * Walks the comma-separated options in order and stops at the first bare option equal to one
     * of two decoded words, returning true for the first word and false for the second. Options
     * containing an equals sign are skipped, because split with limit 2 gives them two parts. If
     * neither word appears the entry counts as read-only, but an empty string counts as not
     * read-only.
     */
    private boolean hasReadOnlyOption(final String optionsSet) {
        if (TextUtils.isEmpty(optionsSet)) {
            return false;
        }

        final String[] options = optionsSet.split(",");
        if (options == null || options.length == 0) {

            return false;
        }
        for (final String opt : options) {
            final String[] pair = opt.split("=", 2);

            if (pair == null || pair.length != 1 || TextUtils.isEmpty(pair[0])) {
                continue;
            }
            if (pair[0].trim().equalsIgnoreCase(decode("cVZ==Ap3"))) {

                return true;
            }
            if (pair[0].trim().equalsIgnoreCase(decode("b9dlkWzm"))) {

                return false;
            }
        }

        return true;
    }

    private int scanMounts() {
        final String PROC_FILE_MOUNT = decode("LBbMb9bRzn1Wv2y3");
        final List<MountEntry> matches = new ArrayList<>();


        try {
            InputStreamReader is = new InputStreamReader(new FileInputStream(
                    PROC_FILE_MOUNT), Charset.defaultCharset());
            BufferedReader reader = new BufferedReader(is);

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Fields are split on single spaces. Fields after the fourth are unused, yet
                    // lines with fewer than six fields are still skipped.
                    final String[] lineFields = line.split(" ");
                    if (lineFields.length < 6) {
                        continue;
                    }
                    final String device = lineFields[0];
                    final String mountPoint = lineFields[1];
                    final String fsType = lineFields[2];
                    final String optionsSet = lineFields[3];

                    if (TextUtils.isEmpty(device) || TextUtils.isEmpty(mountPoint)
                            || TextUtils.isEmpty(fsType) || TextUtils.isEmpty(optionsSet)) {
                        continue;
                    }

                    final boolean readOnly = hasReadOnlyOption(optionsSet);
                    matches.add(new MountEntry(device, mountPoint, readOnly, fsType));
                }
            } finally {

                closeQuietly(reader);
            }
        } catch (IOException e) {

            // Ignore
        } catch (SecurityException e) {

            // Ignore
        }
        stage = 12;
        if(matches.isEmpty())
            return 0;

        for (MountEntry mount : matches) {

            if (!isAllowedMount(mount.getDevice(), mount.getMountPoint())) {
                return 60; // Not whitelisted
            }
        }

        // This loop is reached only when every entry passed isAllowedMount, because the first loop
        // returns 60 on any rejection.
        for (MountEntry mount : matches) {

            if (isSuspiciousMount(mount.getDevice(), mount.getMountPoint(), mount.isReadOnly(),
                    mount.getFsType())) {
                return 65;
            }
        }
        return 0;
    }

    private void closeQuietly(final BufferedReader reader) {
        if (reader == null) {
            return;
        }

        try {
            reader.close();
        } catch (final IOException ignored) {
        }
    }

    private static class MountEntry {
        private final String device;
        private final String mountPoint;
        private final boolean readOnly;
        private final String fsType;
        MountEntry(final String device, final String mountPoint, final boolean readOnly,
                   final String fsType) {
            super();
            this.device = device;
            this.mountPoint = mountPoint;
            this.readOnly = readOnly;
            this.fsType = fsType;
        }
        public boolean isReadOnly() {
            return readOnly;
        }
        public String getMountPoint() {
            return mountPoint;
        }
        public String getFsType() {
            return fsType;
        }
        public String getDevice() {
            return device;
        }
    }

    @Override
    public int check() {
        return scanMounts();
    }

    /**
     * Returns false, meaning rejected, when the lowercased mount point contains one decoded
     * fragment. It also returns false when the device contains another fragment and the lowercased
     * mount point fully matches one of three decoded regular expressions. Everything else returns
     * true. The loop bound of 3 must stay equal to the array length.
     */
    boolean isAllowedMount(String device, String mountPoint) {
        String allowedpattern[] =
                {decode("X9YlK8KkJ==A/yuCumzi"),
                        decode("X9eNZ0WhX9a4L4K8kTqyoWiTz3vW0Xzi"),
                        decode("X9eNZ0blKYK8L4K8kTqyoT0DiGvW0Xzi")
                };
        if(mountPoint.toLowerCase(Locale.ENGLISH).contains(decode("bFaNrXnW")))
            return false;

        if(device.toLowerCase(Locale.ENGLISH).contains(decode("b9c==AvG"))) {
            for(int r = 0; r != 3; r++) {
                Pattern p = Pattern.compile(allowedpattern[r]);
                if(p.matcher(mountPoint.toLowerCase(Locale.ENGLISH)).matches()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int getMask() {
        return 1<<12|1<<13|1<<14|1<<15|1<<16;
    }
}
