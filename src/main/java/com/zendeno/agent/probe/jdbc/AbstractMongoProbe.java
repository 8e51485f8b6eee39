/*
 * Records MongoDB driver calls as timed operation payloads. Trace methods start an operation and
 * the matching end methods finish it. Each trace method builds a text description, has a subclass
 * turn it into an OperationPayload, and passes that payload to ProbeHandler.fillTimingAndId. Each
 * end method goes through finishOperation, which takes the payload back from the thread's
 * MongoReflectors, computes its time and hands it to the subclass. The per-thread MongoReflectors
 * also keeps the reflection handles used to read driver objects, and its isReady check lets only
 * the outermost call on a thread start an operation.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Base class for all MongoDB probes.
 */
public abstract class AbstractMongoProbe extends AbstractInterceptorProbe {
	/**
	 * Operation type codes. Their order matches the six names given to customTypeNames in
	 * getMetaData, and metaData.getOperationName(type) is used to prefix a description with one of
	 * them.
	 */
	public static final int TYPE_QUERY = 0;
	public static final int TYPE_RETRIEVE = 1;
	public static final int TYPE_UPDATE = 2;
	public static final int TYPE_INSERT = 3;
	public static final int TYPE_DELETE = 4;
	public static final int TYPE_OTHER = 5;

	/**
	 * Mode values for traceCount and endCount. operationNameFor turns OP_FIND into "find",
	 * OP_COUNT into "count" and any other mode into null. operationFlagFor turns OP_UPDATE into
	 * TYPE_UPDATE, OP_REMOVE into TYPE_DELETE and anything else into TYPE_QUERY. The values equal
	 * the numeric suffixes of the queryOp_ owners in getInterceptionMethods.
	 */
	private static final int OP_FIND = 0;
	private static final int OP_UPDATE = 1;
	private static final int OP_REMOVE = 2;
	private static final int OP_COUNT = 3;

	/**
	 * One MongoReflectors per thread, created on the first get through initialValue, so each
	 * thread has its own pending-payload slot and its own reflection handles without locking.
	 */
	private ThreadLocal<MongoReflectors> threadContext = new ThreadLocal<MongoReflectors>() {
		protected MongoReflectors createContext() {
			return new MongoReflectors(AbstractMongoProbe.this);
		}

		@Override
		protected MongoReflectors initialValue() {
			return createContext();
		}
	};
	/**
	 * Copied from MongoProbeConfig in setConfiguration; it is package-private, so other classes in
	 * this package can read it.
	 */
	boolean keepPrimitiveData;

	/**
	 * Subclass hook that receives each finished payload after its time has been calculated and
	 * after onOperationComplete has run.
	 */
	protected abstract void completeOperation(MongoReflectors ctx, OperationPayload operation);

	/**
	 * Builds the payload for a wire-level message. queryText already holds the "[collection] "
	 * prefix, and type comes from operationTypeOf.
	 */
	protected abstract OperationPayload buildOperation(MongoReflectors ctx, Object query, StringBuilder queryText, int type);

	/**
	 * Builds the payload for an insert. details already holds the "[collection] " prefix, and
	 * entries is the list of documents.
	 */
	protected abstract OperationPayload buildInsertOperation(List entries, MongoReflectors ctx, StringBuilder details);

	/**
	 * Builds the payload for the collection-level calls routed through traceOperation; detail is
	 * the finished text from describeOperation.
	 */
	protected abstract OperationPayload buildOperationDetail(MongoReflectors reflectors, Object database, String operation,
			Object baseObject, int type, String detail);

	/**
	 * Builds the payload for a bulk write; details already ends with "bulk write operation".
	 */
	protected abstract OperationPayload buildBulkOperation(Object operations, MongoReflectors ctx, StringBuilder details);

	/**
	 * Returns null while contextImpl is not recording, and every trace method uses that as its
	 * signal to do nothing. End methods call context() directly instead.
	 */
	protected MongoReflectors currentContext() {
		if (contextImpl.isRecording()) {
			MongoReflectors ctx = context();
			return ctx;
		}
		return null;
	}

	public MongoReflectors context() {
		return threadContext.get();
	}

	/**
	 * The six custom type names are listed in TYPE_QUERY to TYPE_OTHER order, 0 to 5.
	 */
	public ProbeMetaData getMetaData() {
		final MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("MongoDB").payload(true).events(true).telemetry(true)
				.controlObjectView(false);
		metaData.customTypeNames("Query", "Retrieve data", "Update", "Insert", "Delete", "Other");
		metaData.addCustomTelemetry("Executed Operations", Unit.PER_SECOND, 1.0f, "eo", true);
		metaData.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 1.0f, "at", true);
		return metaData;
	}

	/**
	 * Each definition names a driver class, a method with its JVM descriptor, the parameter
	 * indices passed on entry and an owner string. Several methods share an owner; for example,
	 * the update methods of both DBApiLayer$MyCollection and DBCollectionImpl use queryOp_1.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		// The same entry state value is used for every definition below.
		final int entryState = 24832;
		// Shared by every definition that passes only parameter index 0.
		final int[] param0 = new int[] { 0 };
		return new InterceptionMethod[] {
				new InterceptionDefinition("com/mongodb/DBPort", "go",
						"(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;", entryState)
								.setEnterParameterIndices(0, 1).setOwner("go"),
				new InterceptionDefinition("com/mongodb/DBPort", "call",
						"(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;", entryState)
								.setEnterParameterIndices(0, 1).setOwner("go"),
				new InterceptionDefinition("com.mongodb.DB", "command",
						"(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;", entryState)
								.setEnterParameterIndices(param0).setOwner("command"),

				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "__find",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;",
						entryState).setEnterParameterIndices(param0).setOwner("queryOp_0"),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "find",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Lcom/mongodb/QueryResultIterator;",
						entryState).setEnterParameterIndices(param0).setOwner("queryOp_0"),
				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "update",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						entryState).setEnterParameterIndices(param0).setOwner("queryOp_1"),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "update",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
						entryState).setEnterParameterIndices(param0).setOwner("queryOp_1"),
				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "remove",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", entryState)
								.setEnterParameterIndices(param0).setOwner("queryOp_2"),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "remove",
						"(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", entryState)
								.setEnterParameterIndices(param0).setOwner("queryOp_2"),
				new InterceptionDefinition("com.mongodb.DBCollection", "getCount",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J", entryState)
								.setEnterParameterIndices(param0).setOwner("queryOp_3"),
				new InterceptionDefinition("com.mongodb.DBCollection", "findAndModify",
						"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;",
						entryState).setEnterParameterIndices(0, 3).setOwner("findAndModify"),
				new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce",
						"(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;", entryState).setEnterParameterIndices(param0)
								.setOwner("mapReduce"),
				new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce",
						"(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;", entryState).setEnterParameterIndices(param0)
								.setOwner("mapReduce"),
				new InterceptionDefinition("com.mongodb.DBCollection", "group",
						"(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;", entryState)
								.setEnterParameterIndices(param0).setOwner("group"),
				new InterceptionDefinition("com.mongodb.DBCollection", "group",
						"(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;", entryState).setEnterParameterIndices(param0).setOwner("group"),
				new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "insert",
						"(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", entryState)
								.setEnterParameterIndices(param0).setOwner("insert"),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "insert",
						"(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", entryState)
								.setEnterParameterIndices(param0).setOwner("insert"),
				new InterceptionDefinition("com.mongodb.DBCollection", "aggregate",
						"(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;", entryState).setEnterParameterIndices(param0)
								.setOwner("aggregate"),
				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "aggregate",
						"(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;",
						entryState).setEnterParameterIndices(param0).setOwner("aggregate"),

				new InterceptionDefinition("com.mongodb.DBCollectionImpl", "executeBulkWriteOperation",
						"(ZLjava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/BulkWriteResult;", entryState)
								.setEnterParameterIndices(1).setOwner("bulk") };
	}

	/**
	 * Reads the op code and query from the message by reflection, maps the op code to a type,
	 * writes "[collection] " into the description and lets buildOperation create the payload. It
	 * does nothing when recording is off, when port is null, or when an operation is already
	 * pending on this thread, so a call nested inside another traced call does not start a second
	 * operation.
	 */
	public void traceCommand(Class cls, Object port, Object message, Object dbCollection) {
		MongoReflectors ctx = currentContext();
		if (ctx == null || port == null) {
			return;
		}
		if (ctx.isReady()) {
			Object opCode = ctx.readOpCode(message);
			Object query = ctx.readQuery(message);
			int type = operationTypeOf(ctx, opCode);
			// Subclasses that return true from includeOperationName get the type label in front of
			// the collection name; the same pattern recurs in the other builders.
			StringBuilder queryDetails = includeOperationName() ? new StringBuilder(metaData.getOperationName(type))
					: new StringBuilder();
			appendCollectionName(ctx, dbCollection, queryDetails);
			OperationPayload operation = buildOperation(ctx, query, queryDetails, type);
			ProbeHandler.fillTimingAndId(contextImpl, operation);
		}
	}

	/**
	 * Every end method funnels into finishOperation, whatever call produced the pending payload.
	 */
	public void endCommand(Class cls) {
		finishOperation();
	}

	/**
	 * Passes the literal "$cmd" as the database, so appendCollectionName uses it directly and
	 * describeOperation drops the method name. Type 0 is TYPE_QUERY.
	 */
	public void traceDbCommand(Class cls, Object dbObject, Object cmd) {
		MongoReflectors ctx = currentContext();
		if (ctx != null) {
			traceOperation(ctx, "$cmd", null, cmd, 0);
		}
	}

	/**
	 * Defaults to false. Overriding it to return true makes every description begin with
	 * metaData.getOperationName(type).
	 */
	protected boolean includeOperationName() {
		return false;
	}

	public void traceInsert(Class cls, Object databaseObject, List rs) {
		MongoReflectors ctx = currentContext();
		// The recording check comes first, so ctx is non-null by the time isReady is called.
		if (!contextImpl.isRecording() || databaseObject == null || !ctx.isReady()) {
			return;
		}

		// When a label is included, it is always the one for TYPE_INSERT.
		StringBuilder queryDetails = includeOperationName() ? new StringBuilder(metaData.getOperationName(TYPE_INSERT))
				: new StringBuilder();
		appendCollectionName(ctx, databaseObject, queryDetails);
		OperationPayload operation = buildInsertOperation(rs, ctx, queryDetails);
		ProbeHandler.fillTimingAndId(contextImpl, operation);
	}

	public void endInsert(Class cls) {
		finishOperation();
	}

	/**
	 * mode selects both the method name and the type. For example, OP_REMOVE gives a null name and
	 * TYPE_DELETE, so describeOperation prints no method and shows integer values -1, 0 and 1
	 * instead of ?.
	 */
	public void traceCount(int mode, Class cls, Object database, Object baseObject) {
		MongoReflectors ctx = currentContext();
		if (ctx != null) {
			traceOperation(ctx, database, operationNameFor(mode), baseObject, operationFlagFor(mode));
		}
	}

	public void endCount(int mode, Class cls) {
		finishOperation();
	}

	/**
	 * squelch true records TYPE_DELETE, and false records TYPE_UPDATE.
	 */
	public void traceFindAndModify(Class cls, Object database, Object baseObject, boolean squelch) {
		MongoReflectors ctx = currentContext();
		if (ctx != null) {
			traceOperation(ctx, database, "findAndModify", baseObject, squelch ? TYPE_DELETE : TYPE_UPDATE);
		}
	}

	public void endFindAndModify(Class cls) {
		finishOperation();
	}

	/**
	 * A Map argument supplies its "query" entry, and any other object is read through getQuery by
	 * reflection. A null query later prints as {}.
	 */
	public void traceMapReduce(Class cls, Object database, Object baseObject) {
		MongoReflectors ctx = currentContext();
		if (ctx != null) {
			Object query = null;
			if (baseObject instanceof Map) {
				query = ((Map) baseObject).get("query");
			} else {
				query = ctx.readCursorQuery(baseObject);
			}
			traceOperation(ctx, database, "mapReduce", query, TYPE_QUERY);
		}
	}

	public void endMapReduce(Class cls) {
		finishOperation();
	}

	/**
	 * A Map argument supplies its "key" entry; otherwise the "keys" field is read by reflection.
	 */
	public void traceGroup(Class cls, Object database, Object baseObject) {
		MongoReflectors ctx = currentContext();
		if (ctx != null) {
			Object query = null;
			if (baseObject instanceof Map) {
				query = ((Map) baseObject).get("key");
			} else {
				query = ctx.readKeys(baseObject);
			}
			traceOperation(ctx, database, "group", query, TYPE_QUERY);
		}
	}

	public void endGroup(Class cls) {
		finishOperation();
	}

	public void traceAggregate(Class cls, Object database, Object query) {
		MongoReflectors reflectors = currentContext();
		if (reflectors != null) {
			traceOperation(reflectors, database, "aggregate", query, TYPE_QUERY);
		}
	}

	public void endAggregate(Class cls) {
		finishOperation();
	}

	/**
	 * Uses the TYPE_INSERT label when names are included. For collection orders the text passed to
	 * buildBulkOperation is "[orders] bulk write operation".
	 */
	public void traceBulkWrite(Class cls, Object dbCollection, Object bulkWrites) {
		MongoReflectors ctx = currentContext();
		if (ctx == null || dbCollection == null || !ctx.isReady()) {
			return;
		}
		StringBuilder queryDetails = includeOperationName() ? new StringBuilder(metaData.getOperationName(TYPE_INSERT))
				: new StringBuilder();
		appendCollectionName(ctx, dbCollection, queryDetails);
		queryDetails.append("bulk write operation");
		OperationPayload operation = buildBulkOperation(bulkWrites, ctx, queryDetails);
		ProbeHandler.fillTimingAndId(contextImpl, operation);
	}

	public void endBulk(Class cls) {
		finishOperation();
	}

	public void endMapReduceCommand(Class cls) {
		finishOperation();
	}

	/**
	 * Uses context() rather than currentContext(), so a payload started while recording is still
	 * taken and finished after recording stops. A null payload, as when the trace call returned
	 * early, makes this a no-op. Time is calculated before both hooks run, so both see the final
	 * timing.
	 */
	private void finishOperation() {
		MongoReflectors ctx = context();
		OperationPayload operation = (OperationPayload) ctx.takePayload();
		if (operation != null) {
			operation.calculateTime(contextImpl);
			onOperationComplete(ctx, operation);
			completeOperation(ctx, operation);
		}
	}

	/**
	 * Empty hook that runs before completeOperation; subclasses override it to act on the timed
	 * payload.
	 */
	protected void onOperationComplete(MongoReflectors ctx, OperationPayload payload) {
	}

	private String operationNameFor(int mode) {
		switch (mode) {
		case OP_FIND:
			return "find";
		case OP_COUNT:
			return "count";
		}
		// OP_UPDATE, OP_REMOVE and unknown modes give null, which leaves the method name out of
		// the description.
		return null;
	}

	private int operationFlagFor(int mode) {
		switch (mode) {
		case OP_UPDATE:
			return TYPE_UPDATE;
		case OP_REMOVE:
			return TYPE_DELETE;
		}
		return TYPE_QUERY;
	}

	/**
	 * Skips null databases and nested calls. The description is built before the subclass creates
	 * the payload, with keepRaw false so that map arguments are masked.
	 */
	private void traceOperation(MongoReflectors ctx, Object database, String operation, Object baseObject, int type) {
		if (database != null && ctx.isReady()) {
			OperationPayload payload = buildOperationDetail(ctx, database, operation, baseObject, type,
					describeOperation(ctx, database, operation, baseObject, type, false));
			ProbeHandler.fillTimingAndId(contextImpl, payload);
		}
	}

	/**
	 * Builds "[collection] method value" text. For collection users, method find and document
	 * {age: 30, active: 1}, the result is "[users] find {age: ?, active: ?}"; with method null it
	 * is "[users] {age: ?, active: 1}". A List argument prints as [a, b], with each element
	 * formatted the same way.
	 */
	String describeOperation(MongoReflectors ctx, Object dbObject, String method, Object baseObject, int type,
			boolean keepRaw) {
		StringBuilder queryDetails = includeOperationName() ? new StringBuilder(metaData.getOperationName(type))
				: new StringBuilder();
		String collectionName = appendCollectionName(ctx, dbObject, queryDetails);
		// collectionName is never null here, because appendCollectionName substitutes <unknown>. A
		// name of $cmd or one starting with system. clears method, which lets values -1, 0 and 1
		// show.
		boolean usePlaceHolders = collectionName.equals("$cmd") || collectionName.startsWith("system.");
		if (usePlaceHolders)
			method = null;
		if (method != null) {
			queryDetails.append(method).append(" ");
		}
		if (baseObject instanceof List) {
			queryDetails.append('[');
			boolean first = true;
			for (Object arg : (List) baseObject) {
				if (first) {
					first = false;
				} else {
					queryDetails.append(", ");
				}
				appendValue(method, arg, keepRaw, queryDetails);
			}
			queryDetails.append(']');
		} else {
			appendValue(method, baseObject, keepRaw, queryDetails);
		}
		return queryDetails.toString();
	}

	/**
	 * Maps are expanded with masking unless keepRaw is true. null prints as {}, and anything else,
	 * including a raw Map, prints through its toString.
	 */
	private void appendValue(String method, Object arg, boolean keepRaw, StringBuilder queryDetails) {
		if (!keepRaw && arg instanceof Map) {
			appendDocument((Map) arg, method, queryDetails);
		} else if (arg == null) {
			queryDetails.append("{}");
		} else {
			queryDetails.append(arg);
		}
	}

	/**
	 * Recurses into nested maps, so {a: {b: 5}} with a method set prints {a: {b: ?}}. Entries
	 * appear in the map's own iteration order.
	 */
	private void appendDocument(Map<?, ?> document, String method, StringBuilder queryDetails) {
		queryDetails.append("{");
		boolean first = true;
		for (Map.Entry<?, ?> entry : document.entrySet()) {
			if (first) {
				first = false;
			} else {
				queryDetails.append(", ");
			}
			queryDetails.append(entry.getKey());
			queryDetails.append(": ");
			Object fieldValue = entry.getValue();
			if (fieldValue instanceof Map) {
				appendDocument((Map) fieldValue, method, queryDetails);
			} else {
				// A value can show only when method is null, and then only if isSimpleValue
				// accepts it.
				if (method == null && isSimpleValue(fieldValue)) {
					queryDetails.append(fieldValue);
				} else {
					queryDetails.append("?");
				}
			}
		}
		queryDetails.append("}");
	}

	/**
	 * Accepts only the Integer values -1, 0 and 1; a Long 1 or a String "1" is still masked.
	 */
	private boolean isSimpleValue(Object value) {
		if (value instanceof Integer) {
			int i = ((Integer) value).intValue();
			return i == 0 || i == 1 || i == -1;
		}
		return false;
	}

	/**
	 * Writes "[name] " and returns the name. A String argument is taken as the name itself;
	 * anything else is asked for getName by reflection, and a null result becomes <unknown> in
	 * both the text and the return value.
	 */
	private String appendCollectionName(MongoReflectors ctx, Object dbObject, StringBuilder queryDetails) {
		String operationName;
		queryDetails.append("[");
		if (dbObject instanceof String) {
			operationName = (String) dbObject;
			queryDetails.append(operationName);
		} else {
			operationName = ctx.readName(dbObject);
			if (operationName != null) {
				queryDetails.append(operationName);
			} else {
				queryDetails.append("<unknown>");
				operationName = "<unknown>";
			}
		}
		queryDetails.append("] ");
		return operationName;
	}

	/**
	 * A null op code or a null getValue result gives TYPE_OTHER. The listed codes map to the five
	 * other types, and any other value also gives TYPE_OTHER. For example, 2005 gives
	 * TYPE_RETRIEVE.
	 */
	private int operationTypeOf(MongoReflectors ctx, Object opCode) {
		if (opCode == null) {
			return TYPE_OTHER;
		}
		Integer opCodeValue = ctx.readValue(opCode);
		if (opCodeValue == null) {
			return TYPE_OTHER;
		}
		switch (opCodeValue.intValue()) {
		case 2004:
			return TYPE_QUERY;
		case 2005:
			return TYPE_RETRIEVE;
		case 2001:
			return TYPE_UPDATE;
		case 2002:
			return TYPE_INSERT;
		case 2006:
			return TYPE_DELETE;
		default:
			return TYPE_OTHER;
		}
	}

	@Override
	public void setConfiguration(XmlProbeBase operationCfg, ProbeCallback callback, boolean doGather) {
		super.setConfiguration(operationCfg, callback, doGather);
		// Runs after super, then casts the configuration; anything other than a MongoProbeConfig
		// throws ClassCastException.
		this.keepPrimitiveData = ((MongoProbeConfig) operationCfg).isKeepPrimitiveData();
	}

	/**
	 * The description passed to the base class is the query text, prefixed by the type label when
	 * metaData is non-null. queryText separately holds the operationName argument.
	 */
	protected static class OperationPayload extends BasePayloadInfo {
		private int operationType;
		private String queryText;

		public OperationPayload(ProbeContext2 callContext, int type, String query, String operationName, MetaDataImpl metaData) {
			super(callContext, metaData == null ? query : metaData.getOperationName(type) + query);
			this.operationType = type;
			this.queryText = operationName;
		}

		protected int getOperationType() {
			return operationType;
		}

		@Override
		public int getType() {
			return -35;
		}

		/**
		 * Returns the stored text once; the finally block clears it, so a second call returns
		 * null.
		 */
		public String takeQuery() {
			try {
				return queryText;
			} finally {
				queryText = null;
			}
		}

		/**
		 * Reinitialises an existing payload with the same rules as the constructor and returns it,
		 * so one instance can be reused.
		 */
		public OperationPayload reset(ProbeContext2 context, int type, String query, String operationName, MetaDataImpl metaData) {
			this.operationType = type;
			this.queryText = operationName;
			setDescription(context, metaData == null ? query : metaData.getOperationName(type) + query);
			return this;
		}
	}

	/**
	 * Each reader passes its current handle and the argument's class to resolveMethod or
	 * resolveField and stores the handle returned, so the lookup result is kept for the next call
	 * on this thread.
	 */
	protected static class MongoReflectors extends AbstractInterceptorProbe.PayloadSlot<OperationPayload> {
		// reflection handles start out as the "not yet resolved" markers of the base class
		private Method opCodeMethod = UNRESOLVED_METHOD;
		private Method valueMethod = UNRESOLVED_METHOD;
		private Method nameMethod = UNRESOLVED_METHOD;
		private Method queryMethod = UNRESOLVED_METHOD;
		private Method cursorQueryMethod = UNRESOLVED_METHOD;
		private Field keysField = UNRESOLVED_FIELD;

		private MongoReflectors(AbstractInterceptorProbe probe) {
			super(probe);
		}

		/**
		 * True while no operation is pending on this thread, so a nested trace call keeps the
		 * outer operation.
		 */
		public boolean isReady() {
			return payload == null;
		}

		/**
		 * Every reader calls getClass on its argument, so each one requires a non-null object.
		 */
		public Object readOpCode(Object message) {
			opCodeMethod = resolveMethod(opCodeMethod, message.getClass(), "getOpCode");
			return invokeMethod(opCodeMethod, message);
		}

		public Object readQuery(Object message) {
			queryMethod = resolveMethod(queryMethod, message.getClass(), "getQuery");
			return invokeMethod(queryMethod, message);
		}

		public Object readCursorQuery(Object cursor) {
			cursorQueryMethod = resolveMethod(cursorQueryMethod, cursor.getClass(), "getQuery");
			return invokeMethod(cursorQueryMethod, cursor);
		}

		public Object readKeys(Object groupCommand) {
			keysField = resolveField(keysField, groupCommand.getClass(), "keys");
			return readField(keysField, groupCommand);
		}

		public String readName(Object dbObject) {
			nameMethod = resolveMethod(nameMethod, dbObject.getClass(), "getName");
			return (String) invokeMethod(nameMethod, dbObject);
		}

		public Integer readValue(Object opCode) {
			valueMethod = resolveMethod(valueMethod, opCode.getClass(), "getValue");
			// The result is cast to Integer, so getValue must return an Integer or null.
			return (Integer) invokeMethod(valueMethod, opCode);
		}
	}
}
