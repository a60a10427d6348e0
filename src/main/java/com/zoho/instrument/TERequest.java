/*
 * Holds one long-running scheduled job: its start time, duration, thread pool, user, class name
 * and job ID. The job converts to and from a map keyed by small integer codes for marshalling.
 * asMap writes each field under its MarshallerTEInfo code, and getObject reads them back with
 * defaults for missing keys. Equality and hashing use only jobID, startTime and threadPool. A
 * HashSet therefore keeps one entry per job and start time, whatever its duration or user.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class TERequest
{
    String className;
    String threadPool;
    Long startTime;
    Long duration;
    Long userID;
    Long jobID;
    
    public TERequest(Long startTime,Long duration, String threadPool,Long userID,String className,Long jobID)
    {
        this.startTime = startTime;
        this.duration =  duration;
        this.threadPool = threadPool;
        this.userID = userID;
        this.className = className;
        this.jobID = jobID ;
    }
    public String getClassName() {
        return className;
    }
    public void setClassName(String className) {
        this.className = className;
    }
    public Long getJobID() {
        return jobID;
    }
    public void setJobID(Long jobID) {
        this.jobID = jobID;
    }
    public String getThreadPool() {
        return threadPool;
    }
    public void setThreadPool(String threadPool) {
        this.threadPool = threadPool;
    }
    public Long getStartTime() {
        return startTime;
    }
    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
    public Long getDuration() {
        return duration;
    }
    public void setDuration(Long duration) {
        this.duration = duration;
    }
    public Long getUserID() {
        return userID;
    }
    public void setUserID(Long userID) {
        this.userID = userID;
    }
    static class MarshallerTEInfo
    {
        /**
         * Integer keys shared by asMap and getObject; changing a code breaks reading maps written
         * with the old one.
         */
        public static final Integer STARTEDTIME = 1;
        public static final Integer THREADPOOLNAME = 2;
        public static final Integer CLASSNAME = 3;
        public static final Integer USERID = 4;
        public static final Integer DURATION = 5;
        public static final Integer JOBID = 6;
    }
    
    /**
     * Numeric fields are parsed through toString(), so Long, Integer or numeric String values all
     * work. A missing numeric key becomes 0L, and a missing string key becomes null. Arguments are
     * passed in constructor order, which differs from the order of the key codes.
     */
    public static TERequest getObject(Map<Integer,Object> map)
    {
        return new TERequest(
        		    map.get(MarshallerTEInfo.STARTEDTIME)  == null ? 0L : Long.valueOf(map.get(MarshallerTEInfo.STARTEDTIME).toString()),
        		    map.get(MarshallerTEInfo.DURATION) == null ? 0L : Long.valueOf(map.get(MarshallerTEInfo.DURATION).toString()),
        		    (String) map.get(MarshallerTEInfo.THREADPOOLNAME),
        		    map.get(MarshallerTEInfo.USERID)  == null ? 0L : Long.valueOf(map.get(MarshallerTEInfo.USERID).toString()),
        			(String) map.get(MarshallerTEInfo.CLASSNAME),
                    map.get(MarshallerTEInfo.JOBID)  == null ? 0L : Long.valueOf(map.get(MarshallerTEInfo.JOBID).toString()));
    }
    
    /**
     * Null fields are stored as null values, and getObject turns them into 0L for numeric fields.
     */
    public Map<Integer, Object> asMap()
    {
        Map<Integer, Object> map = new HashMap<Integer, Object>();
        map.put(MarshallerTEInfo.STARTEDTIME, this.getStartTime());
        map.put(MarshallerTEInfo.DURATION, this.getDuration());
        map.put(MarshallerTEInfo.THREADPOOLNAME, this.getThreadPool());
        map.put(MarshallerTEInfo.USERID, this.getUserID());
        map.put(MarshallerTEInfo.CLASSNAME, this.getClassName());
        map.put(MarshallerTEInfo.JOBID, this.getJobID());
        return map;
    }
    
    /**
     * duration, userID and className are left out on purpose so they match equals. Example: with
     * all three fields null the result is 31*(31*(31*1+0)+0)+0 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((jobID == null) ? 0 : jobID.hashCode());
        result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
        result = prime * result + ((threadPool == null) ? 0 : threadPool.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TERequest other = (TERequest) obj;
        if (jobID == null) {
            if (other.jobID != null)
                return false;
        } else if (!jobID.equals(other.jobID))
            return false;
        if (startTime == null) {
            if (other.startTime != null)
                return false;
        } else if (!startTime.equals(other.startTime))
            return false;
        if (threadPool == null) {
            if (other.threadPool != null)
                return false;
        } else if (!threadPool.equals(other.threadPool))
            return false;
        return true;
    }
    
    
}
