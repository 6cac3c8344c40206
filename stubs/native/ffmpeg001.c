/*
 * Stand-in for the app's "ffmpeg001" native library (an ffmpeg build that can't be had): the
 * natives of com.ixtenix.ffmpeg.JFFMPEGJNI. main_ffmpeg runs Debian's ffmpeg with the given
 * command line and waits for it; getFrameNumber reads the frame count from ffmpeg's progress
 * lines; the link calls are link(2) and symlink(2).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

static volatile int frameNumber = 0;

static const char *chars(JNIEnv *env, jstring s) {
    return (*env)->GetStringUTFChars(env, s, NULL);
}

static int twoPaths(JNIEnv *env, jstring source, jstring destination,
                    int (*op)(const char *, const char *)) {
    const char *src = chars(env, source), *dst = chars(env, destination);
    int ret = op(src, dst);
    (*env)->ReleaseStringUTFChars(env, source, src);
    (*env)->ReleaseStringUTFChars(env, destination, dst);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_ixtenix_ffmpeg_JFFMPEGJNI_createLink(
        JNIEnv *env, jclass cls, jstring source, jstring destination) {
    return twoPaths(env, source, destination, link);
}

JNIEXPORT jint JNICALL Java_com_ixtenix_ffmpeg_JFFMPEGJNI_createSymbolicLink(
        JNIEnv *env, jclass cls, jstring source, jstring destination) {
    return twoPaths(env, source, destination, symlink);
}

JNIEXPORT jint JNICALL Java_com_ixtenix_ffmpeg_JFFMPEGJNI_getFrameNumber(JNIEnv *env, jclass cls) {
    return frameNumber;
}

/* A progress line reads "frame=   N fps=...". */
static void readProgress(const char *line) {
    const char *p = strstr(line, "frame=");
    if (p != NULL)
        frameNumber = atoi(p + 6);
}

JNIEXPORT jint JNICALL Java_com_ixtenix_ffmpeg_JFFMPEGJNI_main_1ffmpeg(
        JNIEnv *env, jclass cls, jint argc, jobjectArray argv) {
    char **args = calloc(argc + 1, sizeof(char *));
    int i, fds[2], status = -1;
    for (i = 0; i < argc; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, argv, i);
        const char *c = chars(env, s);
        args[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    frameNumber = 0;
    pid_t pid = -1;
    if (pipe(fds) == 0 && (pid = fork()) < 0) {
        close(fds[0]);
        close(fds[1]);
    }
    if (pid == 0) {
        dup2(fds[1], STDERR_FILENO);
        close(fds[0]);
        close(fds[1]);
        execvp(args[0], args);
        _exit(127);
    }
    if (pid > 0) {
        char buf[4096], line[1024];
        size_t len = 0;
        ssize_t n;
        close(fds[1]);
        while ((n = read(fds[0], buf, sizeof buf)) > 0) {
            fwrite(buf, 1, n, stderr);
            for (i = 0; i < n; i++) {
                if (buf[i] == '\r' || buf[i] == '\n' || len == sizeof line - 1) {
                    line[len] = 0;
                    readProgress(line);
                    len = 0;
                } else {
                    line[len++] = buf[i];
                }
            }
        }
        close(fds[0]);
        if (waitpid(pid, &status, 0) == pid && WIFEXITED(status))
            status = WEXITSTATUS(status);
        else
            status = -1;
    }
    for (i = 0; i < argc; i++)
        free(args[i]);
    free(args);
    return status;
}
