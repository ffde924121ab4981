// Starts the backend stand-in (BackendServer, which stands in for the app's backend that can't be
// had) for tests and points the app's Config at it.
package com.dalmenix.backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.Socket;

/**
 * Runs BackendServer in a child JVM, because Robolectric loads test classes again in sandbox class
 * loaders and would otherwise see a second, empty server. Tests reach its state only over HTTP.
 * Surefire registers it as a run listener, so the server is up before any sandbox reads Config.
 */
public class TestBackend extends RunListener {
    private static final String HOST = "127.0.0.1";

    /**
     * Starts the stand-in once per JVM on free loopback ports and sets the system properties
     * dalmenix.backend.host, dalmenix.backend.port and dalmenix.backend.xmpp.port. The child JVM
     * is killed when this JVM exits.
     */
    public static synchronized void ensureStarted() throws Exception {
        if (System.getProperty("dalmenix.backend.port") != null) {
            return;
        }
        int httpPort = BackendServer.freePort();
        int xmppPort = BackendServer.freePort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                BackendServer.class.getName(), HOST, String.valueOf(httpPort), String.valueOf(xmppPort))
                .redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "dalmenix-backend.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                process.destroy();
            }
        });
        long deadline = System.currentTimeMillis() + 60000;
        while (!answers(httpPort) || !answers(xmppPort)) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                process.destroy();
                throw new IllegalStateException("The backend stand-in did not start.");
            }
            Thread.sleep(100);
        }
        System.setProperty("dalmenix.backend.host", HOST);
        System.setProperty("dalmenix.backend.xmpp.port", String.valueOf(xmppPort));
        System.setProperty("dalmenix.backend.port", String.valueOf(httpPort));
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        ensureStarted();
    }

    private static boolean answers(int port) {
        try (Socket ignored = new Socket(HOST, port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
