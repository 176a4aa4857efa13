/*
 * Builds message queues from Properties, using stored per-name default properties and notifying
 * listeners about each queue it creates. create names an unnamed queue, overlays any properties
 * stored for that name, and then instantiates the class named by "impl" or falls back to
 * StandardQueue. Each registered QueueCreatedListener then receives the queue's timeout, size
 * limit and descriptive fields.
 */
package com.garvozo.metro.impl.queues;

import com.garvozo.metro.api.MessageQueueType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueFactory {

	private static final Logger logger = LoggerFactory.getLogger(QueueFactory.class);
	private static final QueueFactory INSTANCE = new QueueFactory();
	/**
	 * The counter is shared by all calls, so generated names are distinct; the first unnamed queue
	 * is named _queue_1_.
	 */
	private static final AtomicInteger idFactory = new AtomicInteger();

	/**
	 * When this is null, create loads custom queue classes with this class's own loader.
	 */
	protected ClassLoader instanceLoader = null;
	private final Map<String, Properties> queueProps = new ConcurrentHashMap<>();
	private final Map<String, QueueCreatedListener> queueCreatedListeners = new ConcurrentHashMap<>();

	public static QueueFactory get() {
		return INSTANCE;
	}

	public void setClassLoader(ClassLoader instanceLoader) {
		this.instanceLoader = instanceLoader;
	}

	public MessageQueueType create(Properties props) {
		MessageQueueType ret = null;
		if (!props.containsKey("name")) {
			// This writes into the caller's Properties, so the generated name stays visible to the
			// caller and is passed on to the queue constructor.
			props.put("name", String.format("_queue_%d_", idFactory.incrementAndGet()));
		}

		String queueId = (String) props.getProperty("name");
		if (queueProps.containsKey(queueId)) {
			Properties queueIdProps = queueProps.get(queueId);
			logger.debug("Merging {} props against defaults for queue '{}'", queueIdProps.size(), queueId);
			// Stored entries take precedence: each one is written over the caller's value, so a
			// stored priority of high replaces a supplied low.
			queueIdProps.forEach((K, V) -> {
				if (props.getProperty((String) K) != V) {
					logger.trace("Merging prop '{}' with value '{}'", K, V);
					props.setProperty((String) K, (String) V);
				}
			});
		}

		if (props.containsKey("impl")) {
			String className = props.getProperty("impl", "com.garvozo.metro.impl.queues.StandardQueue");
			logger.debug("Instantiating custom logger implementation '{}'", className);
			try {
				ClassLoader l = instanceLoader == null ? getClass().getClassLoader() : instanceLoader;
				Class<?> clazz = l.loadClass(className);
				// A custom class must expose a public constructor that takes Properties; any
				// loading or construction failure is logged and leaves ret null.
				Constructor<?> ctor = clazz.getConstructor(Properties.class);
				ret = (MessageQueueType) ctor.newInstance(props);
			} catch (ClassNotFoundException e) {
				logger.error("Cannot locate class '{}' for queue creating. Falling back to standard queue.", className);
			} catch (NoSuchMethodException | SecurityException e) {
				logger.error(String.format(
						"Cannot find appropriate constructor for custom queue class '%s', falling back to standard queue.",
						className), e);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
					InvocationTargetException e) {
				logger.error(String.format(
						"Error invoking constructor for custom queue class '%s', falling back to standard queue.",
						className), e);
			}
		}

		if (ret == null) {
			ret = new StandardQueue(props);
		}
		for (QueueCreatedListener listener : queueCreatedListeners.values()) {
			// Get timeout/maxActive for settings
			String timeoutStr = props.getProperty("tasktimeout", "60000");
			long timeoutMillis = Long.parseLong(timeoutStr);
			String maxActiveStr = props.getProperty("maxsize", "-1");
			int maxActive = Integer.parseInt(maxActiveStr);
			CreateQueueSettings newQueue = new CreateQueueSettings(queueId, timeoutMillis, maxActive,
					props.getProperty("friendlyName"), props.getProperty("description"));
			listener.onQueueCreated(newQueue);
		}
		return ret;
	}

	public void setQueueProps(String queueId, Properties queueProps) {
		this.queueProps.put(queueId, queueProps);
	}

	/**
	 * Listeners are keyed by systemId, so registering again under the same id replaces the earlier
	 * listener.
	 */
	public void registerCreatedListener(String systemId, QueueCreatedListener listener) {
		queueCreatedListeners.put(systemId, listener);
	}

	public void unregisterCreatedListener(String systemId) {
		queueCreatedListeners.remove(systemId);
	}

	public record CreateQueueSettings(String queueId, long timeoutMillis, int maxActive, String friendlyName,
	                                  String description) {

	}

	@FunctionalInterface
	public interface QueueCreatedListener {
		void onQueueCreated(CreateQueueSettings settings);
	}


}
