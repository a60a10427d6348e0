/*
 * Reads the JVM's thread info for a request's thread and queues it, keyed 1 to 8, on
 * RequestHolder's metric holder. The tracking test finds the record among REQUEST records, matched
 * by thread id and state.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the thread data of a hung request: its state, stack and the lock it waits on.
 */
public class ThreadDataHandler {
    static class ThreadDataMarshallerUtil {
        public static final Integer REQ_START_TIME = 1;
        public static final Integer THREAD_ID = 2;
        public static final Integer THREAD_NAME = 3;
        public static final Integer THREAD_STATE = 4;
        public static final Integer STACK_TRACE = 5;
        public static final Integer LOCK_NAME = 6;
        public static final Integer LOCK_OWNER_ID = 7;
        public static final Integer LOCK_OWNER_NAME = 8;
    }

    public static void addThreadInfo(Request req) {
        // Integer.MAX_VALUE asks for the whole stack. The result is null when the thread is no
        // longer alive, and then nothing is sent.
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(req.getThreadID(), Integer.MAX_VALUE);
        if (info == null) {
            return;
        }
        Map<Integer, Object> map = new HashMap<>();
        // The request's start time and thread id go with the record so that it can be matched to
        // its request.
        map.put(ThreadDataMarshallerUtil.REQ_START_TIME, req.getStartTime());
        map.put(ThreadDataMarshallerUtil.THREAD_ID, req.getThreadID());
        map.put(ThreadDataMarshallerUtil.THREAD_NAME, info.getThreadName());
        // A state name such as "WAITING", as the tracking test matches it.
        map.put(ThreadDataMarshallerUtil.THREAD_STATE, info.getThreadState().name());
        map.put(ThreadDataMarshallerUtil.STACK_TRACE, Request.convertArrayToString(info.getStackTrace()));
        // The lock name and owner name are null when the thread waits on no lock, and the owner id
        // is then -1.
        map.put(ThreadDataMarshallerUtil.LOCK_NAME, info.getLockName());
        map.put(ThreadDataMarshallerUtil.LOCK_OWNER_ID, info.getLockOwnerId());
        map.put(ThreadDataMarshallerUtil.LOCK_OWNER_NAME, info.getLockOwnerName());
        RequestHolder.getMetricHolder().addMetrics(map);
    }
}
