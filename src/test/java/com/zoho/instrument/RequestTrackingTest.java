/*
 * Runs real requests through InstrumentManager on their own threads, calls RequestHolder's and
 * TEHandler's private timer methods directly by reflection, and checks the records the collector
 * receives under REQUEST. The system properties set here only take effect if Configuration has not
 * loaded yet in this JVM, and only for keys present in instrument.properties.
 */
package com.zoho.instrument;

import static com.zoho.instrument.TestCollector.requestFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequestTrackingTest {
    private static TestCollector collector;

    @BeforeClass
    public static void openCollector() throws Exception {
        collector = new TestCollector();
        // Requests under 50 ms are not sent, 1000 ms of CPU counts as hogging, and jobs of pool
        // "reports" are limited to 100 ms.
        System.setProperty("MIN_REQUEST_DURATION", "50");
        System.setProperty("CPU_HOGGING_THRESHOLD_WEB", "1000");
        System.setProperty("TE_CONF", "reports:100");
    }

    /** Runs a web request on this thread that keeps the CPU busy for the given time. */
    private static void runRequest(String url, long millis, boolean canBeInstrumented) throws Exception {
        Request req = new Request(url, Request.requestType.WEB_REQUEST);
        req.canBeInstrumented = canBeInstrumented;
        InstrumentManager.startRequest(req);
        long end = System.currentTimeMillis() + millis;
        // Spinning rather than sleeping keeps the CPU busy, so CPU time comes close to the wall
        // time.
        while (System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
        InstrumentManager.completeRequest();
    }

    /** Starts a request on a new thread that runs body, then completes the request. */
    private static Thread startWorker(String url, Request.requestType type, String threadPool, Runnable body) {
        // The request has to be started and completed on the worker itself, because the current
        // request is thread-local.
        Thread worker = new Thread(() -> {
            Request req = new Request(url, type);
            req.setCustomString(threadPool);
            req.setUserid(42L);
            req.setCustomFieldID(7L);
            InstrumentManager.startRequest(req);
            body.run();
            try {
                InstrumentManager.completeRequest();
            } catch (Exception e) {
                // Wrapped because Runnable cannot throw the checked exception of completeRequest.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        return worker;
    }

    private static Runnable awaiting(CountDownLatch latch) {
        return () -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
    }

    /** Runs a timer's work at once instead of waiting for its interval. */
    private static void runTimerWork(Class<?> timerOwner, String method) throws Exception {
        // Renaming or giving parameters to the target method makes this throw
        // NoSuchMethodException. A null target works only for a static method.
        Method work = timerOwner.getDeclaredMethod(method);
        work.setAccessible(true);
        work.invoke(null);
    }

    @Test
    public void completedRequestIsSentWhenEligible() throws Exception {
        // /short runs 0 ms, under the 50 ms limit, and /off has instrumentation turned off.
        runRequest("/short", 0, true);
        runRequest("/off", 60, false);
        runRequest("/ok", 60, true);
        Map<?, ?> sent = (Map<?, ?>) collector.await("REQUEST", requestFor("/ok"), 5000);
        // Key 4 is the duration, key 6 the CPU time and key 16 the list of calls.
        long duration = (Long) sent.get(4);
        long cpuTime = (Long) sent.get(6);
        assertTrue(duration >= 60);
        // The 2 ms of slack allows for both values being truncated to whole milliseconds.
        assertTrue("CPU time " + cpuTime + " of " + duration + " ms", cpuTime > 0 && cpuTime <= duration + 2);
        assertEquals(List.of(), sent.get(16));
        // The two others went through the same queue first, so they would have arrived before it.
        assertFalse(collector.records.stream().anyMatch(r -> requestFor("/short").test(r[1]) || requestFor("/off").test(r[1])));
    }

    @Test
    public void hungRequestIsSentOnceWithItsThreadData() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Thread worker = startWorker("/hung", Request.requestType.WEB_REQUEST, null, awaiting(release));
        // Waits until the worker is blocked in await, so the checks below see it hung.
        while (worker.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // The check runs six times in a row against the same waiting thread.
        for (int pass = 0; pass < 6; pass++) {
            runTimerWork(RequestHolder.class, "sendProblematicRequestsToServer");
        }
        Map<?, ?> sent = (Map<?, ?>) collector.await("REQUEST", requestFor("/hung"), 5000);
        assertEquals(Request.HANGED_STATUS, sent.get(8));
        // Key 10, the exception trace, has to hold the frame where the worker waits.
        assertTrue((String) sent.get(10), ((String) sent.get(10)).contains("CountDownLatch.await"));
        // The thread data record, matched by thread id (key 2) and state (key 4).
        collector.await("REQUEST", body -> body instanceof Map && Long.valueOf(worker.getId()).equals(((Map<?, ?>) body).get(2))
                && "WAITING".equals(((Map<?, ?>) body).get(4)), 5000);

        release.countDown();
        worker.join();
        // /after goes through the same queue, so once it arrives any later copy of /hung would
        // have arrived before it.
        runRequest("/after", 60, true);
        collector.await("REQUEST", requestFor("/after"), 5000);
        assertEquals(1, collector.records.stream().filter(r -> requestFor("/hung").test(r[1])).count());
    }

    @Test
    public void cpuHoggingRequestIsSentWithHighCpuStatus() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // The worker spins until done is set, using CPU the whole time.
        Thread worker = startWorker("/busy", Request.requestType.WEB_REQUEST, null, () -> {
            while (!done.get()) {
                Thread.onSpinWait();
            }
        });
        // 1300 ms of spinning is past the 1000 ms threshold before the single check runs.
        Thread.sleep(1300);
        runTimerWork(RequestHolder.class, "sendProblematicRequestsToServer");
        Map<?, ?> sent = (Map<?, ?>) collector.await("REQUEST", requestFor("/busy"), 5000);
        // Set only after the record arrives, so the worker was still busy when it was checked.
        done.set(true);
        worker.join();
        assertEquals(Request.HIGH_CPU_STATUS, sent.get(8));
        // The trace comes from the worker's stack, which runs the lambda defined in this class.
        assertTrue((String) sent.get(10), ((String) sent.get(10)).contains("RequestTrackingTest"));
    }

    @Test
    public void longRunningJobIsSentWhenItsPoolHasALimit() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Thread job = startWorker("/job", Request.requestType.SCHEDULE_REQUEST, "reports", awaiting(release));
        // Pool "other" has no TE_CONF entry, so its limit is Long.MAX_VALUE and it must not be
        // reported.
        Thread unlimited = startWorker("/unlimited", Request.requestType.SCHEDULE_REQUEST, "other", awaiting(release));
        // 200 ms is past the 100 ms limit of "reports".
        Thread.sleep(200);
        runTimerWork(RequestHolder.class, "sendProblematicRequestsToServer");
        runTimerWork(TEHandler.class, "sendLongRunningJobs");
        List<?> batch = (List<?>) collector.await("REQUEST", body -> body instanceof List, 5000);
        release.countDown();
        job.join();
        unlimited.join();
        assertEquals(1, batch.size());
        Map<?, ?> te = (Map<?, ?>) batch.get(0);
        // The entries checked match what startWorker set: pool name at key 2, URL at key 3, user
        // id at key 4 and custom field id at key 6. Key 5 must be at least 100.
        assertEquals("reports", te.get(2));
        assertEquals("/job", te.get(3));
        assertEquals(42L, te.get(4));
        assertTrue((Long) te.get(5) >= 100);
        assertEquals(7L, te.get(6));
    }
}
