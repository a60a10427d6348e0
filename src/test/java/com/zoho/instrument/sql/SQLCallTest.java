/*
 * Checks how an SQLCall is recorded: its bytes counted through a MeteredSocket, its own entry in
 * the REQUEST record, its query text replaced by "-" once the request's size budget is used or
 * queries are held, and the SQLObject map form read back unchanged, including from maps with only
 * keys 1 to 6.
 */
package com.zoho.instrument.sql;

import static com.zoho.instrument.TestCollector.requestFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.TestCollector;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

public class SQLCallTest {
    private static TestCollector collector;

    @BeforeClass
    public static void openCollector() throws Exception {
        collector = new TestCollector();
        // A budget of 30: the budget test expects the 28-character "select * from orders where 1"
        // to be kept and the following 8-character "select 2" to become "-".
        System.setProperty("METRIC_DATA_SIZE", "30");
        System.setProperty(SQLCall.class.getName() + ".enableMemory", "true");
    }

    /**
     * Runs a call with no socket, starting and completing it in whatever request is current, if
     * any.
     */
    private static SQLCall runCall(String query) {
        SQLCall call = SQLCall.newInstance(null, query, "db1", 42L);
        call.start();
        call.complete();
        return call;
    }

    @Test
    public void sqlCallIsInItsRequestWithItsBytesAndMemory() throws Exception {
        try (ServerSocket database = new ServerSocket(0);
                MeteredSocket socket = new MeteredSocket("localhost", database.getLocalPort());
                Socket db = database.accept()) {
            InstrumentManager.startRequest(new Request("/sql", Request.requestType.WEB_REQUEST));
            // These 3 bytes are written before start, and the expected counts of 5 written and 4
            // read leave them out.
            socket.getOutputStream().write(new byte[3]);
            SQLCall call = SQLCall.newInstance(socket, "select 1", "db1", 42L);
            call.start();
            socket.getOutputStream().write(new byte[5]);
            // The database end sends 4 bytes that the client reads while the call is running.
            db.getOutputStream().write(new byte[4]);
            socket.getInputStream().readNBytes(4);
            call.setNoOfRowsIterated(2);
            call.complete();
            InstrumentManager.completeRequest();
        }
        Map<?, ?> sent = (Map<?, ?>) collector.await("REQUEST", requestFor("/sql"), 5000);
        assertEquals(4L, sent.get(14));
        assertEquals(5L, sent.get(15));
        Map<?, ?> sqlCall = new HashMap<>((Map<?, ?>) ((List<?>) sent.get(16)).get(0));
        // Keys 5, 24 and 23 vary from run to run, so they are checked loosely or dropped before
        // the exact comparison.
        assertTrue((Long) sqlCall.remove(5) > 0);
        assertTrue((Long) sqlCall.remove(24) >= 0);
        sqlCall.remove(23);
        assertEquals(Map.of(1, "db1", 2, "select 1", 3, 2, 4, 42L, 6, 4L, 7, 5L, 21, 1, 22, 1, 25, "db1"), sqlCall);
    }

    @Test
    public void queryTextBecomesDashPastTheBudgetOrWhenHeld() throws Exception {
        InstrumentManager.startRequest(new Request("/budget", Request.requestType.WEB_REQUEST));
        SQLCall kept = runCall("select * from orders where 1");
        SQLCall over = runCall("select 2");
        InstrumentManager.completeRequest();
        assertEquals("select * from orders where 1", kept.getQuery());
        assertEquals("-", over.getQuery());

        Request held = new Request("/held", Request.requestType.WEB_REQUEST);
        held.setHoldQueries(true);
        InstrumentManager.startRequest(held);
        assertEquals("-", runCall("select 3").getQuery());
        InstrumentManager.completeRequest();

        // Outside any request the call is expected to stay not completed (0) and keep its full
        // query.
        SQLCall outside = runCall("select 4");
        assertEquals(0, outside.getISCompleted());
        assertEquals("select 4", outside.getQuery());
    }

    @Test
    public void sqlObjectReadsBackWhatItWrote() throws Exception {
        InstrumentManager.startRequest(new Request("/map", Request.requestType.WEB_REQUEST));
        SQLCall call = runCall("select 5");
        InstrumentManager.completeRequest();
        call.setNoOfRowsIterated(3);
        call.setBytesRead(10);
        call.setBytesWritten(20);
        Map<Object, Object> written = new SQLObject(1000L, 5L, call.getCallNo(), call, "select 5").asMap();
        assertEquals(written, SQLObject.getObject(written).asMap());

        // A map with only keys 1 to 6, holding no cluster address, is expected to read back with a
        // null cluster IP.
        SQLObject older = SQLObject.getObject(Map.of(1, 1000L, 2, 900L, 3, "select 6", 4, 5L, 5, 2, 6, "db1"));
        assertEquals(Long.valueOf(1000L), older.getRequestStartTime());
        assertEquals(Long.valueOf(5L), older.getThreadID());
        assertEquals(Integer.valueOf(2), older.getCallNo());
        assertEquals("select 6", older.getQuery());
        assertNull(older.getSqlCall().getClusterIp());
    }
}
