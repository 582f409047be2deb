/*
 * Native side of com.oplus.athena.client.psi.LowMemDetector: one PSI trigger on
 * /proc/pressure/memory per threshold ("some"/"full" stall of mThresholdMs within a 2 s window: a
 * process without CAP_SYS_RESOURCE, as an app is, may only ask for a multiple of 2 s),
 * waited on with epoll. nativeWaitForPressure returns the fired threshold's mPressureLevel, or -1
 * once the detector is destroyed or waiting fails.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/epoll.h>
#include <unistd.h>

#define MAX_TRIGGERS 16
#define PSI_WINDOW_US 2000000

static int epoll_fd = -1;
static int trigger_fds[MAX_TRIGGERS];
static int trigger_levels[MAX_TRIGGERS];
static int trigger_count = 0;

static void close_all(void) {
    for (int i = 0; i < trigger_count; i++) {
        close(trigger_fds[i]);
    }
    trigger_count = 0;
    if (epoll_fd >= 0) {
        close(epoll_fd);
        epoll_fd = -1;
    }
}

static int add_trigger(int stall_type, int threshold_ms, int level) {
    char buf[64];
    int fd = open("/proc/pressure/memory", O_RDWR | O_NONBLOCK | O_CLOEXEC);
    if (fd < 0) {
        return -1;
    }
    int len = snprintf(buf, sizeof(buf), "%s %d %d", stall_type == 1 ? "full" : "some",
                       threshold_ms * 1000, PSI_WINDOW_US);
    if (write(fd, buf, len + 1) < 0) {
        close(fd);
        return -1;
    }
    struct epoll_event ev;
    memset(&ev, 0, sizeof(ev));
    ev.events = EPOLLPRI;
    ev.data.u32 = (unsigned) trigger_count;
    if (epoll_ctl(epoll_fd, EPOLL_CTL_ADD, fd, &ev) < 0) {
        close(fd);
        return -1;
    }
    trigger_fds[trigger_count] = fd;
    trigger_levels[trigger_count] = level;
    trigger_count++;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_oplus_athena_client_psi_LowMemDetector_nativeInit(JNIEnv *env, jobject thiz, jobjectArray thresholds) {
    if (thresholds == NULL || epoll_fd >= 0) {
        return -1;
    }
    jint n = (*env)->GetArrayLength(env, thresholds);
    if (n <= 0 || n > MAX_TRIGGERS) {
        return -1;
    }
    epoll_fd = epoll_create1(EPOLL_CLOEXEC);
    if (epoll_fd < 0) {
        return -1;
    }
    for (jint i = 0; i < n; i++) {
        jobject t = (*env)->GetObjectArrayElement(env, thresholds, i);
        if (t == NULL) {
            close_all();
            return -1;
        }
        jclass cls = (*env)->GetObjectClass(env, t);
        int stall = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, cls, "mStallType", "I"));
        int ms = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, cls, "mThresholdMs", "I"));
        int level = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, cls, "mPressureLevel", "I"));
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, t);
        if (add_trigger(stall, ms, level) != 0) {
            close_all();
            return -1;
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_oplus_athena_client_psi_LowMemDetector_nativeDestroy(JNIEnv *env, jobject thiz) {
    if (epoll_fd < 0) {
        return -1;
    }
    close_all();
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_oplus_athena_client_psi_LowMemDetector_nativeWaitForPressure(JNIEnv *env, jobject thiz) {
    while (epoll_fd >= 0) {
        struct epoll_event ev;
        int n = epoll_wait(epoll_fd, &ev, 1, 1000);
        if (n < 0 && errno != EINTR) {
            return -1;
        }
        if (n > 0 && (ev.events & EPOLLPRI) && ev.data.u32 < (unsigned) trigger_count) {
            return trigger_levels[ev.data.u32];
        }
    }
    return -1;
}
