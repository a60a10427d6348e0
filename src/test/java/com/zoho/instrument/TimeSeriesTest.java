/*
 * Checks two things about TSHandler: that values added within one minute are merged per parameter
 * and minute and sent to the collector as one TIMESERIES batch, and that the ParamVO and TERequest
 * map forms read back unchanged. The collector is opened once before any test, so the port
 * property is set before TSHandler is loaded.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;

public class TimeSeriesTest {
    private static TestCollector collector;

    @BeforeClass
    public static void openCollector() throws Exception {
        collector = new TestCollector();
    }

    @Test
    public void valuesOfOneMinuteAreSentAsOneParamVO() throws Exception {
        // TSHandler's timer flushes once as it loads, then every 60 s: let that first flush pass.
        Class.forName(TSHandler.class.getName());
        Thread.sleep(1000);
        // Floors the current time to the start of its minute, e.g. 125000 ms gives 120000; the
        // values below are placed relative to it.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        TSHandler.addParamValue(new ParamVO("orders", "listed", "shop1", "web", minute + 1000, 2));
        TSHandler.addParamValue(new ParamVO("orders", "listed", "shop1", "web", minute + 5000, 3));
        // One second before the minute start, so this value lands in the previous minute and is
        // expected below as its own entry at minute - 60000.
        TSHandler.addParamValue(new ParamVO("orders", "listed", "shop1", "web", minute - 1000, 4));
        TSHandler.addParamValue(new ParamVO("orders", "failed", "shop1", "web", minute + 1000, 1));
        // 70 s is longer than the 60 s flush period, so at least one later flush is waited for.
        List<?> batch = (List<?>) collector.await("TIMESERIES", body -> true, 70000);
        Set<List<Object>> sent = batch.stream().map(vo -> (Map<?, ?>) vo)
                .map(vo -> List.of(vo.get(2), vo.get(5), vo.get(6), vo.get(7))).collect(Collectors.toSet());
        assertEquals(Set.of(List.of("listed", minute, 5.0, 2), List.of("listed", minute - 60000, 4.0, 1),
                List.of("failed", minute, 1.0, 1)), sent);
    }

    @Test
    public void paramVOAndTERequestReadBackWhatTheyWrote() throws Exception {
        ParamVO vo = new ParamVO("orders", "listed", "shop1", "web", 60000L, 2.5);
        vo.setCount(3);
        vo.setPolicy(1);
        vo.setAddInServiceSummary(true);
        assertEquals(TSHandler.asMap(vo), TSHandler.asMap(TSHandler.getObject(TSHandler.asMap(vo))));
        TERequest job = new TERequest(1000L, 200L, "reports", 42L, "/job", 7L);
        assertEquals(job.asMap(), TERequest.getObject(job.asMap()).asMap());

        // HashMap, because Map.of refuses null values, which the expected defaults need for keys 1
        // to 4 here and keys 2 and 3 below.
        Map<Integer, Object> paramDefaults = new HashMap<>(Map.of(5, 0L, 6, 0.0, 7, 0, 8, 0, 9, false));
        Map<Integer, Object> jobDefaults = new HashMap<>(Map.of(1, 0L, 4, 0L, 5, 0L, 6, 0L));
        for (int key = 1; key <= 4; key++) {
            paramDefaults.put(key, null);
        }
        jobDefaults.put(2, null);
        jobDefaults.put(3, null);
        assertEquals(paramDefaults, TSHandler.asMap(TSHandler.getObject(Map.of())));
        assertEquals(jobDefaults, TERequest.getObject(Map.of()).asMap());
    }
}
