package com.elvevik.stub;

import static org.junit.Assert.fail;

import com.elvevik.fenvolin.protocol.Protocol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** Starts the stand-in server for a test and waits on the main looper as the app's screens do. */
public final class StubSupport {
    /**
     * One server is shared by every test in the JVM and is started on first use.
     */
    private static ShopStubServer server;

    private StubSupport() {
    }

    /** Starts the server once and points the app's hosts at it. */
    public static ShopStubServer server() throws Exception {
        if (server == null) {
            server = ShopStubServer.start();
        }
        // The hosts are reset on every call, undoing any test that pointed HOST or STAR_HOST
        // elsewhere.
        Protocol.HOST = server.baseUrl();
        Protocol.STAR_HOST = server.baseUrl();
        return server;
    }

    /** A server that answers every request with the same body, for replies the catalog never gives. */
    public static String fixedReplyHost(final String body) throws IOException {
        // Port 0 lets the system pick a free port, bound to loopback only. This server is never
        // stopped.
        HttpServer fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("gzipType", "0");
                // The length is the count of UTF-8 bytes, not chars, so multi-byte text is sent
                // whole.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        fixed.start();
        return "http://127.0.0.1:" + fixed.getAddress().getPort() + "/";
    }

    /** An address where no server listens. */
    public static String downHost() throws IOException {
        // Binding port 0 and then closing the socket leaves a port with no listener, so
        // connections are refused. Another process could still take the port in between.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        return "http://127.0.0.1:" + closed.getLocalPort() + "/";
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the callbacks that background requests posted to the main thread. The 10
            // ms sleep gives those threads time to finish.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only after 10000 ms without the condition holding.
        fail("timed out");
    }
}
