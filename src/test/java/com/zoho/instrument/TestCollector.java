package com.zoho.instrument;

import static org.junit.Assert.fail;

import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A collector on a free port of this machine that keeps every record the library sends. Opened
 * before the library reads its settings, it points COLLECTOR_PORT at itself.
 */
public class TestCollector {
    public final List<Object[]> records = new CopyOnWriteArrayList<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    public TestCollector() throws Exception {
        ServerSocket server = new ServerSocket(0);
        System.setProperty("COLLECTOR_PORT", String.valueOf(server.getLocalPort()));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket connection = server.accept();
                    connections.add(connection);
                    Thread reader = new Thread(() -> read(connection));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (Exception e) {
                // The JVM is ending.
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void read(Socket connection) {
        try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
            while (true) {
                records.add(new Object[] {in.readObject(), in.readObject()});
            }
        } catch (Exception e) {
            // The connection ended.
        }
    }

    /** Closes every connection the library opened, as a collector restart would. */
    public void dropConnections() throws Exception {
        for (Socket connection : connections) {
            connection.close();
        }
    }

    /** Matches the map form of the request with that URL. */
    public static Predicate<Object> requestFor(String url) {
        return body -> body instanceof Map && url.equals(((Map<?, ?>) body).get(1));
    }

    /** The body of the first record of that type that matches, waiting up to the timeout. */
    public Object await(String type, Predicate<Object> match, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (Object[] record : records) {
                if (record[0].equals(type) && match.test(record[1])) {
                    return record[1];
                }
            }
            Thread.sleep(20);
        }
        fail("no matching " + type + " record reached the collector");
        return null;
    }
}
