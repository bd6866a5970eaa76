package vpos;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the vPOS server of the e-ticket online update, which can't be had: a WebSocket
 * server on 127.0.0.1 that commands the card held to the phone. At
 * /vpos/websocket/fareCardServiceStream it sends its commands (APDUs in hex) one at a time and
 * keeps each answer of the card; once the card has answered all with 9000 it closes normally
 * (1000), and as soon as the card refuses one it closes with 1011 and the refused status word.
 * The app names the server's host (ticketing.example, test.ticketing.example, port 8084);
 * stubs/vpos/hosts, given as jdk.net.hosts.file, points it at this machine.
 *
 * Alone: java -cp target/classes:$(cat target/cp.txt) vpos.VposServer [port] [command in hex]...
 * (without commands: SELECT of the ticket application, then GET DATA of its directory E0).
 */
public class VposServer extends WebSocketServer {
    public static final String PATH = "/vpos/websocket/fareCardServiceStream";

    public final List<String> commands;
    /** The card's answers in hex, oldest first. */
    public final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch started = new CountDownLatch(1);

    public VposServer(int port, List<String> commands) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.commands = commands;
        setReuseAddr(true);
    }

    /** Starts a server at port that sends the given commands to each card. */
    public static VposServer start(int port, String... commands) throws InterruptedException {
        VposServer server = new VposServer(port, Arrays.asList(commands));
        server.start();
        server.started.await();
        return server;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!PATH.equals(handshake.getResourceDescriptor())) {
            conn.close(CloseFrame.POLICY_VALIDATION, "unknown path");
            return;
        }
        conn.setAttachment(0);
        conn.send(commands.get(0));
    }

    @Override
    public void onMessage(WebSocket conn, String answer) {
        answers.add(answer);
        int next = (Integer) conn.getAttachment() + 1;
        conn.setAttachment(next);
        if (!answer.endsWith("9000")) {
            conn.close(CloseFrame.UNEXPECTED_CONDITION, answer.substring(Math.max(0, answer.length() - 4)));
        } else if (next < commands.size()) {
            conn.send(commands.get(next));
        } else {
            conn.close(CloseFrame.NORMAL, "updated");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    public static void main(String[] args) throws InterruptedException {
        String[] commands = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
                : new String[] {"00A404000CD2760001354B414E4D30310000", "00CA01F002E00000"};
        VposServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8084, commands);
        System.out.println("vPOS stand-in on ws://127.0.0.1:" + server.getPort() + PATH);
    }
}
