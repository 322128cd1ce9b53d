/*
 * screenify_security: the native checks behind SecurityPlugin. Each detector reads the running
 * process and system (/proc, known paths, the environment), so it answers on Android and on a
 * desktop JVM alike.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SCORE_ANTI_DEBUG 1
#define SCORE_FRIDA 2
#define SCORE_XPOSED 4
#define SCORE_SUSPICIOUS_LIBS 8
#define SCORE_MAGISK 16
#define SCORE_DEBUGGER 32
#define SCORE_INTEGRITY 64

/* Reads a whole /proc file into a new buffer with stdio, or with raw read() when raw is set. */
static char *read_file(const char *path, int raw) {
    size_t cap = 8192, len = 0;
    char *buf = malloc(cap);
    if (buf == NULL) return NULL;
    if (raw) {
        int fd = open(path, O_RDONLY);
        if (fd < 0) { free(buf); return NULL; }
        ssize_t n;
        while ((n = read(fd, buf + len, cap - len - 1)) > 0) {
            len += (size_t) n;
            if (len + 1 == cap) { char *bigger = realloc(buf, cap *= 2); if (!bigger) break; buf = bigger; }
        }
        close(fd);
    } else {
        FILE *f = fopen(path, "r");
        if (f == NULL) { free(buf); return NULL; }
        size_t n;
        while ((n = fread(buf + len, 1, cap - len - 1, f)) > 0) {
            len += n;
            if (len + 1 == cap) { char *bigger = realloc(buf, cap *= 2); if (!bigger) break; buf = bigger; }
        }
        fclose(f);
    }
    buf[len] = '\0';
    return buf;
}

/* True when the file's text contains any of the needles. */
static int file_contains(const char *path, const char *const needles[], int raw) {
    char *text = read_file(path, raw);
    int found = 0;
    for (int i = 0; text != NULL && needles[i] != NULL && !found; i++) {
        found = strstr(text, needles[i]) != NULL;
    }
    free(text);
    return found;
}

static int any_path_exists(const char *const paths[]) {
    for (int i = 0; paths[i] != NULL; i++) {
        if (access(paths[i], F_OK) == 0) return 1;
    }
    return 0;
}

/* A tracer (ptrace: gdb, strace, a native debugger) is attached to this process. */
static int traced(int raw) {
    char *status = read_file("/proc/self/status", raw);
    int pid = 0;
    char *line = status == NULL ? NULL : strstr(status, "TracerPid:");
    if (line != NULL) pid = atoi(line + strlen("TracerPid:"));
    free(status);
    return pid != 0;
}

/* A Java debugger agent (JDWP) is loaded, attached or listening. */
static int debugger(int raw) {
    static const char *const agents[] = {"libjdwp", "libadbconnection", NULL};
    return traced(raw) || file_contains("/proc/self/maps", agents, raw);
}

static int frida(int raw) {
    static const char *const maps[] = {"frida", "gum-js-loop", "gadget", NULL};
    static const char *const paths[] = {"/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server", NULL};
    /* 27042 (0x69A2) is frida-server's default port; a listening socket shows in /proc/net/tcp. */
    static const char *const ports[] = {":69A2 00000000:0000 0A", NULL};
    return file_contains("/proc/self/maps", maps, raw) || any_path_exists(paths)
        || file_contains("/proc/net/tcp", ports, raw);
}

static int xposed(int raw) {
    static const char *const maps[] = {"XposedBridge", "libxposed", "edxp", "lspd", NULL};
    const char *classpath = getenv("CLASSPATH");
    return file_contains("/proc/self/maps", maps, raw)
        || (classpath != NULL && strstr(classpath, "XposedBridge") != NULL);
}

static int suspicious_libs(int raw) {
    static const char *const maps[] = {"libsubstrate", "libriru", "libzygisk", "libsandhook", "libwhale", NULL};
    return file_contains("/proc/self/maps", maps, raw);
}

static int magisk(int raw) {
    static const char *const paths[] = {"/sbin/.magisk", "/data/adb/magisk", "/system/bin/magisk", "/debug_ramdisk/magisk", NULL};
    static const char *const mounts[] = {"magisk", NULL};
    return any_path_exists(paths) || file_contains("/proc/self/mounts", mounts, raw);
}

static int integrity_ok(int raw) {
    return !(frida(raw) || xposed(raw) || suspicious_libs(raw) || magisk(raw));
}

static int score(int raw) {
    int s = 0;
    if (traced(raw)) s |= SCORE_ANTI_DEBUG;
    if (frida(raw)) s |= SCORE_FRIDA;
    if (xposed(raw)) s |= SCORE_XPOSED;
    if (suspicious_libs(raw)) s |= SCORE_SUSPICIOUS_LIBS;
    if (magisk(raw)) s |= SCORE_MAGISK;
    if (debugger(raw)) s |= SCORE_DEBUGGER;
    if (!integrity_ok(raw)) s |= SCORE_INTEGRITY;
    return s;
}

JNIEXPORT jint JNICALL Java_com_calmerex_app_SecurityPlugin_nativeComputeSecurityScore(JNIEnv *env, jobject self) {
    return score(0);
}

/* A second reading through raw read() calls; any flag, or a disagreement with the first (128), is non-zero. */
JNIEXPORT jint JNICALL Java_com_calmerex_app_SecurityPlugin_nativeCrossVerifyScore(JNIEnv *env, jobject self) {
    int second = score(1);
    return second | (second != score(0) ? 128 : 0);
}

JNIEXPORT jboolean JNICALL Java_com_calmerex_app_SecurityPlugin_nativeVerifyIntegrity(JNIEnv *env, jobject self) {
    return integrity_ok(0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calmerex_app_SecurityPlugin_nativeAntiDebug(JNIEnv *env, jobject self) {
    return traced(0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calmerex_app_SecurityPlugin_nativeDetectFrida(JNIEnv *env, jobject self) {
    return frida(0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calmerex_app_SecurityPlugin_nativeDetectDebugger(JNIEnv *env, jobject self) {
    return debugger(0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calmerex_app_SecurityPlugin_nativeDetectXposed(JNIEnv *env, jobject self) {
    return xposed(0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calmerex_app_SecurityPlugin_nativeDetectSuspiciousLibs(JNIEnv *env, jobject self) {
    return suspicious_libs(0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calmerex_app_SecurityPlugin_nativeDetectMagisk(JNIEnv *env, jobject self) {
    return magisk(0) ? JNI_TRUE : JNI_FALSE;
}

/*
 * The SHA-256 of the release signing certificate. This build does not hold it, so it answers
 * null and every signature comparison fails closed.
 */
JNIEXPORT jstring JNICALL Java_com_calmerex_app_SecurityPlugin_nativeGetExpectedSignature(JNIEnv *env, jobject self) {
    return NULL;
}

/* An Android emulator (goldfish/ranchu) shows its pipes and properties tool. */
JNIEXPORT jboolean JNICALL Java_com_calmerex_app_SecurityPlugin_nativeDetectVirtualEnv(JNIEnv *env, jobject self) {
    static const char *const paths[] = {"/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud",
                                        "/system/bin/qemu-props", "/system/lib/libc_malloc_debug_qemu.so", NULL};
    return any_path_exists(paths) ? JNI_TRUE : JNI_FALSE;
}

/* A proxy named in the environment, or a CA certificate a user added to the device's store. */
JNIEXPORT jboolean JNICALL Java_com_calmerex_app_SecurityPlugin_nativeDetectMitmProxy(JNIEnv *env, jobject self) {
    static const char *const vars[] = {"http_proxy", "https_proxy", "HTTP_PROXY", "HTTPS_PROXY", NULL};
    for (int i = 0; vars[i] != NULL; i++) {
        const char *value = getenv(vars[i]);
        if (value != NULL && value[0] != '\0') return JNI_TRUE;
    }
    return access("/data/misc/user/0/cacerts-added", F_OK) == 0 ? JNI_TRUE : JNI_FALSE;
}
