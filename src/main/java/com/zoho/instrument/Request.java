/*
 * Measures one web request or scheduled job. Construction, on the request's own thread, snapshots
 * the thread id, start time, CPU time and allocated bytes. computeCpuTimeAndMemoryAllocated later
 * turns the snapshots into differences. Calls started in the request get numbers from nextCallNo
 * and are added when they complete. asMap writes all of this, with the calls' maps, under integer
 * keys for the metric sender.
 */
package com.zoho.instrument;

import com.zoho.instrument.memory.MemoryAllocation;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * One web request or scheduled job of the application, with its measurements and its completed
 * calls. Created on the request's own thread.
 */
public class Request {
    /**
     * These are the values the IS_FAILED entry (key 8) takes for a hung or a CPU-hogging request,
     * as the tracking tests check.
     */
    public static final int HANGED_STATUS = 2;
    public static final int HIGH_CPU_STATUS = 3;

    /**
     * Sent by ordinal (WEB_REQUEST 0, SCHEDULE_REQUEST 1), so reordering the constants changes the
     * values on the wire.
     */
    public enum requestType {
        WEB_REQUEST, SCHEDULE_REQUEST
    }

    private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

    public boolean canBeInstrumented = true;
    /**
     * Initializers run in declaration order. This must come before threadID, and threadID before
     * cpuTime and memoryAllocated, which read it.
     */
    Thread currentThread = Thread.currentThread();
    long oldCpuTime;
    long oldThreadBlockedCount;
    long oldWaitedCount;
    long noOfSameStateSeen;
    public int currentDataSize;

    private final String url;
    private final requestType type;
    private final long startTime = System.currentTimeMillis();
    private final long threadID = currentThread.getId();
    private long duration;
    /**
     * Holds the thread's total CPU ms at construction until computeCpuTimeAndMemoryAllocated
     * replaces it with the difference.
     */
    private long cpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(threadID));
    private long memoryAllocated = MemoryAllocation.getAllocatedBytes(threadID);
    private int isFailed;
    private String errMsg;
    private String exceptionTrace;
    private String customString;
    private Long userid;
    private Long customFieldID;
    private boolean holdQueries;
    private long sqlBytesIn;
    private long sqlBytesOut;
    private int callCount;
    /**
     * A copy-on-write list lets the sender thread iterate a snapshot in asMap while the request
     * thread still adds calls.
     */
    private final List<Call> calls = new CopyOnWriteArrayList<>();

    public Request(String url, requestType type) {
        this.url = url;
        this.type = type;
    }

    public static String convertArrayToString(StackTraceElement[] stackTrace) {
        StringBuilder trace = new StringBuilder();
        // Every frame ends with a newline, and an empty array gives an empty string.
        for (StackTraceElement frame : stackTrace) {
            trace.append(frame).append('\n');
        }
        return trace.toString();
    }

    /**
     * Replaces the CPU time (ms) and allocated bytes stored at construction with what the
     * request's thread used since.
     */
    public void computeCpuTimeAndMemoryAllocated() {
        // Run this exactly once, on completion: a second run would subtract a difference from a
        // total. Example: 500 ms at construction and 560 ms now leave 60.
        cpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(threadID)) - cpuTime;
        memoryAllocated = MemoryAllocation.getAllocatedBytes(threadID) - memoryAllocated;
    }

    int nextCallNo() {
        // Pre-increment, so the first call of a request is numbered 1.
        return ++callCount;
    }

    void addCall(Call call) {
        calls.add(call);
    }

    public void addSQLBytesIn(long bytes) {
        sqlBytesIn += bytes;
    }

    public void addSQLBytesOut(long bytes) {
        sqlBytesOut += bytes;
    }

    public int getRequestType() {
        return type.ordinal();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getThreadID() {
        return threadID;
    }

    public long getDuration() {
        return duration;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public String getURL() {
        return url;
    }

    public String getCustomString() {
        return customString;
    }

    public void setCustomString(String customString) {
        this.customString = customString;
    }

    public Long getUserid() {
        return userid;
    }

    public void setUserid(Long userid) {
        this.userid = userid;
    }

    public Long getCustomFieldID() {
        return customFieldID;
    }

    public void setCustomFieldID(Long customFieldID) {
        this.customFieldID = customFieldID;
    }

    public boolean getHoldQueries() {
        return holdQueries;
    }

    public void setHoldQueries(boolean holdQueries) {
        this.holdQueries = holdQueries;
    }

    public void setISFailed(int isFailed) {
        this.isFailed = isFailed;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setExceptionTrace(String exceptionTrace) {
        this.exceptionTrace = exceptionTrace;
    }

    /**
     * Integer keys for the map form.
     */
    static class RequestMarshallerUtil {
        public static final Integer URL = 1;
        public static final Integer REQUEST_TYPE = 2;
        public static final Integer START_TIME = 3;
        public static final Integer DURATION = 4;
        public static final Integer THREAD_ID = 5;
        public static final Integer CPU_TIME = 6;
        public static final Integer MEMORY_ALLOCATED = 7;
        public static final Integer IS_FAILED = 8;
        public static final Integer ERR_MSG = 9;
        public static final Integer EXCEPTION_TRACE = 10;
        public static final Integer CUSTOM_STRING = 11;
        public static final Integer USER_ID = 12;
        public static final Integer CUSTOM_FIELD_ID = 13;
        public static final Integer SQL_BYTES_IN = 14;
        public static final Integer SQL_BYTES_OUT = 15;
        public static final Integer CALLS = 16;
    }

    public Map<Integer, Object> asMap() {
        Map<Integer, Object> map = new HashMap<>();
        map.put(RequestMarshallerUtil.URL, url);
        map.put(RequestMarshallerUtil.REQUEST_TYPE, getRequestType());
        map.put(RequestMarshallerUtil.START_TIME, startTime);
        map.put(RequestMarshallerUtil.DURATION, duration);
        map.put(RequestMarshallerUtil.THREAD_ID, threadID);
        map.put(RequestMarshallerUtil.CPU_TIME, cpuTime);
        map.put(RequestMarshallerUtil.MEMORY_ALLOCATED, memoryAllocated);
        map.put(RequestMarshallerUtil.IS_FAILED, isFailed);
        map.put(RequestMarshallerUtil.ERR_MSG, errMsg);
        map.put(RequestMarshallerUtil.EXCEPTION_TRACE, exceptionTrace);
        map.put(RequestMarshallerUtil.CUSTOM_STRING, customString);
        map.put(RequestMarshallerUtil.USER_ID, userid);
        map.put(RequestMarshallerUtil.CUSTOM_FIELD_ID, customFieldID);
        map.put(RequestMarshallerUtil.SQL_BYTES_IN, sqlBytesIn);
        map.put(RequestMarshallerUtil.SQL_BYTES_OUT, sqlBytesOut);
        // Always present: a request with no calls sends an empty list under key 16.
        List<Map<Object, Object>> callMaps = new ArrayList<>();
        for (Call call : calls) {
            callMaps.add(call.asMap());
        }
        map.put(RequestMarshallerUtil.CALLS, callMaps);
        return map;
    }
}
