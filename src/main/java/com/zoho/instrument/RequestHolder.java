/*
 * Tracks requests that are still running and reports those that hang or hog the CPU, alongside the
 * normal completion path. addStartedRequest registers a request, and addCompletedRequest removes
 * it and forwards its metrics to the REQUEST MetricHolder. A daemon timer runs every 30 s and
 * scans the same map with isCPUHoggingRequest and isHanged. It removes and reports the flagged
 * requests with their current stack trace. Whichever path removes an entry first reports it, so a
 * request is never sent by both.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestHolder {
    /**
     * Only the presence of a key matters; the value is always the empty string. A non-null result
     * from remove marks the caller that took the entry and so owns its report.
     */
    private static ConcurrentHashMap<Request, String> startedRequest = new ConcurrentHashMap<>(); 
    private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
    private static long hang_thread_start_delay=15000L;  //(15 sec) waittime when it starts working
    private static long hang_thread_interval=30000L; //(30 sec) time interval 
    /**
     * Wall-clock milliseconds a request must outlive before its CPU share is checked. The static
     * block replaces these defaults with nonzero configured values.
     */
    private static int cpu_hogging_threshold_web = 30000;
    private static int cpu_hogging_threshold_schedules = 60000;
    private static MetricHolder holder = null;
    private static Logger logger = Logger.getLogger(RequestHolder.class.getName());
    
    static 
    {
    	try
    	{
    		JVMetrics.init();
    		holder = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);	
    		Timer hangThreadIdentifier = new Timer("Hang-Thread-Identifier", true);
			// A configured value of 0 means unset and keeps the default.
			cpu_hogging_threshold_web =Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB) == 0 ? cpu_hogging_threshold_web : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB);
    		cpu_hogging_threshold_schedules =Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES)==0 ? cpu_hogging_threshold_schedules :  Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES);
    		// The Timer is a daemon, so it does not keep the JVM alive. The first scan runs 15 s
    		// after class load and the next ones every 30 s.
    		hangThreadIdentifier.schedule(new TimerTask(){
				@Override public void run() {
					// Catching Throwable keeps one failing run from escaping run(), which would
					// end the Timer thread and stop every later scan.
					try 
					{
						sendProblematicRequestsToServer();
						holder.sendMetricQueueFullStats();
						TimeSeriesDispatcher.getMetricHolder().sendMetricQueueFullStats();
					}
					catch(Throwable exc)
					{
						logger.log(Level.INFO,"Exception while sending hanged request to server",exc);
					}
				}
    		}, hang_thread_start_delay, hang_thread_interval);
    	}
    	catch(Throwable t)
    	{
    		logger.log(Level.SEVERE,"Exception in RequestHolder initializing ",t);
    	}
    }
    public static void addStartedRequest(Request req)
    {
        startedRequest.put(req, "");
    }
    public static void addCompletedRequest(Request req) throws Exception
    {
        // The entry is removed before the eligibility check, so ineligible requests still leave
        // the map and are never scanned as hung.
        String value =   startedRequest.remove(req);
        if(!Configuration.isRequestEligibleToSend(req))
        {
        	return;
        }
        // A null value means the timer already removed and reported this request as hung or
        // CPU-hogging, so it is not added a second time.
        if(value!=null && req.canBeInstrumented)
        {
        	holder.addMetrics(req);
        }
    }
    
    private static void sendProblematicRequestsToServer()
    {
        for(Iterator<Map.Entry<Request, String>> iterator = startedRequest.entrySet().iterator();iterator.hasNext();)
        {
            Map.Entry<Request, String> entry = iterator.next();
            Request req = entry.getKey();
           	// Because of short-circuiting, isHanged is skipped for a CPU-hogging request, so its
           	// same-state counter and the long-running job check do not advance on that scan.
           	if( isCPUHoggingRequest(req) || isHanged(req))
           	{
				// addCompletedRequest may have taken the entry since the iteration reached it.
				// Only the caller that gets a non-null value reports it.
				if(startedRequest.remove(req) != null)
           		{
	           		String trace = Request.convertArrayToString(req.currentThread.getStackTrace());
	    	        req.setExceptionTrace(trace);
	    	        req.setErrMsg("");
					req.computeCpuTimeAndMemoryAllocated();
	    	        holder.addMetrics(req);
           		}
           	}
        }
    }
    
    private static boolean isHanged(Request req)
    {
    	// A zero duration is taken as still running, and only then are thread snapshots compared.
    	if(req.getDuration() == 0L)
        {
        	// getThreadInfo returns null for a thread that is no longer alive, so an ended thread
        	// is never flagged as hung.
        	ThreadInfo threadInfo = mxBean.getThreadInfo(req.getThreadID());
        	if(threadInfo == null)
        	{
        		return false;
        	}
	        long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
	        long blockedCount = threadInfo.getBlockedCount();
	        long waitedCount = threadInfo.getWaitedCount();
	        // If CPU time, blocked count and waited count are all unchanged since the last scan,
	        // the thread made no progress.
	        if(req.oldCpuTime == currentCpuTime && req.oldThreadBlockedCount == blockedCount && req.oldWaitedCount == waitedCount)
	        {
	        	req.noOfSameStateSeen ++;
	        	// At one scan per 30 s, five unchanged scans in a row are roughly 150 s without
	        	// progress. Any change resets the counter to 0.
	        	if(req.noOfSameStateSeen >=5)
        		{
	        		req.setISFailed(Request.HANGED_STATUS);
	        		ThreadDataHandler.addThreadInfo(req);
	        		return true;
        		}
	        }
	        else
	        {
	        	req.oldCpuTime = currentCpuTime;
	        	req.oldThreadBlockedCount = blockedCount;
	        	req.oldWaitedCount = waitedCount;
	        	req.noOfSameStateSeen = 0L;
	        }
        }
    	// This runs for every request that is not flagged as hung, including finished ones. It
    	// reports a scheduled job once its elapsed time passes the limit configured for its custom
    	// string.
    	if ((req.getRequestType()==Request.requestType.SCHEDULE_REQUEST.ordinal()) &&req.getCustomString()!=null && (System.currentTimeMillis()-req.getStartTime()) >  Configuration.getTEConf(req.getCustomString()))
        {
            TEHandler.sendLongRunningJobs(req,System.currentTimeMillis()-req.getStartTime());
        }
    	return false;
    }
    private static boolean isCPUHoggingRequest(Request req) {
		long threshold = 0;
		if(req.getRequestType()==Request.requestType.SCHEDULE_REQUEST.ordinal())
		{
			threshold = cpu_hogging_threshold_schedules;
		}
		else
		{
			threshold =cpu_hogging_threshold_web;
		}
		logger.log(Level.FINE, "Threshold for request is {0}", threshold);
		long currentTime = System.currentTimeMillis();
		// Example: a web request alive for 40000 ms passes the 30000 ms threshold.
		long requestCurrentAliveTime = currentTime - req.getStartTime();
		logger.log(Level.FINE, "request alive time "+requestCurrentAliveTime);
		if (requestCurrentAliveTime <= threshold) {
			return false;
		}
		// Thread CPU nanoseconds are converted to ms, and the request's recorded CPU time is
		// subtracted so only CPU used during this request counts.
		long currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID()))- req.getCpuTime();
		if (currentCpuTime == 0 || requestCurrentAliveTime == 0) {
			return false;
		}       
		// Integer division truncates. For example, 33000 ms CPU over 40000 ms alive gives 82,
		// which is at least 80 and so counts as hogging.
		int percentageOfTimeTaken = (int) (((currentCpuTime * 100) / requestCurrentAliveTime));
		logger.log(Level.FINE, "percentage of time taken "+percentageOfTimeTaken);
		if (percentageOfTimeTaken >= 80) {
			req.setISFailed(Request.HIGH_CPU_STATUS);
			return true;
		}
		return false;
	}
    public static MetricHolder getMetricHolder()
    {
    	return holder;
    }
}
