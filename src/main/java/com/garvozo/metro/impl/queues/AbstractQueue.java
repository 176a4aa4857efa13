package com.garvozo.metro.impl.queues;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.MessageQueueStatus;
import com.garvozo.metro.api.MessageQueueType;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.QueueDataListener;
import com.garvozo.metro.api.QueuePriority;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.jobs.AbstractMessageTask;
import com.garvozo.metro.impl.jobs.BroadcastJob;
import com.garvozo.metro.impl.jobs.ConfirmedDeliveryJob;
import com.garvozo.metro.impl.jobs.RpcJob;

import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Base class for queues implementing {@link MessageQueue}.
 */
public abstract class AbstractQueue implements MessageQueue, MessageQueueType, MessageQueueStatus {


	public static final String QUEUE_INSERT_RATE_METER = "QueueInsertRateMeter";
	public static final String QUEUE_SENT_RATE_METER = "QueueSentRateMeter";

	private Logger logger;
	private String id;
	private QueueDataListener listener;
	private QueuePriority priority;
	protected boolean isPaused = false;
	private MetricRegistry queueRegistry;

	private Meter insertRateMeter;
	private Timer sentRateMeter;

	public AbstractQueue(String id, QueuePriority priority) {
		this.id = id;
		this.priority = priority;
		// getLoggerName is called here, before any subclass constructor body runs, so an override
		// must not depend on subclass fields.
		logger = LogManager.getLogger(getLoggerName());
		queueRegistry = new MetricRegistry();
		insertRateMeter = queueRegistry.meter(QUEUE_INSERT_RATE_METER);
		sentRateMeter = queueRegistry.timer(QUEUE_SENT_RATE_METER);
	}

	/**
	 * Override this method to use a different logger name. NOTE: this method is called during the super class
	 * constructor! Implementors are encouraged to use either static values, or fetch a value from injected instance
	 * properties, never a value established in your own constructor
	 *
	 * @return the logger name to be used for this queue
	 */
	protected String getLoggerName() {
		return "metro.queues.queue";
	}

	@Override
	public MetricRegistry getQueueRegistry() {
		return queueRegistry;
	}

	protected Logger getLogger() {
		return logger;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public QueuePriority getPriority() {
		return priority;
	}

	/**
	 * Override this method to provide any custom initialization for your particular service.
	 */
	@Override
	public void initialize() {
	}

	/**
	 * Override this method to destroy any resources to be cleaned up for your particular service.
	 */
	@Override
	public void deInitialize() {
	}

	@Override
	public void setQueueDataListener(QueueDataListener listener) {
		this.listener = listener;
	}

	@Override
	public Future send(Message message, BiConsumer<Boolean, Throwable> resultListener) {
		// The source and destination are stamped on the message's diagnostic id before queuing, so
		// the debug log and per-message meter see them.
		message.getDiagnosticId()
		       .sourceQueue(getDisplayName())
		       .destinationId(getServer());
		// The returned future is the job's own; if the queue is paused it is already failed when
		// returned.
		AbstractMessageTask job = new ConfirmedDeliveryJob(message, resultListener);
		enqueueAndNotify(job);

		return job.getFuture();
	}

	@Override
	public <R> Future call(Message message, BiConsumer<R, Throwable> resultListener) {
		message.getDiagnosticId()
		       .sourceQueue(getDisplayName())
		       .destinationId(getServer());
		AbstractMessageTask job = new RpcJob<>(message, resultListener);
		enqueueAndNotify(job);

		return job.getFuture();
	}

	@Override
	public void post(Message message) {
		// Add to the correct message queue
		message.getDiagnosticId()
		       .sourceQueue(getDisplayName())
		       .destinationId(getServer());
		enqueueAndNotify(new BroadcastJob(message));
	}

	protected final void enqueueAndNotify(MessageTask<?> job) {
		// A paused queue rejects the job through its own error callback rather than throwing, so
		// send and call still return a future and post drops the message; nothing is logged,
		// metered or enqueued.
		if (isPaused) {
			job.error(new Exception(String.format("Queue '%s' is paused, no new messages will be accepted",
					getDisplayName())));
			return;
		}

		if (logger.isDebugEnabled()) {
			DiagnosticIdentifier diagId = job.getMessage().getDiagnosticId();
			logger.debug(String.format("Queuing job %s [%s -> %s] for task '%s'.", job.taskId(), job.getClass()
			                                                                                        .getSimpleName(),
					job.getTargetIntent(), diagId.toFriendlyName()));
		}
		// Invocation logging and the per-message meter run before enqueue, so they count every
		// accepted attempt even when the subclass's enqueue returns false.
		CentralManagerImpl.maybeLogOutgoingInvocationData(job.getMessage(), getServer());
		updateMeter(job.getMessage());

		// The insert meter and the listener fire only when the subclass reports the job was added.
		if (enqueue(job)) {
			updateQueueInsertMeter();
			maybeFireDataAvailable();
		}
	}

	/**
	 * After message is enqueued, fire the QueueDataListener's dataAvailable method.
	 * <p>
	 * Subclasses are responsible for overriding this if they have some limit as to how often the listener will call
	 * their dataAvailable method. By default, this method always fires.
	 */
	protected void maybeFireDataAvailable() {
		fireDataAvailable();
	}

	protected void fireDataAvailable() {
		if (listener != null) {
			listener.dataAvailable();
		}
	}

	protected void updateMeter(Message message) {
		// One meter per distinct diagnostic id is created in the registry on first use and kept;
		// each new id adds an entry that is never removed.
		queueRegistry.meter(message.getDiagnosticId().toStringId()).mark();
	}

	protected void updateMeter(String name) {
		queueRegistry.meter(name).mark();
	}

	protected void updateQueueInsertMeter() {
		insertRateMeter.mark();
	}

	protected void updateQueueSentMeter(long durationNano) {
		// The timer records send durations in nanoseconds; getAvgSendDuration therefore reports
		// the snapshot mean in nanoseconds.
		sentRateMeter.update(durationNano, TimeUnit.NANOSECONDS);
	}

	@Override
	public double getInsertRate() {
		// One-minute exponentially weighted rate, in events per second.
		return insertRateMeter.getOneMinuteRate();
	}

	@Override
	public double getSentRate() {
		return sentRateMeter.getOneMinuteRate();
	}

	@Override
	public double getAvgSendDuration() {
		return sentRateMeter.getSnapshot().getMean();
	}

	/**
	 * Called by enqueueAndNotify. Perform the actual insert into the queue of your implementation, return whether or
	 * not the data was added to the queue.
	 *
	 * @param job The JobTask to be enqueued.
	 * @return true if job was successfully queued, false if job was NOT successfully queued
	 */
	protected abstract boolean enqueue(MessageTask<?> job);

	/**
	 * Implement this method to return the effective server name, which is used in fully qualified DiagnosticId strings.
	 *
	 * @return the effective server name
	 */
	protected abstract String getServer();

	/**
	 * Only "priority" is applied; other keys in newProps are ignored. Absent key leaves the
	 * priority unchanged.
	 */
	public void applyPropertyChange(Properties newProps) {
		if (newProps.containsKey("priority")) {
			priority = QueuePriority.fromName(newProps.getProperty("priority"));
		}
	}

	/**
	 * Logs only on the transition to paused, so repeated calls are silent.
	 */
	public void pause() {
		if (!isPaused) {
			logger.info(String.format("Queue '%s' has been paused", getDisplayName()));
		}
		isPaused = true;
	}

	/**
	 * Logs only on the transition from paused.
	 */
	public void resume() {
		if (isPaused) {
			logger.info(String.format("Queue '%s' has been resumed", getDisplayName()));
		}
		isPaused = false;
	}

	@Override
	public boolean isPaused() {
		return isPaused;
	}

}
