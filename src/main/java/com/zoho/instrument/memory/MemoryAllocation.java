package com.zoho.instrument.memory;

import java.lang.management.ManagementFactory;

/**
 * Reads the bytes a thread has allocated, from the JVM.
 */
public class MemoryAllocation {
    private static final com.sun.management.ThreadMXBean mxBean = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();

    public static long getAllocatedBytes(long threadId) {
        return mxBean.getThreadAllocatedBytes(threadId);
    }
}
