package com.garvozo.metro.api;

/**
 * A message to be sent to an intent on another server: the target intent name, the data, the
 * diagnostic id it is tracked under, and its timeout (0 uses the queue's task timeout).
 */
public class Message {
    private final String intent;
    private final Object data;
    private final DiagnosticIdentifier diagnosticId;
    private final int timeoutMS;

    private Message(MessageBuilder builder) {
        this.intent = builder.intent;
        this.data = builder.data;
        // Built per message, so each message without an id gets its own, named after the target
        // intent.
        this.diagnosticId = builder.diagnosticId != null
            ? builder.diagnosticId
            : DiagnosticIdentifier.create().implementation(builder.intent);
        this.timeoutMS = builder.timeoutMS;
    }

    public String getIntent() {
        return intent;
    }

    public Object getData() {
        return data;
    }

    /**
     * Never null; queues add their own dimensions to it.
     */
    public DiagnosticIdentifier getDiagnosticId() {
        return diagnosticId;
    }

    public int getTimeoutMS() {
        return timeoutMS;
    }

    public static class MessageBuilder {
        private final String intent;
        private Object data;
        private DiagnosticIdentifier diagnosticId;
        /**
         * 0 means the queue's task timeout is used.
         */
        private int timeoutMS = 0;

        private MessageBuilder(String intent) {
            this.intent = intent;
        }

        /**
         * The target name is kept as given, including any "|version" suffix.
         */
        public static MessageBuilder newMessage(String targetIntent) {
            return new MessageBuilder(targetIntent);
        }

        /**
         * Targets the intent's name, tracked under a copy of the intent's diagnostic id.
         */
        public static MessageBuilder newMessage(Intent intent) {
            DiagnosticIdentifier id = intent.getDiagnosticId();
            // A copy, so the dimensions a queue adds go to the message's id and leave the intent's
            // id unchanged.
            return new MessageBuilder(intent.getName()).diagnosticId(DiagnosticIdentifier.create()
                .system(id.getSystem())
                .task(id.getTask())
                .description(id.getDescription())
                .implementation(id.getImplementation()));
        }

        public MessageBuilder data(Object data) {
            this.data = data;
            return this;
        }

        public MessageBuilder diagnosticId(DiagnosticIdentifier diagnosticId) {
            this.diagnosticId = diagnosticId;
            return this;
        }

        public MessageBuilder timeoutMS(int timeoutMS) {
            this.timeoutMS = timeoutMS;
            return this;
        }

        /**
         * Without a diagnostic id, the message is tracked under its intent name.
         */
        public Message build() {
            return new Message(this);
        }
    }
}
