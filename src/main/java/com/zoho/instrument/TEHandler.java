/*
 * Collects scheduled jobs that run past their configured limit and sends them in batches.
 * RequestHolder's scan calls sendLongRunningJobs(req, duration) to record a job. A daemon timer
 * drains the map every 60 s into TERequest objects and sends one TELongRunningRequests through
 * RequestHolder's MetricHolder.
 */
package com.zoho.instrument;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TEHandler
{
    /**
     * Maps each request to the first duration recorded since the last drain.
     */
    private static ConcurrentHashMap<Request,Long> map = new ConcurrentHashMap<>();  
    private static MetricHolder  holder;  
    private static Logger logger = Logger.getLogger(TEHandler.class.getName());
    
    static
    {
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    sendLongRunningJobs();
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE,"Exception while sending hanged thread data to MI",e);
                }
            }
        };
        new Timer(true).schedule(task,60000L,60000L);
    }
   
   static void sendLongRunningJobs(Request req,Long duration)
    {
       if(req.getCustomString()==null)
           return;
       
       // putIfAbsent keeps the earlier duration when the 30 s scan reports the same job again
       // before the 60 s drain.
       map.putIfAbsent(req, duration);
      
    }
    private static void  sendLongRunningJobs()
    {
        // TERequest equality uses jobID, startTime and threadPool, so requests matching on those
        // collapse into one job here.
        Set<TERequest> jobs = new HashSet<>();
        for (Request req : map.keySet())
        {
            Long duration=map.get(req);
            map.remove(req);
           // The custom string goes in as the thread pool, the URL as the class name and the
           // custom field ID as the job ID.
           TERequest job = new TERequest(req.getStartTime(),duration,req.getCustomString(),req.getUserid(),req.getURL(),req.getCustomFieldID());
           jobs.add(job);
        }
           holder = RequestHolder.getMetricHolder();
           if(!jobs.isEmpty()){
           // An empty drain sends nothing.
           holder.addMetrics(new TELongRunningRequests(jobs));}
         
    }
    
    public static class TELongRunningRequests
    {
        private Set<TERequest> requestSet ;
        private int port;
        
        public TELongRunningRequests(Set<TERequest> set)
        {
           this.requestSet = set;
        }
        
        public Set<TERequest> getRequestSet() {
            return requestSet;
        }
        public void setRequestSet(Set<TERequest> requestSet) {
            this.requestSet = requestSet;
        }
        public int getPort() {
            return port;
        }
        public void setPort(int port) {
            this.port = port;
        }
    }
    
}
