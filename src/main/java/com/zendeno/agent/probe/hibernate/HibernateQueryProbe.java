/*
 * Declares which Hibernate internal methods are intercepted and handles the callbacks those
 * interceptions deliver. The two definition lists give the query-side and batch-side method
 * descriptors, each tagged with an owner string. The callbacks take the intercepted class and,
 * where needed, the target or loader, then forward to the static Recorder. All mutable data is per
 * thread: getThreadState yields a JpaProbe2.ThreadState whose collection flags gate entry, exit
 * and error recording, whose span holds the current operation, and whose criteria tracker is this
 * probe's QueryState of cached reflective fields. startRecording and stopRecording reset the
 * collection state around a recorded region.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Reflection.FieldAccess;
import com.zendeno.agent.util.Reflection.Types;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.Field;
import java.security.PrivilegedActionException;

public class HibernateQueryProbe extends AbstractProbe {
   /**
    * Internal class and method names in slash-separated form, the same form most interception
    * definitions below use. They are package-private, so other code in this package can refer to
    * them.
    */
   static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";
   static final String PERFORM_EXECUTION_METHOD = "performExecution";
   static final String COLLECTION_PACKAGE = "org/hibernate/collection/internal/";
   static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/spi/ActionQueue";
   static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/internal/StatefulPersistenceContext";
   static final String QUERY_IMPL_CLASS = "org/hibernate/internal/QueryImpl";
   static final String CRITERIA_IMPL_CLASS = "org/hibernate/internal/CriteriaImpl";
   static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/internal/SQLQueryImpl";
   static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/internal/CollectionFilterImpl";
   static final String SESSION_IMPL_CLASS = "org/hibernate/internal/SessionImpl";

   /**
    * The constructor only forwards to the base class. Per-call data lives in the thread state
    * rather than in fields of this probe.
    */
   public HibernateQueryProbe(JpaProbe2 probe, boolean enabled) {
      super(probe, enabled);
   }

   /**
    * Recording needs the context to be recording and the thread's collection state to be both
    * active and keepAlive. Outside that window the call is ignored. The target and a true flag go
    * to Recorder.recordOperationEntry.
    */
   public void recordEntry(Class clazz, Object target) {
      if(this.contextImpl.isRecording()) {
         JpaProbe2.ThreadState threadState = this.getThreadState();
         JpaProbe2.CollectionState collection = threadState.collection;
         if(collection.active && collection.keepAlive) {
            Recorder.recordOperationEntry(threadState, target, true);
         }
      }

   }

   /**
    * Unlike recordEntry, this does not check isRecording. An exit that follows a recorded entry
    * therefore still reaches Recorder while the collection flags hold, even if recording was
    * switched off in between.
    */
   public void recordExit(Class clazz) {
      JpaProbe2.ThreadState threadState = this.getThreadState();
      JpaProbe2.CollectionState collection = threadState.collection;
      if(collection.active && collection.keepAlive) {
         Recorder.recordOperationExit(threadState);
      }

   }

   /**
    * Gated the same way as recordExit, on the collection flags alone. The throwable itself is not
    * passed to Recorder, only the thread state.
    */
   public void recordError(Throwable throwable, Class clazz) {
      JpaProbe2.ThreadState threadState = this.getThreadState();
      JpaProbe2.CollectionState collection = threadState.collection;
      if(collection.active && collection.keepAlive) {
         Recorder.recordOperationError(threadState);
      }

   }

   /**
    * Runs only while recording. It reads the target's currentStatement field and hands that value
    * to Recorder, with null as the third argument.
    */
   @Override
   public void recordStatement(Class clazz, Object target) {
      if(this.contextImpl.isRecording()) {
         JpaProbe2.ThreadState threadState = this.getThreadState();
         HibernateQueryProbe.QueryState state = this.getState(threadState);
         // resolveField gets the cached value plus the intercepted class, and the result is stored
         // back. Later calls on this thread therefore reuse the lookup instead of resolving it
         // again.
         state.statementField = state.resolveField(state.statementField, clazz, "currentStatement");
         Recorder.recordStatement(threadState, state.readField(state.statementField, target), null);
      }
   }

   /**
    * Resetting happens only while recording, and both arguments are true. The declared checked
    * exceptions are part of the callback signature; nothing in this body throws them.
    */
   public void startRecording(Class clazz, Object target) throws IllegalAccessException, PrivilegedActionException {
      if(this.contextImpl.isRecording()) {
         this.getThreadState().collection.reset(true, true);
      }

   }

   /**
    * The reset uses false for both arguments. It is unconditional, so stopping is never skipped
    * even if the context stopped recording after startRecording ran.
    */
   public void stopRecording(Class clazz) {
      this.getThreadState().collection.reset(false, false);
   }

   /**
    * Names the span's operation after the entity the loader handles. This happens only while
    * recording and only if the span has no operation yet.
    */
   public void recordEntityName(Class clazz, Object loader) throws PrivilegedActionException {
      if(this.contextImpl.isRecording()) {
         JpaProbe2.ThreadState threadState = this.getThreadState();
         JpaProbe2.SpanState span = threadState.span;
         // Only the first loader call in a span creates the operation. Nested or repeated loads in
         // the same span find span.operation set and leave it unchanged.
         if(span.operation == null) {
            HibernateQueryProbe.QueryState state = this.getState(threadState);
            // the entityName field is looked up once on the loader base class and cached
            if(state.entityNameField == Types.UNRESOLVED_FIELD) {
               // The field is taken from the class named AbstractLoadPlanBasedEntityLoader, as
               // found for this loader. That is the same class whose load method is intercepted
               // with owner loadPlan in batchInterceptions.
               state.entityNameField = FieldAccess.of(FieldAccess.classOf(loader, "org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader"), "entityName").field;
            }

            // The value read from the field is cast directly to String. A non-String value would
            // raise ClassCastException here.
            String entityName = (String)state.readField(state.entityNameField, loader);
            // The payload is built from the context and the entity name, with the constant 4 and
            // null passed through unchanged.
            span.operation = new JpaProbe2.OperationPayload(this.contextImpl, entityName, 4, null);
            // Time and timestamp are both initialized on the new payload right after it is stored
            // in the span.
            ProbeHandler.initTime(this.contextImpl, span.operation);
            ProbeHandler.initTimestamp(this.contextImpl, span.operation);
         }
      }

   }

   /**
    * Delegates straight to Recorder without checking recording or collection state; the class
    * argument is not used.
    */
   public void flush(Class clazz) {
      Recorder.flushRecording();
   }

   /**
    * Delegates straight to Recorder; neither the throwable nor the class is used.
    */
   public void finish(Throwable throwable, Class clazz) {
      Recorder.finishRecording();
   }

   /**
    * Thirteen query-side definitions grouped by owner. QueryImpl and SQLQueryImpl each get scroll,
    * list, iterate and executeUpdate, under owners query_0 and query_1. CriteriaImpl gets only
    * scroll and list, and CollectionFilterImpl only list and iterate.
    * SessionImpl.autoFlushIfRequired is the one definition with owner autoFlush and its own flag
    * value.
    */
   @Override
   public InterceptionMethod[] queryInterceptions() {
      return new InterceptionMethod[]{(new InterceptionDefinition("org/hibernate/internal/QueryImpl", "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256)).setOwner("query_0"), (new InterceptionDefinition("org/hibernate/internal/QueryImpl", "list", "()Ljava/util/List;", 256)).setOwner("query_0"), (new InterceptionDefinition("org/hibernate/internal/QueryImpl", "iterate", "()Ljava/util/Iterator;", 256)).setOwner("query_0"), (new InterceptionDefinition("org/hibernate/internal/QueryImpl", "executeUpdate", "()I", 256)).setOwner("query_0"), (new InterceptionDefinition("org/hibernate/internal/CriteriaImpl", "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256)).setOwner("criteria"), (new InterceptionDefinition("org/hibernate/internal/CriteriaImpl", "list", "()Ljava/util/List;", 256)).setOwner("criteria"), (new InterceptionDefinition("org/hibernate/internal/SQLQueryImpl", "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 256)).setOwner("query_1"), (new InterceptionDefinition("org/hibernate/internal/SQLQueryImpl", "list", "()Ljava/util/List;", 256)).setOwner("query_1"), (new InterceptionDefinition("org/hibernate/internal/SQLQueryImpl", "iterate", "()Ljava/util/Iterator;", 256)).setOwner("query_1"), (new InterceptionDefinition("org/hibernate/internal/SQLQueryImpl", "executeUpdate", "()I", 256)).setOwner("query_1"), (new InterceptionDefinition("org/hibernate/internal/CollectionFilterImpl", "list", "()Ljava/util/List;", 256)).setOwner("query_3"), (new InterceptionDefinition("org/hibernate/internal/CollectionFilterImpl", "iterate", "()Ljava/util/Iterator;", 256)).setOwner("query_3"), (new InterceptionDefinition("org/hibernate/internal/SessionImpl", "autoFlushIfRequired", "(Ljava/util/Set;)Z", 16640)).setOwner("autoFlush")};
   }

   /**
    * Batch-side definitions cover cascading, batch add and execution, JDBC executeBatch, action
    * execution, ActionQueue.addAction and flush listeners. They also cover save-or-update
    * listeners, collection registration, entity loading and mutators of the persistent collection
    * types.
    */
   @Override
   public InterceptionMethod[] batchInterceptions() {
      // The enter-parameter indices count descriptor parameters from zero. For example,
      // PersistentList.add(int, Object) uses {1} to take the element, PersistentMap.put uses {0,
      // 1} for key and value, and Cascade.cascade uses {1}, the first Object. The seven action
      // classes share owner execute and use dotted names. The six addAction overloads share owner
      // addAction and each take argument 0. The two initializeEntity descriptors, with and without
      // the trailing PostLoadEvent, share one owner.
      return new InterceptionMethod[]{(new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384)).setOwner("cascade").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org/hibernate/engine/jdbc/batch/internal/BatchingBatch", "addToBatch", "()V", 6144)).setOwner("addToBatch"), (new InterceptionDefinition("org/hibernate/engine/jdbc/batch/internal/BatchingBatch", "performExecution", "()V", 16384)).setOwner("performExecution"), (new InterceptionDefinition("java/sql/Statement", "executeBatch", "()[I", 8512)).setOwner("execBatch"), (new InterceptionDefinition("org.hibernate.action.internal.CollectionUpdateAction", "execute", "()V", 0)).setOwner("execute"), (new InterceptionDefinition("org.hibernate.action.internal.CollectionRemoveAction", "execute", "()V", 0)).setOwner("execute"), (new InterceptionDefinition("org.hibernate.action.internal.CollectionRecreateAction", "execute", "()V", 0)).setOwner("execute"), (new InterceptionDefinition("org.hibernate.action.internal.EntityUpdateAction", "execute", "()V", 0)).setOwner("execute"), (new InterceptionDefinition("org.hibernate.action.internal.EntityIdentityInsertAction", "execute", "()V", 0)).setOwner("execute"), (new InterceptionDefinition("org.hibernate.action.internal.EntityDeleteAction", "execute", "()V", 0)).setOwner("execute"), (new InterceptionDefinition("org.hibernate.action.internal.EntityInsertAction", "execute", "()V", 0)).setOwner("execute"), (new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V", 6144)).setOwner("addAction").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V", 6144)).setOwner("addAction").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V", 6144)).setOwner("addAction").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V", 6144)).setOwner("addAction").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V", 6144)).setOwner("addAction").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V", 6144)).setOwner("addAction").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/engine/spi/ActionQueue", "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V", 6144)).setOwner("addAction").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V", 16384)).setOwner("onFlushEntity").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V", 16384)).setOwner("flushEverything"), (new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144)).setOwner("entityIs").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V", 6144)).setOwner("entityIs").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/engine/internal/StatefulPersistenceContext", "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/engine/internal/StatefulPersistenceContext", "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V", 6144)).setOwner("initializeEntity").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256)).setOwner("load"), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144)).setOwner("collectionAddAll").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144)).setOwner("mapPut").setEnterParameterIndices(new int[]{0, 1}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentMap", "putAll", "(Ljava/util/Map;)V", 6144)).setOwner("mapPutAll").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "add", "(Ljava/lang/Object;)Z", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "add", "(ILjava/lang/Object;)V", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144)).setOwner("collectionAddAll").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144)).setOwner("collectionAddAll").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "add", "(ILjava/lang/Object;)V", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144)).setOwner("collectionAddAll").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144)).setOwner("collectionAddAll").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144)).setOwner("collectionAddAll").setEnterParameterIndices(new int[]{0}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144)).setOwner("collectionAddAll").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org/hibernate/collection/internal/PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144)).setOwner("collectionAdd").setEnterParameterIndices(new int[]{1}), (new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 256)).setOwner("loadPlan"), (new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144)).setOwner("initializeEntity").setEnterParameterIndices(new int[]{0})};
   }

   /**
    * Overrides a base-class hook with the event type that entityIsPersistent and entityIsDetached
    * take as their single parameter in batchInterceptions. It is written in dotted form.
    */
   @Override
   protected String entityEventClassName() {
      return "org.hibernate.event.spi.SaveOrUpdateEvent";
   }

   /**
    * Overrides a base-class hook with the dotted package that holds the action classes whose
    * execute methods are intercepted in batchInterceptions. The trailing dot is part of the
    * prefix.
    */
   @Override
   protected String actionPackagePrefix() {
      return "org.hibernate.action.internal.";
   }

   /**
    * This probe's state is the thread's criteria tracker. Every callback on one thread therefore
    * shares the same cached fields.
    */
   protected HibernateQueryProbe.QueryState getState(JpaProbe2.ThreadState threadState) {
      return threadState.getCriteriaTracker();
   }

   /**
    * Hands the base class the same QueryState that getState returns, so base and subclass read and
    * write one object per thread.
    */
   @Override
   protected AbstractProbe.ProbeState stateOf(JpaProbe2.ThreadState threadState) {
      return this.getState(threadState);
   }

   /**
    * Per-thread state that extends the base probe state with two reflective Field caches. The
    * caches are filled lazily by recordStatement and recordEntityName.
    */
   public static class QueryState extends AbstractProbe.ProbeState {
      // both fields start out unresolved and are looked up on first use
      Field statementField = UNRESOLVED_FIELD;
      Field entityNameField = UNRESOLVED_FIELD;
   }
}
