/*
 * Stand-in for libdirect_tcp.so, the native packet loop of tcp_direct (FirewallNativeService).
 * The real library can't be had. This one keeps the status it is given and returns: it is not a
 * packet engine. Built by the project's pom with gcc for the machine's own architecture.
 */
#include <jni.h>

/* Last value passed to mobiwallStatus: 1 mobile, 0 router, -1 before the first call. */
static volatile jint status = -1;

/* Returns the status it replaces. */
JNIEXPORT jint JNICALL
Java_com_cyvifen_android_tcp_1direct_FirewallNativeService_mobiwallStatus(JNIEnv *env, jclass cls, jint value)
{
    jint previous = status;
    status = value;
    return previous;
}

/* No sessions are held, so none are cleaned: returns how many were, 0. */
JNIEXPORT jint JNICALL
Java_com_cyvifen_android_tcp_1direct_FirewallNativeService_cleanAllSessions(JNIEnv *env, jclass cls)
{
    return 0;
}

/* Returns at once with the kept status instead of running a packet loop on the fds. */
JNIEXPORT jint JNICALL
Java_com_cyvifen_android_tcp_1direct_FirewallNativeService_startMainLoop(JNIEnv *env, jclass cls,
        jobject activity, jint tunFd, jint pipeFd, jobject skap, jobject domainDecide, jboolean netsActive)
{
    return status;
}
