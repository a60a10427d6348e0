// Stands in for the monitoring server that receives the library's metrics, which is not had here.
// Run: java stubs/Collector.java PORT. It listens on this machine, reads the records that
// MetricHolder writes (the holder type's name, then the metric's map form) and prints each record
// as one line: type, then the map.
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Collector {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Collector listening on port " + server.getLocalPort());
            while (true) {
                Socket connection = server.accept();
                new Thread(() -> print(connection)).start();
            }
        }
    }

    private static void print(Socket connection) {
        try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
            while (true) {
                Object type = in.readObject();
                System.out.println(type + " " + in.readObject());
            }
        } catch (EOFException e) {
            // The library closed the connection.
        } catch (Exception e) {
            System.out.println("Connection ended: " + e);
        }
    }
}
