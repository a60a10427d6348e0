/*
 * Aggregates time-series parameter values into one-minute buckets and sends them once a minute.
 * addParamValue floors each value's time to a minute boundary and merges it with an equal ParamVO
 * already in tsMap. A daemon timer swaps tsMap for an empty map and sends the old map's keys
 * through TimeSeriesDispatcher's MetricHolder as a TSDataContent. asMap and getObject convert a
 * ParamVO to and from an integer-keyed map.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TSHandler
{
    private static Logger logger = Logger.getLogger(TSHandler.class.getName());
    /**
     * Each key is mapped to itself, so putIfAbsent returns the stored instance that later values
     * are merged into.
     */
    private static ConcurrentHashMap<ParamVO,ParamVO> tsMap = new ConcurrentHashMap<ParamVO,ParamVO>();
    private static MetricHolder  holder;  
    
    static
    {
        TimerTask task = new TimerTask()
        {
            
            @Override
            public void run()
            {
                // Checking emptiness outside the lock only skips idle runs. A value added right
                // after the check waits for the next run.
                if(!tsMap.isEmpty())
                {
                    // Takes the current map and installs a fresh one, under the lock that
                    // addParamValue holds. Values added from here on go to the next batch while
                    // this one is sent.
                    Map<ParamVO, ParamVO> map;
                    // addParamValue is synchronized on the same class lock, so no addValue can
                    // still be running on the old map once the swap finishes.
                    synchronized(TSHandler.class)
                    {
                        map = tsMap;
                        tsMap = new ConcurrentHashMap<ParamVO,ParamVO>();  
                    }
                    TSDataContent content = new TSDataContent(map.keySet()); 
                    try
                    {
                        holder = TimeSeriesDispatcher.getMetricHolder();
                        holder.addMetrics(content);
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.SEVERE,"Exception while sending TimeSeries metrics"+e);
                    }
                }
            }
        };
        // The first run starts right away and later runs follow every 60 s. Exceptions from
        // addMetrics are caught, so the Timer keeps running.
        new Timer(true).schedule(task,0L,60000L);
    }
    
    public static synchronized void addParamValue(ParamVO vo)
    {
        long time=  vo.getTime();
        // The offset is the one in effect now, not at the value's own time.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Example: offset 19800000 ms and time 90000 give 19890000, which divides to 331 whole
        // minutes, or 19860000. Subtracting the offset in the next step leaves 60000, so 90 s
        // floors to 60 s.
        time= ((time+offset)/(60 * 1000L)) * (60 * 1000L);
        time = time-offset;
        vo.setTime(time);
        // If an equal ParamVO is already queued, its value absorbs the new one and the new object
        // is dropped.
        ParamVO existing = tsMap.putIfAbsent(vo, vo);
        if(existing!=null)
        {
            existing.addValue(vo.getValue());
        }
    }
    
    /**
     * Keys come from TimeSeriesMarshallerUtil; getObject reads the same codes back.
     */
    public static Map<Integer,Object> asMap(ParamVO vo)
    {
        Map<Integer, Object> map = new HashMap<Integer, Object>();
        map.put(TimeSeriesMarshallerUtil.MODULE_NAME,vo.getModuleName());
        map.put(TimeSeriesMarshallerUtil.PARAM_NAME,vo.getParam());
        map.put(TimeSeriesMarshallerUtil.ENTITY,vo.getEntity());
        map.put(TimeSeriesMarshallerUtil.CATEGORY,vo.getCategory());
        map.put(TimeSeriesMarshallerUtil.TIME,vo.getTime());
        map.put(TimeSeriesMarshallerUtil.VALUE,vo.getValue());
        map.put(TimeSeriesMarshallerUtil.COUNT,vo.getCount());
        map.put(TimeSeriesMarshallerUtil.POLICY,vo.getPolicy());
        map.put(TimeSeriesMarshallerUtil.ADDINSERVICESUMMARY,vo.getAddInServiceSummary());
        return map;
    }
    
    static class TimeSeriesMarshallerUtil
    {
        private static final Integer MODULE_NAME = 1;
        private static final Integer PARAM_NAME = 2;
        private static final Integer ENTITY = 3;
        private static final Integer CATEGORY = 4;
        private static final Integer TIME = 5;
        private static final Integer VALUE = 6;
        private static final Integer COUNT = 7;
        private static final Integer POLICY = 8;
        private static final Integer ADDINSERVICESUMMARY = 9;
    }
    
    /**
     * Each field is parsed through toString(), so any type with a parseable text form is accepted.
     * Missing string fields become null. Missing numeric fields become 0, 0.0 or false, and count,
     * policy and addInServiceSummary are set after construction.
     */
    public static ParamVO getObject(Map map) throws Exception
    {
        ParamVO vo = new ParamVO(
        		   map.get(TimeSeriesMarshallerUtil.MODULE_NAME) == null? null: map.get(TimeSeriesMarshallerUtil.MODULE_NAME).toString(),
        		   map.get(TimeSeriesMarshallerUtil.PARAM_NAME)  == null? null: map.get(TimeSeriesMarshallerUtil.PARAM_NAME).toString(),
        		   map.get(TimeSeriesMarshallerUtil.ENTITY)   == null?  null: map.get(TimeSeriesMarshallerUtil.ENTITY).toString(),
        		   map.get(TimeSeriesMarshallerUtil.CATEGORY)   == null?  null: map.get(TimeSeriesMarshallerUtil.CATEGORY).toString(),
        		   map.get(TimeSeriesMarshallerUtil.TIME)  == null? 0L: Long.valueOf(map.get(TimeSeriesMarshallerUtil.TIME).toString()),
                   map.get(TimeSeriesMarshallerUtil.VALUE)  == null? 0D: Double.valueOf(map.get(TimeSeriesMarshallerUtil.VALUE).toString()));
        vo.setCount(map.get(TimeSeriesMarshallerUtil.COUNT)  == null?  0: Integer.valueOf(map.get(TimeSeriesMarshallerUtil.COUNT).toString()));
        vo.setPolicy(map.get(TimeSeriesMarshallerUtil.POLICY)  == null?  0: Integer.valueOf(map.get(TimeSeriesMarshallerUtil.POLICY).toString()));
        vo.setAddInServiceSummary(map.get(TimeSeriesMarshallerUtil.ADDINSERVICESUMMARY)  == null? false: Boolean.valueOf(map.get(TimeSeriesMarshallerUtil.ADDINSERVICESUMMARY).toString()));
        return vo;
    }
    
    /**
     * Wraps one minute's batch for sending. The constructor does not set port, so it stays 0 until
     * setPort is called.
     */
    public static class TSDataContent
    {
        private Set<ParamVO> tsSet ;
        private int port;
        
        public TSDataContent(Set<ParamVO> set)
        {
           this.tsSet = set;
        }
        
        public Set<ParamVO> getTsSet() {
            return tsSet;
        }
        public void setTsSet(Set<ParamVO> tsSet) {
            this.tsSet = tsSet;
        }
        public int getPort() {
            return port;
        }
        public void setPort(int port) {
            this.port = port;
        }
    }
}
