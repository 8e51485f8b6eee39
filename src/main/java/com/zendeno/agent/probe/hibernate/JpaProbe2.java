/*
 * Tracks JPA and Hibernate operations per thread and turns them into payloads and custom events.
 * Each thread gets its own ThreadState, holding a span, an entity scope, a collection batch, an
 * origin stack and maps keyed by entity or collection objects. startOperation creates an
 * OperationPayload and files it by key. finishOperation opens or nests a collection batch, and
 * completeOperation closes it and splits the batch time and secondary payloads evenly over the
 * batch's entities. recordPayload attaches secondary payloads to the innermost open target, and
 * exitSpan and clearEntityState emit what is left.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.SecondaryProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadEntry;
import com.zendeno.agent.probe.payload.ProbePayload;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.agent.util.collections.CallStack;
import com.zendeno.agent.util.collections.ReferenceKeyMap;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JpaProbe2 extends BaseProbe {
    /**
     * The codes run in the same order as the names given to customTypeNames in getMetaData, and
     * the telemetry groups there list them by code, so renumbering one means changing both.
     */
    public static final int QUERY = 0;
    public static final int SQL_QUERY = 1;
    public static final int CRITERIA = 2;
    public static final int FILTER = 3;
    public static final int GET = 4;
    public static final int REMOVE = 5;
    public static final int INSERT = 6;
    public static final int UPDATE = 7;
    public static final int COLLECTION_REMOVE = 8;
    public static final int COLLECTION_UPDATE = 9;

    private final boolean entityTelemetry;
    /**
     * Every constructor sets this, and OperationPayload reads it for its name prefix. The metadata
     * of the most recently built probe therefore applies to all operations, and no
     * OperationPayload can be built before some probe exists.
     */
    private static MetaDataImpl sharedMetaData;

    /**
     * A raw ThreadLocal whose initialValue builds a fresh ThreadState on each thread's first get,
     * so none of the state below is shared between threads.
     */
    private ThreadLocal<ThreadState> threadState = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return createThreadState();
        }

        protected ThreadState createThreadState() {
            return new ThreadState();
        }
    };

    /**
     * Holds everything the probe keeps for one thread. The maps are keyed by the instrumented
     * objects, and operationByObject holds an operation from startOperation until
     * completeOperation, clearEntityState or detachState removes it.
     */
    public static class ThreadState {
        public SpanState span = new SpanState();
        public CollectionState collection = new CollectionState();
        public EntityScope entity = new EntityScope();
        public CallStack<Origin> originStack = new CallStack<>();
        public Map<Object, Map<Object, Object>> childrenByOwner = new ReferenceKeyMap<>();
        public Map<Object, Origin> originByObject = new ReferenceKeyMap<>();
        public Map<Object, OperationPayload> operationByObject = new ReferenceKeyMap<>();

        /**
         * The trackers are created on first request and reused for the rest of the thread's life;
         * until then these fields stay null.
         */
        private HqlProbe.ProbeState hqlTracker;
        private HibernateQueryProbe.QueryState criteriaTracker;
        private HibernateProbe.SessionTracker sessionTracker;
        private JpaProbe.CacheTracker cacheTracker;

        public HqlProbe.ProbeState getHqlTracker() {
            if (this.hqlTracker == null) {
                this.hqlTracker = new HqlProbe.ProbeState();
            }
            return this.hqlTracker;
        }

        public HibernateQueryProbe.QueryState getCriteriaTracker() {
            if (this.criteriaTracker == null) {
                this.criteriaTracker = new HibernateQueryProbe.QueryState();
            }
            return this.criteriaTracker;
        }

        public HibernateProbe.SessionTracker getSessionTracker() {
            if (this.sessionTracker == null) {
                this.sessionTracker = new HibernateProbe.SessionTracker();
            }
            return this.sessionTracker;
        }

        public JpaProbe.CacheTracker getCacheTracker() {
            if (this.cacheTracker == null) {
                this.cacheTracker = new JpaProbe.CacheTracker();
            }
            return this.cacheTracker;
        }
    }

    /**
     * State of the current span operation. exitSpan emits the operation only when the span is
     * inactive or the pending flag is set, and first subtracts any nested timing.
     */
    static class SpanState {
        OperationPayload operation;
        BasePayloadInfo timing;
        private boolean active;
        private boolean pendingFlag;
        // set while a nested section is timed; that time is later subtracted from the operation
        private boolean timed;

        SpanState() {
        }

        /**
         * Only the operation and timing are dropped; active, pendingFlag and timed keep their
         * values across spans.
         */
        public void reset() {
            this.operation = null;
            this.timing = null;
        }

        boolean isActive() {
            return this.active;
        }

        /**
         * Changing the active flag always clears the pending flag.
         */
        void setActive(boolean active) {
            this.active = active;
            this.pendingFlag = false;
        }

        void setPending(boolean pending) {
            this.pendingFlag = pending;
        }

        /**
         * Does nothing without a span operation. Otherwise timed makes recordPayload stop
         * attaching secondary payloads to the span operation until stopTiming.
         */
        public void startTiming(ProbeContext2 ctx) {
            if (this.operation != null) {
                this.timed = true;
                this.timing = ProbeHandler.fillTiming(ctx, new BasePayloadInfo());
            }
        }

        /**
         * timed is cleared even when no timing was started, and timing is kept so that exitSpan
         * can subtract it from the operation.
         */
        public void stopTiming(InterceptorContext ctx) {
            if (this.timing != null) {
                this.timing.calculateTime(ctx);
            }
            this.timed = false;
        }
    }

    /**
     * The entity operation now in progress. addCollectionEntry sets entityChanged and
     * completeOperation clears it; while it is set, clearEntityState does not emit the operation.
     */
    static class EntityScope {
        Object entity;
        OperationPayload operation;
        boolean entityChanged;
        boolean deferred;

        EntityScope() {
        }

        public void set(Object entity, OperationPayload operation) {
            this.entity = entity;
            this.operation = operation;
            this.entityChanged = false;
        }
    }

    /**
     * A batch of entities timed as one unit. It is itself a BasePayloadInfo, so fillTiming and
     * calculateTime record the batch duration on it, and depth counts how many finishOperation
     * calls are still open.
     */
    static class CollectionState extends BasePayloadInfo {
        Collection<Object> entities;
        private List<BasePayloadInfo> secondaryPayloadList;
        private List<SecondaryProbeEvent> telemetryList;
        boolean active;
        boolean keepAlive;
        int depth;

        @Override
        public int getType() {
            return -14;
        }

        private CollectionState() {
            super(null);
            this.secondaryPayloadList = new ArrayList<>();
            this.telemetryList = new ArrayList<>();
            this.active = false;
            this.depth = 0;
        }

        /**
         * entities can be null when no children were recorded for the key, and depth starts at 1
         * for this outermost call.
         */
        public void begin(ProbeContext2 ctx, Collection<Object> entities, boolean keepAlive) {
            this.keepAlive = keepAlive;
            this.secondaryPayloadList.clear();
            this.telemetryList.clear();
            this.entities = entities;
            ProbeHandler.fillTiming(ctx, this);
            this.active = true;
            this.depth = 1;
        }

        /**
         * Passing active as true only updates the flags. Passing false also empties both lists,
         * drops the entities and sets depth to zero.
         */
        public void reset(boolean active, boolean keepAlive) {
            this.active = active;
            this.keepAlive = keepAlive;
            if (!active) {
                this.secondaryPayloadList.clear();
                this.telemetryList.clear();
                this.entities = null;
                this.depth = 0;
            }
        }

        public void addSecondaryPayload(PayloadEntry payload) {
            this.secondaryPayloadList.add(payload);
        }

        @Override
        public Collection<BasePayloadInfo> getSecondaryPayloads() {
            return this.secondaryPayloadList;
        }

        public List<SecondaryProbeEvent> getTelemetry() {
            return this.telemetryList;
        }

        public void addTelemetry(SecondaryProbeEvent telemetry) {
            this.telemetryList.add(telemetry);
        }
    }

    /**
     * Its description is the operation name from sharedMetaData followed by the detail, and
     * getOperationDetail strips that prefix off again.
     */
    static class OperationPayload extends ProbePayload {
        int operationType;

        public OperationPayload(ProbeContext2 ctx, String description, int operationType, Origin origin) {
            super(ctx, JpaProbe2.sharedMetaData.getOperationName(operationType) + description, origin);
            this.operationType = operationType;
        }

        public void updateDescription(ProbeContext2 ctx, String description) {
            setDescription(ctx, JpaProbe2.sharedMetaData.getOperationName(this.operationType) + description);
        }

        @Override
        public int getType() {
            return -14;
        }

        /**
         * Takes the prefix length from the current metadata. With a 7-character prefix, a
         * 25-character description yields its last 18 characters, and a description shorter than
         * the prefix is returned whole.
         */
        public String getOperationDetail() {
            String fullName = getDescription();
            int prefixLen = JpaProbe2.sharedMetaData.getOperationName(this.operationType).length();
            return fullName.length() >= prefixLen ? fullName.substring(prefixLen) : fullName;
        }
    }

    public static class NamedOrigin extends Origin {
        String name;

        public NamedOrigin(Origin origin, String name) {
            super(origin);
            this.name = name;
        }
    }

    /**
     * Entity and collection telemetry are on by default.
     */
    public JpaProbe2() {
        this(true);
    }

    public JpaProbe2(boolean entityTelemetry) {
        this.entityTelemetry = entityTelemetry;
        // BaseProbe() built the metadata before entityTelemetry was set
        this.metaData = (MetaDataImpl) getMetaData();
        // Each new probe replaces the static metadata that every OperationPayload reads.
        sharedMetaData = this.metaData;
    }

    /**
     * Invalid payloads are ignored. A valid one goes to the first open target in this order: an
     * active collection batch, then the entity scope's operation, then the span operation unless a
     * nested section is being timed. With none of these it is dropped, and a telemetry event is
     * added beside it only while the context has pending data.
     */
    public void recordPayload(BasePayloadInfo secondaryPayload, int operationType) {
        if (!secondaryPayload.isInvalid()) {
            ThreadState threadState = getThreadState();
            CollectionState collection = threadState.collection;
            if (collection.active) {
                collection.addSecondaryPayload(new PayloadEntry(secondaryPayload));
                if (this.contextImpl.hasPendingData()) {
                    collection.addTelemetry(new SecondaryProbeEvent(operationType, secondaryPayload));
                }
                return;
            }
            EntityScope entityScope = threadState.entity;
            if (entityScope.operation != null) {
                entityScope.operation.addSecondaryPayload(new PayloadEntry(secondaryPayload));
                if (this.contextImpl.hasPendingData()) {
                    entityScope.operation.addSecondaryEvent(new SecondaryProbeEvent(operationType, secondaryPayload));
                }
                return;
            }
            SpanState span = threadState.span;
            if (span.operation != null && !span.timed) {
                span.operation.addSecondaryPayload(new PayloadEntry(secondaryPayload));
                if (this.contextImpl.hasPendingData()) {
                    span.operation.addSecondaryEvent(new SecondaryProbeEvent(operationType, secondaryPayload));
                }
            }
        }
    }

    /**
     * GET counts as a query but is left out of the average duration, and SQL_QUERY and FILTER
     * belong to no telemetry group. The entity and collection counts exist only with
     * entityTelemetry.
     */
    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JPA/Hibernate").payload(true).events(true).telemetry(true);
        metaData.deferredOperations(true);
        metaData.secondaryPayloads(true);
        if (this.entityTelemetry) {
            metaData.startTelemetryGroup("Entity Operation Count", true, "op", true);
            metaData.addCountTelemetry("Entity Operations", new int[]{REMOVE, INSERT, UPDATE}, "eo", false);
            metaData.addCountTelemetry("Collection Operations", new int[]{COLLECTION_REMOVE, COLLECTION_UPDATE}, "co", false);
        }
        metaData.startTelemetryGroup("Query Count");
        metaData.addCountTelemetry("Queries", new int[]{GET, QUERY, CRITERIA}, "qu", true);
        metaData.startTelemetryGroup("Query Duration");
        metaData.addAverageDurationTelemetry("Average Query Duration", new int[]{QUERY, CRITERIA}, "ad", true);
        metaData.customTypeNames(new String[]{"Query", "SQL Query", "Criteria", "Filter", "Get", "Remove", "Insert", "Update", "Collection remove", "Collection update"});
        metaData.formatPayloadOperation(true);
        return metaData;
    }

    /**
     * Nothing is created without an origin, which is either the entity itself as a NamedOrigin or
     * one recorded in originByObject. The name is the NamedOrigin's name or the entity's class
     * name. With enterEntity the operation becomes the entity scope's, with a null entity, and a
     * non-null key files it where completeOperation can find it.
     */
    void startOperation(ThreadState threadState, Object key, Object entity, int operationType, boolean enterEntity, boolean deferred) {
        Origin origin = null;
        if (entity instanceof NamedOrigin) {
            origin = (NamedOrigin) entity;
        } else if (entity != null) {
            origin = threadState.originByObject.get(entity);
        }
        if (origin != null) {
            String name;
            if (origin instanceof NamedOrigin) {
                name = ((NamedOrigin) origin).name;
            } else {
                name = entity.getClass().getName();
            }
            OperationPayload operation = new OperationPayload(this.contextImpl, name, operationType, origin);
            if (deferred) {
                operation.setDeferred();
            }
            ProbeHandler.initTime(this.contextImpl, operation);
            ProbeHandler.initTimestamp(this.contextImpl, operation);
            if (enterEntity) {
                threadState.entity.set(null, operation);
            }
            if (key != null) {
                threadState.operationByObject.put(key, operation);
            }
        }
    }

    /**
     * Closes one nesting level without distributing anything; depth never goes below zero.
     */
    void exitOperation(ThreadState threadState) {
        CollectionState collection = threadState.collection;
        if (collection.depth > 0) {
            collection.depth--;
        }
    }

    /**
     * Only the call that brings depth to zero, or finds it already zero, settles the batch. With 4
     * entities and the scope entity among them, each of the other 3 that has a filed operation
     * gets a quarter of the batch time and is emitted as a clone, and the scope operation gets
     * 0.25 times 3, that is 0.75. If the scope entity is not in the batch, its operation gets the
     * full time.
     */
    void completeOperation(ThreadState threadState) {
        try {
            CollectionState collection = threadState.collection;
            if (collection.depth > 0) {
                collection.depth--;
            }
            // active and the lists are not reset here, so recordPayload keeps routing payloads to
            // this batch until reset(false, ...) is called.
            if (collection.depth == 0) {
                EntityScope entityScope = threadState.entity;
                Object entity = entityScope.entity;
                if (collection.entities != null && collection.entities.size() > 0) {
                    collection.calculateTime(this.contextImpl);
                    boolean primary = false;
                    // time and secondary data of the collection are spread evenly over its entities
                    Collection<BasePayloadInfo> secondaryPayloads = averageSecondaryPayloads(collection);
                    Collection<SecondaryProbeEvent> telemetry = this.contextImpl.hasPendingData() ? averageTelemetry(collection) : null;
                    for (Object containedEntity : collection.entities) {
                        boolean isPrimary = containedEntity == entity;
                        if (!primary) {
                            primary = isPrimary;
                            // This is cleared on the first pass, so clearEntityState can emit the
                            // scope operation after any non-empty batch.
                            entityScope.entityChanged = false;
                        }
                        // Operations are removed from the map whether or not the context is
                        // recording.
                        OperationPayload operation = threadState.operationByObject.remove(containedEntity);
                        if (operation != null && this.contextImpl.isRecording()) {
                            // Every operation in the batch is given the same averaged payload list
                            // and the same telemetry collection.
                            operation.setSecondaryPayloads(secondaryPayloads);
                            operation.setSecondaryEvents(telemetry);
                            if (!isPrimary) {
                                operation.addTime(collection, 1.0d / collection.entities.size());
                                emitOperation((OperationPayload) operation.clone());
                            }
                        }
                    }
                    if (entityScope.operation != null) {
                        entityScope.operation.addTime(collection, primary ? (1.0d / collection.entities.size()) * (collection.entities.size() - 1) : 1.0d);
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable is passed to handleThrowable rather than rethrown here.
            ProbeHandler.handleThrowable(t);
        }
    }

    /**
     * Secondary events are copied onto the event only while the context has pending data, but they
     * are cleared from the operation either way. The descriptor is the description without its
     * operation-name prefix.
     */
    void emitOperation(OperationPayload operation) {
        BaseProbeEvent event = (BaseProbeEvent) this.contextImpl.createCustomEvent(operation, operation.operationType, null);
        if (this.contextImpl.hasPendingData() && operation.getSecondaryEvents() != null) {
            SecondaryProbeEvent[] secondaryEvents = operation.getSecondaryEvents().toArray(new SecondaryProbeEvent[operation.getSecondaryEvents().size()]);
            event.setSecondaryEvents(secondaryEvents);
        }
        operation.clearSecondaryEvents();
        event.withDescriptor(this.contextImpl, operation.getOperationDetail());
        this.contextImpl.addEvent(event);
        this.contextImpl.addPayloadInfo(operation);
    }

    /**
     * Divides each event's duration in place by the entity count, so 90 over 3 entities becomes
     * 30. It changes the batch's own list and needs a non-empty entities collection, which
     * completeOperation checks before calling.
     */
    Collection<SecondaryProbeEvent> averageTelemetry(CollectionState collection) {
        Collection telemetry = collection.getTelemetry();
        if (telemetry != null) {
            Iterator it = telemetry.iterator();
            while (it.hasNext()) {
                SecondaryProbeEvent telemetryEvent = (SecondaryProbeEvent) it.next();
                telemetryEvent.setDuration(telemetryEvent.getDuration() / collection.entities.size());
            }
        }
        return telemetry;
    }

    /**
     * Builds new entries and leaves the originals alone. Each copy has its time replaced by a 1/n
     * share of the original and its count divided by n, so with 4 entities a count of 8 becomes 2.
     */
    Collection<BasePayloadInfo> averageSecondaryPayloads(CollectionState collection) {
        Collection secondaryPayloads = collection.getSecondaryPayloads();
        if (secondaryPayloads != null) {
            List<BasePayloadInfo> copy = new ArrayList<>(secondaryPayloads.size());
            Iterator it = secondaryPayloads.iterator();
            while (it.hasNext()) {
                BasePayloadInfo original = (BasePayloadInfo) it.next();
                BasePayloadInfo payload = new PayloadEntry(original);
                payload.discardTime();
                payload.addTime(original, 1.0d / collection.entities.size());
                payload.setCount(payload.getCount() / collection.entities.size());
                copy.add(payload);
            }
            return copy;
        }
        return secondaryPayloads;
    }

    /**
     * Drops the children recorded for keyObject on the calling thread.
     */
    void forgetCollections(Object keyObject) {
        getThreadState().childrenByOwner.remove(keyObject);
    }

    /**
     * A null entry falls back to the scope entity. entityChanged is set even when no entry
     * results. The identity map keeps one slot per object instance, so the same instance added
     * twice is stored once, while equal but distinct instances are all kept.
     */
    void addCollectionEntry(ThreadState threadState, Object collection, Object entry) {
        if (entry == null) {
            entry = threadState.entity.entity;
        }
        threadState.entity.entityChanged = true;
        if (entry != null) {
            Map<Object, Map<Object, Object>> childrenByCollection = threadState.childrenByOwner;
            Map<Object, Object> children = childrenByCollection.get(collection);
            if (children == null) {
                children = new IdentityHashMap<>();
                childrenByCollection.put(collection, children);
            }
            children.put(entry, entry);
        }
    }

    /**
     * At depth zero a new batch starts with the children recorded for keyObject, which are removed
     * from the map. A nested call only raises depth and leaves that key's children in place;
     * completeOperation or exitOperation lowers depth again.
     */
    void finishOperation(ThreadState threadState, Object keyObject, boolean keepAlive) {
        CollectionState collection = threadState.collection;
        if (collection.depth == 0) {
            Map<Object, Object> children = threadState.childrenByOwner.remove(keyObject);
            collection.begin(this.contextImpl, children != null ? children.values() : null, keepAlive);
            return;
        }
        collection.depth++;
    }

    /**
     * Emits only while recording, with a span operation present, and when the span is inactive or
     * pending; the nested section's time is subtracted first. The span is reset in every case, so
     * an operation that is not emitted is dropped.
     */
    void exitSpan() {
        SpanState span = getThreadState().span;
        if (this.contextImpl.isRecording() && span.operation != null && (!span.active || span.pendingFlag)) {
            span.operation.calculateTime(this.contextImpl);
            if (span.timing != null) {
                span.operation.substractTime(span.timing);
            }
            emitOperation(span.operation);
        }
        span.reset();
    }

    /**
     * Drops the span operation without emitting it.
     */
    void resetSpan() {
        ThreadState threadState = getThreadState();
        threadState.span.reset();
    }

    ThreadState getThreadState() {
        return this.threadState.get();
    }

    /**
     * Returns true when nothing was emitted, either because there was no operation or because
     * entityChanged held it back. The scope is cleared either way.
     */
    boolean clearEntityState(ThreadState state) {
        boolean emitted = false;
        EntityScope entityScope = state.entity;
        if (entityScope.operation != null) {
            entityScope.operation.calculateTime(this.contextImpl);
            if (!entityScope.entityChanged) {
                if (this.contextImpl.isRecording()) {
                    emitOperation(entityScope.operation);
                }
                if (entityScope.entity != null) {
                    state.operationByObject.remove(entityScope.entity);
                }
                emitted = true;
            }
        }
        entityScope.entity = null;
        entityScope.operation = null;
        return !emitted;
    }

    /**
     * Clears the entity scope without timing or emitting its operation, and hands back the thread
     * state.
     */
    ThreadState detachState() {
        ThreadState threadState = getThreadState();
        EntityScope entityScope = threadState.entity;
        if (entityScope.entity != null) {
            threadState.operationByObject.remove(entityScope.entity);
        }
        entityScope.entity = null;
        entityScope.operation = null;
        return threadState;
    }

    /**
     * No timing starts outside recording, but stopSpanTiming below runs unconditionally and so
     * still clears timed.
     */
    public void startSpanTiming() {
        if (this.contextImpl.isRecording()) {
            getThreadState().span.startTiming(this.contextImpl);
        }
    }

    public void stopSpanTiming() {
        getThreadState().span.stopTiming((InterceptorContext) this.contextImpl);
    }

    /**
     * Falls back to the handler's origin when the thread's origin stack is empty or its top is
     * null.
     */
    Origin getCurrentOrigin(ThreadState threadState) {
        Origin probeOrigin = peekOrigin(threadState);
        if (probeOrigin == null) {
            probeOrigin = ProbeHandler.getOrigin(this.contextImpl);
        }
        return probeOrigin;
    }

    /**
     * An Origin key is pushed as it is. For any other key, the key's recorded origin is pushed, or
     * failing that the current top. A null is pushed too, so the stack grows by one on every call.
     */
    void pushOrigin(ThreadState threadState, Object key) {
        CallStack<Origin> originStack = threadState.originStack;
        if (key instanceof Origin) {
            originStack.push((Origin) key);
            return;
        }
        Origin origin = threadState.originByObject.get(key);
        if (origin == null && !originStack.isEmpty()) {
            origin = originStack.peek();
        }
        originStack.push(origin);
    }

    /**
     * A pop on an empty stack is ignored.
     */
    void popOrigin() {
        ThreadState threadState = getThreadState();
        CallStack<Origin> originStack = threadState.originStack;
        if (!originStack.isEmpty()) {
            originStack.pop();
        }
    }

    public Origin peekOrigin(ThreadState threadState) {
        CallStack<Origin> originStack = threadState.originStack;
        if (!originStack.isEmpty()) {
            return originStack.peek();
        }
        return null;
    }
}
