/*
 * Switches on thread CPU time, contention monitoring and allocated-memory counting, each only
 * where the JVM supports it. Call this before requests start: CPU time is read at a request's
 * construction and again at its completion.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;

/**
 * Turns on the JVM's thread measurements that requests and SQL calls read.
 */
public class JVMetrics {
    public static void init() {
        com.sun.management.ThreadMXBean mxBean = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();
        if (mxBean.isThreadCpuTimeSupported()) {
            mxBean.setThreadCpuTimeEnabled(true);
        }
        if (mxBean.isThreadContentionMonitoringSupported()) {
            mxBean.setThreadContentionMonitoringEnabled(true);
        }
        if (mxBean.isThreadAllocatedMemorySupported()) {
            mxBean.setThreadAllocatedMemoryEnabled(true);
        }
    }
}
