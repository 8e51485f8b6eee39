/*
 * Extends the JDBC statement probe with connection tracking, capture of prepared-statement
 * parameter values, and call and time totals for periodic stats. getInterceptionMethods adds
 * connection and setter hooks to the inherited ones. The record*Parameter callbacks store each
 * value as text in a per-statement sorted map, and onExecutionRecorded appends that text to the
 * statement description when parameter recording is configured. A connection's event is either
 * added at once or parked in openEvents until the creator from getOpenEventCreator claims it, and
 * recordPayload2 feeds the totals that collectStats reads and resets.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.StatsProbe;
import com.zendeno.agent.probe.XmlProbeBase;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.errors.ProbeCallback;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.PrimaryProbeEvent;
import com.zendeno.agent.probe.hibernate.JpaProbe2;
import com.zendeno.agent.util.InterceptionDefinition;
import com.google.common.collect.MapMaker;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcProbe extends JdbcProbe2 implements StatsProbe
{
    /**
     * Orders parameter-map keys: Integers numerically, so 2 comes before 10, and Strings
     * lexicographically. Every String sorts before every Integer, because compare(Integer, String)
     * returns 1 and compare(String, Integer) falls through to -1. Any other pairing of types also
     * returns -1.
     */
    private static final Comparator<Object> keyComparator = new Comparator<Object>()
    {
        public int compare(Object o1, Object o2)
        {
            if (o1 instanceof Integer && o2 instanceof Integer)
            {
                return ((Integer)o1).compareTo((Integer)o2);
            }

            if (o1 instanceof String && o2 instanceof String)
            {
                return ((String)o1).compareTo((String)o2);
            }

            if (o1 instanceof Integer && o2 instanceof String)
            {
                return 1;
            }

            return -1;
        }
    };

    /**
     * Holds connections parked by trackConnection with record false, each with its pending event.
     * Guava weak keys compare by identity and let an entry disappear once its connection is
     * garbage-collected, so unclaimed connections are not kept alive by this map.
     */
    private final Map<Object, PrimaryProbeEvent> openEvents = new MapMaker().weakKeys().makeMap();
    /**
     * Set in setConfiguration from the configuration's getRecordParameters; while false, no
     * parameter text is captured and none is appended to event descriptors.
     */
    private boolean recordStatements;
    /**
     * Grown by recordPayload2 and drained by collectStats.
     */
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong totalTime = new AtomicLong();

    public JdbcProbe(JpaProbe2 jpaProbe)
    {
        super(jpaProbe);
    }

    public JdbcProbe()
    {
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods()
    {
        // Inherited definitions come first and this class's own follow, so the result's length is
        // the sum of both arrays' lengths.
        InterceptionMethod[] inheritedMethods = super.getInterceptionMethods();
        InterceptionMethod[] myMethods = buildInterceptionMethods();
        InterceptionMethod[] allMethods = new InterceptionMethod[inheritedMethods.length + myMethods.length];
        System.arraycopy(inheritedMethods, 0, allMethods, 0, inheritedMethods.length);
        System.arraycopy(myMethods, 0, allMethods, inheritedMethods.length, myMethods.length);
        return allMethods;
    }

    /**
     * Hooks connection closing and acquisition plus the PreparedStatement setters. Each setter
     * carries an owner name that groups it: primitive setters keep their own name;
     * reference-valued setters such as setString, setDate or setURL share setObject; stream and
     * reader setters share setStream; setNull has its own. Setters pass argument positions 0 and 1
     * on entry, the JDBC parameter index and the value, while setNull passes only position 0.
     */
    private InterceptionMethod[] buildInterceptionMethods()
    {
        int instrFlags = 14400;
        int paramIndices[] = { 0, 1 };
        int closeFlags = 14400;
        int connectionFlags = 13376;

        return new InterceptionMethod[] {
            new InterceptionDefinition("java/sql/Connection", "close", "()V", closeFlags).setOwner("close"),
            new InterceptionDefinition("java/sql/Driver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", connectionFlags).setOwner("connect"),
            new InterceptionDefinition("javax/sql/DataSource", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", connectionFlags).setOwner("getConnection"),
            new InterceptionDefinition("javax/sql/DataSource", "getConnection", "()Ljava/sql/Connection;", connectionFlags).setOwner("getConnection"),

            new InterceptionDefinition("java/sql/PreparedStatement", "setBoolean", "(IZ)V", instrFlags).setOwner("setBoolean").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setByte", "(IB)V", instrFlags).setOwner("setByte").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setShort", "(IS)V", instrFlags).setOwner("setShort").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setInt", "(II)V", instrFlags).setOwner("setInt").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setLong", "(IJ)V", instrFlags).setOwner("setLong").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setFloat", "(IF)V", instrFlags).setOwner("setFloat").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setDouble", "(ID)V", instrFlags).setOwner("setDouble").setEnterParameterIndices(paramIndices),

            new InterceptionDefinition("java/sql/PreparedStatement", "setBigDecimal", "(ILjava/math/BigDecimal;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setString", "(ILjava/lang/String;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setDate", "(ILjava/sql/Date;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setTime", "(ILjava/sql/Time;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setTimestamp", "(ILjava/sql/Timestamp;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),

            new InterceptionDefinition("java/sql/PreparedStatement", "setObject", "(ILjava/lang/Object;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setObject", "(ILjava/lang/Object;I)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setObject", "(ILjava/lang/Object;II)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),

            new InterceptionDefinition("java/sql/PreparedStatement", "setURL", "(ILjava/net/URL;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setRowId", "(ILjava/sql/RowId;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setNString", "(ILjava/lang/String;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setSQLXML", "(ILjava/sql/SQLXML;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),

            new InterceptionDefinition("java/sql/PreparedStatement", "setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V", instrFlags).setOwner("setObject").setEnterParameterIndices(paramIndices),

            new InterceptionDefinition("java/sql/PreparedStatement", "setAsciiStream", "(ILjava/io/InputStream;)V", instrFlags).setOwner("setStream").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setAsciiStream", "(ILjava/io/InputStream;I)V", instrFlags).setOwner("setStream").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setAsciiStream", "(ILjava/io/InputStream;J)V", instrFlags).setOwner("setStream").setEnterParameterIndices(paramIndices),

            new InterceptionDefinition("java/sql/PreparedStatement", "setCharacterStream", "(ILjava/io/Reader;)V", instrFlags).setOwner("setStream").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setCharacterStream", "(ILjava/io/Reader;I)V", instrFlags).setOwner("setStream").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setCharacterStream", "(ILjava/io/Reader;J)V", instrFlags).setOwner("setStream").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setNCharacterStream", "(ILjava/io/Reader;)V", instrFlags).setOwner("setStream").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setNCharacterStream", "(ILjava/io/Reader;J)V", instrFlags).setOwner("setStream").setEnterParameterIndices(paramIndices),
            new InterceptionDefinition("java/sql/PreparedStatement", "setUnicodeStream", "(ILjava/io/InputStream;I)V", instrFlags).setOwner("setStream").setEnterParameterIndices(paramIndices),

            new InterceptionDefinition("java/sql/PreparedStatement", "setNull", "(II)V", instrFlags).setOwner("setNull").setEnterParameterIndices(new int[] { 0 }),
            new InterceptionDefinition("java/sql/PreparedStatement", "setNull", "(IILjava/lang/String;)V", instrFlags).setOwner("setNull").setEnterParameterIndices(new int[] { 0 }),
        };
    }

    /**
     * Parks the connection's event in openEvents instead of adding it now; it reaches the
     * recording only if the open-event creator later claims it.
     */
    public void rememberConnection(Object connection, Class<?> connectionClass)
    {
        trackConnection(connection, false);
    }

    /**
     * Adds the connection's open event to the recording immediately.
     */
    public void recordConnection(Object connection, Class<?> connectionClass)
    {
        trackConnection(connection, true);
    }

    /**
     * Does nothing outside recording. Only java.sql.Connection instances yield an event, and that
     * event is added only when its control object id is non-zero.
     */
    public void recordConnectionEvent(Class<?> connectionClass, Object connection)
    {
        if (!contextImpl.isRecording())
        {
            return;
        }

        if (connection instanceof Connection)
        {
            ProbeEvent event = contextImpl.createProbeEvent(connection);
            if (event.getControlObjectId() != 0)
            {
                contextImpl.addEvent(event);
            }
        }
    }

    /**
     * Guard shared by every record*Parameter callback. It is true only when parameter recording is
     * configured, the context is recording with pending data, and the target is a
     * java.sql.PreparedStatement, so calls on other objects are ignored.
     */
    private boolean getCreationText(Object preparedStatement)
    {
        return recordStatements && contextImpl.isRecording() && contextImpl.hasPendingData() &&
                preparedStatement instanceof PreparedStatement;
    }

    /**
     * Stores the literal text null under the parameter index, in the statement's map, which is
     * created on demand. A later setter for the same index replaces the earlier text, because
     * TreeMap.put overwrites.
     */
    public void recordNullParameter(Class<?> psClass, Object preparedStatement, int parameterIndex)
    {
        if (getCreationText(preparedStatement))
        {
            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, "null");
        }
    }

    /**
     * The primitive setters all follow this pattern: the value becomes text through
     * String.valueOf, so true is stored as "true" and 3.5 as "3.5".
     */
    public void recordBooleanParameter(Class<?> psClass, Object preparedStatement, int parameterIndex, boolean parameter)
    {
        if (getCreationText(preparedStatement))
        {
            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, String.valueOf(parameter));
        }
    }

    public void recordByteParameter(Class<?> psClass, Object preparedStatement, int parameterIndex, byte parameter)
    {
        if (getCreationText(preparedStatement))
        {
            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, String.valueOf(parameter));
        }
    }

    public void recordShortParameter(Class<?> psClass, Object preparedStatement, int parameterIndex, short parameter)
    {
        if (getCreationText(preparedStatement))
        {
            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, String.valueOf(parameter));
        }
    }

    public void recordIntParameter(Class<?> psClass, Object preparedStatement, int parameterIndex, int parameter)
    {
        if (getCreationText(preparedStatement))
        {
            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, String.valueOf(parameter));
        }
    }

    public void recordLongParameter(Class<?> psClass, Object preparedStatement, int parameterIndex, long parameter)
    {
        if (getCreationText(preparedStatement))
        {
            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, String.valueOf(parameter));
        }
    }

    public void recordFloatParameter(Class<?> psClass, Object preparedStatement, int parameterIndex, float parameter)
    {
        if (getCreationText(preparedStatement))
        {
            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, String.valueOf(parameter));
        }
    }

    public void recordDoubleParameter(Class<?> psClass, Object preparedStatement, int parameterIndex, double parameter)
    {
        if (getCreationText(preparedStatement))
        {
            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, String.valueOf(parameter));
        }
    }

    public void recordObjectParameter(Class<?> psClass, Object preparedStatement, int parameterIndex, Object parameter)
    {
        if (getCreationText(preparedStatement))
        {
            // toString on an arbitrary parameter may throw. Any Throwable leaves this placeholder
            // in place, so the failure never propagates into the application's setter call.
            String text = "<exception in toString>";
            try
            {
                text = String.valueOf(parameter);
            } catch (Throwable t)
            {
            }

            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, text);
        }
    }

    public void recordStreamParameter(Class<?> psClass, Object preparedStatement, int parameterIndex, Object parameter)
    {
        if (getCreationText(preparedStatement))
        {
            // Stores only a placeholder and never reads the stream or reader, so its content stays
            // available to the driver.
            describeParameters(getThreadContext(), preparedStatement, true).put(parameterIndex, "<stream>");
        }
    }

    /**
     * Creates a connection event at most once per connection. It needs recording with pending data
     * and skips connections that already have an open event description. The record flag chooses
     * between adding the event now and parking it for the open-event creator.
     */
    private void trackConnection(Object connection, boolean record)
    {
        if (!contextImpl.isRecording())
        {
            return;
        }

        if (contextImpl.hasPendingData() && connection instanceof Connection
                && contextImpl.getOpenEventDescription(connection) == null)
        {
            String url;
            try
            {
                // Any failure while reading the metadata falls back to an empty URL, so the event
                // is still created.
                url = ((Connection)connection).getMetaData().getURL();
            } catch (Throwable t)
            {
                url = "";
            }

            if (record)
            {
                ProbeEvent event = contextImpl.createOpenEvent(url, connection);
                contextImpl.addEvent(event);
            } else
            {
                // This event is not added here; getOpenEventCreator removes it from openEvents and
                // adds it when the connection is opened in a recording.
                PrimaryProbeEvent connectionEvent = (PrimaryProbeEvent)contextImpl.createSimpleEvent(url);
                openEvents.put(connection, connectionEvent);
            }
        }
    }

    /**
     * Precondition: the configuration must be a PreparedStatementConfig. Otherwise the cast throws
     * ClassCastException after the parent has already applied the configuration.
     */
    @Override
    public void setConfiguration(XmlProbeBase probeConfiguration, ProbeCallback probeCallback, boolean probeStateChange)
    {
        super.setConfiguration(probeConfiguration, probeCallback, probeStateChange);

        PreparedStatementConfig jdbcConfiguration = (PreparedStatementConfig)probeConfiguration;
        recordStatements = jdbcConfiguration.getRecordParameters();
    }

    /**
     * Keeps the new payload on the context so later callbacks can reach it; onContextReset clears
     * it again.
     */
    @Override
    protected StatementPayloadInfo createPayloadInfo(String statement, StatementContext probeContext)
    {
        probeContext.payloadInfo = new StatementPayloadInfo(contextImpl, statement, 1);
        return probeContext.payloadInfo;
    }

    @Override
    protected void onContextReset(StatementContext probeContext)
    {
        // Clearing the payload leaves no stale statement data on the context after a reset.
        probeContext.payloadInfo = null;
    }

    /**
     * Returns null for a null statement, and also when no map exists yet and create is false. Maps
     * are kept in the context's parameter maps, keyed by statement, and are built with
     * keyComparator, so their keys iterate in that comparator's order.
     */
    @Override
    protected SortedMap<Object, String> describeParameters(StatementContext probeContext, Object preparedStatement, boolean create)
    {
        if (preparedStatement == null)
        {
            return null;
        }

        // The map is stored untyped, so this cast is unchecked; only this method puts maps there,
        // always TreeMaps.
        SortedMap<Object, String> parameterMap = (SortedMap<Object, String>)probeContext.getParameterMaps().get(preparedStatement);
        if (parameterMap == null && create)
        {
            parameterMap = new TreeMap<Object, String>(keyComparator);
            probeContext.getParameterMaps().put(preparedStatement, parameterMap);
        }
        return parameterMap;
    }

    /**
     * Builds the event for an execution and, when parameter recording is on and there is pending
     * data, sets its descriptor to the statement description followed by parameter text.
     */
    @Override
    protected void onExecutionRecorded(
        int executionType, StatementContext probeContext, StatementPayloadInfo statementInfo, Statement statement, Object sql,
        BatchInfo batchInfo
    )
    {
        BaseProbeEvent pe = (BaseProbeEvent)contextImpl.createCustomEventWithPayload(probeContext.manager, statementInfo, executionType, sql);
        if (recordStatements && contextImpl.hasPendingData())
        {
            if (batchInfo != null)
            {
                // For a batch, the batch's own parameter text is used, and the descriptor stays
                // unset when that text is null.
                if (batchInfo.getParameterText() != null)
                {
                    pe.withDescriptor(contextImpl, statementInfo.getDescription() + batchInfo.getParameterText());
                }
            } else
            {
                // Reads the statement's existing map with create false, so formatting the
                // description never adds an empty map.
                pe.withDescriptor(
                    contextImpl,
                    statementInfo.getDescription()
                    + appendParameters(describeParameters(probeContext, statement, false), (StringBuilder)null)
                );
            }
        }

        // The event is recorded with the payload's count whether or not a descriptor was set.
        contextImpl.recordEvent(pe, statementInfo.getCount());
    }

    /**
     * Besides recording the payload, grows this probe's stats totals: getTime(4) narrowed to int
     * is added to the time total, and the payload's count to the call count.
     */
    @Override
    protected void recordPayload2(StatementContext probeContext, StatementPayloadInfo statementInfo, Object sql)
    {
        contextImpl.recordPayload(probeContext.manager, statementInfo);
        totalTime.addAndGet(((int)(statementInfo.getTime(4))));
        count.addAndGet(statementInfo.getCount());
    }

    @Override
    protected void afterFinish(StatementContext probeContext)
    {
        // Any failure while removing the batch is swallowed, so this cleanup never throws out of
        // the finish path.
        try
        {
            // The statement's batch is forgotten once no payload is recorded for it.
            removeBatch(null, probeContext.statement);
        } catch (Throwable e)
        {
            // ignored
        }
    }

    @Override
    protected void onConnectionKnown(int methodIndex, StatementContext probeContext, Connection connection)
    {
        contextImpl.getEventDescriptor(probeContext.manager, connection, methodIndex, false);
    }

    // **************************************************************************
    // * Implementation of StatsProbe
    // **************************************************************************

    public void collectStats(ProbeContext probeContext, long[] numbers)
    {
        // Drains both totals: slot 0 gets the count and slot 1 the mean time, or Long.MIN_VALUE
        // when nothing ran, avoiding division by zero. For example, 3 statements totalling 90 give
        // 30. numbers must have at least two slots.
        long currentCount = count.getAndSet(0);
        long currentTotalTime = totalTime.getAndSet(0);
        numbers[0] = currentCount;
        if (currentCount > 0)
        {
            numbers[1] = currentTotalTime / currentCount;
        } else
        {
            numbers[1] = Long.MIN_VALUE;
        }
    }

    /**
     * The creator hands back a parked connection event when the context is recording with pending
     * data. Otherwise, or when nothing is parked for the key, it builds a fresh open event from
     * getUnrecordedCreationText; in that case a parked entry stays in the map.
     */
    @Override
    public ProbeRecorder.OpenEventCreator getOpenEventCreator()
    {
        return new ProbeRecorder.OpenEventCreator()
        {
            public ProbeEvent createOpenEvent(Object key)
            {
                if (contextImpl.isRecording() && contextImpl.hasPendingData())
                {
                    PrimaryProbeEvent result = (PrimaryProbeEvent)openEvents.get(key);
                    if (result != null)
                    {
                        // Removing before adding means a parked event is added to the recording at
                        // most once.
                        openEvents.remove(key);
                        contextImpl.addEvent(result);
                        return result;
                    }
                }

                return contextImpl.createOpenEvent(getUnrecordedCreationText(key), key);
            }
        };
    }
}
