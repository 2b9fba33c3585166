/*
 * Dispatches the host's build operations to listeners grouped by details type. started wraps an
 * operation in a Handle linked to its running parent, keeps it by id and offers it to every
 * registration; progress and finished look the handle up by that id, and finished drops it. A
 * registration passes an event on only when the operation's details are an instance of its details
 * type. For one id the calls must come as started, then any progress, then finished, since
 * progress and finished expect a handle for that id.
 */
package com.torronix.scan.plugin.internal.operations.registry;

import com.torronix.scan.plugin.internal.events.time.Timestamp;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gradle.internal.operations.BuildOperationType;

/**
 * Hands the host's build operations to the listeners registered for them. The host feeds it
 * through started, progress and finished, as a build tool's operation listener receives them.
 */
public final class BuildOperationRegistry {

    /**
     * In the order forType and anyType were called, which is the order registrations see each
     * event.
     */
    private final List<Registration<?, ?>> registrations = new ArrayList<>();
    /**
     * Operations started and not yet finished, by id; a new operation finds its parent here.
     */
    private final Map<Long, Handle> runningOperations = new HashMap<>();

    /**
     * For the operations whose details are the details of that operation type.
     */
    public <D, R> Registration<D, R> forType(Class<? extends BuildOperationType<D, R>> operationType) {
        // Only directly declared interfaces are searched: a type declared as
        // BuildOperationType<Details, Result> registers Details as the filter, and one without
        // such a declaration ends in the exception below.
        for (Type type : operationType.getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == BuildOperationType.class) {
                return register((Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0]);
            }
        }
        throw new IllegalArgumentException(operationType + " is no build operation type");
    }

    /**
     * Object matches any non-null details; null details match no registration, because
     * isInstance(null) is false.
     */
    public Registration<Object, Object> anyType() {
        return register(Object.class);
    }

    private <D, R> Registration<D, R> register(Class<?> detailsType) {
        Registration<D, R> registration = new Registration<>(detailsType);
        registrations.add(registration);
        return registration;
    }

    public void started(long id, Long parentId, Object details, Timestamp startTime) {
        // An unknown or already finished parent id gives a null parent, so find on this handle
        // sees only its own attachments.
        Handle handle = new Handle(parentId == null ? null : runningOperations.get(parentId), details, startTime);
        runningOperations.put(id, handle);
        registrations.forEach(registration -> registration.started(handle));
    }

    public void progress(long id, Object progress, Timestamp timestamp) {
        Handle handle = runningOperations.get(id);
        registrations.forEach(registration -> registration.progress(handle, timestamp, progress));
    }

    public void finished(long id, Object result, Throwable failure, Timestamp finishTime) {
        // Removed before dispatch, so afterwards this id can no longer serve as a parent.
        Handle handle = runningOperations.remove(id);
        // Set before dispatch so onFinished listeners can read finishTime(); until then it is
        // null.
        handle.finishTime = finishTime;
        registrations.forEach(registration -> registration.finished(handle, result, failure));
    }

    public interface StartedListener<D> {
        void onStarted(Handle handle, D details);
    }

    public interface FinishedListener<D, R> {
        void onFinished(Handle handle, D details, R result, Throwable failure);
    }

    public interface ProgressListener<D, P> {
        void onProgress(Handle handle, D details, Timestamp timestamp, P progress);
    }

    /**
     * The listeners for the operations whose details are of one type.
     */
    @SuppressWarnings("unchecked")
    public static final class Registration<D, R> {

        /**
         * The casts to D and R below are unchecked; this filter and the type argument found by
         * forType are what keep them consistent.
         */
        private final Class<?> detailsType;
        private final List<StartedListener<D>> startedListeners = new ArrayList<>();
        private final List<FinishedListener<D, R>> finishedListeners = new ArrayList<>();
        private final List<ProgressListener<D, Object>> progressListeners = new ArrayList<>();

        private Registration(Class<?> detailsType) {
            this.detailsType = detailsType;
        }

        public Registration<D, R> onStarted(StartedListener<D> listener) {
            startedListeners.add(listener);
            return this;
        }

        public Registration<D, R> onFinished(FinishedListener<D, R> listener) {
            finishedListeners.add(listener);
            return this;
        }

        /**
         * Only for progress of the given class.
         */
        public <P> Registration<D, R> onProgress(Class<P> progressType, ProgressListener<D, P> listener) {
            // Wrapped so progress of another class, or null progress, is skipped silently.
            progressListeners.add((handle, details, timestamp, progress) -> {
                if (progressType.isInstance(progress)) {
                    listener.onProgress(handle, details, timestamp, progressType.cast(progress));
                }
            });
            return this;
        }

        private void started(Handle handle) {
            // Listeners run in the order they were added.
            if (detailsType.isInstance(handle.details)) {
                startedListeners.forEach(listener -> listener.onStarted(handle, (D) handle.details));
            }
        }

        private void progress(Handle handle, Timestamp timestamp, Object progress) {
            if (detailsType.isInstance(handle.details)) {
                progressListeners.forEach(listener -> listener.onProgress(handle, (D) handle.details, timestamp, progress));
            }
        }

        private void finished(Handle handle, Object result, Throwable failure) {
            if (detailsType.isInstance(handle.details)) {
                finishedListeners.forEach(listener -> listener.onFinished(handle, (D) handle.details, (R) result, failure));
            }
        }
    }

    /**
     * A running operation, with what listeners attached to it.
     */
    public static final class Handle {

        /**
         * Chain of running ancestors as it stood at start; it ends at an operation started without
         * a known parent.
         */
        private final Handle parent;
        private final Object details;
        private final Timestamp startTime;
        private Timestamp finishTime;
        /**
         * find checks these in attach order, so a handle's first matching attachment wins.
         */
        private final List<Object> attachments = new ArrayList<>();

        private Handle(Handle parent, Object details, Timestamp startTime) {
            this.parent = parent;
            this.details = details;
            this.startTime = startTime;
        }

        public Timestamp startTime() {
            return startTime;
        }

        public Timestamp finishTime() {
            return finishTime;
        }

        public void attach(Object attachment) {
            attachments.add(attachment);
        }

        /**
         * This operation's attachment of that class, else the nearest ancestor's, else null.
         */
        public <T> T find(Class<T> type) {
            // With operation 3 under 2 under 1 and a TaskState attached only to 1,
            // find(TaskState.class) on 3 checks 3, then 2, and returns the one on 1.
            for (Handle handle = this; handle != null; handle = handle.parent) {
                for (Object attachment : handle.attachments) {
                    if (type.isInstance(attachment)) {
                        return type.cast(attachment);
                    }
                }
            }
            return null;
        }

        /**
         * Skips this operation's own attachments; null when there is no parent.
         */
        public <T> T findInParent(Class<T> type) {
            return parent == null ? null : parent.find(type);
        }
    }
}
