package com.zoho.instrument;

/**
 * Holds the metric holder that sends time-series values to the collector.
 */
public class TimeSeriesDispatcher {
    private static final MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.TIMESERIES);

    public static MetricHolder getMetricHolder() {
        return holder;
    }
}
