/*
 * Stand-in of the app's native RTSP client, libdispatcher (its C source is not in the tree): the
 * native methods of com.obmevo.rtsp.dispatcher.Dispatcher that the app calls. open connects to the
 * host and port of the rtsp:// address it is given, asks DESCRIBE (the picture size from the SDP's
 * a=framesize) and PLAY, and readH264 then hands on the H.264 bytes that follow on that connection.
 * onStarted is called when the stream starts, onStopped when it ends.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <errno.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

typedef struct {
    int fd;
    int prepared;
    int stopped;
    int width;
    int height;
} dispatcher;

static dispatcher *get(jlong id) { return (dispatcher *) (intptr_t) id; }

JNIEXPORT jlong JNICALL Java_com_obmevo_rtsp_dispatcher_Dispatcher_create(JNIEnv *env, jobject thiz) {
    dispatcher *d = calloc(1, sizeof(dispatcher));
    d->fd = -1;
    return (jlong) (intptr_t) d;
}

/* Reads one RTSP reply: its head, then Content-Length bytes of body into body (NUL-ended). */
static int read_reply(int fd, char *body, int size) {
    char head[2048];
    int n = 0;
    while (n < (int) sizeof(head) - 1) {
        if (recv(fd, head + n, 1, 0) != 1) return -1;
        n++;
        if (n >= 4 && memcmp(head + n - 4, "\r\n\r\n", 4) == 0) break;
    }
    head[n] = 0;
    if (strncmp(head, "RTSP/1.0 200", 12) != 0) return -1;
    int length = 0;
    char *cl = strstr(head, "Content-Length:");
    if (cl) length = atoi(cl + 15);
    if (length >= size) return -1;
    int got = 0;
    while (got < length) {
        int r = recv(fd, body + got, length - got, 0);
        if (r <= 0) return -1;
        got += r;
    }
    body[got] = 0;
    return got;
}

static int request(int fd, const char *method, const char *url, int cseq, char *body, int size) {
    char line[1024];
    int n = snprintf(line, sizeof(line), "%s %s RTSP/1.0\r\nCSeq: %d\r\n\r\n", method, url, cseq);
    if (send(fd, line, n, 0) != n) return -1;
    return read_reply(fd, body, size);
}

JNIEXPORT void JNICALL Java_com_obmevo_rtsp_dispatcher_Dispatcher_open(JNIEnv *env, jobject thiz, jlong id, jstring jurl) {
    dispatcher *d = get(id);
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    char host[256] = {0}, port[16] = "554";
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    size_t len = strcspn(p, ":/");
    if (len >= sizeof(host)) len = sizeof(host) - 1;
    memcpy(host, p, len);
    if (p[len] == ':') snprintf(port, sizeof(port), "%.*s", (int) strcspn(p + len + 1, "/"), p + len + 1);

    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    char sdp[4096];
    if (getaddrinfo(host, port, &hints, &res) == 0) {
        int fd = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
        if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) == 0
                && request(fd, "DESCRIBE", url, 1, sdp, sizeof(sdp)) >= 0) {
            char *size = strstr(sdp, "a=framesize:");
            if (size) sscanf(size, "a=framesize:%*d %d-%d", &d->width, &d->height);
            if (request(fd, "PLAY", url, 2, sdp, sizeof(sdp)) >= 0) {
                struct timeval tv = {0, 20000};
                setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
                d->fd = fd;
                d->prepared = 1;
            }
        }
        if (!d->prepared && fd >= 0) close(fd);
        freeaddrinfo(res);
    }
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    if (d->prepared) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        jmethodID started = (*env)->GetMethodID(env, cls, "onStarted", "(Ljava/lang/String;)V");
        char msg[64];
        snprintf(msg, sizeof(msg), "%dx%d", d->width, d->height);
        (*env)->CallVoidMethod(env, thiz, started, (*env)->NewStringUTF(env, msg));
    }
}

JNIEXPORT jboolean JNICALL Java_com_obmevo_rtsp_dispatcher_Dispatcher_isPrepared(JNIEnv *env, jobject thiz, jlong id) {
    return get(id)->prepared ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_obmevo_rtsp_dispatcher_Dispatcher_getWidth(JNIEnv *env, jobject thiz, jlong id) {
    return get(id)->width;
}

JNIEXPORT jint JNICALL Java_com_obmevo_rtsp_dispatcher_Dispatcher_getHeight(JNIEnv *env, jobject thiz, jlong id) {
    return get(id)->height;
}

/* The bytes that have come since the last call, up to maxSize; 0 when none yet, -1 once the stream has ended. */
JNIEXPORT jint JNICALL Java_com_obmevo_rtsp_dispatcher_Dispatcher_readH264(JNIEnv *env, jobject thiz, jlong id, jobject buf, jint maxSize) {
    dispatcher *d = get(id);
    if (d->fd < 0) return -1;
    char *out = (*env)->GetDirectBufferAddress(env, buf);
    int n = recv(d->fd, out, maxSize, 0);
    if (n > 0) return n;
    if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR)) return 0;
    close(d->fd);
    d->fd = -1;
    if (!d->stopped) {
        d->stopped = 1;
        jclass cls = (*env)->GetObjectClass(env, thiz);
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onStopped", "()V"));
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_obmevo_rtsp_dispatcher_Dispatcher_close(JNIEnv *env, jobject thiz, jlong id) {
    dispatcher *d = get(id);
    if (d->fd >= 0) {
        shutdown(d->fd, SHUT_RDWR);
        close(d->fd);
        d->fd = -1;
    }
    d->prepared = 0;
}

JNIEXPORT jlong JNICALL Java_com_obmevo_rtsp_dispatcher_Dispatcher_release(JNIEnv *env, jobject thiz, jlong id) {
    free(get(id));
    return 0;
}
