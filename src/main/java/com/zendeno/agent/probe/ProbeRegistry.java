/*
 * Builds the agent's built-in probes, any probes supplied by a provider class named in a system
 * property, and custom probes registered at runtime, and keeps an index from probe id to probe.
 * initialize runs registerBuiltinProbes, hands the resulting ProbeContext2 list to the Java
 * collector, then passes the larger probe list to registerInterceptions. That method turns each
 * probe's interception methods into definitions and fills the id index. Built-in probes use fixed
 * negative ids. Provider and custom payload probes take positive ids from the shared counter
 * nextPayloadId, and payloadIdLimit marks where custom ids begin so that reset can rewind to it.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InterceptionCallee;
import com.zendeno.agent.probe.jdbc.RmiProbe;
import com.zendeno.agent.probe.jdbc.SocketProbe;
import com.zendeno.agent.probe.jdbc.WebServiceProbe;
import com.zendeno.agent.probe.jdbc.RequestStatsProbe;
import com.zendeno.agent.probe.jdbc.JmsProbe;
import com.zendeno.agent.probe.jdbc.JndiProbe;
import com.zendeno.agent.probe.jdbc.ProcessProbe;
import com.zendeno.agent.probe.jdbc.JdbcProbe;
import com.zendeno.agent.probe.jdbc.ServletProbe2;
import com.zendeno.agent.probe.jdbc.FileProbe;
import com.zendeno.agent.probe.jdbc.ClassLoaderProbe;
import com.zendeno.agent.probe.jdbc.EventStatsProbe;
import com.zendeno.agent.probe.jdbc.HbaseProbe;
import com.zendeno.agent.probe.hibernate.JpaProbe2;
import com.zendeno.agent.probe.hibernate.AbstractProbe;
import com.zendeno.agent.probe.hibernate.HibernateQueryProbe;
import com.zendeno.agent.probe.hibernate.HibernateProbe;
import com.zendeno.agent.probe.hibernate.JpaProbe;
import com.zendeno.agent.probe.hibernate.JdoProbe;
import com.zendeno.agent.probe.intercept.EjbProxyInterceptor;
import com.zendeno.agent.probe.intercept.RemoteInvocationProbe;
import com.zendeno.agent.probe.intercept.ExecutorProbe;
import com.zendeno.agent.probe.intercept.SwtThreadProbe;
import com.zendeno.agent.probe.intercept.ExceptionalMethodInterceptor;
import com.zendeno.agent.probe.intercept.MBeanServerInterceptor;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.context.ProbeContext2;
import com.zendeno.agent.probe.context.ProbeBase;
import com.zendeno.agent.probe.context.InterceptionWrapper;
import com.zendeno.agent.probe.context.InstrumentationTarget;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.TriggerInterceptor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.stats.IdKeyedMap;
import com.zendeno.agent.util.collections.stats.IdKeyedHashMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeProvider;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of probes
 */
public class ProbeRegistry {

    /**
     * System property holding the name of a ProbeProvider class; when it is unset, no provider
     * probes are loaded.
     */
    private static final String probeProviderProperty = "zendeno.probeProvider";

    /**
     * Keyed by the probe's metadata object, so a custom probe whose metadata is already a key
     * reuses that entry's name and payload id; reset empties it.
     */
    private static Map<MetaDataImpl, CustomProbeEntry> customProbes = new HashMap<MetaDataImpl, CustomProbeEntry>();
    /**
     * Positive payload ids are handed out from here upward, so they never overlap the negative ids
     * of the built-in probes.
     */
    public static int nextPayloadId = 1;

    // the Id from which custom probes can be registered at runtime
    public static int payloadIdLimit = 1;
    /**
     * Suffix for custom probe names, giving custom.1, custom.2 and so on; reset sets it back to 1.
     */
    private static int customProbeSeq = 1;

    /**
     * Map from probe id to probe, read by getProbeById; registerInterceptions replaces it, while
     * setProbe writes into it directly.
     */
    public static IdKeyedMap<ProbeBase> probeIndex = new IdKeyedHashMap<ProbeBase>();

    /**
     * The collector receives only the ProbeContext2 entries, but interceptions are registered for
     * the returned list, which also holds the interception wrappers.
     */
    public static void initialize() {
        List<ProbeContext2> probeContexts = new ArrayList<ProbeContext2>();
        List<ProbeBase> probes = registerBuiltinProbes(probeContexts);
        ProbeHandler.getJavaCollector().initProbes(probeContexts);

        registerInterceptions(probes);
    }

    @SuppressWarnings("unchecked")
    public static List<ProbeBase> registerBuiltinProbes(List<ProbeContext2> probes) {
        // This single instance is the payload of the persistence context pc32 and is also shared
        // with the JDBC probe and the persistence wrappers below.
        JpaProbe2 subProbe = new JpaProbe2(true);
        // These instances are reused by ExecutorProbe.createInstance further down, and
        // remoteInvocationProbe is also wrapped on its own under id -34.
        RmiProbe rmiProbe = new RmiProbe();
        WebServiceProbe webServiceProbe = new WebServiceProbe();
        ServletProbe2 servletProbe = new ServletProbe2();
        RemoteInvocationProbe remoteInvocationProbe = new RemoteInvocationProbe();

        ProbeContext2 pc32 = new ProbeContext2("builtin.PersistenceProbe", ProbeRecorder.class, subProbe, -14);
        probes.add(pc32);

        ProbeContext2 pc31 = new ProbeContext2("builtin.JdbcProbe", ProbeRecorder.class, new JdbcProbe(subProbe), -1);
        probes.add(pc31);
        ProbeContext2 pc30 = new ProbeContext2("builtin.JmsProbe", ProbeRecorder.class, new JmsProbe(), -2);
        probes.add(pc30);
        ProbeContext2 pc29 = new ProbeContext2("builtin.JndiProbe", ProbeRecorder.class, new JndiProbe(), -3);
        probes.add(pc29);
        ProbeContext2 pc18 = new ProbeContext2("builtin.ServletProbe", ProbeRecorder.class, servletProbe, -4);
        probes.add(pc18);
        ProbeContext2 pc17 = new ProbeContext2("builtin.RmiProbe", ProbeRecorder.class, rmiProbe, -32);
        probes.add(pc17);
        ProbeContext2 pc28 = new ProbeContext2("builtin.WsProbe", ProbeRecorder.class, webServiceProbe, -33);
        probes.add(pc28);
        ProbeContext2 pc16 = new ProbeContext2("builtin.FileProbe", ProbeRecorder.class, new FileProbe(), -10);
        probes.add(pc16);
        ProbeContext2 pc25 = new ProbeContext2("builtin.SocketProbe", ProbeRecorder.class, new SocketProbe(), -11);
        probes.add(pc25);
        ProbeContext2 pc33 = new ProbeContext2("builtin.ProcessProbe", ProbeRecorder.class, new ProcessProbe(), -12);
        probes.add(pc33);
        ProbeContext2 pc12 = new ProbeContext2("builtin.ClassLoaderProbe", ProbeRecorder.class, ClassLoaderProbe.getInstance(), -5);
        probes.add(pc12);
        ProbeContext2 pc36 = new ProbeContext2("builtin.MongoDbProbe", ProbeRecorder.class, new RequestStatsProbe(), -35);
        probes.add(pc36);
        ProbeContext2 pc37 = new ProbeContext2("builtin.CassandraProbe", ProbeRecorder.class, new EventStatsProbe(), -36);
        probes.add(pc37);
        ProbeContext2 pc38 = new ProbeContext2("builtin.HbaseProbe", ProbeRecorder.class, new HbaseProbe(), -37);
        probes.add(pc38);

        ProbeContext2 pc21 = new ProbeContext2("builtin.TrackingInterceptor", ProbeRecorder.class,
                ExecutorProbe.createInstance(rmiProbe, webServiceProbe, servletProbe, remoteInvocationProbe), -9, true);
        probes.add(pc21);

        // The copy is taken at this point, so the wrappers added below go only to interception
        // registration and never reach the caller's context list.
        List<ProbeBase> probes2 = new ArrayList<ProbeBase>(probes);
        probes2.add(new InterceptionWrapper(remoteInvocationProbe, -34));
        probes2.add(new InterceptionWrapper(new EjbProxyInterceptor(), -38));
        probes2.add(new InterceptionWrapper(new SwtThreadProbe(), -6));
        probes2.add(new InterceptionWrapper(TriggerInterceptor.getInstance(), -7));
        probes2.add(new InterceptionWrapper(new ExceptionalMethodInterceptor(), -8));
        probes2.add(new InterceptionWrapper(new MBeanServerInterceptor(), -39));

        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        boolean persistenceQueryMode = Boolean.getBoolean("zendeno.persistenceQueryMode");
        // AbstractProbe reports into the persistence context; its own id -13 leaves -14 to pc32 in the
        // probe index, which registerInterceptions fills by id.
        probes2.add(new InterceptionWrapper(new AbstractProbe(subProbe, persistenceQueryMode), pc32, -13));

        // Like AbstractProbe, each of these wrappers is given pc32, so all of them share the
        // persistence context while keeping their own ids.
        probes2.add(new InterceptionWrapper(new HibernateQueryProbe(subProbe, persistenceQueryMode), pc32, -15));
        probes2.add(new InterceptionWrapper(new HibernateProbe(subProbe, persistenceQueryMode), pc32, -16));
        probes2.add(new InterceptionWrapper(new JpaProbe(subProbe, persistenceQueryMode), pc32, -17));
        probes2.add(new InterceptionWrapper(new JdoProbe(subProbe, persistenceQueryMode), pc32, -18));

        // The package prefix here is the same one that registerInterceptions passes to
        // buildCalleeName.
        ProbeBase.injectProbes(probes2, "com.zendeno.agent.callee.");

        String providerClassName = System.getProperty(probeProviderProperty);

        try {
            if (providerClassName != null) {
                // The provider is loaded inside doPrivileged; checked exceptions come back wrapped
                // in PrivilegedActionException and are handled by the catch below.
                Probe[] providerProbes = AccessController.doPrivileged(new PrivilegedExceptionAction<Probe[]>() {
                    public Probe[] run() throws Exception {
                        return loadProbes();
                    }

                    public Probe[] loadProbes() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
                        // Loads and initializes the class through the system class loader and
                        // creates it with newInstance, so it needs an accessible no-argument
                        // constructor.
                        ProbeProvider probeProvider = (ProbeProvider) Class.forName(providerClassName, true, ClassLoader.getSystemClassLoader()).newInstance();

                        return probeProvider.getProbes();
                    }
                });

                // Each provider probe takes the next payload id; with ids starting at 1, two
                // probes get 1 and 2, and nextPayloadId ends at 3. Each context goes into both
                // lists so that the collector and interception registration both see it.
                for (Probe probe : providerProbes) {
                    System.err.println("ZendeNo> Registering probe " + probe.getClass().getName());
                    int payloadId = nextPayloadId++;
                    ProbeContext2 context = new ProbeContext2(probe.getClass().getName(), ProbeRecorder.class, probe, payloadId);
                    context.getCollector().setAutoStart(true);
                    probes.add(context);
                    probes2.add(context);
                }
            }
        } catch (Throwable t) { // including PrivilegedActionException
            System.err.println("ZendeNo> Error: could not register custom interceptors");
            System.err.println("ZendeNo> " + t);
            t.printStackTrace();
        } finally {
            // Runs even after a failure, so custom probes always start after the last provider id;
            // in the example above the limit becomes 3.
            payloadIdLimit = nextPayloadId;
        }

        return probes2;
    }

    /**
     * Rewinds payload ids to the first custom id, so provider ids are kept; probeIndex itself is
     * left unchanged.
     */
    public static void reset() {
        nextPayloadId = payloadIdLimit;
        customProbeSeq = 1;
        customProbes.clear();
    }

    /**
     * Returns null when the probe has no metadata. Otherwise it builds a new context on every
     * call, but the name and payload id are shared by all probes with the same metadata key. The
     * metadata must be a MetaDataImpl because of the cast.
     */
    public static ProbeContext2 registerCustomProbe(Probe probe) {
        ProbeContext2 context = null;

        MetaDataImpl metaData = (MetaDataImpl) probe.getMetaData();
        if (metaData != null) {
            CustomProbeEntry customProbeEntry = customProbes.get(metaData);

            if (customProbeEntry == null) {
                customProbeEntry = new CustomProbeEntry();
                // Non-payload probes keep the default payload id 0, which the check further down
                // treats as having no index entry.
                if (metaData.isPayload()) {
                    customProbeEntry.payloadId = nextPayloadId++;
                }
                // For example, the first new payload metadata after two provider probes gets the
                // name custom.1 and payload id 3.
                customProbeEntry.probeName = "custom." + customProbeSeq++;
                customProbes.put(metaData, customProbeEntry);
            }

            context = new ProbeContext2(customProbeEntry.probeName, ProbeRecorder.class, probe);
            // The context is added to the collector before recording starts, and it is marked
            // telemetry-only.
            context.getCollector().setTelemetryOnly(true);
            if (customProbeEntry.payloadId > 0) {
                setProbe(customProbeEntry.payloadId, context);
                context.setPayloadSize(customProbeEntry.payloadId);
            }
            ProbeHandler.getJavaCollector().addProbeContext(context);
            context.getCollector().startRecording();
        }

        return context;
    }

    public static InstrumentationTarget getProbeById(int probeId) {
        return probeIndex.get(probeId);
    }

    /**
     * Copies the current index, adds every probe under its id, and installs the copy only after
     * the loop. A later probe with an id already present overwrites the earlier entry.
     */
    public static void registerInterceptions(Collection<ProbeBase> probes) {
        IdKeyedMap<ProbeBase> index = new IdKeyedHashMap<ProbeBase>(probeIndex);

        List<com.zendeno.agent.util.InterceptionDefinition> interceptions = new ArrayList<InterceptionDefinition>();
        for (ProbeBase probe : probes) {
            index.put(probe.getId(), probe);
            InterceptionMethod[] interceptionMethods2 = probe.getInterceptionMethods2();
            if (interceptionMethods2 != null) {
                for (InterceptionMethod interceptionMethod : interceptionMethods2) {
                    InterceptionDefinition interceptionDefinition;

                    // Existing InterceptionDefinition objects are reused and changed in place; any
                    // other kind is converted with modifiers 0 and no enter parameters.
                    if (interceptionMethod instanceof InterceptionDefinition) {
                        interceptionDefinition = (InterceptionDefinition) interceptionMethod;
                    } else {
                        interceptionDefinition = new InterceptionDefinition(interceptionMethod.getClassName(), interceptionMethod.getMethodName(), interceptionMethod.getMethodSignature(), 0).withoutEnterParameters();
                    }
                    // Turns the callee class name into slash form, so a name such as a.b.C becomes
                    // a/b/C.
                    interceptionDefinition.setSourceName(probe.buildCalleeName("com.zendeno.agent.callee.").replace('.', '/'));
                    interceptionDefinition.setInterceptorId(probe.getId());
                    // A missing signature is replaced by "*".
                    if (interceptionDefinition.getMethodSignature() == null) {
                        interceptionDefinition.setMethodSignature("*");
                    }
                    interceptions.add(interceptionDefinition);
                }
            }
        }
        probeIndex = index;

        InterceptionCallee.registerInterceptions(interceptions.toArray(new InterceptionDefinition[interceptions.size()]), true);
    }

    /**
     * A payloadId of 0 means the custom probe has no payload id and no index entry.
     */
    public static class CustomProbeEntry {
        String probeName;
        int payloadId;
    }

    /**
     * Writes into the current map, and registerInterceptions copies that map, so entries set here
     * survive a later registration.
     */
    public static void setProbe(int payloadId, ProbeBase probe) {
        probeIndex.put(payloadId, probe);
    }
}
