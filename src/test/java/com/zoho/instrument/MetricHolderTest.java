/*
 * Checks two behaviours of MetricHolder against a local TestCollector: drops on a full queue are
 * counted and reported, and the sender reconnects after losing its connection.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.function.Predicate;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetricHolderTest {
    private static TestCollector collector;

    @BeforeClass
    public static void openCollector() throws Exception {
        collector = new TestCollector();
    }

    private static Predicate<Object> has(String key) {
        // The body must be a map; a list body would throw ClassCastException.
        return body -> ((Map<?, ?>) body).containsKey(key);
    }

    private static long received(Predicate<Object> match) {
        return collector.records.stream().filter(r -> match.test(r[1])).count();
    }

    @Test
    public void metricsDroppedWhileTheQueueIsFullAreCountedAndReported() throws Exception {
        MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.QUERY);
        // Twice the queue size, added without pause, to fill the queue. The report is only sent if
        // at least one add was dropped.
        int added = 2 * MetricHolder.QUEUE_SIZE;
        for (int i = 0; i < added; i++) {
            holder.addMetrics(Map.of("metric", i));
        }
        holder.sendMetricQueueFullStats();
        Map<?, ?> report = (Map<?, ?>) collector.await("QUERY", has("droppedMetrics"), 10000);
        // Every add was either queued or counted. The report was queued behind all queued metrics,
        // so by the time it arrives all of them have arrived.
        assertEquals(added, received(has("metric")) + (Long) report.get("droppedMetrics"));

        // None dropped since the report: the next call reports nothing.
        holder.sendMetricQueueFullStats();
        holder.addMetrics(Map.of("last", 0));
        // "last" was queued after the second report would have been, so once it arrives a second
        // report would already show.
        collector.await("QUERY", has("last"), 5000);
        assertEquals(1, received(has("droppedMetrics")));
    }

    @Test
    public void holderConnectsAgainAfterTheCollectorDropsItsConnection() throws Exception {
        MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);
        holder.addMetrics(Map.of("before", 0));
        collector.await("REQUEST", has("before"), 5000);
        // Writes just after the drop may still appear to succeed and be lost. The loop therefore
        // keeps adding, up to 50 times every 100 ms, until an "after" record arrives.
        collector.dropConnections();
        for (int i = 0; i < 50 && received(has("after")) == 0; i++) {
            holder.addMetrics(Map.of("after", i));
            Thread.sleep(100);
        }
        collector.await("REQUEST", has("after"), 1000);
    }
}
