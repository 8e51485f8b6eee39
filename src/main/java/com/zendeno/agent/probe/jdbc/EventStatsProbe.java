/*
 * Turns each statement the parent probe tracks into a recorded payload and an event, and keeps
 * running call and time totals for periodic stats. startStatement attaches a fresh StatementInfo
 * to the context's payload, finishStatement records it, and onStatementEnd emits the event and
 * adds to the totals that collectStats drains.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.StatsProbe;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.api.agent.probe.ProbeContext;

import java.util.concurrent.atomic.AtomicLong;

public class EventStatsProbe extends AbstractCassandraProbe implements StatsProbe
{
    /**
     * Both totals grow in onStatementEnd and are reset to zero by collectStats, so each stats call
     * covers only the statements ended since the previous call.
     */
    private AtomicLong count = new AtomicLong();
    private AtomicLong totalTime = new AtomicLong();

    @Override
    protected StatementInfo startStatement(StatementContext ctx, int operation, String statement)
    {
        StatementInfo result = new StatementInfo(contextImpl, operation, statement, metaData);
        ctx.payload = (result);
        return result;
    }

    @Override
    protected void finishStatement(StatementContext ctx, StatementInfo statementInfo)
    {
        contextImpl.recordPayload(ctx.manager, statementInfo);
    }

    @Override
    protected void onStatementEnd(StatementContext ctx, StatementInfo statementInfo)
    {
        BaseProbeEvent event = (BaseProbeEvent)contextImpl.createCustomEventWithPayload(ctx.manager, statementInfo, statementInfo.getOperationIndex(), null);
        event.withDescriptor(contextImpl, statementInfo.takeStatement());

        contextImpl.addEvent(event);
        totalTime.addAndGet(((int)(statementInfo.getTime(4))));
        count.addAndGet(statementInfo.getCount());
    }

    // **************************************************************************
    // * Implementation of StatsProbe
    // **************************************************************************

    public void collectStats(ProbeContext probeContext, long[] numbers)
    {
        // Slot 0 gets the count and slot 1 the mean time, or Long.MIN_VALUE when nothing ended,
        // which avoids dividing by zero; 4 statements totalling 1000 give 250.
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
}
