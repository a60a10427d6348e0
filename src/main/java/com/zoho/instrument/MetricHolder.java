/*
 * Each holder owns one bounded queue and one daemon sender thread, which the constructor starts.
 * Application threads call addMetrics, which never blocks. The sender takes metrics in order,
 * opens the collector connection on first use, converts each metric with asMap and writes it.
 * After a write error it drops that metric and reconnects on the next one.
 */
package com.zoho.instrument;

import com.zoho.instrument.sql.SQLObject;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queues metrics and sends them to the collector from a daemon thread over one TCP connection.
 * Each record is the holder type's name followed by the metric's map form, written with
 * ObjectOutputStream. A metric added while the queue is full is dropped and counted.
 */
public class MetricHolder {
    public enum MetricHolderType {
        REQUEST, QUERY, TIMESERIES
    }

    static final int QUEUE_SIZE = 1000;
    private static Logger logger = Logger.getLogger(MetricHolder.class.getName());
    private final MetricHolderType type;
    /**
     * Holds up to QUEUE_SIZE (1000) metrics between the adding threads and the sender.
     */
    private final BlockingQueue<Object> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);
    private final AtomicLong droppedMetrics = new AtomicLong();
    private Socket socket;
    private ObjectOutputStream out;

    public MetricHolder(MetricHolderType type) {
        this.type = type;
        // The thread starts inside the constructor, so a metric may be taken before the caller has
        // finished with the new holder.
        Thread sender = new Thread(this::sendMetrics, "Metric-Sender-" + type);
        sender.setDaemon(true);
        sender.start();
    }

    public void addMetrics(Object metric) {
        // offer returns at once when the queue is full, so an application thread never waits on
        // the collector.
        if (!queue.offer(metric)) {
            droppedMetrics.incrementAndGet();
        }
    }

    /**
     * Reports how many metrics were dropped since the last call, and starts counting again. The
     * report waits for room in the queue, so it is not dropped itself.
     */
    public void sendMetricQueueFullStats() throws InterruptedException {
        // getAndSet reads and clears the count in one step, so a drop that lands during the report
        // is counted toward the next report. Example: 2000 adds while the sender has taken 300
        // give 700 drops.
        long dropped = droppedMetrics.getAndSet(0);
        if (dropped > 0) {
            logger.log(Level.WARNING, "{0} metrics of {1} were dropped: the queue was full", new Object[] {dropped, type});
            Map<String, Object> stats = new HashMap<>();
            stats.put("droppedMetrics", dropped);
            // put waits for room, so the report is queued behind every metric already queued.
            queue.put(stats);
        }
    }

    private void sendMetrics() {
        while (true) {
            Object metric = null;
            try {
                metric = queue.take();
                if (socket == null) {
                    // Host and port are read again on each reconnect.
                    socket = new Socket(Configuration.getCollectorHost(), Configuration.getCollectorPort());
                    out = new ObjectOutputStream(socket.getOutputStream());
                }
                // Each record is two objects: the type name, then the converted body.
                out.writeObject(type.name());
                out.writeObject(asMap(metric));
                out.flush();
                // reset clears the stream's table of already-written objects. Without it, a map
                // written again would be sent as a back-reference to its first form, and the table
                // would keep growing.
                out.reset();
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not send " + type + " metric to the collector, dropped: " + metric, e);
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException ignored) {
                }
                socket = null;
            }
        }
    }

    /**
     * Request and SQLObject become their maps. A time-series batch or a long-running-job batch
     * becomes a list of maps, one per element. Anything else, such as the dropped-count map, is
     * written as it is.
     */
    private static Object asMap(Object metric) {
        if (metric instanceof Request) {
            return ((Request) metric).asMap();
        }
        if (metric instanceof SQLObject) {
            return ((SQLObject) metric).asMap();
        }
        List<Map<?, ?>> list = new ArrayList<>();
        if (metric instanceof TSHandler.TSDataContent) {
            for (ParamVO vo : ((TSHandler.TSDataContent) metric).getTsSet()) {
                list.add(TSHandler.asMap(vo));
            }
            return list;
        }
        if (metric instanceof TEHandler.TELongRunningRequests) {
            for (TERequest job : ((TEHandler.TELongRunningRequests) metric).getRequestSet()) {
                list.add(job.asMap());
            }
            return list;
        }
        return metric;
    }
}
