/*
 * Per-thread probe state: a stack of request ids fed by interception-method entry and exit, a
 * snapshot of that stack, a reused timing buffer and pending events grouped by recorder. A
 * ThreadLocal caches the calling thread's instance, taken from native code. The request, snapshot
 * and event methods lock on the instance.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeName;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventCollection;
import com.zendeno.agent.probe.structures.InterceptionMethodDescriptor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Thread manager for the ZendeNo probe implementation.
 */
public class ZendeNoThreadManager implements ProbeThreadManager
{
    /**
     * Shared fallback with threadId 0 for threads that native code has no manager for; it is never
     * cached per thread.
     */
    private static final ZendeNoThreadManager INITIAL_THREAD_MANAGER = new ZendeNoThreadManager(0);
    public final static int MAX_REQUEST_DEPTH = 10;

    public long threadId;
    /**
     * Stores at most MAX_REQUEST_DEPTH ids, while currentRequestCount may go higher, also counting
     * levels that were not stored.
     */
    private long[] currentRequests;
    private int currentRequestCount = 0;

    protected long[] sampledRequestState;
    protected int sampledRequestCount = 0;

    private long[] payloadData;
    private Map<ProbeRecorder, EventCollection> eventCollections;

    private static ThreadLocal<ZendeNoThreadManager> threadManagerLocal = new ThreadLocal<ZendeNoThreadManager>();

    private static native ZendeNoThreadManager getCurrentZendeNoThreadManager(Thread currentThread);

    private ZendeNoThreadManager(long threadId)
    {
        this.threadId = threadId;
    }

    public static ZendeNoThreadManager create(long threadId)
    {
        ZendeNoThreadManager threadManager = new ZendeNoThreadManager(threadId);
        return threadManager;
    }

    /**
     * A null from native code is not cached, so later calls on that thread ask native code again.
     */
    public static ZendeNoThreadManager getZendeNoThreadManager()
    {
        ZendeNoThreadManager zendeNoThreadManager = threadManagerLocal.get();
        if (zendeNoThreadManager == null)
        {
            zendeNoThreadManager = getCurrentZendeNoThreadManager(Thread.currentThread());
            if (zendeNoThreadManager != null)
            {
                threadManagerLocal.set(zendeNoThreadManager);
            }
            else
            {
                zendeNoThreadManager = INITIAL_THREAD_MANAGER;
            }
        }
        return zendeNoThreadManager;
    }

    /**
     * An eleventh nested request raises the count to 11 but stores nothing; a zero id is rejected
     * only while there is room to store it.
     */
    public void enterRequest(long id)
    {
        synchronized (this)
        {
            if (currentRequests == null)
            {
                currentRequests = new long[MAX_REQUEST_DEPTH];
            }
            if (currentRequestCount < currentRequests.length)
            {
                if (id == 0)
                {
                    throw new IllegalArgumentException("id is 0");
                }
                currentRequests[currentRequestCount] = id;
            }
            currentRequestCount++;
        }
    }

    /**
     * An exit without a matching enter leaves the count at 0.
     */
    public void exitRequest()
    {
        synchronized (this)
        {
            currentRequestCount--;
            if (currentRequestCount < 0)
            {
                currentRequestCount = 0;
            }
        }
    }

    /**
     * All ten slots are copied; when the count is 0, only the count is reset and the old snapshot
     * array stays as it was.
     */
    public void initRequestState()
    {
        synchronized (this)
        {
            sampledRequestCount = currentRequestCount;
            if (currentRequestCount > 0 && currentRequests != null)
            {
                if (sampledRequestState == null)
                {
                    sampledRequestState = new long[MAX_REQUEST_DEPTH];
                }

                System.arraycopy(currentRequests, 0, sampledRequestState, 0, currentRequests.length);
            }
        }
    }

    /**
     * Returns the snapshot count only if the current count equals it and the first min(count, 10)
     * ids still match. Example: a snapshot of [5, 7] with count 2, after which 7 exits and 9
     * enters, gives 0.
     */
    public int getRequestCount()
    {
        synchronized (this)
        {
            if (sampledRequestCount == currentRequestCount && currentRequests != null && sampledRequestState != null)
            {
                for (int i = 0; i < Math.min(currentRequestCount, currentRequests.length); i++)
                {
                    if (currentRequests[i] != sampledRequestState[i])
                    {
                        return 0;
                    }
                }

                return sampledRequestCount;
            }

            return 0;
        }
    }

    /**
     * Returns the snapshot array itself; slots past the snapshot count can hold ids from earlier
     * snapshots.
     */
    public long[] getRequests()
    {
        return sampledRequestState;
    }

    public ProbeHandler.CallSite enterCallSite(String className, String methodName)
    {
        return ProbeHandler.getCallSite0(threadId, true);
    }

    public void exitCallSite()
    {
    }

    /**
     * The seven-element buffer is made on first use and shared with fillTimingAndId, which differs
     * only in passing true to fillPayloadInfo0.
     */
    public void fillTiming(BasePayloadInfo payloadInfo)
    {
        if (payloadData == null)
        {
            payloadData = new long[7];
        }
        ProbeHandler.fillPayloadInfo0(payloadData, payloadInfo.getType(), false, threadId, currentRequestCount, currentRequests);
        payloadInfo.copyData(payloadData);
    }

    public void fillTimingAndId(BasePayloadInfo payloadInfo)
    {
        if (payloadData == null)
        {
            payloadData = new long[7];
        }
        ProbeHandler.fillPayloadInfo0(payloadData, payloadInfo.getType(), true, threadId, currentRequestCount, currentRequests);
        payloadInfo.copyData(payloadData);
    }

    /**
     * The native id is pushed as a request, so a returned 0 makes enterRequest throw while fewer
     * than ten ids are stored.
     */
    public long enterInterceptionMethod(String desc)
    {
        long requestId = ProbeHandler.enterInterceptionMethod0(ProbeHandler.getInterceptionMethodId(desc), threadId);
        enterRequest(requestId);
        return requestId;
    }

    public long enterInterceptionMethod(InterceptionMethodDescriptor methodDescriptor)
    {
        return enterInterceptionMethod(methodDescriptor.toString());
    }

    /**
     * Long.MAX_VALUE skips both the native exit and the pop; the return value only tells whether
     * result is non-null.
     */
    public boolean exitInterceptionMethod(long requestId, Object result)
    {
        if (requestId != Long.MAX_VALUE)
        {
            ProbeHandler.exitInterceptionMethod0(requestId, threadId);
            exitRequest();
        }
        return result != null;
    }

    /**
     * probeCount only sizes the collection made on a recorder's first event; later values are
     * ignored.
     */
    public void addEvent(ProbeRecorder recorder, BaseProbeEvent event, int probeCount)
    {
        synchronized (this)
        {
            if (eventCollections == null)
            {
                this.eventCollections = new HashMap<ProbeRecorder, EventCollection>();
            }
            EventCollection eventCollection = eventCollections.get(recorder);
            if (eventCollection == null)
            {
                eventCollection = new EventCollection(probeCount);
                eventCollections.put(recorder, eventCollection);
            }
            eventCollection.add(event);
        }
    }

    /**
     * Hands each non-empty collection to its recorder's addHotspots, then empties the map.
     */
    public void mergeDead()
    {
        synchronized (this)
        {
            if (eventCollections != null && !eventCollections.isEmpty())
            {
                for (Map.Entry<ProbeRecorder, EventCollection> entry : eventCollections.entrySet())
                {
                    if (!entry.getValue().isEmpty())
                    {
                        entry.getKey().addHotspots(entry.getValue());
                    }
                }

                eventCollections.clear();
            }
        }
    }

    /**
     * Removing the collection makes the recorder's next addEvent start a new one; returns null
     * when nothing is pending.
     */
    public EventCollection getAndResetEvents(ProbeRecorder recorder)
    {
        synchronized (this)
        {
            if (eventCollections != null)
            {
                return eventCollections.remove(recorder);
            }
            return null;
        }
    }

    /**
     * Writes the pending events while holding the lock and leaves them in place.
     */
    public void writeEventObjects(ProbeRecorder recorder,
                                  byte[] buffer, ProbeRecorder.SampleSink sink, DataOutputStream dataOutputStream,
                                  Set<ProbeName> eventProbes)
            throws IOException
    {
        synchronized (this)
        {
            if (eventCollections != null)
            {
                EventCollection eventCollection = eventCollections.get(recorder);
                if (eventCollection != null)
                {
                    recorder.writeHotspots(eventCollection, buffer, sink, dataOutputStream, eventProbes);
                }
            }
        }

    }

    public void resetEvents()
    {
        synchronized (this)
        {
            if (eventCollections != null)
            {
                eventCollections.clear();
            }
        }
    }
}
