/*
 * Tracks services in both directions across a gateway network. It keeps a local registry of
 * handlers that remote servers may invoke, and a wrapper per remote server that hands out dynamic
 * proxies for calling services there. setup registers three intents: a state lookup, an
 * enumeration that lists local ids plus versioned variants, and the invocation intent that routes
 * incoming calls into invokeService. Proxies build ServiceInvocation messages, send them through
 * per-service queues and unwrap ServiceResponse replies. Each wrapper's validated service map is
 * refreshed by enumeration replies, peer broadcasts and a periodic maintenance pass. shutdown
 * dereferences intents created in setup, so setup must run first, then startup.
 */
package com.garvozo.metro.impl.services;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.metro.api.CallableEntityUtils;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.ErrorCodes;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.PartialFileInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.ex.AccessDeniedException;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.api.ex.ServerUnavailableException;
import com.garvozo.metro.api.ex.ServiceUnavailableException;
import com.garvozo.metro.api.ex.UnknownIntentException;
import com.garvozo.metro.api.ex.UnknownRemoteServiceException;
import com.garvozo.metro.api.ex.UnknownServiceException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;
import com.garvozo.metro.api.versioning.VersionAdapter;
import com.garvozo.metro.api.versioning.VersionedEntity;
import com.garvozo.metro.common.MetroLoggers;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.GenericIntent;
import com.garvozo.metro.impl.MetroExecutors;
import com.garvozo.metro.impl.Server;
import com.garvozo.metro.impl.broadcast.BroadcastEventsService;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.PartialFileStream;
import com.garvozo.metro.impl.services.annotations.Queue;
import com.garvozo.metro.utils.MetroExceptionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ServiceManagerImpl implements ServiceManager, ServerListener {
    /**
     * Delay in milliseconds before the first maintenance run and between runs. It is passed to
     * scheduleWithFixedDelay, so a slow run pushes the next one back instead of overlapping it.
     */
    private static final int MAINTENANCE_TIMER = 60_000;

    private final CentralManagerImpl mgr;
    private final com.garvozo.metro.api.security.SecurityManager secMgr;
    private final MetricRegistry metricRegistry;

    Intent serviceLookupIntent;           // returns the service state for a particular service
    Intent serviceEnumIntent;             // returns an array of classIds for all services available on this gateway
    Intent invocationIntent;              // executes a remote service invocation
    /**
     * Both meters are created in setup and marked by getAvailableServiceIds and
     * getLocalServiceState, so those methods need setup to have run first.
     */
    Meter serviceEnumMeter;
    Meter serviceLookupMeter;

    /**
     * One wrapper per remote server, created lazily by getService or when a server enters Waiting.
     * Listener callbacks, proxy lookups and the maintenance task all read it from different
     * threads, hence the concurrent map.
     */
    protected final Map<ServerId, ServerWrapper> serverProxies = new ConcurrentHashMap<>();
    /**
     * Local handlers keyed by service id, which is the class name by default. Remote enumeration
     * and lookup requests report what is here, and incoming invocations dispatch to it.
     */
    private final Map<String, ServiceImplementation> serviceHandlers = new ConcurrentHashMap<>();
    private final Logger logger;

    /**
     * True only between startup and shutdown. While it is false, registration changes are not
     * broadcast at all; they are dropped, not queued.
     */
    private volatile boolean started = false;

    /**
     * Debounce flag for dispatchServiceEnumChange. It is true from the moment a broadcast is
     * scheduled until that scheduled task finishes, so registrations made in that window share one
     * broadcast.
     */
    private volatile boolean serviceEnumDispatchScheduled = false;

    public ServiceManagerImpl(CentralManagerImpl mgr,
        com.garvozo.metro.api.security.SecurityManager securityManager, MetricRegistry metricRegistry) {
        this.mgr = mgr;
        this.metricRegistry = metricRegistry;
        this.secMgr = securityManager;
        this.logger = MetroLoggers.getLogger("Services.ServiceManager");
    }

    /**
     * Creates the meters and intents, registers the intents with the central manager and
     * subscribes to server state changes. The lookup handler casts the message data to a String
     * class id and answers through getLocalServiceState.
     */
    public void setup() {
        this.serviceLookupMeter = this.metricRegistry.meter(
            String.format("gateway-network.services.incomingServiceCalls.%s", "Get Service State"));
        this.serviceLookupIntent = new GenericIntent(
            "_services.getstate_",
            DiagnosticIdentifier.create()
                .system("Services")
                .task("Get Service State")
                .implementation("_services.getstate_")
                .description("Determines if a service is available on a remote machine"),
            (srcSvr, data) -> getLocalServiceState((String) data));

        this.serviceEnumMeter = this.metricRegistry.meter(
            String.format("gateway-network.services.incomingServiceCalls.%s",
                "Enumerate Services"));
        this.serviceEnumIntent = initServiceEnumIntent();

        this.invocationIntent = new ServiceInvocationIntent();

        mgr.registerIntent(serviceLookupIntent);
        mgr.registerIntent(serviceEnumIntent);
        mgr.registerIntent(invocationIntent);

        // The listener is added only after all three intents exist, because state callbacks can
        // immediately send enumeration requests through serviceEnumIntent.
        mgr.addServerListener(this);
    }

    /**
     * Starts the recurring maintenance pass and subscribes to peers' enumeration broadcasts, whose
     * payload goes to handleServiceEnumChange. started is set only after both are in place.
     */
    public void startup() {
        MetroExecutors.SharedScheduled.scheduleWithFixedDelay(
            this::runMaintenance,
            MAINTENANCE_TIMER,
            MAINTENANCE_TIMER,
            TimeUnit.MILLISECONDS);

        mgr.getBroadcastEventDispatcher().registerBroadcastEventListener(
            "broadcast_topic.services.enumerate",
            "broadcast_listener.services.enumerate",
            (sourceServer, event) -> {
                handleServiceEnumChange(sourceServer, event.payload());
            });

        started = true;
    }

    public void shutdown() {
        // Cleared first so that registrations made during the rest of shutdown no longer schedule
        // broadcasts. The intents are then removed by the names they were registered under.
        started = false;

        mgr.removeServerListener(this);
        mgr.unregisterIntent(serviceLookupIntent.getName());
        mgr.unregisterIntent(serviceEnumIntent.getName());
        mgr.unregisterIntent(invocationIntent.getName());
    }

    /**
     * Revalidates only servers whose validated map lacks the broadcast service or lists it below
     * version 1; servers at version 1 or higher push their changes by broadcast instead.
     * Everything is caught and logged, because an exception escaping a fixed-delay task would stop
     * all later runs.
     */
    protected void runMaintenance() {
        try {
            // Executes every 60 seconds. This enables servers to keep track of remote services importing/exporting
            // to/from servers. In particular, if a remote server had just started up and had
            // not yet imported a newly-registered service, this will periodically query the remote server for
            // newly-imported services.
            logger.debug("Executing service manager maintenance.");
            List<ServerWrapper> olderServers = new ArrayList<>();
            for (ServerWrapper sw : serverProxies.values()) {
                // Looked up by the broadcast service's class name, which is the key form
                // validatedServices uses.
                Integer serviceVersion =
                    sw.validatedServices.get(this.getIdForService(BroadcastEventsService.class));
                if (serviceVersion != null && serviceVersion >= 1) {
                    continue; // the target server supports broadcasting service enumeration changes.
                }
                // the target server is running an older version of the Gateway software. Revalidate the servers
                // on each maintenance cycle.
                olderServers.add(sw);
            }

            // validate the services on servers which are running older versions
            olderServers.forEach(s -> s.validateServices());
        } catch (Exception e) {
            logger.error("Error executing service manager maintenance.", e);
        }
    }

    /**
     * Builds the enumeration intent. Its handler ignores the calling server and the request data,
     * and returns the local id list.
     */
    protected GenericIntent initServiceEnumIntent() {
        return new GenericIntent(
            "_services.enumerate_",
            DiagnosticIdentifier.create()
                .system("Services")
                .task("Enumerate Services")
                .implementation("_services.enumerate_")
                .description("Returns a list of available services on a remote machine"),
            (srcSvr, data) -> getAvailableServiceIds());
    }

    /**
     * Returns each registered id, followed by a versioned name for each service whose current
     * version is above 0. For example, a service at version 2 contributes its id and the versioned
     * form of that id. Also marked when the broadcast dispatch calls it, not only for incoming
     * requests.
     */
    protected String[] getAvailableServiceIds() {
        this.serviceEnumMeter.mark();

        if (serviceHandlers.isEmpty()) {
            // With nothing registered the result is null, not an empty array.
            // handleServiceEnumChange turns null into an empty array, and the callback in
            // validateServices only logs it.
            return null;
        }

        List<String> toReturn = new ArrayList<>();

        for (Map.Entry<String, ServiceImplementation> e : serviceHandlers.entrySet()) {
            toReturn.add(e.getKey());

            // If 'e' is a versioned service, there will be an extra entry for that service
            int v = CallableEntityUtils.getCurrentVersion(e.getValue().getServiceClazz());
            if (v > 0) {
                toReturn.add(CallableEntityUtils.getVersionedName(e.getKey(), v));
            }
        }

        return toReturn.toArray(new String[toReturn.size()]);
    }

    /*
     * Service Handler API
     */

    @Override
    public <T> void registerService(Class<? extends T> serviceClass, T serviceHandler) {
        // The id is the class name from getIdForService.
        this.registerService(this.getIdForService(serviceClass), serviceClass, serviceHandler);
    }

    @Override
    public <T> void registerService(String serviceId, Class<? extends T> serviceClass, T serviceHandler) {
        // Registers the handler's concrete class with the security manager before exposing it. A
        // handler already stored under the same id is replaced, and a debounced enumeration
        // broadcast is scheduled.
        logger.debug("Registering service '{}'", serviceId);
        this.secMgr.registerEntity(serviceHandler.getClass());
        this.serviceHandlers.put(serviceId, new ServiceImplementation(serviceClass, serviceHandler));

        this.dispatchServiceEnumChange();
    }

    @Override
    public void unregisterService(Class<?> serviceClass) {
        // Removes the local handler and drops the proxy for the same class from every server
        // wrapper, so later getService calls build a fresh proxy. The security entity is
        // unregistered only if a handler was present; the broadcast is scheduled either way.
        String serviceId = this.getIdForService(serviceClass);
        logger.debug("Unregistering service '{}'", serviceId);

        ServiceImplementation impl = this.serviceHandlers.remove(serviceId);
        this.serverProxies.values().forEach(v -> v.remove(serviceClass));

        if (null != impl)
            this.secMgr.unregisterEntity(impl.getImplementation().getClass());

        this.dispatchServiceEnumChange();
    }

    /*
     *
     * Server State Handlers
     *
     */

    @Override
    public void serverStateChanged(ServerId server, ServerState state) {
        // Only a transition to Waiting creates a wrapper. Other states update an existing wrapper
        // and are ignored for servers never seen, so a Connected event for an unknown server
        // builds nothing.
        logger.debug("ServiceManagerImpl#serverStateChange() called for serverId={} and state={}", server, state);
        ServerWrapper w;
        if (ServerState.Waiting == state) {
            w = serverProxies.computeIfAbsent(server, s -> new ServerWrapper(server));
        } else {
            w = serverProxies.get(server);
        }
        if (null != w) {
            w.updateServerState(state);
        }
    }

    @Override
    public <T> Service<T> getService(ServerId server, Class<T> serviceClass) {
        // Creates the wrapper on first use whatever the server's state; the wrapper constructor
        // fetches the server from the central manager. The returned Service is cached per class
        // id.
        return serverProxies.computeIfAbsent(server, s -> new ServerWrapper(server)).getOrCreate(serviceClass);
    }

    /**
     * Rebuilds an enumeration list from the cached validated map in the same shape as
     * getAvailableServiceIds: each base id, plus its versioned name when the stored version is
     * above 0. An unknown server yields an empty array.
     */
    public String[] getServiceEnumerations(ServerId serverId) {
        String[] enumerations;
        if (this.serverProxies.containsKey(serverId)) {
            ServerWrapper wrapper = this.serverProxies.get(serverId);
            List<String> services = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : wrapper.validatedServices.entrySet()) {
                services.add(entry.getKey());
                Integer v = entry.getValue();
                if (v > 0) {
                    services.add(CallableEntityUtils.getVersionedName(entry.getKey(), v));
                }
            }
            enumerations = services.toArray(new String[services.size()]);
        } else {
            enumerations = new String[0];
        }

        return enumerations;
    }

    @Override
    public ServiceState checkServiceAvailability(ServerId serverId, Class<?> serviceClass, int minVersion) {
        // Answers from cached data with no round trip. The result is ServerUnavailable unless the
        // server is known and Connected, Available when the cached version is at least minVersion,
        // and NotDefined otherwise. For example, a service cached at version 2 and checked with
        // minVersion 3 is NotDefined.
        ServerInterface svr = this.mgr.getServerIfKnown(serverId);
        if (svr != null && svr.getState() == ServerState.Connected) {
            ServiceState ret = ServiceState.NotDefined;
            if (this.serverProxies.containsKey(serverId)) {
                ServerWrapper wrapper = this.serverProxies.get(serverId);
                Integer serviceVersion = wrapper.validatedServices.get(this.getIdForService(serviceClass));
                if (serviceVersion != null && serviceVersion >= minVersion) {
                    ret = ServiceState.Available;
                }
            }
            return ret;
        }

        return ServiceState.ServerUnavailable;
    }

    @Override
    public ServiceState getRemoteServiceState(ServerId server, Class<?> serviceClass) {
        // Unlike checkServiceAvailability, this path performs a blocking remote lookup.
        String classId = this.getIdForService(serviceClass);
        return this.getRemoteServiceState(server, classId);
    }

    protected ServiceState getRemoteServiceState(ServerId server, String classId) {
        // Sends the class id through the lookup intent and blocks in executeCall for the answer. A
        // server that is unknown or not Connected, and any failure of the call, all give Unknown,
        // so the result alone does not tell an error from a down server.
        ServerInterface svr = this.mgr.getServerIfKnown(server);
        ServiceState ret;
        if (svr != null && svr.getState() == ServerState.Connected) {
            try {
                if(logger.isDebugEnabled()) {
                    logger.debug("Calling queue.call for getRemoteServiceState for {}", server.getServerName());
                }
                ret = this.executeCall(svr,
                    Message.MessageBuilder.newMessage(this.serviceLookupIntent).data(classId).build());
            } catch (Exception e) {
                logger.error("Error retrieving service state from server '" + server + "'", e);
                ret = ServiceState.Unknown;
            }
        } else {
            ret = ServiceState.Unknown;
        }
        logger.debug("{}: remote service state = [{}]", classId, ret);
        return ret;
    }

    public ServiceState getLocalServiceState(String serviceClassName) {
        // This is the lookup intent's handler. Only presence in the registry counts, so the answer
        // is Available or NotDefined; no version is compared.
        this.serviceLookupMeter.mark();
        ServiceState state = this.serviceHandlers.containsKey(serviceClassName) ?
            ServiceState.Available :
            ServiceState.NotDefined;
        return state;
    }

    protected <T> T executeCall(MessageQueue queue, Message message) throws Exception {
        // Turns the queue's callback API into a blocking call: the callback completes this future,
        // and get waits on it. A failure surfaces from get as an ExecutionException.
        CompletableFuture<T> cf = new CompletableFuture<>();

        queue.call(message, (v, t) -> {
            if (t != null) {
                cf.completeExceptionally(t);
            } else {
                cf.complete((T) v);

                // The future is completed first; afterwards the callback waits for any stream
                // result to close, whether it was returned directly or inside a successful
                // ServiceResponse. Errors from that wait are ignored.
                Object inner = v;
                if (v instanceof ServiceResponse && ((ServiceResponse) v).successful()) {
                    inner = ((ServiceResponse) v).getResult();
                }

                if (inner instanceof com.garvozo.metro.api.Stream) {
                    // wait for any returned stream to be closed
                    try {
                        ((com.garvozo.metro.api.Stream) inner).waitForClose();
                    } catch (Exception e) { }
                }
            }
        });

        return cf.get();
    }

    /*
     * Service Invocation methods
     */
    @Override
    public Future<?> invokeAsync(ServerId server, Class<?> serviceClass, String method, Object[] arguments,
        BiConsumer<?, Throwable> handler
    ) {
        // Resolves the method by name and reads its annotations. FileStream gives the index of the
        // argument holding the file path, Queue names an alternate queue, and ServiceDescription
        // supplies diagnostic text. A PartialFileStream method is refused, because it needs the
        // start byte and file id that only invokePartialFileXferAsync supplies.
        Method targetMethod = this.getTargetMethod(serviceClass, method);
        String streamFilePath = null;
        Annotation[] annotations = targetMethod.getAnnotations();
        String alternateQueue = null;
        String methodDescription = "";

        for (Annotation annotation : annotations) {
            if (annotation instanceof PartialFileStream) {
                throw new RuntimeException(
                    "invokeAsync() cannot be called to create a PartialFileStreamInvocation. Use invokePartialFileXferAsync() instead");
            } else if (annotation instanceof FileStream) {
                int filePathField = ((FileStream) annotation).filePathField();
                // The annotated index must point at a String argument. An index past the end of
                // the array throws, and a non-String argument throws ClassCastException.
                streamFilePath = (String) arguments[filePathField];
            } else if (annotation instanceof Queue) {
                alternateQueue = ((Queue) annotation).queue();
            } else if (annotation instanceof ServiceDescription) {
                methodDescription = ((ServiceDescription) annotation).description();
            }
        }
        ServiceInvocation svcCall = null;

        // The local current version travels with the invocation so the receiver's version adapter
        // can convert it.
        int version = CallableEntityUtils.getCurrentVersion(serviceClass);
        if (streamFilePath != null) {
            svcCall = new FileStreamInvocation(this.getIdForService(serviceClass), version, targetMethod, arguments,
                streamFilePath);
        } else {
            svcCall = new ServiceInvocation(this.getIdForService(serviceClass), version, targetMethod, arguments);
        }

        return dispatchInternal(svcCall, serviceClass, methodDescription, server, handler, alternateQueue);
    }

    /**
     * Invoke a method which requires data xfer of a local partial file
     */
    public Future<?> invokePartialFileXferAsync(ServerId server, Class<?> serviceClass, String method,
        Object[] arguments, PartialFileInfo partialFile, BiConsumer<?, Throwable> handler
    ) {
        // Follows the same path as invokeAsync, except that FileStream is not read. The file comes
        // from partialFile, and its start byte and file id are copied onto the invocation before
        // dispatch.
        Method targetMethod = this.getTargetMethod(serviceClass, method);
        int version = CallableEntityUtils.getCurrentVersion(serviceClass);
        String methodDescription = "";
        String alternateQueue = null;
        Annotation[] annotations = targetMethod.getAnnotations();

        for (Annotation annotation : annotations) {
            if (annotation instanceof Queue) {
                alternateQueue = ((Queue) annotation).queue();
            } else if (annotation instanceof ServiceDescription) {
                methodDescription = ((ServiceDescription) annotation).description();
            }
        }

        PartialFileStreamInvocation svcCall = new PartialFileStreamInvocation(this.getIdForService(serviceClass),
            version,
            targetMethod, arguments, partialFile.localFilePath);
        svcCall.setStartByte(partialFile.startByte);
        svcCall.setFileUuid(partialFile.fileUuid);

        return dispatchInternal(svcCall, serviceClass, methodDescription, server, handler, alternateQueue);
    }

    /**
     * Picks the first public method, inherited ones included, whose name matches ignoring case.
     * Argument types are not compared, so with overloads whichever getMethods lists first is used.
     * No match throws IllegalArgumentException.
     */
    private Method getTargetMethod(Class<?> serviceClass, String method) {
        Method targetMethod = null;
        for (Method m : serviceClass.getMethods()) {
            if (m.getName().equalsIgnoreCase(method)) {
                targetMethod = m;
                break;
            }
        }

        if (targetMethod == null) {
            throw new IllegalArgumentException(
                String.format("The method '%s' cannot be found on class '%s'", method, serviceClass.getSimpleName()));
        }
        return targetMethod;
    }

    private Future<?> dispatchInternal(ServiceInvocation svcCall, Class<?> serviceClass, String methodDescription,
        ServerId server, BiConsumer<?, Throwable> handler, String alternateQueue
    ) {
        // Wraps the invocation in an invocation-intent message whose diagnostic id uses the
        // friendly service name and the method name. The message is sent with call, and the
        // handler is wrapped so it receives the unwrapped result or the remote exception rather
        // than the ServiceResponse.
        String friendlyServiceName = CallableEntityUtils.getFriendlyName(serviceClass);
        String sys = friendlyServiceName;
        String task = svcCall.getMethodName();

        // if 'alternateQueue' is blank, dispatch through the server's default queue
        if (StringUtils.isBlank(alternateQueue)) {
            DiagnosticIdentifier diagId = DiagnosticIdentifier.create()
                .system(sys)
                .task(task)
                .description(methodDescription);

            Message msg = Message.MessageBuilder
                .newMessage(this.invocationIntent.getName())
                .diagnosticId(diagId)
                .data(svcCall)
                .build();

            return mgr.getServer(server).call(msg, new ServiceResponseDelegatingHandler<>(handler));
        } else {
            // 'alternateQueue' is set, so dispatch through that queue
            Optional<MessageQueue> opt = mgr.getServer(server).getQueue(alternateQueue);
            // A missing alternate queue does not throw. The handler is attached to a new future
            // that is then failed, so the handler runs on this thread before the future is
            // returned.
            if (opt.isEmpty()) {
                Throwable t = new Throwable(String.format("Queue '%s' does not exist", alternateQueue));
                CompletableFuture<?> errFut = new CompletableFuture<>();
                errFut.whenComplete(new ServiceResponseDelegatingHandler(handler));
                errFut.completeExceptionally(t);
                return errFut; // return completable future with the error attached
            }
            MessageQueue altQueue = opt.get();

            DiagnosticIdentifier diagId = DiagnosticIdentifier.create()
                .system(sys)
                .task(task)
                .description(methodDescription);

            Message msg = Message.MessageBuilder
                .newMessage(this.invocationIntent.getName())
                .diagnosticId(diagId)
                .data(svcCall)
                .build();

            return altQueue.call(msg, new ServiceResponseDelegatingHandler<>(handler));
        }
    }

    /**
     * Blocking counterpart of executeCall for send dispatch. Unlike executeCall, it does not wait
     * for returned streams to close.
     */
    protected <T> T executeSend(MessageQueue queue, Message message) throws Exception {
        CompletableFuture<T> cf = new CompletableFuture<>();

        queue.send(message, (v, t) -> {
            if (t != null) {
                cf.completeExceptionally(t);
            } else {
                cf.complete((T) v);
            }
        });

        return cf.get();
    }

    protected void executePost(MessageQueue queue, Message message) throws Exception {
        // Nothing is awaited here, so a proxied method that uses post dispatch gets null, which
        // then passes through the version adapter.
        queue.post(message);
    }

    protected String getIdForService(Class<?> serviceClass) {
        // Ids are fully qualified class names, so the same interface loaded by different class
        // loaders maps to one id. ServerWrapper.getOrCreate checks class loaders to handle that
        // case.
        return serviceClass.getName();
    }

    protected Object invokeService(ServerId sourceServerAddr, ServiceInvocation invocation, DiagnosticIdentifier id)
        throws Exception {

        // Server side of an invocation: it looks up the handler, counts the call, lets the
        // service's version adapter convert the invocation, checks method access and invokes the
        // interface method reflectively. Handler results and handler exceptions come back as a
        // ServiceResponse tagged with the caller's app version. Access denials, and failures
        // before the reflective call, propagate as exceptions.
        logger.debug("Received invocation from '{}' '{}' with data: {}", sourceServerAddr, id.toFriendlyName(),
            invocation);

        ServiceImplementation target = this.serviceHandlers.get(invocation.getServiceId());

        if (target == null) {
            throw new UnknownServiceException(invocation.getServiceId(), sourceServerAddr);
        }

        // update metrics
        this.recordServiceInvocation(id);

        // incoming service versions are adapted using the target service's adapter.
        VersionAdapter va = CallableEntityUtils.getVersionAdapter(target.getServiceClazz());
        // The adapter belongs to the target service class and receives the caller's version. An
        // older caller's invocation can therefore be rewritten before its argument types are used
        // for the method lookup below.
        invocation = (ServiceInvocation) va.adaptIncomingInvocation(invocation.getVersion(), invocation);

        // invoke!
        SecurityContext sCtx = SecurityContextThreadLocal.instance().get();

        // the 'svc_version' enables the service handler to make decisions similar to
        // how versions work with other entities.
        int appVersion = Integer.parseInt((String) sCtx.getOrDefault("version", "1"));
        // appVersion comes from the context's version entry, a String that defaults to "1" and
        // must parse as an int; it tags the response. svc_version holds the invocation version as
        // the adapter left it.
        sCtx.put("svc_version", invocation.getVersion());

        // Access is checked against the concrete handler class registered with the security
        // manager. The method is then looked up on the service interface with the exact argument
        // types, and a missing method throws NoSuchMethodException to the caller.
        secMgr.checkMethodAccess(sCtx, target.getImplementation().getClass(),
            invocation.getMethodName());

        Method m = target.getServiceClazz().getMethod(invocation.getMethodName(), invocation.getArgTypes());

        try {
            // not going to 'adapt' the method name, however argument types and ret values are adapted.
            Object retVal = m.invoke(target.getImplementation(), invocation.getArguments());

            // adapts a segment of the return value based on the invocation version.
            retVal = va.adaptOutgoingReturn(invocation.getVersion(), invocation, retVal);
            return ServiceResponse.success(appVersion, retVal);
        } catch (Exception ex) {
            // InvocationTargetException is unwrapped only when its cause is an Exception. If the
            // cause is an Error, the wrapper itself is reported in the failure response.
            Exception cause = ex;
            // unwrap invocation target exception if it contains a normal exception like AccessDeniedException
            if (cause instanceof InvocationTargetException && cause.getCause() instanceof Exception) {
                cause = (Exception) cause.getCause();
            }
            // throw access denied exceptions directly
            if (cause instanceof AccessDeniedException) {
                // Access denials leave as exceptions rather than as a failed response.
                throw cause;
            } else {
                Class<?> clazz = cause.getClass();
                // check if service description says to rethrow declared exceptions
                // if so, check method signature to see if it declares the exception in the throws clause
                // if so, the exception is not logged here
                ServiceDescription sd = m.getAnnotation(ServiceDescription.class);
                // Either way, the failure is returned to the caller as a failed response;
                // silencing only affects logging.
                boolean silence = false;
                if (sd != null) {
                    silence = sd.rethrowDeclaredExceptions() && Arrays.stream(m.getExceptionTypes())
                        .anyMatch(c -> c.isAssignableFrom(clazz));
                }
                if (!silence) {
                    logger.error(
                        "Invocation of service function '{}' from '{}' resulted in exception.",
                        invocation.getMethodName(), sourceServerAddr, cause);
                }
                return ServiceResponse.failure(appVersion, cause);
            }
        }
    }

    private String recordServiceInvocation(DiagnosticIdentifier diagId) {
        // MetricRegistry returns the existing meter for a name or creates it, so each distinct
        // service method gets one incoming-call meter. Slashes in the friendly name become
        // underscores.
        String intentName = getInvocationIntentName(diagId);
        Meter meter = this.metricRegistry.meter(intentName);
        meter.mark();
        return intentName;
    }

    private String getInvocationIntentName(DiagnosticIdentifier diagId) {
        return String.format("gateway-network.services.incomingServiceCalls.%s",
            diagId.toFriendlyName().replace("/", "_"));
    }


    /*
     *
     * Service Enumeration Broadcast
     *
     */

    /**
     * Dispatches broadcast when callable services on this machine are updated. All connected servers
     * listening for these changes will automatically revalidate the services they had previously imported from
     * this gateway.
     * <p>
     * Services can change many times in a short period, which would result in MANY individual dispatches of
     * service change broadcasts. Thus dispatch is delayed and any changes that occur during the delay period
     * will be aggregated into a single dispatched broadcast.
     */
    protected void dispatchServiceEnumChange() {
        // Changes made before startup or after shutdown are dropped here rather than queued for
        // later.
        if (this.started) {
            if (serviceEnumDispatchScheduled) {
                logger.debug("Service enum broadcast dispatch already scheduled, no action will be taken");
            } else {
                logger.debug("Scheduling service enum broadcast dispatch to run in 10 seconds");
                serviceEnumDispatchScheduled = true;
                // The id list is read when the task runs ten seconds later, so it reflects every
                // change made during the delay. The flag is cleared in finally, so a failed
                // broadcast does not block later ones.
                MetroExecutors.SharedSingleThreadExecutor.schedule(() -> {
                    try {
                        logger.debug("Now dispatching scheduled service enum changes via broadcast");
                        String[] localServices = this.getAvailableServiceIds();
                        HashMap<String, Object> payload = new HashMap<>();
                        // With no local services this puts null under the key, which receivers map
                        // to an empty array.
                        payload.put("svcs.array", localServices);
                        this.mgr.getBroadcastEventDispatcher().broadcastEvent(
                            "broadcast_topic.services.enumerate",
                            "Dispatch of gateway network service enumeration list",
                            payload,
                            5);
                    } finally {
                        // regardless of success/fail of scheduled dispatch, allow new dispatches to be scheduled.
                        serviceEnumDispatchScheduled = false;
                    }
                }, 10, TimeUnit.SECONDS);
            }
        } else {
            logger.debug("ServiceManager is not running, service enumeration change will not be broadcast");
        }
    }

    /**
     * Receives service enumeration broadcast from a 'source gateway'
     */
    public void handleServiceEnumChange(ServerId sourceGateway, HashMap<String, Object> payload) {
        // Applies a peer's broadcast list as if it were an enumeration reply. Broadcasts from
        // servers that have no wrapper are only logged.
        logger.debug("Handling service enum broadcast from '{}'", sourceGateway.toDescriptiveString());
        ServerWrapper wrapper = this.serverProxies.get(sourceGateway);
        if (wrapper == null) {
            logger.warn("ServerWrapper for gateway {} not found, updated service list cannot be applied. The connection to this gateway may need to be reset",
                sourceGateway.toEncodedString());
        } else {
            // a gateway without any services broadcasts a null list
            String[] svcs = (String[]) payload.get("svcs.array");
            // The throwable is null, so an empty list matches neither branch of
            // handleServiceEnumResponse. An empty broadcast therefore leaves the previously
            // validated services unchanged.
            wrapper.handleServiceEnumResponse(svcs != null ? svcs : new String[0], null);
        }
    }


    /*
     *
     * * * * * * * * * * * * * * * *
     * Some Inner Class Definitions
     * * * * * * * * * * * * * * * *
     *
     */


    protected class ServerWrapper {
        /**
         * The server object and its object id are replaced together in updateServerState when the
         * central manager returns a different object for the same id.
         */
        Server server;
        ServerId serverId;
        UUID serverObjectId;
        /**
         * Proxies keyed by service id. The map is cleared when the server object is replaced, so
         * proxies are rebuilt against the new server's queues.
         */
        Map<String, ServerService> serviceProxies = new ConcurrentHashMap<>();
        /**
         * Maps base service id to remote version. It is replaced as a whole, never edited, so
         * other threads see either the old or the new map through the volatile field. It starts
         * empty, so lookups fail until the first non-empty reply.
         */
        volatile Map<String, Integer> validatedServices = Collections.emptyMap();

        public ServerWrapper(ServerId serverId) {
            this.serverId = serverId;
            this.server = (Server) mgr.getServer(serverId);
            // The id must resolve to a Server object at construction; its object id is the
            // baseline for detecting a replaced server later.
            this.serverObjectId = this.server.getObjectId();
        }

        protected void internalSetValidatedServices(Map<String, Integer> validatedServices) {
            // Assigns the given map directly, without copying it.
            this.validatedServices = validatedServices;
        }

        protected <T> Service<T> getOrCreate(Class<T> serviceClass) {
            // check to see if the class loader has changed out from under us
            String id = ServiceManagerImpl.this.getIdForService(serviceClass);
            // Returns the cached proxy unless it was built from a class with a different loader;
            // in that case the old proxy is shut down and replaced. A new proxy starts Validated
            // with the cached remote version if its id is validated, and Unvalidated otherwise.
            // Setting the level refreshes state, so an Unvalidated proxy on a Connected server
            // sends an enumeration request.
            ServerService<T> svc = serviceProxies.get(id);
            if (svc != null && svc.getServiceClass().getClassLoader() != serviceClass.getClassLoader()) {
                // our class loaders differ, so the module providing this service was likely restarted
                logger.debug("The classloader for service class '{}' has changed. The module was likely restarted. Will clean up the previous service.",
                    serviceClass.getSimpleName());
                svc.shutdown();
                svc = null;
            }

            if (svc == null) {
                svc = new ServerService<>(serviceClass);
                ServiceManagerImpl.this.logger.debug("Adding service proxy with id '{}' for server '{}'", id, server);
                serviceProxies.put(id, svc);
                if (validatedServices.containsKey(id)) {
                    svc.setValidationLevel(ServiceValidationLevel.Validated);
                    svc.setRemoteServiceVersion(validatedServices.getOrDefault(id, 0));
                } else {
                    svc.setValidationLevel(ServiceValidationLevel.Unvalidated);
                }
            }
            return svc;
        }

        protected void remove(Class<?> serviceClass) {
            // The proxy is dropped without calling its shutdown, so its listeners stay attached.
            serviceProxies.remove(ServiceManagerImpl.this.getIdForService(serviceClass));
        }

        /**
         * Called when a server's state has changed.
         *
         * @param serverState the new state of the server
         */
        protected void updateServerState(ServerState serverState) {
            // For Waiting or Connected, the object id of the server the manager now returns is
            // first compared with the cached one. On a mismatch the wrapper adopts the new object,
            // clears its proxies, drops the Unspecified-role wrapper for the same server name and
            // restarts redundant routes in the background. Other states just refresh proxies,
            // which marks them ServerUnavailable.
            if (serverState == ServerState.Waiting || serverState == ServerState.Connected) {
                // if we have a different server object than what our wrapper currently has...
                // 1) update ourself to use this new server object,
                // 2) re-set up our redundant routes (certain routes are supposed to always go to this new object; if it is updated, they have to be reset on the new object)
                ServerInterface theServer = mgr.getServer(this.serverId);
                UUID theObjectId = ((Server) theServer).getObjectId();
                if (!this.serverObjectId.equals(theObjectId)) {
                    logger.info(
                        "Outdated server object detected for redundant server '{}'. The outdated server will be removed and the redundant routes will be regenerated.",
                        this.serverId);
                    // re-fetch new server
                    Server server = (Server) mgr.getServer(this.serverId);
                    this.server = server;

                    // rebuild services because they have old queue(s) associated.
                    // They will be regenerated on demand.
                    this.serviceProxies.clear();

                    // update our object id (this ends the "outdated server" detection)
                    this.serverObjectId = server.getObjectId();

                    // we also need to remove any remote (redundant) services using the outdated server object,
                    // otherwise we end up invoking functions on the old server object
                    ServerWrapper s =
                        ServiceManagerImpl.this.serverProxies.remove(
                            new ServerId(this.serverId.getServerName(), ServerId.Role.Unspecified));
                    // The removed wrapper's proxies are emptied so that any code still holding
                    // that wrapper builds new proxies on the current server object.
                    if (s != null) {
                        s.serviceProxies.clear();
                    }

                    // re-initialize all redundant routes for this primary server
                    // a background task is used so that the restart of the redundant routes does not
                    // depend on this method call finishing and can run uninterrupted.
                    MetroExecutors.SharedExecutor.submit(() -> {
                        mgr.getRouteManager().restartRedundantRoutes(this.serverId);
                    });
                }

                // Uses the state passed in, not the server's current state. Waiting triggers
                // enumeration, and Connected re-derives each proxy's state from its level.
                if (ServerState.Waiting == serverState) {
                    logger.debug("Server '{}' is now in Waiting state, queuing service enumeration request",
                        this.server.getId());
                    validateServices();
                } else {
                    logger.debug("Server '{}' is now in Connected state, refreshing services", this.server.getId());
                    serviceProxies.forEach((k, v) -> v.refreshState());
                }
            } else {
                serviceProxies.forEach((k, v) -> v.refreshState());
            }
        }

        protected void validateServices() {
            // When the server is Waiting or Connected, sends an asynchronous enumeration request
            // and returns at once; the reply is handled on the callback thread. A non-array reply
            // is only logged, including a peer's null list and any failure. On this path, errors
            // never reach handleServiceEnumResponse.
            if (this.server.getState() == ServerState.Waiting || this.server.getState() == ServerState.Connected) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Calling queue.call for serviceEnum intent for server queue '{}'", this.server.getId());
                }
                this.server.call(Message.MessageBuilder.newMessage(serviceEnumIntent).data(null).build(),
                    (r, t) -> {
                        if (r instanceof String[]) {
                            this.handleServiceEnumResponse((String[]) r, t);
                        } else {
                            String throwableMsg = (t != null) ? t.getMessage() : null;
                            logger.debug(
                                "Service enum response '{}' was not a String array. Server='{}', throwable={}", r,
                                this.serverId, throwableMsg);
                        }
                    });
            } else {
                logger.debug("Refreshing serviceProxies state, server state={}", this.server.getState());
                serviceProxies.forEach((k, v) -> v.refreshState());
            }
        }

        /**
         * svcs must be non-null, since both the debug listing and the length check read it. On
         * error: unknown intent sets every proxy Unvalidated, a NotConnected server gets a debug
         * entry, and anything else is logged with states untouched. A non-empty list rebuilds
         * validatedServices, moves each proxy to Validated or Not_Present, and promotes a Waiting
         * server.
         */
        protected void handleServiceEnumResponse(String[] svcs, Throwable t) {
            if (logger.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder();
                for (String svc : svcs) {
                    if (!builder.isEmpty()) {
                        builder.append(",");
                    }
                    builder.append(svc);
                }

                logger.debug("Service enum request finished. Result: {}. Error: '{}'", builder,
                    (t != null) ? t.getMessage() : "");
            }
            ServerState curServerState = this.server.getState();
            if (t != null) {
                if (this.isUnknownIntent(t)) {
                    this.serviceProxies.forEach((k, v) -> v.setValidationLevel(ServiceValidationLevel.Unvalidated));
                } else if (curServerState == ServerState.NotConnected) {
                    ServiceManagerImpl.this.logger.debug(
                        "Error retrieving remote service availability on server queue '{}' for serviceEnum intent. Remote server state is 'NotConnected'. Error={}",
                        this.server.getId(), t.getMessage());
                } else {
                    // don't set the service states to unknown. Just log an error.
                    MetroLoggers.logError_TimeoutDebug(ServiceManagerImpl.this.logger, String.format(
                        "Error retrieving remote service availability for server queue '%s'.", this.server.getId()), t);
                }
            } else if (svcs.length > 0) {
                // build a clean mapping of service base names to versions
                Map<String, Integer> newServices = new HashMap<>();

                // Each name is split into a base name and a version. When a base name appears more
                // than once, its last occurrence in the array sets the stored version.
                for (String s : svcs) {
                    String baseName = CallableEntityUtils.getBaseName(s);
                    int version = CallableEntityUtils.getVersion(s);

                    newServices.put(baseName, version);
                    ServiceManagerImpl.this.logger.debug(
                        "Server '{}': service '{}' version '{}' has been added to the validated services list",
                        this.serverId.toDescriptiveString(), baseName, version);
                }

                this.validatedServices = Collections.unmodifiableMap(newServices);

                // update the validation level of the existing service proxies
                for (Map.Entry<String, ServerService> e : this.serviceProxies.entrySet()) {
                    if (this.validatedServices.containsKey(e.getKey())) {
                        ServiceManagerImpl.this.logger.debug("Server '{}': service '{}' is now Validated",
                            this.serverId.toDescriptiveString(), e.getKey());
                        e.getValue().setValidationLevel(ServiceValidationLevel.Validated);
                        e.getValue().setRemoteServiceVersion(this.validatedServices.getOrDefault(e.getKey(), 0));
                    } else {
                        ServiceManagerImpl.this.logger.debug("Server '{}': service '{}' is being set to Not_Present",
                            this.serverId.toDescriptiveString(), e.getKey());
                        e.getValue().setValidationLevel(ServiceValidationLevel.Not_Present);
                    }
                }

                // a server in 'Waiting' state becomes Connected, or Incompatible if it is a 7.9 gateway
                if (ServerState.Waiting == curServerState) {
                    // The state read before processing decides promotion, so a server that left
                    // Waiting while the reply was in flight is not promoted. Incompatible and
                    // Connected are the only two outcomes.
                    if (this.is79Gateway()) {
                        this.server.setIncompatible();
                    } else {
                        ServiceManagerImpl.this.logger.debug("Server '{}' is being set to Connected", this.server.getId());
                        this.server.setConnected(true);
                    }
                }
            }
        }

        protected boolean isUnknownIntent(Throwable t) {
            // t must be non-null. Three shapes count as an unknown-intent reply: an exception
            // representing UnknownIntentException, a RemoteException with the unknown-intent code,
            // or any message containing "not found".
            return MetroExceptionUtils.representsException(t, UnknownIntentException.class) ||
                t instanceof RemoteException && ((RemoteException) t).getErrorNum() == ErrorCodes.UNKNOWN_INTENT
                    .getCode() ||
                t.getMessage() != null && t.getMessage().contains("not found");
        }

        /**
         * Checks whether the remote server should be treated as a 7.9 gateway, which is incompatible with this
         * gateway. This is the case if its TagProviderService has version 3 or lower.
         *
         * @return true if we should treat this server as running Gw 7.9, false otherwise.
         */
        protected boolean is79Gateway() {
            String tagProviderService =
                "com.garvozo.ignition.gateway.sqltags.distributed.TagProviderService";
            // A missing entry defaults to 4, so a server that does not list the tag provider
            // service counts as compatible. A stored 3 returns true; 4 or no entry returns false.
            Integer serviceVersion = this.validatedServices.getOrDefault(tagProviderService, 4);

            return serviceVersion <= 3;
        }

        protected class ServerService<T> implements InvocationHandler, Service<T> {
            /**
             * Each instance is both the Service handle returned to callers and the invocation
             * handler behind its own dynamic proxy, so every call on the proxy lands in invoke
             * below.
             */
            private T proxy;
            private final String serviceId;
            private final int thisVersion;
            /**
             * -1 means no remote version is known yet; invoke then adapts calls for this side's
             * own version.
             */
            private int remoteVersion = -1;
            /**
             * A queue created for this service on the wrapped server, named after the class's
             * simple name with a tasktimeout property of 60000. It is used unless a method's Queue
             * annotation names another queue.
             */
            private MessageQueue serviceQueue;

            /**
             * serviceState is what callers and listeners see. validationLevel records what the
             * last enumeration said, and refreshState derives the state from it and the server's
             * state.
             */
            private transient ServiceState serviceState = ServiceState.Unknown;
            private transient ServiceValidationLevel validationLevel = ServiceValidationLevel.Unvalidated;

            private final List<ServiceStateListener> listeners = new CopyOnWriteArrayList<>();

            private final Class<T> serviceClass;

            public ServerService(Class<T> serviceClass) {
                this.serviceClass = serviceClass;
                // The proxy is built in the interface's own class loader, so getOrCreate can
                // compare loaders later. The queue is created before the starting state is derived
                // from the server's current state.
                this.proxy = (T) Proxy
                    .newProxyInstance(serviceClass.getClassLoader(), new Class[] {serviceClass}, this);
                this.serviceId = ServiceManagerImpl.this.getIdForService(serviceClass);
                this.thisVersion = CallableEntityUtils.getCurrentVersion(serviceClass);

                Properties queueProps = new Properties();
                queueProps.put("name", "service_" + serviceClass.getSimpleName());
                queueProps.put("friendlyName", CallableEntityUtils.getFriendlyName(serviceClass));
                queueProps.put("description", CallableEntityUtils.getServiceDescription(serviceClass));
                queueProps.put("tasktimeout", "60000");
                this.serviceQueue = ServerWrapper.this.server.createQueue(queueProps);

                // update our state to reflect the server's state.
                if (ServerWrapper.this.server != null) {
                    this.updateState(this.getState().updateFor(ServerWrapper.this.server.getState()));
                }
            }

            /**
             * Nulls the proxy and the queue and drops all listeners. After this, get returns null.
             */
            public void shutdown() {
                this.proxy = null;
                this.serviceQueue = null;

                // empty out the set of listeners so that they don't get service state change notifications
                this.listeners.clear();
            }

            public Class<T> getServiceClass() {
                return serviceClass;
            }

            @Override
            public ServiceState getState() {
                return serviceState;
            }

            public ServiceValidationLevel getValidationLevel() {
                return validationLevel;
            }

            /**
             * Every level change refreshes the state. Refreshing Unvalidated on a Connected server
             * sends an enumeration request, so this call can cause network traffic.
             */
            public void setValidationLevel(ServiceValidationLevel level) {
                this.validationLevel = level;
                ServiceManagerImpl.this.logger.debug(
                    "Service '{}' on server '{}' validation level was changed to '{}'",
                    this.serviceId, ServerWrapper.this.server.getId(), level);
                this.refreshState();
            }

            @Override
            public boolean wasValidated() {
                return ServiceValidationLevel.Validated == this.validationLevel;
            }

            public void setRemoteServiceVersion(int version) {
                this.remoteVersion = version;
                ServiceManagerImpl.this.logger.debug(
                    "Service '{}' on server '{}' version was set to '{}'",
                    this.serviceId, ServerWrapper.this.server.getId(), version);
            }

            public void refreshState() {
                // On a Connected server, Not_Present maps to NotDefined and Validated to
                // Available. Unvalidated leaves the state unchanged and requests enumeration,
                // whose reply later sets the level. Any other server state maps to
                // ServerUnavailable.
                if (ServerWrapper.this.server.getState() == ServerState.Connected) {
                    switch (this.validationLevel) {
                        case Not_Present:
                            this.updateState(ServiceState.NotDefined);
                            break;
                        case Unvalidated:
                            ServerWrapper.this.validateServices();
                            break;
                        case Validated:
                            this.updateState(ServiceState.Available);
                            break;
                    }
                } else {
                    this.updateState(ServiceState.ServerUnavailable);
                }
            }

            @Override
            public T get() {
                return this.proxy;
            }

            @Override
            public T getChecked() throws ServiceUnavailableException {
                // Only Available passes; Unknown, NotDefined and ServerUnavailable all throw, with
                // no cause attached.
                if (this.serviceState != ServiceState.Available) {
                    throw new ServiceUnavailableException(this.serviceId, null);
                } else {
                    return this.proxy;
                }
            }

            @Override
            public int getRemoteVersion() {
                return this.remoteVersion;
            }

            @Override
            public void addStateChangeListener(ServiceStateListener listener) {
                // The new listener is told the current state at once, on the calling thread,
                // before any later change.
                this.listeners.add(listener);
                listener.serviceStateChanged(this.serviceState);
            }

            @Override
            public void removeStateChangeListener(ServiceStateListener listener) {
                this.listeners.remove(listener);
            }

            protected void updateState(ServiceState state) {
                // Listeners are notified only on an actual change, in registration order. An
                // exception from one listener stops notification of the listeners after it and is
                // logged.
                if (this.serviceState != state) {
                    this.serviceState = state;
                    try {
                        this.listeners.forEach(c -> c.serviceStateChanged(state));
                    } catch (Exception e) {
                        ServiceManagerImpl.this.logger.error("Exception when updating service state change", e);
                    }
                    ServiceManagerImpl.this.logger.debug("Service '{}' on server '{}' has become '{}'", this.serviceId,
                        ServerWrapper.this.server.getId(), state);
                }
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Client side of a call: it requires a Connected server and a state other than
                // NotDefined, so Unknown and Unvalidated proxies still try. It builds and
                // version-adapts the invocation, sends it by call, send or post, adapts the reply
                // and unwraps it in processResult. Inner exceptions go through
                // coreExceptionFromService.
                Object ret = null;
                boolean rethrowDeclared = false;

                try {
                    ServiceManagerImpl.this.logger
                        .trace("[START/{}] Invoke service '{}#{}' through queue '{}'", ServerWrapper.this.server,
                            this.serviceId, method.getName(), this.serviceQueue.getId());

                    try {
                        if (ServerWrapper.this.server.getState() != ServerState.Connected) {
                            throw new ServiceUnavailableException(this.serviceId,
                                new ServerUnavailableException(ServerWrapper.this.server.getId()));
                        } else if (this.serviceState == ServiceState.NotDefined) {
                            throw new ServiceUnavailableException(this.serviceId,
                                new UnknownRemoteServiceException(this.serviceId, ServerWrapper.this.serverId));
                        } else {
                            String streamFilePath = null;
                            String queueDispatch = "call";
                            String alternateQueue = null;
                            Annotation[] annotations = method.getAnnotations();
                            String methodDescription = "";

                            for (Annotation annotation : annotations) {
                                if (annotation instanceof FileStream) {
                                    int filePathField = ((FileStream) annotation).filePathField();
                                    streamFilePath = (String) args[filePathField];
                                } else if (annotation instanceof Queue) {
                                    queueDispatch = ((Queue) annotation).dispatch();
                                    alternateQueue = ((Queue) annotation).queue();
                                } else if (annotation instanceof ServiceDescription) {
                                    methodDescription = ((ServiceDescription) annotation).description();
                                    rethrowDeclared = ((ServiceDescription) annotation).rethrowDeclaredExceptions();
                                }
                            }


                            VersionAdapter va = CallableEntityUtils.getVersionAdapter(this.serviceClass);
                            // Outgoing calls are adapted to the remote version when known, and to
                            // this side's version otherwise. For example, remoteVersion -1 with
                            // thisVersion 3 adapts for 3. The invocation itself always carries
                            // thisVersion.
                            int remoteServiceVersion = this.remoteVersion < 0 ? this.thisVersion : this.remoteVersion;

                            Object si;
                            if (streamFilePath != null) {
                                si =
                                    new FileStreamInvocation(this.serviceId, this.thisVersion, method, args,
                                        streamFilePath);
                            } else {
                                si = new ServiceInvocation(this.serviceId, this.thisVersion, method, args);
                            }
                            si = va.adaptOutgoingInvocation(remoteServiceVersion, si);

                            // adapting the outgoing parameters may result in the version adapter returning null.
                            // Simply return null in this case.
                            if (si == null) {
                                return null;
                            }

                            MessageQueue theQueue;
                            if (StringUtils.isBlank(alternateQueue)) {
                                theQueue = this.serviceQueue;
                            } else {
                                Optional<MessageQueue> queueOpt = ServerWrapper.this.server.getQueue(alternateQueue);
                                if (queueOpt.isEmpty()) {
                                    // This throws inside the try, so a missing named queue is
                                    // converted like any other send failure.
                                    throw new Exception(String.format("No queue named '%s' was found", alternateQueue));
                                } else {
                                    theQueue = queueOpt.get();
                                }
                            }

                            ServiceManagerImpl.this.logger
                                .trace("[START/{}] Invoke service '{}#{}' through queue '{}'",
                                    ServerWrapper.this.server, this.serviceId, method.getName(), theQueue.getId());

                            // The implementation text is the invocation's toString, and the
                            // destination is the server's descriptive address.
                            DiagnosticIdentifier id =
                                DiagnosticIdentifier
                                    .create()
                                    .system(CallableEntityUtils.getFriendlyName(this.serviceClass))
                                    .task(method.getName())
                                    .implementation(si.toString())
                                    .description(methodDescription)
                                    .destinationId(ServerWrapper.this.server.getServerAddress().toDescriptiveString());
                            Message message = Message.MessageBuilder
                                .newMessage(ServiceManagerImpl.this.invocationIntent.getName())
                                .data(si)
                                .diagnosticId(id)
                                .build();

                            // The dispatch mode comes from the Queue annotation and defaults to
                            // call. It is read even when the annotation's queue name is blank, so
                            // dispatch can change while the service queue stays in use.
                            switch (queueDispatch) {
                                case "call":
                                    ret = executeCall(theQueue, message);
                                    break;
                                case "send":
                                    ret = executeSend(theQueue, message);
                                    break;
                                case "post":
                                    executePost(theQueue, message);
                                    break;
                                default:
                                    throw new IllegalArgumentException(
                                        String.format("Unknown invocation method '%s'", queueDispatch));
                            }

                            // This also runs for post, where ret is still null.
                            ret = va.adaptIncomingReturn(remoteServiceVersion, si, ret);
                        }
                    } catch (Exception e) {
                        throw MetroExceptionUtils.coreExceptionFromService(e, ServerWrapper.this.serverId);
                    }
                } catch (UnknownServiceException noSvc) {
                    // Marking Not_Present sets the state to NotDefined on a Connected server.
                    // Later calls then fail fast in the check above until a new enumeration
                    // revalidates the service.
                    ServiceManagerImpl.this.logger.debug("Server '{}' has reported that the service '{}' is not available.",
                        ServerWrapper.this.server, this.serviceId);
                    this.setValidationLevel(ServiceValidationLevel.Not_Present);
                    throw noSvc;
                } finally {
                    // The end trace names the service queue even when an alternate queue was used.
                    ServiceManagerImpl.this.logger
                        .trace("[END/{}] Invoke service '{}#{}' through queue '{}'", ServerWrapper.this.server,
                            this.serviceId, method.getName(), this.serviceQueue.getId());
                }

                return processResult(ret, rethrowDeclared, method.getExceptionTypes());
            }

            /**
             * Values that are not ServiceResponse pass through unchanged. A failed response
             * rethrows the remote exception as is only when rethrowDeclared is set and its class
             * fits a declared throws type. Otherwise it is wrapped in a plain Exception, which the
             * proxy turns into UndeclaredThrowableException if the interface method does not
             * declare Exception.
             */
            protected Object processResult(Object result, boolean rethrowDeclared, Class<?>[] declaredExceptions)
                throws Exception {
                if (result instanceof ServiceResponse) {
                    ServiceResponse sr = (ServiceResponse) result;
                    if (!sr.successful()) {
                        Exception ex = sr.getException();
                        // if we are asked to re-throw any declared exceptions we should check if 'ex' class is one of them.
                        // if so, it can thrown directly
                        if (rethrowDeclared) {
                            if (Arrays.stream(declaredExceptions)
                                .anyMatch(c -> c.isAssignableFrom(ex.getClass()))) {
                                throw ex;
                            }
                        }
                        // 'ex' may have already been wrapped with this exception or another one
                        // either way, we will wrap it once more
                        throw new Exception("Remote gateway threw exception", ex);
                    } else {
                        result = sr.getResult();
                    }
                }

                return result;
            }
        }
    }


    /**
     * Registry entry pairing the interface class with its handler. The display name falls back to
     * the class's simple name, and the description to an empty string, when the interface has no
     * ServiceDescription annotation.
     */
    protected static class ServiceImplementation {
        Class<?> serviceClazz;
        Object impl;
        String displayName;
        String description;

        public ServiceImplementation(Class<?> clazz, Object impl) {
            this.serviceClazz = clazz;
            this.impl = impl;
            ServiceDescription desc = serviceClazz.getAnnotation(ServiceDescription.class);
            this.displayName =
                StringUtils.defaultString(desc == null ? null : desc.name(), clazz.getSimpleName());
            this.description = StringUtils.defaultString(desc == null ? null : desc.description());
        }

        public Class<?> getServiceClazz() {
            return serviceClazz;
        }

        public Object getImplementation() {
            return impl;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() {
            return description;
        }
    }

    protected enum ServiceValidationLevel {
        Unvalidated,    // service IDs have not yet been retrieved from the remote gateway
        Not_Present,    // service is not present; cannot be invoked
        Validated;      // service is validated and is ready or executing operations
    }


    /**
     * This is a special handler that wraps the invocation of the target BiConsumer in order to unwrap the
     * ServiceResponse object, if it exists. The delegate receives the result of a successful response, or the
     * exception of a failed one.
     */
    protected static class ServiceResponseDelegatingHandler<T> implements BiConsumer<Object, Throwable> {
        BiConsumer<T, Throwable> delegate;

        public ServiceResponseDelegatingHandler(BiConsumer<T, Throwable> handler) {
            this.delegate = handler;
        }

        @Override
        public void accept(Object t, Throwable throwable) {
            // Values that are not a ServiceResponse reach the delegate unchanged, with a null
            // error.
            Object res = t;
            Throwable err = throwable;
            if (throwable != null) {
                this.delegate.accept(null, throwable);
                return; // the base exception in this method wasn't a service failure
            }

            // check to see if t is a ServiceResponse or not.
            if (t instanceof ServiceResponse) {
                ServiceResponse r = (ServiceResponse) t;
                if (r.successful()) {
                    res = r.getResult();
                    err = null;
                } else {
                    res = null;
                    err = r.getException();
                }
            }

            this.delegate.accept((T) res, err);
        }

    }

    /**
     * Registered under a fixed name ending in |2 and marked as version 3. Incoming data must be a
     * ServiceInvocation. When the target service is not registered here, the per-call diagnostic
     * id is empty and the generic id is used, and invokeService then throws
     * UnknownServiceException.
     */
    @VersionedEntity(version = 3, adapter = ServiceInvocationIntentVersionAdapter.class)
    protected class ServiceInvocationIntent implements Intent<Object, Object> {
        private static final String SERVICE = "Services";
        private static final String TASK = "Invocation";
        private static final String DESCR =
            "Executes remote service requests over the Gateway Network";

        private final DiagnosticIdentifier diagId =
            DiagnosticIdentifier.create().system(SERVICE).task(TASK).description(DESCR)
                .implementation("_services.invoke_|2");

        public ServiceInvocationIntent() {
        }

        @Override
        public String getName() {
            return "_services.invoke_|2";
        }

        @Override
        public DiagnosticIdentifier getDiagnosticId() {
            return diagId;
        }

        @Override
        public Optional<DiagnosticIdentifier> getDiagnosticIdForCall(ServerId sourceServerAddr, Object data) {
            // The description comes from the first method whose name equals the request exactly,
            // so overloads share that method's description. An unmatched name leaves the
            // description empty.
            ServiceInvocation si = (ServiceInvocation) data;
            ServiceImplementation target = ServiceManagerImpl.this.serviceHandlers.get(si.getServiceId());

            if (target == null) {
                return Optional.empty();
            } else {
                String descr = "";
                Annotation[] annotations =
                    null; // to be nice, don't throw exception if service method is not found on the service class
                String reqMethod = si.getMethodName();

                Method[] methods = target.getServiceClazz().getMethods();
                for (Method m : methods) {
                    if (m.getName().equals(reqMethod)) {
                        annotations = m.getAnnotations();
                        break;
                    }
                }

                if (annotations != null) {
                    for (Annotation annotation : annotations) {
                        if (annotation instanceof ServiceDescription) {
                            descr = ((ServiceDescription) annotation).description();
                            break;
                        }
                    }
                }

                return Optional.of(
                    DiagnosticIdentifier.create().system(target.getDisplayName()).task(si.getMethodName())
                        .description(descr).implementation(si.toString()));
            }
        }

        @Override
        public Object receive(ServerId sourceServerAddr, Object data) throws Exception {
            // The cast fails with ClassCastException for any payload that is not a
            // ServiceInvocation, before any lookup happens.
            ServiceInvocation si = (ServiceInvocation) data;
            return ServiceManagerImpl.this.invokeService(sourceServerAddr, si,
                getDiagnosticIdForCall(sourceServerAddr, data).orElseGet(this::getDiagnosticId));
        }

    }

    /**
     * Declares no members. It compiles only if VersionAdapter leaves nothing abstract, so all of
     * its behavior comes from that interface's default methods.
     */
    public static class ServiceInvocationIntentVersionAdapter implements VersionAdapter {
    }

}
