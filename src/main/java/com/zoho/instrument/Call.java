package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * One call made inside the current request, such as an SQL call. A call started with no current
 * request keeps ISCompleted at 0 and is not recorded.
 */
public abstract class Call {
    private int callType;
    private int callNo;
    private int isCompleted;
    private long startTime;
    private long duration;

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void start() {
        Request req = InstrumentManager.getCurrentRequest();
        if (req == null) {
            return;
        }
        startTime = System.currentTimeMillis();
        callNo = req.nextCallNo();
        isCompleted = 1;
    }

    public void complete() {
        duration = System.currentTimeMillis() - startTime;
        Request req = InstrumentManager.getCurrentRequest();
        if (req != null) {
            req.addCall(this);
        }
    }

    public int getCallNo() {
        return callNo;
    }

    public int getISCompleted() {
        return isCompleted;
    }

    protected abstract String getDestination();

    /**
     * Keys 21 to 25 share one map with SQLCall's keys 1 to 7 and SQLObject's 11 to 14.
     */
    static class CallMarshallerUtil {
        public static final Integer CALL_TYPE = 21;
        public static final Integer CALL_NO = 22;
        public static final Integer START_TIME = 23;
        public static final Integer DURATION = 24;
        public static final Integer DESTINATION = 25;
    }

    public Map<Object, Object> asMap() {
        Map<Object, Object> map = new HashMap<>();
        map.put(CallMarshallerUtil.CALL_TYPE, callType);
        map.put(CallMarshallerUtil.CALL_NO, callNo);
        map.put(CallMarshallerUtil.START_TIME, startTime);
        map.put(CallMarshallerUtil.DURATION, duration);
        map.put(CallMarshallerUtil.DESTINATION, getDestination());
        return map;
    }

    /**
     * Missing entries load as 0. The destination is the subclass's own value and is not loaded here.
     */
    public void loadValues(Map map) {
        callType = map.get(CallMarshallerUtil.CALL_TYPE) == null ? 0 : Integer.valueOf(map.get(CallMarshallerUtil.CALL_TYPE).toString());
        callNo = map.get(CallMarshallerUtil.CALL_NO) == null ? 0 : Integer.valueOf(map.get(CallMarshallerUtil.CALL_NO).toString());
        startTime = map.get(CallMarshallerUtil.START_TIME) == null ? 0L : Long.valueOf(map.get(CallMarshallerUtil.START_TIME).toString());
        duration = map.get(CallMarshallerUtil.DURATION) == null ? 0L : Long.valueOf(map.get(CallMarshallerUtil.DURATION).toString());
    }
}
