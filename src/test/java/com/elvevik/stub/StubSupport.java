package com.elvevik.stub;

import static org.junit.Assert.fail;

import com.elvevik.fenvolin.protocol.Protocol;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Starts the stand-in server for a test and waits on the main looper as the app's screens do. */
public final class StubSupport {
    private static ShopStubServer server;

    private StubSupport() {
    }

    /** Starts the server once and points the app's hosts at it. */
    public static ShopStubServer server() throws Exception {
        if (server == null) {
            server = ShopStubServer.start();
        }
        Protocol.HOST = server.baseUrl();
        Protocol.STAR_HOST = server.baseUrl();
        return server;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
