/*
 * Builds a payload for each database operation from a description buffer, records it, and on
 * completion emits an event and adds to call and time totals that collectStats drains. Each build
 * method stores its payload in ctx.payload before returning it. completeOperation records the
 * payload, and onOperationComplete creates the event using the operation's query text as its
 * descriptor.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.StatsProbe;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.api.agent.probe.ProbeContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class RequestStatsProbe extends AbstractMongoProbe implements StatsProbe
{
    private AtomicLong count = new AtomicLong();
    private AtomicLong totalTime = new AtomicLong();

    /**
     * Drains the totals as the other stats probes do: count in slot 0, mean time in slot 1, or
     * Long.MIN_VALUE when no operation completed, which avoids dividing by zero.
     */
    public void collectStats(ProbeContext probeContext, long[] numbers)
    {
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

    @Override
    protected void onOperationComplete(MongoReflectors ctx, OperationPayload operation)
    {
        BaseProbeEvent pe = (BaseProbeEvent)contextImpl.createCustomEventWithPayload(ctx.manager, operation, operation.getOperationType(), null);
        pe.withDescriptor(contextImpl, operation.takeQuery());

        contextImpl.addEvent(pe);
        // Totals grow only here, so only completed operations are counted; the time is getTime(4)
        // narrowed to int.
        totalTime.addAndGet(((int)(operation.getTime(4))));
        count.addAndGet(operation.getCount());
    }

    @Override
    protected void completeOperation(MongoReflectors ctx, OperationPayload operation)
    {
        contextImpl.recordPayload(ctx.manager, operation);
    }

    @Override
    protected OperationPayload buildOperation(MongoReflectors ctx, Object query, StringBuilder descrBuffer, int opType)
    {
        // The original text is taken before the query is appended, and the caller's buffer is
        // modified. A buffer holding "find:" with query "q" gives "find:" (or "find: other
        // operations" when opType is 0) and "find:q".
        String originalOperation;
        if (opType == 0)
        {
            originalOperation = descrBuffer.toString() + " other operations";
        } else
        {
            originalOperation = descrBuffer.toString();
        }

        if (query != null)
        {
            descrBuffer.append(query);
        }
        String operation = descrBuffer.toString();

        OperationPayload payload
                = new OperationPayload(contextImpl, opType, originalOperation, operation, metaData);
        ctx.payload = payload;
        return payload;
    }

    @Override
    protected OperationPayload buildInsertOperation(List document, MongoReflectors ctx, StringBuilder descrBuffer)
    {
        String originalOperation = descrBuffer.toString();
        // A null document list counts as 0, so a buffer "insert " with 5 documents gives "insert 5
        // objects"; the operation type is fixed at 3.
        descrBuffer.append(document != null ? document.size() : 0).append(" objects");
        String operation = descrBuffer.toString();

        OperationPayload payload
                = new OperationPayload(contextImpl, 3, originalOperation, operation, metaData);
        ctx.payload = payload;
        return payload;
    }

    @Override
    protected OperationPayload buildOperationDetail(
        MongoReflectors ctx, Object dbCollection, String descriptionSuffix, Object query, int opType, String invokedMethodName
    )
    {
        // Without keepPrimitiveData the full description is never built, and the invoked method
        // name serves as both texts.
        String operation = invokedMethodName;
        if (keepPrimitiveData)
        {
            operation = describeOperation(ctx, dbCollection, descriptionSuffix, query, opType, true);
        }
        OperationPayload operationPayload
                = new OperationPayload(contextImpl, opType, invokedMethodName, operation, metaData);
        ctx.payload = operationPayload;
        return operationPayload;
    }

    @Override
    protected OperationPayload buildBulkOperation(Object query, MongoReflectors ctx, StringBuilder descrBuffer)
    {
        String originalOperation = descrBuffer.toString();
        // A non-null query must be a List, because it is cast to read its size; null counts as 0,
        // giving " 0 requests".
        descrBuffer.append(' ').append(query == null ? 0 : ((List)query).size()).append(" requests");
        String operation = descrBuffer.toString();

        OperationPayload payload
                = new OperationPayload(contextImpl, 3, originalOperation, operation, metaData);
        ctx.payload = payload;
        return payload;
    }
}
