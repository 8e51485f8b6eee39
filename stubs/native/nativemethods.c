/*
 * Stand-in for the profiler's own native library, which is not available here.
 *
 * Core: classes of the heap-analysis stores (NativeIntArray, NativeLongArray, SparseIntArray,
 * MappedFiles, ...) call NativeMethods.register in their static initializer, which calls the
 * native NativeMethods.register0. With the Java backends selected (-Dzendeno.javaStore=true,
 * -Dzendeno.javaSort=true) no other native method of those classes is reached, so this library
 * only provides register0, answering success (0), and NativeSnapshotLoader.loadSnapshot, the host's
 * reader of saved snapshots, which holds no licence and answers false. JNI binds them by their exported names, so nothing
 * has to be registered.
 *
 * Agent: the host (the native library that loads the agent into a JVM, rewrites classes and
 * implements the agent's native methods) is not rebuilt. Its native methods that the agent's jobs
 * reach are answered here plainly, with no profiling of its own: the controller calls keep only
 * whether CPU recording is on (Agent.isCpuRecording reports it, InstrumentationCallee's call tree
 * flag follows it) and set InstrumentationCallee's allocation recording flag, payload timing gives the real clock, a call site is the hash
 * of the calling thread's stack, each thread gets its own ZendeNoThreadManager, ids are counters,
 * log lines go to stderr, the thread status override and sleep marks, the MBean registration, the thread managers,
 * a payload's call tree node (its thread's stack) and ControllerImpl's snapshot save (the agent's probe part) are
 * handed to the listener stand-in; everything else does nothing. Agent.startOfflineListener starts the Java
 * stand-in of the host's listener (stubs/com/zendeno/agent/host/AgentListener) in this JVM.
 *
 * Build (x86_64 and aarch64 alike), named as the loader expects (lib<LIBRARY_BASE_NAME>.so, see
 * agent.NativeLibraryLoader):
 *   gcc -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -shared -fPIC -O2 \
 *       -o target/native/lib<base>.so stubs/native/nativemethods.c
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_zendeno_core_util_NativeMethods_register0(JNIEnv *env, jclass cls, jclass implementorClass, jint dataFormatVersion)
{
	(void) env;
	(void) cls;
	(void) implementorClass;
	(void) dataFormatVersion;
	return 0;
}

/* com.zendeno.core.comm.NativeSnapshotLoader: the host's snapshot reader, with no licence held */
JNIEXPORT jboolean JNICALL
Java_com_zendeno_core_comm_NativeSnapshotLoader_loadSnapshot(JNIEnv *env, jobject loader, jbyteArray decompressor, jint argument,
		jint priority, jobject javaCollector, jobject collector, jbyteArray snapshotContent, jstring sessionId,
		jboolean sampleAgent, jbyteArray agentLibraryContent)
{
	(void) env; (void) loader; (void) decompressor; (void) argument; (void) priority; (void) javaCollector; (void) collector;
	(void) snapshotContent; (void) sessionId; (void) sampleAgent; (void) agentLibraryContent;
	return JNI_FALSE;
}

#include <stdarg.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>

static volatile jboolean cpuRecording = JNI_FALSE;
static volatile jlong nextId = 0;

/* microseconds of the real-time clock: payload time stamps and Agent.getCounter share it */
static jlong micros(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	return (jlong) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* com.zendeno.agent.Agent */

JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_initFromController(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_addBookmark(JNIEnv *env, jclass cls, jstring text) { (void) env; (void) cls; (void) text; }
JNIEXPORT jlong JNICALL Java_com_zendeno_agent_Agent_getCounter(JNIEnv *env, jclass cls) { (void) env; (void) cls; return micros(); }
JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_Agent_isJvmti11(JNIEnv *env, jclass cls) { (void) env; (void) cls; return JNI_TRUE; }
JNIEXPORT jlong JNICALL Java_com_zendeno_agent_Agent_getInstanceId(JNIEnv *env, jclass cls) { (void) env; (void) cls; return (jlong) getpid(); }
JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_Agent_isCpuRecording(JNIEnv *env, jclass cls) { (void) env; (void) cls; return cpuRecording; }
JNIEXPORT jlong JNICALL Java_com_zendeno_agent_Agent_getTag(JNIEnv *env, jclass cls, jobject o) { (void) env; (void) cls; (void) o; return 0; }
JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_Agent_hasHeapDump(JNIEnv *env, jclass cls) { (void) env; (void) cls; return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_retransform(JNIEnv *env, jclass cls, jclass c) { (void) env; (void) cls; (void) c; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_enterExceptionalMethod(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_registerThreadStart(JNIEnv *env, jclass cls, jobject t) { (void) env; (void) cls; (void) t; }
/* calls a static void method of the listener stand-in (stubs/com/zendeno/agent/host/AgentListener) */
static void callListener(JNIEnv *env, const char *name, const char *signature, ...)
{
	jclass listener = (*env)->FindClass(env, "com/zendeno/agent/host/AgentListener");
	jmethodID method = listener == NULL ? NULL : (*env)->GetStaticMethodID(env, listener, name, signature);
	va_list args;
	if (method == NULL)
		return;
	va_start(args, signature);
	(*env)->CallStaticVoidMethodV(env, listener, method, args);
	va_end(args);
}

static jobject currentThread(JNIEnv *env)
{
	jclass thread = (*env)->FindClass(env, "java/lang/Thread");
	return (*env)->CallStaticObjectMethod(env, thread, (*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;"));
}

/* thread states: the status override of the current thread and the sleep marks are kept by the listener stand-in
   (AgentListener.overrideStatus, -1 removes), which answers them as the threads' states */
static void overrideStatus(JNIEnv *env, jobject thread, jint status)
{
	callListener(env, "overrideStatus", "(Ljava/lang/Thread;I)V", thread, status);
}

/* the registration of the agent's MBean is counted by the listener stand-in (AgentListener.registerMBean) */
JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_registerMBean(JNIEnv *env, jclass cls) { (void) cls; callListener(env, "registerMBean", "()V"); }

JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_setOverrideThreadStatus(JNIEnv *env, jclass cls, jint s) { (void) cls; overrideStatus(env, currentThread(env), s); }
JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_resetOverrideThreadStatus(JNIEnv *env, jclass cls) { (void) cls; overrideStatus(env, currentThread(env), -1); }
JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_setThreadName(JNIEnv *env, jclass cls, jobject t, jstring n) { (void) env; (void) cls; (void) t; (void) n; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_setClassProbeRecording(JNIEnv *env, jclass cls, jboolean b) { (void) env; (void) cls; (void) b; }

JNIEXPORT void JNICALL Java_com_zendeno_agent_Agent_startOfflineListener(JNIEnv *env, jclass cls, jint port) { (void) cls; callListener(env, "startOffline", "(I)V", port); }

/* com.zendeno.agent.ControllerImpl */

/* CPU recording switches the call tree recording flag the interceptors read, as InstrumentationCallee's setter is named for */
static void setCpuRecording(JNIEnv *env, jboolean on)
{
	jclass callee = (*env)->FindClass(env, "com/zendeno/agent/InstrumentationCallee");
	cpuRecording = on;
	(*env)->CallStaticBooleanMethod(env, callee, (*env)->GetStaticMethodID(env, callee, "setCallTreeRecording", "(Z)Z"), on);
}

JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_startCPURecording0(JNIEnv *env, jclass cls, jboolean reset) { (void) cls; (void) reset; setCpuRecording(env, JNI_TRUE); }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_stopCPURecording0(JNIEnv *env, jclass cls) { (void) cls; setCpuRecording(env, JNI_FALSE); }
/* allocation recording switches the flag of the allocation hooks, as the host does through InstrumentationCallee.setAllocRecording */
static void setAllocRecording(JNIEnv *env, jboolean on)
{
	jclass callee = (*env)->FindClass(env, "com/zendeno/agent/InstrumentationCallee");
	(*env)->CallStaticVoidMethod(env, callee, (*env)->GetStaticMethodID(env, callee, "setAllocRecording", "(Z)V"), on);
}

JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_startAllocRecording0(JNIEnv *env, jclass cls, jboolean reset) { (void) cls; (void) reset; setAllocRecording(env, JNI_TRUE); }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_stopAllocRecording0(JNIEnv *env, jclass cls) { (void) cls; setAllocRecording(env, JNI_FALSE); }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_triggerHeapDump0(JNIEnv *env, jclass cls, jboolean a, jboolean b, jboolean c, jboolean d) { (void) env; (void) cls; (void) a; (void) b; (void) c; (void) d; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_triggerThreadDump0(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
/* the probe part of the snapshot is written by the agent for the listener stand-in (AgentListener.saveSnapshot) */
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_saveSnapshot0(JNIEnv *env, jclass cls, jbyteArray f, jobject c) { (void) cls; (void) c; callListener(env, "saveSnapshot", "([B)V", f); }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_startThreadProfiling0(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_stopThreadProfiling0(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_startVMTelemetryRecording0(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_stopVMTelemetryRecording0(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_startCallTracer0(JNIEnv *env, jclass cls, jint d, jboolean c, jboolean w) { (void) env; (void) cls; (void) d; (void) c; (void) w; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_stopCallTracer0(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_startMethodStatsRecording0(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_stopMethodStatsRecording0(JNIEnv *env, jclass cls) { (void) env; (void) cls; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_startMonitorRecording0(JNIEnv *env, jclass cls, jint f, jint m) { (void) env; (void) cls; (void) f; (void) m; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_ControllerImpl_stopMonitorRecording0(JNIEnv *env, jclass cls) { (void) env; (void) cls; }

/* com.zendeno.agent.Sampler: the samples are taken, nothing keeps them; event pipes are sampled every round */

JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_Sampler_doSampling(JNIEnv *env, jobject self, jlong total, jlong free, jlongArray samples) { (void) env; (void) self; (void) total; (void) free; (void) samples; return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_Sampler_initDescriptions(JNIEnv *env, jobject self, jobjectArray n, jintArray i, jlongArray v) { (void) env; (void) self; (void) n; (void) i; (void) v; }

/* com.zendeno.agent.ZendeNoThreadManager: one manager per thread, created with the thread's id; the listener stand-in
   keeps them for snapshot saves (AgentListener.addThreadManager) */

JNIEXPORT jobject JNICALL Java_com_zendeno_agent_ZendeNoThreadManager_getCurrentZendeNoThreadManager(JNIEnv *env, jclass cls, jobject thread)
{
	jmethodID getId = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thread), "getId", "()J");
	jmethodID create = (*env)->GetStaticMethodID(env, cls, "create", "(J)Lcom/zendeno/agent/ZendeNoThreadManager;");
	jobject manager;
	if (getId == NULL || create == NULL)
		return NULL;
	manager = (*env)->CallStaticObjectMethod(env, cls, create, (*env)->CallLongMethod(env, thread, getId));
	callListener(env, "addThreadManager", "(Ljava/lang/Thread;Lcom/zendeno/agent/ZendeNoThreadManager;)V", thread, manager);
	return manager;
}

/* com.zendeno.agent.probe.ProbeHandler */

/* the thread is identified by its id, 8 bytes big-endian, as BaseProbeEvent writes it without a buffer */
JNIEXPORT jint JNICALL Java_com_zendeno_agent_probe_ProbeHandler_getSnapshotId0(JNIEnv *env, jclass cls, jbyteArray buffer, jlong threadId)
{
	jbyte b[8];
	int i;
	(void) cls;
	for (i = 0; i < 8; i++)
		b[i] = (jbyte) (threadId >> (56 - 8 * i));
	(*env)->SetByteArrayRegion(env, buffer, 0, 8, b);
	return 8;
}

/* the call site of the calling thread: its id is the hash of the thread's current Java stack, so calls
   from the same place give equal sites (CallSite.equals compares ids); no method id */
JNIEXPORT jobject JNICALL Java_com_zendeno_agent_probe_ProbeHandler_getCallSite0(JNIEnv *env, jclass cls, jlong threadId, jboolean cacheable)
{
	jclass thread = (*env)->FindClass(env, "java/lang/Thread");
	jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
	jclass site = (*env)->FindClass(env, "com/zendeno/agent/probe/ProbeHandler$CallSite");
	jobject frames = (*env)->CallObjectMethod(env, currentThread(env), (*env)->GetMethodID(env, thread, "getStackTrace", "()[Ljava/lang/StackTraceElement;"));
	jint id = (*env)->CallStaticIntMethod(env, arrays, (*env)->GetStaticMethodID(env, arrays, "hashCode", "([Ljava/lang/Object;)I"), frames);
	(void) cls; (void) threadId; (void) cacheable;
	return (*env)->NewObject(env, site, (*env)->GetMethodID(env, site, "<init>", "(I)V"), id);
}

/* the call tree id of a payload: the listener stand-in keeps the current thread's stack as a call tree node
   (AgentListener.callTreeId) */
static jint callTreeId(JNIEnv *env)
{
	jclass listener = (*env)->FindClass(env, "com/zendeno/agent/host/AgentListener");
	return (*env)->CallStaticIntMethod(env, listener, (*env)->GetStaticMethodID(env, listener, "callTreeId", "()I"));
}

/* slots: call tree id (when asked for), thread manager id, time stamp in us, then the four times in us */
JNIEXPORT void JNICALL Java_com_zendeno_agent_probe_ProbeHandler_fillPayloadInfo0(JNIEnv *env, jclass cls, jlongArray data, jint type, jboolean withId, jlong threadId, jint requestCount, jlongArray requests)
{
	jlong d[7];
	jlong callTree = withId ? callTreeId(env) : 0;
	jlong now = micros();
	(void) cls; (void) type; (void) requestCount; (void) requests;
	d[0] = callTree;
	d[1] = threadId;
	d[2] = now;
	d[3] = d[4] = d[5] = d[6] = now;
	(*env)->SetLongArrayRegion(env, data, 0, 7, d);
}

JNIEXPORT jlong JNICALL Java_com_zendeno_agent_probe_ProbeHandler_enterInterceptionMethod0(JNIEnv *env, jclass cls, jlong methodId, jlong threadId) { (void) env; (void) cls; (void) methodId; (void) threadId; return __sync_add_and_fetch(&nextId, 1); }
JNIEXPORT void JNICALL Java_com_zendeno_agent_probe_ProbeHandler_exitInterceptionMethod0(JNIEnv *env, jclass cls, jlong requestId, jlong threadId) { (void) env; (void) cls; (void) requestId; (void) threadId; }
JNIEXPORT jlong JNICALL Java_com_zendeno_agent_probe_ProbeHandler_createInterceptionMethodId(JNIEnv *env, jclass cls, jstring name) { (void) env; (void) cls; (void) name; return __sync_add_and_fetch(&nextId, 1); }

/* registration with the instrumenter: no classes are rewritten here */

JNIEXPORT void JNICALL Java_com_zendeno_agent_InterceptionCallee_registerInterceptions0(JNIEnv *env, jclass cls, jboolean early, jobjectArray defs,
		jobject f1, jobject f2, jobject f3, jobject f4, jobject f5, jobject f6, jobject f7, jobject f8, jobject f9, jclass callee, jobject m0, jobject m1)
{
	(void) env; (void) cls; (void) early; (void) defs; (void) f1; (void) f2; (void) f3; (void) f4; (void) f5; (void) f6; (void) f7; (void) f8; (void) f9;
	(void) callee; (void) m0; (void) m1;
}

JNIEXPORT void JNICALL Java_com_zendeno_agent_InterceptionCallee_addSubclassNames0(JNIEnv *env, jclass cls, jobject add, jobject map, jobject buffer, jint capacity, jobject get)
{
	(void) env; (void) cls; (void) add; (void) map; (void) buffer; (void) capacity; (void) get;
}

/* com.zendeno.agent.InstrumentationCallee: the call tree hooks of rewritten code; the host's call tree recording
   is not rebuilt, so entries, exits, line hints and net I/O marks are dropped */

JNIEXPORT jlong JNICALL Java_com_zendeno_agent_InstrumentationCallee_enterMethod(JNIEnv *env, jclass cls, jint m, jshort l, jboolean w, jlong t, jboolean f) { (void) env; (void) cls; (void) m; (void) l; (void) w; (void) t; (void) f; return 0; }
JNIEXPORT jlong JNICALL Java_com_zendeno_agent_InstrumentationCallee_exitMethod(JNIEnv *env, jclass cls, jint m, jlong t) { (void) env; (void) cls; (void) m; (void) t; return 0; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_InstrumentationCallee_enterFilteredMethod(JNIEnv *env, jclass cls, jint m, jshort l, jlong t) { (void) env; (void) cls; (void) m; (void) l; (void) t; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_InstrumentationCallee_exitFilteredMethod(JNIEnv *env, jclass cls, jint m, jlong t) { (void) env; (void) cls; (void) m; (void) t; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_InstrumentationCallee_exceptionHandlerMethod(JNIEnv *env, jclass cls, jint m, jlong t) { (void) env; (void) cls; (void) m; (void) t; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_InstrumentationCallee_netIOMethod(JNIEnv *env, jclass cls, jint m, jlong t) { (void) env; (void) cls; (void) m; (void) t; }
JNIEXPORT void JNICALL Java_com_zendeno_agent_InstrumentationCallee_lineNumberHint(JNIEnv *env, jclass cls, jshort l, jlong t) { (void) env; (void) cls; (void) l; (void) t; }

/* com.zendeno.agent.InterceptionRegistry: the intercepted and annotated classes are not instrumented here */

JNIEXPORT void JNICALL Java_com_zendeno_agent_InterceptionRegistry_registerInterceptionAnnotations0(JNIEnv *env, jclass cls, jobjectArray classes,
		jobject f1, jobject f2, jobject f3, jobject f4, jobject f5, jclass invoker, jobject matches)
{
	(void) env; (void) cls; (void) classes; (void) f1; (void) f2; (void) f3; (void) f4; (void) f5; (void) invoker; (void) matches;
}

JNIEXPORT void JNICALL Java_com_zendeno_agent_InterceptionRegistry_addAnnotatedClassNames0(JNIEnv *env, jclass cls, jobject get, jobject methods, jobject classes,
		jobject fields, jobject buffer, jint size, jobject reflectGet)
{
	(void) env; (void) cls; (void) get; (void) methods; (void) classes; (void) fields; (void) buffer; (void) size; (void) reflectGet;
}

/* a sleeping thread is waiting (status 2) */
JNIEXPORT void JNICALL Java_com_zendeno_agent_LockManager_handleSleep(JNIEnv *env, jclass cls, jobject thread, jboolean entering) { (void) cls; overrideStatus(env, thread, entering ? 2 : -1); }

JNIEXPORT void JNICALL Java_com_zendeno_agent_util_logging_MessageUtil_debugOut0(JNIEnv *env, jclass cls, jint category, jint level, jstring message)
{
	const char *s;
	(void) cls; (void) category; (void) level;
	if (message == NULL)
		return;
	s = (*env)->GetStringUTFChars(env, message, NULL);
	if (s != NULL) {
		fputs(s, stderr);
		(*env)->ReleaseStringUTFChars(env, message, s);
	}
}
