/*
 * Stand-in for the tracer's native library "wia_tracer" (not the real one). It measures the
 * calling thread's CPU time for real; for the licence server it only refuses: registering a
 * licence key and taking a licensed snapshot always throw LicenseException.
 */
#include <jni.h>
#include <time.h>

#define LICENSE_EXCEPTION "com/oblano/profiler/tracer/LicenseException"

static void throwLicenseRefused(JNIEnv *env)
{
    jclass exceptionClass = (*env)->FindClass(env, LICENSE_EXCEPTION);
    if (exceptionClass != NULL)
        (*env)->ThrowNew(env, exceptionClass, "License refused: no license server is available.");
}

JNIEXPORT jlong JNICALL
Java_com_oblano_profiler_tracer_AbstractInvocationProfiler_getCurrentThreadCpuTime(JNIEnv *env, jclass cls)
{
    struct timespec now;
    clock_gettime(CLOCK_THREAD_CPUTIME_ID, &now);
    return (jlong)now.tv_sec * 1000000000LL + (jlong)now.tv_nsec;
}

JNIEXPORT jobject JNICALL
Java_com_oblano_profiler_tracer_AbstractInvocationProfiler_takeLicensedSnapshot(JNIEnv *env, jobject self, jobject parameters)
{
    throwLicenseRefused(env);
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_oblano_profiler_tracer_AbstractInvocationProfiler_registerLicensedRequester(JNIEnv *env, jobject self, jstring productId, jstring key)
{
    throwLicenseRefused(env);
}
