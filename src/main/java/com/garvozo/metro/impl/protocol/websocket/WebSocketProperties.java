/*
 * String constants that serve as configuration keys for the WebSocket transport. Each constant
 * holds only its key text. Code that reads a setting passes one of these names, and the string
 * value is what gets matched. Renaming a constant changes no key; editing a value changes which
 * entry is matched.
 */
package com.garvozo.metro.impl.protocol.websocket;

public class WebSocketProperties {
    /**
     * Every value in this class is distinct. Keep it that way, so that no two constants resolve to
     * the same setting in any map keyed by them.
     */
    public static final String PROP_LOCAL_SYSTEM_ID = "local.system.id";
    public static final String PROP_HOST = "webserver.host";
    public static final String PROP_HTTP_PORT = "webserver.http.port";
    public static final String PROP_APP_PATH = "webserver.app.path";
    public static final String PROP_USE_SSL = "webserver.use.ssl";
    public static final String PROP_HTTPS_PORT = "webserver.https.port";
    public static final String PROP_SSL_KEYSTORE_PATH = "webserver.ssl.keystore.path";
    public static final String PROP_SSL_KEYSTORE_PASSWORD = "webserver.ssl.keystore.password";
    public static final String PROP_SSL_KEYSTORE_CERT_ALIAS = "webserver.ssl.keystore.cert.alias";
    public static final String PROP_SSL_ACCEPTED_CERTS_PATH = "webserver.ssl.accepted.certs.path";
    public static final String PROP_RECEIVE_QUEUE_MAX_CAPACITY = "queue.receive.max.capacity";
    public static final String PROP_RECEIVE_THREAD_MAX = "queue.receive.threadpool.maxsize";
    public static final String PROP_STARTUP_SECS = "webserver.startup.secs";
    public static final String PROP_WEBSERVER_MAX_THREADPOOL_SIZE = "webserver.max.threadpool.size";
    public static final String PROP_ACCEPT_QUEUE_SIZE = "webserver.accept.queue.size";
    public static final String PROP_USE_EXTERNAL_WEBSERVER = "use.external.webserver";
    /**
     * Same kind of key as the PROP_ constants despite the missing prefix, as are IS_OUTBOUND and
     * METRIC_REGISTRY_HOOK below.
     */
    public static final String EXTERNAL_SERVLET_CONTEXT = "external.servlet.context";

    /**
     * From here the keys drop the webserver. and queue. prefixes. Matching is on the exact string,
     * so "remote.url" and "webserver.remote.url" would be different keys.
     */
    public static final String PROP_REMOTE_URL = "remote.url";
    public static final String PROP_DATA_CHANNEL_ENABLED = "remote.datachannel.enabled";
    /**
     * A camelCase key among dotted ones. Its casing must match exactly wherever the key is
     * supplied.
     */
    public static final String PROP_IS_RECEIVER = "isReceiver";
    public static final String PROP_REMOTE_SYSTEM_ID = "remote.system.id";
    public static final String PROP_CONNECT_DELAY_SECONDS = "connect.delay.seconds";
    public static final String PROP_SEND_THREAD_MAX = "send.thread.max";
    public static final String PROP_PING_RATE_MILLIS = "ping.rate.millis";
    public static final String PROP_PING_TIMEOUT_MILLIS = "ping.timeout.millis";
    public static final String PROP_PING_MAX_MISSED = "ping.max.missed";

    /**
     * The unit appears only in the key text; nothing in this class enforces or converts it.
     */
    public static final String PROP_HTTP_CONNECT_TIMEOUT_MILLIS = "http.connect.timeout.millis";
    public static final String PROP_HTTP_READ_TIMEOUT_MILLIS = "http.read.timeout.millis";

    public static final String PROP_WEBSOCKET_TIMEOUT_MILLIS = "websocket.timeout.millis";

    public static final String PROP_SSL_REQUIRE_TWO_WAY_AUTH = "ssl.require.two.way.auth";

    public static final String IS_OUTBOUND = "outbound";

    public static final String METRIC_REGISTRY_HOOK = "metricRegistryHook";

    public static final String PROP_LOCAL_UUID = "localUUID";

    public static final String PROP_REMOTE_UUID = "remoteUUID";

    public static final String PROP_WEBSOCKET_SESSION_IDLE_TIMEOUT = "websocket.session.idle.timeout";

    public static final String PROP_OUTGOING_DESCR = "outgoing.descr";

    /**
     * The constant name says seconds, but the key string carries no unit.
     */
    public static final String PROP_HANDOFF_TIMEOUT_SECONDS = "ws.handoff.timeout";

    public static final String PROP_TEMP_FILE_MAX_AGE_HOURS = "tempFileMaxAgeHours";

    public static final String PROP_IS_REDUNDANT_CONNECTION = "isRedundantConnection";

    public static final String PROP_PLATFORM_VERSION = "platformVersion";

    public static final String PROP_SERIALIZER = "serializer";

    /**
     * From here on, keys are camelCase rather than dot-separated.
     */
    public static final String PROP_ALLOW_JAVA_SERIALIZATION = "allowJavaSerialization";
    public static final String PROP_DATA_CHANNEL_QUEUE_SIZE = "dataChannelQueueSize";
    public static final String PROP_DATA_CHANNEL_THREAD_POOL_INITIAL_SIZE = "dataChannelThreadPoolInitialSize";
    public static final String PROP_DATA_CHANNEL_THREAD_POOL_MAX_SIZE = "dataChannelThreadPoolMaxSize";
    public static final String PROP_HTTP_CLIENT_MAX_CONNECTIONS = "httpClientMaxConnections";

}
