/*
 * Stand-in for the profiler's own native library, which is not available here.
 *
 * Classes of the heap-analysis stores (NativeIntArray, NativeLongArray, SparseIntArray,
 * MappedFiles, ...) call NativeMethods.register in their static initializer, which calls the
 * native NativeMethods.register0. With the Java backends selected (-Dzendeno.javaStore=true,
 * -Dzendeno.javaSort=true) no other native method of those classes is reached, so this library
 * only provides register0, answering success (0). JNI binds it by its exported name, so nothing
 * has to be registered.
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
