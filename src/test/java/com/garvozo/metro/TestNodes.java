package com.garvozo.metro;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings and start-up of test nodes on 127.0.0.1. The node registry of the program is one per JVM (a node per
 * gateway), so every node besides the test's own runs in a class loader of its own, driven through {@link PeerNode}.
 */
public final class TestNodes {

    private TestNodes() {
    }

    /**
     * The socket is closed before returning, so the port is only known to be free at this moment;
     * the node binds it later.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Settings of a node named {@code name}, with its own keystore and trust folder under {@code dir}, dialling
     * the given node URLs.
     */
    public static Properties settings(Path dir, String name, String... remoteUrls) throws Exception {
        Path nodeDir = Files.createDirectories(dir.resolve(name));
        Path keystore = nodeDir.resolve("keystore.p12");
        // The keystore is created only once per node folder. A restarted node keeps its
        // certificate, and a keystore written beforehand, as in the two-way auth test, is not
        // replaced.
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "metro-key", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=" + name, "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", "metro-pass", "-keypass", "metro-pass").inheritIO().start();
            // Thanks to the short-circuit, exitValue is read only after the process has ended;
            // after a timeout it would throw instead.
            assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool failed");
        }
        Properties p = new Properties();
        p.setProperty("local.system.id", name);
        // Each call draws a new UUID, while a restart with the same Properties keeps the old one.
        p.setProperty("localUUID", java.util.UUID.randomUUID().toString());
        p.setProperty("webserver.host", "127.0.0.1");
        p.setProperty("webserver.http.port", String.valueOf(freePort()));
        p.setProperty("webserver.https.port", String.valueOf(freePort()));
        p.setProperty("webserver.app.path", "/metro");
        p.setProperty("allowJavaSerialization", "true");
        p.setProperty("webserver.ssl.keystore.path", keystore.toString());
        p.setProperty("webserver.ssl.keystore.password", "metro-pass");
        p.setProperty("webserver.ssl.accepted.certs.path", nodeDir.resolve("trust").toString());
        // With no remote URLs, the join gives an empty string.
        p.setProperty(MetroNode.REMOTE_URLS, String.join(",", remoteUrls));
        return p;
    }

    static String url(Properties settings) {
        return "http://127.0.0.1:" + settings.getProperty("webserver.http.port") + "/metro";
    }

    /**
     * Starts a node in a class loader of its own and returns its {@link PeerNode} as the JDK types it implements.
     */
    static Peer startPeer(Properties settings) throws Exception {
        return startPeer(PeerNode.class, settings);
    }

    /**
     * The same with a subclass of {@link PeerNode} that offers more commands.
     */
    @SuppressWarnings("unchecked")
    static Peer startPeer(Class<? extends PeerNode> peerClass, Properties settings) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The parent is the platform loader, not the application loader, so the program and its
        // per-JVM registry load a second time; only JDK classes are shared.
        URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The peer's loader is made the context loader only during start, and the previous one is
        // restored in finally.
        thread.setContextClassLoader(loader);
        try {
            Object peer = loader.loadClass(peerClass.getName()).getMethod("start", Properties.class)
                .invoke(null, settings);
            // These casts work across loaders only because BiFunction and AutoCloseable are JDK
            // types shared by both.
            return new Peer((BiFunction<String, Object, Object>) peer, (AutoCloseable) peer, loader);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition gets up to 30 s, polled every 100 ms, and a condition that turns true late
        // still passes.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * A node in its own class loader: {@link #call} runs one of {@link PeerNode}'s commands.
     */
    record Peer(BiFunction<String, Object, Object> commands, AutoCloseable node, URLClassLoader loader)
        implements AutoCloseable {

        @SuppressWarnings("unchecked")
        <T> T call(String command, Object argument) {
            return (T) commands.apply(command, argument);
        }

        @Override
        public void close() throws Exception {
            // The node is closed before its loader, so its shutdown can still load classes from
            // it.
            node.close();
            loader.close();
        }
    }
}
