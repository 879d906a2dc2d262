/*
 * Reports whether a locale's country uses metric units by checking it against a short list of
 * non-metric country codes; a null locale or any unlisted code, including an empty one, counts as
 * metric.
 */
package com.evvovio.piper.util;

import java.util.Locale;

public class MetricRegions {
    private static String[] nonMetricCountries = {"US", "LR", "MM"};

    public static boolean usesMetric() {
        return usesMetric(Locale.getDefault());
    }

    public static boolean usesMetric(Locale locale) {
        boolean metric = true;
        if (locale != null) {
            String cc = locale.getCountry();

            for (int i=0; i < nonMetricCountries.length; i++) {
                if (cc.equals(nonMetricCountries[i])) {
                    metric = false;
                    break;
                }
            }
        }

        return metric;
    }

}
