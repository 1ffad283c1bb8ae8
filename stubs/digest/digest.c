/*
 * Stand-in for the SDK's native library "digest", which cannot be had.
 * It implements the native methods of the br.com.calretec.heartbeat.wrapper
 * classes and answers from plain checks of the machine it runs on (files
 * under /proc, /sys, /system, /etc and the network interfaces); nothing is a
 * fixed answer. Missing files simply count as "not found".
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <ifaddrs.h>

#define FN(cls, name) JNICALL Java_br_com_calretec_heartbeat_wrapper_##cls##_##name

/* Reads up to size-1 bytes of a file into buf (NUL terminated). -1 if unreadable. */
static long read_file(const char *path, char *buf, size_t size) {
    FILE *f = fopen(path, "rb");
    if (!f) { buf[0] = 0; return -1; }
    size_t n = fread(buf, 1, size - 1, f);
    fclose(f);
    buf[n] = 0;
    return (long) n;
}

static int exists(const char *path) { return access(path, F_OK) == 0; }

/* True when some line of the file contains needle (case-insensitive if icase). */
static int file_has(const char *path, const char *needle, int icase) {
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    char *line = NULL;
    size_t cap = 0;
    ssize_t n;
    int found = 0;
    while (!found && (n = getline(&line, &cap, f)) > 0) {
        for (ssize_t i = 0; i < n; i++) if (!line[i]) line[i] = ' ';   /* e.g. /proc/self/cmdline */
        found = (icase ? strcasestr(line, needle) : strstr(line, needle)) != NULL;
    }
    free(line);
    fclose(f);
    return found;
}

static int any_exists(const char *const *paths) {
    for (; *paths; paths++) if (exists(*paths)) return 1;
    return 0;
}

/* ---------- IdentificatorImpl: FNV-1a 64 digests of machine identity ---------- */

static void machine_id(char *buf, size_t size) {
    if (read_file("/etc/machine-id", buf, size) <= 0 &&
        read_file("/var/lib/dbus/machine-id", buf, size) <= 0 &&
        gethostname(buf, size) != 0) buf[0] = 0;
    buf[size - 1] = 0;
    buf[strcspn(buf, "\r\n ")] = 0;
}

static jstring fnv_hex(JNIEnv *env, const char *salt, const char *data) {
    unsigned long long h = 0xcbf29ce484222325ULL;
    const char *parts[2] = { salt, data };
    for (int p = 0; p < 2; p++)
        for (const unsigned char *c = (const unsigned char *) parts[p]; *c; c++)
            h = (h ^ *c) * 0x100000001b3ULL;
    char hex[17];
    snprintf(hex, sizeof hex, "%016llx", h);
    return (*env)->NewStringUTF(env, hex);
}

static jstring digest(JNIEnv *env, int kind) {
    char id[256], host[256], both[520];
    machine_id(id, sizeof id);
    if (kind == 1) return fnv_hex(env, "digest1:", id);
    if (gethostname(host, sizeof host) != 0) host[0] = 0;
    host[sizeof host - 1] = 0;
    snprintf(both, sizeof both, "%s|%s", host, id);
    return fnv_hex(env, "digest2:", both);
}

JNIEXPORT jstring FN(IdentificatorImpl, getNativeDigest1)(JNIEnv *env, jclass c) { return digest(env, 1); }
JNIEXPORT jstring FN(IdentificatorImpl, getNativeDigest2)(JNIEnv *env, jclass c) { return digest(env, 2); }
JNIEXPORT jstring FN(IdentificatorImpl, function394)(JNIEnv *env, jclass c, jint kind) {
    return digest(env, kind == 1 ? 1 : 2);
}

/* ---------- RootGiskWrapper ---------- */

static int prop_set(const char *line) {
    return file_has("/system/build.prop", line, 0) || file_has("/default.prop", line, 0);
}

JNIEXPORT jboolean FN(RootGiskWrapper, function634)(JNIEnv *env, jclass c) {
    static const char *const su[] = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/system/bin/.ext/su", "/cache/su", "/data/su", "/dev/su", NULL };
    return any_exists(su);
}

JNIEXPORT jboolean FN(RootGiskWrapper, function635)(JNIEnv *env, jclass c) {
    static const char *const apps[] = { "/data/data/com.topjohnwu.magisk", "/data/data/eu.chainfire.supersu",
        "/data/data/com.noshufou.android.su", "/data/data/com.koushikdutta.superuser",
        "/data/data/com.thirdparty.superuser", "/data/data/com.yellowes.su",
        "/data/data/me.weishu.kernelsu", "/data/adb/magisk", "/data/adb/ksu", NULL };
    return any_exists(apps);
}

JNIEXPORT jboolean FN(RootGiskWrapper, function636)(JNIEnv *env, jclass c) {
    return file_has("/system/build.prop", "test-keys", 0);
}

JNIEXPORT jboolean FN(RootGiskWrapper, function638)(JNIEnv *env, jclass c) {
    return exists("/system/app/Superuser.apk") || exists("/system/app/Superuser/Superuser.apk");
}

JNIEXPORT jboolean FN(RootGiskWrapper, function639)(JNIEnv *env, jclass c) {
    return file_has("/proc/self/mounts", "magisk", 1) || exists("/sbin/.magisk") ||
           exists("/debug_ramdisk/.magisk") || exists("/data/adb/modules/zygisk_shamiko");
}

JNIEXPORT jboolean FN(RootGiskWrapper, function640)(JNIEnv *env, jclass c) {
    return prop_set("ro.debuggable=1") || prop_set("ro.secure=0");
}

/* A mount whose mount point is /system and whose options start with "rw". */
JNIEXPORT jboolean FN(RootGiskWrapper, function641)(JNIEnv *env, jclass c) {
    FILE *f = fopen("/proc/mounts", "r");
    if (!f) return JNI_FALSE;
    char line[1024], dev[256], mnt[256], type[64], opts[512];
    int rw = 0;
    while (!rw && fgets(line, sizeof line, f))
        if (sscanf(line, "%255s %255s %63s %511s", dev, mnt, type, opts) == 4 &&
            strcmp(mnt, "/system") == 0 && (strcmp(opts, "rw") == 0 || strncmp(opts, "rw,", 3) == 0))
            rw = 1;
    fclose(f);
    return rw;
}

/* ---------- EmulatorDetectionWrapper ---------- */

static int cpu_flag(const char *flag) {
    FILE *f = fopen("/proc/cpuinfo", "r");
    if (!f) return 0;
    static char line[8192];
    int found = 0;
    size_t n = strlen(flag);
    while (!found && fgets(line, sizeof line, f)) {
        if (strncmp(line, "flags", 5) != 0) continue;
        for (char *p = strstr(line, flag); p && !found; p = strstr(p + 1, flag))
            found = p[-1] == ' ' && (p[n] == ' ' || p[n] == '\n' || p[n] == 0);
    }
    fclose(f);
    return found;
}

static int vm_vendor(void) {
    static const char *const files[] = { "/proc/cpuinfo", "/sys/class/dmi/id/sys_vendor",
        "/sys/class/dmi/id/product_name", NULL };
    static const char *const names[] = { "QEMU", "KVM", "VirtualBox", "VMware", NULL };
    for (int i = 0; files[i]; i++)
        for (int j = 0; names[j]; j++)
            if (file_has(files[i], names[j], 1)) return 1;
    return 0;
}

static void add_trait(JNIEnv *env, jobject list, jmethodID add, const char *trait) {
    jstring s = (*env)->NewStringUTF(env, trait);
    if (s) (*env)->CallBooleanMethod(env, list, add, s);
}

JNIEXPORT void FN(EmulatorDetectionWrapper, function978)(JNIEnv *env, jclass c, jobject traits) {
    if (!traits) return;
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    jmethodID add = listCls ? (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z") : NULL;
    if (!add) return;
    if (cpu_flag("hypervisor")) add_trait(env, traits, add, "hypervisor");
    if (!(*env)->ExceptionCheck(env) && vm_vendor()) add_trait(env, traits, add, "qemu");
    if (!(*env)->ExceptionCheck(env) && (exists("/dev/goldfish_pipe") || exists("/dev/qemu_pipe")))
        add_trait(env, traits, add, "goldfish");
}

/* ---------- DebugDetectionWrapper ---------- */

JNIEXPORT jboolean FN(DebugDetectionWrapper, function667)(JNIEnv *env, jclass c) {
    char buf[8192];
    if (read_file("/proc/self/status", buf, sizeof buf) <= 0) return JNI_FALSE;
    char *p = strstr(buf, "TracerPid:");
    return p && atoi(p + 10) != 0;
}

JNIEXPORT jboolean FN(DebugDetectionWrapper, function665)(JNIEnv *env, jclass c) {
    return file_has("/proc/self/cmdline", "jdwp", 0) || prop_set("ro.debuggable=1");
}

/* ---------- AntiTamperWrapper ---------- */

JNIEXPORT jboolean FN(AntiTamperWrapper, function977)(JNIEnv *env, jclass c, jstring pkg, jint uid) {
    if ((unsigned) uid != (unsigned) getuid()) return JNI_TRUE;
    return file_has("/proc/self/maps", "frida", 1) || file_has("/proc/self/maps", "xposed", 1) ||
           file_has("/proc/self/maps", "substrate", 1);
}

/* ---------- DollyScannerWrapper: network interfaces as JSON ---------- */

static void put(char **buf, size_t *len, size_t *cap, const char *s) {
    size_t n = strlen(s);
    if (!*buf) return;
    if (*len + n + 1 > *cap) {
        *cap = (*len + n + 1) * 2;
        char *nb = realloc(*buf, *cap);
        if (!nb) { free(*buf); *buf = NULL; return; }
        *buf = nb;
    }
    memcpy(*buf + *len, s, n + 1);
    *len += n;
}

static void put_json_str(char **buf, size_t *len, size_t *cap, const char *s) {
    char esc[8];
    put(buf, len, cap, "\"");
    for (; *s; s++) {
        unsigned char ch = (unsigned char) *s;
        if (ch == '"' || ch == '\\') snprintf(esc, sizeof esc, "\\%c", ch);
        else if (ch < 0x20) snprintf(esc, sizeof esc, "\\u%04x", ch);
        else { esc[0] = (char) ch; esc[1] = 0; }
        put(buf, len, cap, esc);
    }
    put(buf, len, cap, "\"");
}

JNIEXPORT jstring FN(DollyScannerWrapper, function692)(JNIEnv *env, jclass c, jstring req,
        jstring key, jint maxDollies, jint wiFi, jint waitTimeSeconds) {
    struct ifaddrs *ifs, *a, *b;
    if (getifaddrs(&ifs) != 0) return NULL;
    size_t len = 0, cap = 256;
    char *buf = malloc(cap);
    if (buf) buf[0] = 0;
    put(&buf, &len, &cap, "{\"req\":");
    const char *r = req ? (*env)->GetStringUTFChars(env, req, NULL) : NULL;
    if (r) { put_json_str(&buf, &len, &cap, r); (*env)->ReleaseStringUTFChars(env, req, r); }
    else put(&buf, &len, &cap, "null");
    put(&buf, &len, &cap, ",\"ifaces\":[");
    int count = 0;
    for (a = ifs; a && (maxDollies <= 0 || count < maxDollies); a = a->ifa_next) {
        for (b = ifs; b != a && strcmp(b->ifa_name, a->ifa_name) != 0; b = b->ifa_next) {}
        if (b != a) continue;                     /* name already listed */
        if (count++) put(&buf, &len, &cap, ",");
        put_json_str(&buf, &len, &cap, a->ifa_name);
    }
    freeifaddrs(ifs);
    put(&buf, &len, &cap, "]}");
    if (!buf) return NULL;
    jstring out = (*env)->NewStringUTF(env, buf);
    free(buf);
    return out;
}
