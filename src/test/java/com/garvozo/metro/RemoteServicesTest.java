/*
 * Starts node-a in this loader and node-b as a ServicePeer in its own loader once for the whole
 * class. The PER_CLASS lifecycle lets the four ordered tests share both nodes and whatever state
 * each one leaves behind. startNodes waits until node-b is Connected on node-a and only then sends
 * "serve", which installs the Guarded handler, the Echo service and both intents on node-b. The
 * tests reach node-b through node-a's service proxies, server calls, partial file transfers and
 * broadcast dispatcher, and into turns their callbacks into futures. Commands to node-b carry only
 * JDK types, such as String arrays, Booleans and Lists.
 */
package com.garvozo.metro;

import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.PartialFileInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.ex.AccessDeniedException;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityManager;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.broadcast.BroadcastEventDispatcher;
import com.garvozo.metro.impl.broadcast.BroadcastEventsService;
import com.garvozo.metro.impl.services.ServiceManagerImpl;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.PartialFileStream;
import com.garvozo.metro.impl.services.annotations.Queue;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Remote services, access checks, file streams and broadcast events between node-a (this loader, the caller) and
 * node-b (a peer that serves {@link Echo}). The services test runs last: it unregisters the service and stops node-b.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteServicesTest {

    /**
     * The id under which node-a addresses node-b in every test.
     */
    private static final ServerId B = new ServerId("node-b");

    /**
     * Static, so one folder holds both nodes' settings and the test data file for the whole class
     * run.
     */
    @TempDir
    static Path dir;
    MetroNode nodeA;
    /**
     * Set to null once the services test has closed node-b, so that stopNodes does not close it a
     * second time.
     */
    TestNodes.Peer nodeB;

    /**
     * Refused by the handler that node-b registers on its security manager.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Guarded {
    }

    /**
     * Node-a calls these methods on node-b through a service proxy, and each annotation changes
     * how a call travels.
     */
    public interface Echo {
        String echo(String text, int times);

        /**
         * With this flag the declared IOException reaches the caller as itself, while an
         * undeclared exception arrives wrapped (test 4 asserts both cases).
         */
        @ServiceDescription(rethrowDeclaredExceptions = true)
        void fail(String message) throws IOException;

        /**
         * The test reads the "send" note as soon as the call returns but polls for the "post"
         * note, so only a send is expected to have run by the time the proxy call returns.
         */
        @Queue(dispatch = "send")
        void send(String note);

        @Queue(dispatch = "post")
        void post(String note);

        String secret();

        /**
         * Index 1 marks path as the file to transfer; node-b then reads the received copy, which
         * test 2 expects in the metro temp folder under a name ending in _data.txt.
         */
        @FileStream(filePathField = 1)
        String readFile(String label, String path);

        /**
         * Index 0 marks path; test 2 calls this only through invokePartialFileXferAsync, which
         * supplies the offset in a PartialFileInfo.
         */
        @PartialFileStream(filePathField = 0)
        String readPart(String path);
    }

    public static class EchoImpl implements Echo {
        /**
         * Static, so the "notes" command can read what the registered instance recorded.
         */
        static final List<String> NOTES = new CopyOnWriteArrayList<>();

        @Override
        public String echo(String text, int times) {
            // For example, echo("ab", 2) gives "abab".
            return text.repeat(times);
        }

        @Override
        public void fail(String message) throws IOException {
            // Messages starting with "io" throw the declared IOException, and all others throw an
            // undeclared IllegalStateException, so test 4 can check both paths.
            if (message.startsWith("io")) {
                throw new IOException(message);
            }
            throw new IllegalStateException(message);
        }

        @Override
        public void send(String note) {
            NOTES.add("send " + note);
        }

        @Override
        public void post(String note) {
            NOTES.add("post " + note);
        }

        /**
         * node-b's handler sees this annotation and refuses the call, so test 1 expects
         * ACCESS_DENIED.
         */
        @Guarded
        @Override
        public String secret() {
            return "secret";
        }

        @Override
        public String readFile(String label, String path) {
            return label + read(path);
        }

        @Override
        public String readPart(String path) {
            return read(path);
        }

        /**
         * Returns the path, a pipe and then the content, so the caller learns both where the file
         * arrived and what it holds; IOException becomes unchecked because the interface does not
         * declare it.
         */
        private static String read(String path) {
            try {
                return path + "|" + Files.readString(Path.of(path));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The class-level annotation makes node-b refuse "guarded", while OpenIntent has the same code
     * without the annotation and answers "in x".
     */
    @Guarded
    public static class GuardedIntent implements Intent<Object, Object> {
        @Override
        public String getName() {
            return "guarded";
        }

        @Override
        public Object receive(ServerId source, Object data) {
            return "in " + data;
        }
    }

    public static class OpenIntent implements Intent<Object, Object> {
        @Override
        public String getName() {
            return "open";
        }

        @Override
        public Object receive(ServerId source, Object data) {
            return "in " + data;
        }
    }

    /**
     * Node-b: serves {@link Echo} and the two intents under a {@link Guarded} handler, records broadcast events.
     */
    public static class ServicePeer extends PeerNode {
        protected ServicePeer(MetroNode node) {
            super(node);
        }

        public static PeerNode start(Properties settings) throws Exception {
            return new ServicePeer(MetroNode.start(settings));
        }

        @Override
        public Object apply(String command, Object argument) {
            CentralManagerImpl manager = node.getCentralManager();
            return switch (command) {
                case "serve" -> {
                    // The handler throws for every Guarded target whatever the caller, and its
                    // register and unregister do nothing; it is installed before anything
                    // annotated is registered.
                    node.getSecurityManager().registerSecurityAnnotation(Guarded.class,
                        new SecurityManager.SecurityAnnotationHandler<>() {
                            @Override
                            public void process(SecurityContext context, Guarded annotation,
                                                SecurityManager.EntityType type) throws AccessDeniedException {
                                throw new AccessDeniedException("guarded " + type);
                            }

                            @Override
                            public void register(Guarded annotation) {
                            }

                            @Override
                            public void unregister(Guarded annotation) {
                            }
                        });
                    manager.getServiceManager().registerService(Echo.class, new EchoImpl());
                    manager.registerIntent(new GuardedIntent());
                    manager.registerIntent(new OpenIntent());
                    yield null;
                }
                case "unserve" -> {
                    manager.getServiceManager().unregisterService(Echo.class);
                    yield null;
                }
                // A copy is returned, so node-a gets a snapshot as a plain List.
                case "notes" -> List.copyOf(EchoImpl.NOTES);
                case "listen" -> {
                    // The live list is handed back and the test polls it; each event is stored as
                    // its source's name, topic and payload.
                    List<List<Object>> events = new CopyOnWriteArrayList<>();
                    manager.getBroadcastEventDispatcher().registerBroadcastEventListener((String) argument, "test",
                        (source, event) -> events.add(List.of(source.toString(), event.topic(), event.payload())));
                    yield events;
                }
                case "eventsService" -> {
                    // true runs the dispatcher's startup again, and false unregisters
                    // BroadcastEventsService, so that test 3 can make a dispatch to node-b fail
                    // and then succeed.
                    if ((Boolean) argument) {
                        manager.getBroadcastEventDispatcher().startup();
                    } else {
                        manager.getServiceManager().unregisterService(BroadcastEventsService.class);
                    }
                    yield null;
                }
                default -> super.apply(command, argument);
            };
        }
    }

    /**
     * Generic in T, so one helper fits callbacks of any result type and completes an Object
     * future.
     */
    static <T> BiConsumer<T, Throwable> into(CompletableFuture<Object> future) {
        return (result, error) -> {
            if (error != null) {
                future.completeExceptionally(error);
            } else {
                future.complete(result);
            }
        };
    }

    @BeforeAll
    void startNodes() throws Exception {
        Properties a = TestNodes.settings(dir, "node-a");
        nodeA = MetroNode.start(a);
        nodeB = TestNodes.startPeer(ServicePeer.class, TestNodes.settings(dir, "node-b", TestNodes.url(a)));
        // "serve" is sent only after this wait, once node-b is Connected on node-a.
        TestNodes.await("node-b Connected on node-a",
            () -> "Connected".equals(PeerNode.serverStates(nodeA.getCentralManager()).get("node-b")));
        nodeB.call("serve", null);
    }

    @AfterAll
    void stopNodes() throws Exception {
        if (nodeB != null) {
            nodeB.close();
        }
        nodeA.stop();
    }

    /**
     * The cast lets test 2 call invokePartialFileXferAsync.
     */
    ServiceManagerImpl services() {
        return (ServiceManagerImpl) nodeA.getCentralManager().getServiceManager();
    }

    @Test
    @Order(1)
    void accessChecksRefuseAnnotatedMethodsAndIntents() throws Exception {
        Echo echo = services().getService(B, Echo.class).get();
        assertEquals("abab", echo.echo("ab", 2));
        // secret declares no checked exception, so the RemoteException carrying ACCESS_DENIED
        // arrives as the cause of an UndeclaredThrowableException.
        UndeclaredThrowableException denied = assertThrows(UndeclaredThrowableException.class, echo::secret);
        RemoteException remote = assertInstanceOf(RemoteException.class, denied.getCause());
        assertEquals(ErrorCodes.ACCESS_DENIED.getCode(), remote.getErrorNum());

        CompletableFuture<Object> guarded = new CompletableFuture<>();
        nodeA.getCentralManager().getServer(B).call("guarded", "x", into(guarded), 0);
        ExecutionException refused = assertThrows(ExecutionException.class, () -> guarded.get(10, TimeUnit.SECONDS));
        remote = assertInstanceOf(RemoteException.class, refused.getCause());
        assertEquals(ErrorCodes.ACCESS_DENIED.getCode(), remote.getErrorNum());
        CompletableFuture<Object> open = new CompletableFuture<>();
        // The same call to the unannotated intent succeeds, which shows that the refusal comes
        // only from the annotation.
        nodeA.getCentralManager().getServer(B).call("open", "x", into(open), 0);
        assertEquals("in x", open.get(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(2)
    void fileStreamsArriveInTheCodecTempFolders() throws Exception {
        Path file = Files.writeString(dir.resolve("data.txt"), "0123456789");
        Path temp = Path.of(System.getProperty("java.io.tmpdir"), "metro").toAbsolutePath();
        String whole = services().getService(B, Echo.class).get().readFile("got ", file.toString());
        // whole is "got " followed by path|content; the label is stripped and the rest is split on
        // a literal pipe, escaped because split takes a regex.
        String[] got = whole.substring("got ".length()).split("\\|");
        assertEquals("0123456789", got[1]);
        Path received = Path.of(got[0]);
        assertEquals(temp, received.getParent());
        assertTrue(received.getFileName().toString().endsWith("_data.txt"), received.toString());
        // The received copy is deleted because it sits in the shared system temp folder and not
        // under the test's folder.
        Files.delete(received);

        String uuid = UUID.randomUUID().toString();
        CompletableFuture<Object> part = new CompletableFuture<>();
        // Starting at offset 3 of "0123456789" sends "3456789", which lands in the uuid's own
        // folder as data.txt.
        services().invokePartialFileXferAsync(B, Echo.class, "readPart", new Object[] {file.toString()},
            new PartialFileInfo(file.toString(), 3, uuid), into(part));
        try {
            assertEquals(temp.resolve(uuid).resolve("data.txt") + "|3456789", part.get(10, TimeUnit.SECONDS));
            // The file grows to 12 characters, and the transfer from offset 10 sends only "AB",
            // which joins the same uuid copy to give "3456789AB".
            Files.writeString(file, "0123456789AB");
            CompletableFuture<Object> next = new CompletableFuture<>();
            services().invokePartialFileXferAsync(B, Echo.class, "readPart", new Object[] {file.toString()},
                new PartialFileInfo(file.toString(), 10, uuid), into(next));
            assertEquals(temp.resolve(uuid).resolve("data.txt") + "|3456789AB", next.get(10, TimeUnit.SECONDS));
        } finally {
            // The uuid folder is removed even when an assertion fails.
            FileUtils.deleteDirectory(temp.resolve(uuid).toFile());
        }
    }

    @Test
    @Order(3)
    void broadcastEventsReachListenersAndFailedOnesAreRetried() throws Exception {
        // The test polls the list that node-b returned, so it relies on getting the live list the
        // listener adds to.
        List<List<Object>> events = nodeB.call("listen", "topic");
        BroadcastEventDispatcher dispatcher = nodeA.getCentralManager().getBroadcastEventDispatcher();
        dispatcher.broadcastEvent("topic", "first", new HashMap<>(Map.of("n", 1, "s", "one")));
        TestNodes.await("the first event", () -> !events.isEmpty());
        assertEquals(List.of("node-a", "topic", Map.of("n", 1, "s", "one")), events.get(0));

        // This gauge is node-a's count of events waiting for a retry.
        var retries = nodeA.getCentralManager().getMetricRegistry().getGauges()
            .get(BroadcastEventDispatcher.METRIC_RETRY_MSGS);
        nodeB.call("eventsService", false);
        // With node-b's events service unregistered, dispatching this event fails and the gauge
        // rises to 1.
        dispatcher.broadcastEvent("topic", "second", new HashMap<>(Map.of("n", 2)), 3);
        TestNodes.await("a retry queued", () -> Integer.valueOf(1).equals(retries.getValue()));
        nodeB.call("eventsService", true);
        // retryDispatch is private; invoking it by reflection runs a retry pass now instead of
        // waiting for the dispatcher to do so.
        Method retry = BroadcastEventDispatcher.class.getDeclaredMethod("retryDispatch");
        retry.setAccessible(true);
        retry.invoke(dispatcher);
        TestNodes.await("the retried event", () -> events.size() == 2);
        assertEquals(List.of("node-a", "topic", Map.of("n", 2)), events.get(1));
        // The successful retry leaves the retry list empty, so the gauge returns to 0.
        TestNodes.await("the retry list emptied", () -> Integer.valueOf(0).equals(retries.getValue()));
    }

    @Test
    @Order(4)
    void servicesAreCalledThroughProxiesAndInvokeAsync() throws Exception {
        ServiceManager services = services();
        assertEquals(ServiceState.Available, services.getRemoteServiceState(B, Echo.class));
        assertEquals(ServiceState.Available, services.checkServiceAvailability(B, Echo.class));
        // Runnable was never registered on node-b, so both checks give NotDefined.
        assertEquals(ServiceState.NotDefined, services.getRemoteServiceState(B, Runnable.class));
        assertEquals(ServiceState.NotDefined, services.checkServiceAvailability(B, Runnable.class));
        assertEquals(ServiceState.Available, services.checkServiceAvailability(B, BroadcastEventsService.class, 1));
        assertEquals(ServiceState.NotDefined, services.checkServiceAvailability(B, BroadcastEventsService.class, 2));

        Service<Echo> service = services.getService(B, Echo.class);
        List<ServiceState> states = new CopyOnWriteArrayList<>();
        // The listener is added before any call, so the final assertion sees every state change in
        // order: Available, NotDefined, ServerUnavailable.
        service.addStateChangeListener(states::add);
        Echo echo = service.get();
        assertEquals("xyxyxy", echo.echo("xy", 3));
        assertEquals("io", assertThrows(IOException.class, () -> echo.fail("io")).getMessage());
        Throwable wrapped = assertThrows(UndeclaredThrowableException.class, () -> echo.fail("state")).getCause();
        // The undeclared IllegalStateException arrives wrapped twice: an exception with this
        // message, whose cause carries "state".
        assertEquals("Remote gateway threw exception", wrapped.getMessage());
        assertEquals("state", wrapped.getCause().getMessage());
        echo.send("a");
        assertEquals(List.of("send a"), nodeB.call("notes", null));
        echo.post("b");
        TestNodes.await("the posted note", () -> nodeB.<List<String>>call("notes", null).size() == 2);

        CompletableFuture<Object> async = new CompletableFuture<>();
        // The method name in capitals still reaches echo, as the "zz" result shows.
        services.invokeAsync(B, Echo.class, "ECHO", new Object[] {"z", 2}, into(async));
        assertEquals("zz", async.get(10, TimeUnit.SECONDS));

        nodeB.call("unserve", null);
        // Once "unserve" returns, node-a already reports NotDefined, and the listener hears the
        // change later.
        assertEquals(ServiceState.NotDefined, services.getRemoteServiceState(B, Echo.class));
        TestNodes.await("NotDefined heard", () -> states.contains(ServiceState.NotDefined));
        assertEquals(ServiceState.NotDefined, services.checkServiceAvailability(B, Echo.class));
        // Closing node-b here is why this test must run last; setting the field to null keeps
        // stopNodes from closing node-b again.
        nodeB.close();
        nodeB = null;
        TestNodes.await("ServerUnavailable heard", () -> states.contains(ServiceState.ServerUnavailable));
        assertEquals(List.of(ServiceState.Available, ServiceState.NotDefined, ServiceState.ServerUnavailable), states);
    }
}
