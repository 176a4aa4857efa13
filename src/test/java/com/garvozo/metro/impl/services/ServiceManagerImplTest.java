/*
 * Each test instance builds its own manager from CentralManagerImpl, since JUnit makes a new
 * instance per test method, and registers Calc in the constructor. Calls go through invoke, which
 * stores the caller's app version in the thread's security context and then calls invokeService.
 * The invocation carries its own protocol version, set by call, so the two versions can differ.
 * For version 1, the adapter turns text arguments into ints and the int result back into text. The
 * context is reset after each test so a version stored by one test cannot reach the next.
 */
package com.garvozo.metro.impl.services;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.UnknownServiceException;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.api.versioning.GenericVersionAdapter;
import com.garvozo.metro.api.versioning.VersionedEntity;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.security.DefaultSecurityManager;
import com.garvozo.metro.impl.services.annotations.PartialFileStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The serving side of a service call (method matching, version adaptation, the reply form) and the method lookup of
 * invokeAsync, on a manager with no connections.
 */
class ServiceManagerImplTest {

    private static final ServerId CALLER = new ServerId("caller");
    private static final String ID = Calc.class.getName();

    /**
     * Version 2 with CalcAdapter means an invocation stamped with an older version passes through
     * the adapter before dispatch; the tests use version 1 for the text form.
     */
    @VersionedEntity(version = 2, adapter = CalcAdapter.class)
    public interface Calc {
        int add(int a, int b);

        int div(int a, int b);

        /**
         * filePathField = 0 marks the first argument as the file path, and invokeAsync refuses
         * such a method with a message naming invokePartialFileXferAsync, as the first test
         * checks.
         */
        @PartialFileStream(filePathField = 0)
        int upload(String path);
    }

    public static class CalcImpl implements Calc {
        @Override
        public int add(int a, int b) {
            return a + b;
        }

        @Override
        public int div(int a, int b) {
            // Integer division by zero throws ArithmeticException, which the second test uses to
            // see how a failure reaches callers of each version.
            return a / b;
        }

        @Override
        public int upload(String path) {
            return 0;
        }
    }

    /**
     * Version 1 callers send the numbers as text and get the sum back as text.
     */
    public static class CalcAdapter extends GenericVersionAdapter {
        @Override
        protected ServiceInvocation adaptIncomingServiceInvocation(int sourceVersion, ServiceInvocation invocation) {
            // Invocations at version 2 or later already carry ints and pass through unchanged.
            if (sourceVersion >= 2) {
                return invocation;
            }
            Object[] args = invocation.getArguments();
            // Both the parameter types and the values are replaced so the exact lookup finds
            // add(int, int), e.g. ("1", "2") becomes (1, 2); text that is not a number throws
            // NumberFormatException here.
            return invocation.modifyArguments(new Class<?>[] {int.class, int.class},
                new Object[] {Integer.valueOf((String) args[0]), Integer.valueOf((String) args[1])});
        }

        @Override
        public Object adaptOutgoingServiceReturn(int targetVersion, ServiceInvocation invocation, Object result) {
            // The return is adapted by the target version, so for version 1 the sum 3 comes back
            // as "3".
            return targetVersion >= 2 ? result : String.valueOf(result);
        }
    }

    final ServiceManagerImpl services = (ServiceManagerImpl) new CentralManagerImpl(new ServerId("local"),
        new DefaultSecurityManager(), new MetricRegistry(), (id, direction) -> { }).getServiceManager();

    ServiceManagerImplTest() {
        services.registerService(Calc.class, new CalcImpl());
    }

    @AfterEach
    void resetContext() {
        SecurityContextThreadLocal.instance().reset();
    }

    Object invoke(String callerAppVersion, ServiceInvocation invocation) throws Exception {
        // The version is set on the current thread, so invokeService must run on this same thread
        // for the caller's app version to shape the reply.
        SecurityContextThreadLocal.instance().get().put("version", callerAppVersion);
        // Returns the raw reply: a ServiceResponse for a caller at "2", the bare adapted result
        // for a caller at "1", per the assertions below.
        return services.invokeService(CALLER, invocation, DiagnosticIdentifier.create().system("Calc").task("t"));
    }

    static ServiceInvocation call(int version, String method, Class<?>[] types, Object... args) {
        return new ServiceInvocation(ID, version, method, types, args);
    }

    @Test
    void servedMethodsMatchNameAndTypesExactlyAndInvokeAsyncIgnoresCase() throws Exception {
        Class<?>[] ints = {int.class, int.class};
        ServiceResponse response = (ServiceResponse) invoke("2", call(2, "add", ints, 1, 2));
        assertEquals(3, response.getResult());
        // Name and parameter types must both match exactly: "ADD" and add(long, long) each fail
        // with NoSuchMethodException, and an unregistered id fails with UnknownServiceException.
        assertThrows(NoSuchMethodException.class, () -> invoke("2", call(2, "ADD", ints, 1, 2)));
        assertThrows(NoSuchMethodException.class,
            () -> invoke("2", call(2, "add", new Class<?>[] {long.class, long.class}, 1L, 2L)));
        assertThrows(UnknownServiceException.class,
            () -> invoke("2", new ServiceInvocation("no.Such", 2, "add", ints, new Object[] {1, 2})));

        // invokeAsync takes a name only; "sum" matches nothing and throws
        // IllegalArgumentException, while "UPLOAD" is found despite its case and then refused as a
        // partial file stream method.
        assertThrows(IllegalArgumentException.class,
            () -> services.invokeAsync(CALLER, Calc.class, "sum", new Object[] {1, 2}, (r, t) -> { }));
        RuntimeException partial = assertThrows(RuntimeException.class,
            () -> services.invokeAsync(CALLER, Calc.class, "UPLOAD", new Object[] {"f"}, (r, t) -> { }));
        assertTrue(partial.getMessage().contains("invokePartialFileXferAsync"), partial.getMessage());
    }

    @Test
    void callsAreAdaptedFromTheCallersVersionAndAnsweredInItsForm() throws Exception {
        Class<?>[] texts = {String.class, String.class};
        // A version 1 invocation with text is adapted to add(1, 2). A caller at "1" gets bare "3",
        // and a caller at "2" gets "3" inside a ServiceResponse. So the invocation version drives
        // the return adaptation, and the caller's app version drives the reply form.
        assertEquals("3", invoke("1", call(1, "add", texts, "1", "2")));
        assertEquals("3", ((ServiceResponse) invoke("2", call(1, "add", texts, "1", "2"))).getResult());

        Class<?>[] ints = {int.class, int.class};
        // A failure is thrown straight to a caller at "1" but carried as the response's exception
        // for a caller at "2".
        assertThrows(ArithmeticException.class, () -> invoke("1", call(2, "div", ints, 1, 0)));
        ServiceResponse failed = (ServiceResponse) invoke("2", call(2, "div", ints, 1, 0));
        assertInstanceOf(ArithmeticException.class, failed.getException());
    }
}
