// The README's example: one web request with an SQL call and a time-series value, sent to the
// collector. Run against the jar: java -cp target/instrument-1.0-SNAPSHOT.jar example/Example.java
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Request;
import com.zoho.instrument.TSHandler;
import com.zoho.instrument.sql.MeteredSocket;
import com.zoho.instrument.sql.SQLCall;
import java.net.ServerSocket;
import java.net.Socket;

public class Example {
    public static void main(String[] args) throws Exception {
        // A local socket answers for the database.
        try (ServerSocket database = new ServerSocket(0);
                MeteredSocket socket = new MeteredSocket("localhost", database.getLocalPort());
                Socket db = database.accept()) {
            Request request = new Request("/orders/list", Request.requestType.WEB_REQUEST);
            request.setUserid(42L);
            InstrumentManager.startRequest(request);

            SQLCall call = SQLCall.newInstance(socket, "select * from orders where user_id = ?", "localhost", 42L);
            call.start();
            socket.getOutputStream().write("query".getBytes());
            db.getOutputStream().write("two rows".getBytes());
            socket.getInputStream().readNBytes(8);
            call.setNoOfRowsIterated(2);
            call.complete();

            TSHandler.addParamValue(new ParamVO("orders", "listed", "shop1", "web", System.currentTimeMillis(), 2));
            InstrumentManager.completeRequest();
        }
        System.out.println("Request completed; waiting for the time-series flush (up to 60 s)");
        Thread.sleep(62000);
    }
}
