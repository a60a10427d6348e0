/*
 * Loads instrument.properties from the classpath root once, in the static initializer, and serves
 * its keys as ints, longs and strings. A system property of the same name replaces a file value
 * only if it is set before the class first loads, and every value is trimmed.
 */
package com.zoho.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings from instrument.properties, read once. A system property of the same name overrides a
 * key.
 */
public class Configuration {
    public enum Constants {
        CPU_HOGGING_THRESHOLD_WEB, CPU_HOGGING_THRESHOLD_SCHEDULES, STREAM_QUERY, METRIC_DATA_SIZE, MIN_REQUEST_DURATION
    }

    private static final Properties settings = new Properties();

    static {
        try (InputStream in = Configuration.class.getResourceAsStream("/instrument.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        for (String key : settings.stringPropertyNames()) {
            // The loop only covers keys found in the file, so a system property for a key the file
            // lacks is never picked up.
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)).trim());
        }
    }

    public static int getFromConstantMap(Constants constant) {
        // A missing key gives parseInt a null, which throws NumberFormatException.
        return Integer.parseInt(settings.getProperty(constant.name()));
    }

    public static boolean isRequestEligibleToSend(Request req) {
        // The bound is inclusive: with MIN_REQUEST_DURATION 50, a 50 or 60 ms request is eligible
        // and a 0 ms one is not.
        return req.getDuration() >= getFromConstantMap(Constants.MIN_REQUEST_DURATION);
    }

    /**
     * The time limit in ms of scheduled jobs of the thread pool, from TE_CONF; Long.MAX_VALUE when
     * none is configured.
     */
    public static long getTEConf(String threadPool) {
        for (String entry : settings.getProperty("TE_CONF").split(",")) {
            // Entries look like "reports:100,other:250". An entry without exactly one colon is
            // skipped and the first matching pool wins, so "reports" gives 100.
            String[] poolAndLimit = entry.split(":");
            if (poolAndLimit.length == 2 && poolAndLimit[0].trim().equals(threadPool)) {
                return Long.parseLong(poolAndLimit[1].trim());
            }
        }
        return Long.MAX_VALUE;
    }

    static String getCollectorHost() {
        return settings.getProperty("COLLECTOR_HOST");
    }

    static int getCollectorPort() {
        return Integer.parseInt(settings.getProperty("COLLECTOR_PORT"));
    }
}
