/*
 * Checks that with STREAM_QUERY set to 1 the query text reaches the collector in its own QUERY
 * record, while the SQL call sent inside its REQUEST record carries "-" in place of the text.
 */
package com.zoho.instrument.sql;

import static com.zoho.instrument.TestCollector.requestFor;
import static org.junit.Assert.assertEquals;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.TestCollector;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryStreamingTest {
    private static TestCollector collector;

    @BeforeClass
    public static void openCollector() throws Exception {
        collector = new TestCollector();
        // Set before SQLHandler.initialize runs in the test, and after the collector has set its
        // port.
        System.setProperty("STREAM_QUERY", "1");
    }

    @Test
    public void queryTextIsStreamedAndTheCallKeepsDash() throws Exception {
        SQLHandler.initialize();
        InstrumentManager.startRequest(new Request("/stream", Request.requestType.WEB_REQUEST));
        SQLCall call = SQLCall.newInstance(null, "select * from orders", "db1", 42L);
        call.start();
        call.complete();
        InstrumentManager.completeRequest();
        // Found by its text under key 14; the same record is expected to hold "-" under key 2.
        Map<?, ?> query = (Map<?, ?>) collector.await("QUERY", body -> "select * from orders".equals(((Map<?, ?>) body).get(14)), 5000);
        assertEquals("-", query.get(2));
        assertEquals(1, query.get(13));
        Map<?, ?> sent = (Map<?, ?>) collector.await("REQUEST", requestFor("/stream"), 5000);
        assertEquals("-", ((Map<?, ?>) ((List<?>) sent.get(16)).get(0)).get(2));
    }
}
