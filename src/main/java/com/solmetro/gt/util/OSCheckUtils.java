package com.solmetro.gt.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the operating system's native (Android system) properties, as the getprop tool lists
 * them: one "[name]: [value]" line each.
 */
public final class OSCheckUtils {

    private static final OSCheckUtils instance = new OSCheckUtils();
    private static final Pattern PROPERTY_LINE = Pattern.compile("^\\[(.+?)\\]: \\[(.*)\\]$");

    private OSCheckUtils() {
    }

    public static OSCheckUtils getInstance() {
        return instance;
    }

    /**
     * Empty when getprop can't be run.
     */
    public Map<String, String> getNativeProperties() {
        Map<String, String> properties = new HashMap<>();
        try {
            Process process = new ProcessBuilder("getprop").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = PROPERTY_LINE.matcher(line);
                    if (matcher.matches()) {
                        properties.put(matcher.group(1), matcher.group(2));
                    }
                }
            }
        } catch (IOException e) {
            return properties;
        }
        return properties;
    }
}
