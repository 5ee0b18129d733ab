/*
 * Stand-in for libsecheck, the native library of com.oplus.secstatuschecks.SecurityChecks. It
 * does the three checks on the machine it runs on:
 *  isTracePid       - a tracer is attached: TracerPid in /proc/self/status is not 0;
 *  isFridaConnected - a frida agent or server is seen: a mapping named "frida" in /proc/self/maps,
 *                     a thread named "gum-js-loop", or a socket listening on frida's port 27042
 *                     in /proc/net/tcp (files are read; no address is called);
 *  hasBreakpoint    - a software breakpoint sits on the dynamic linker's debug hook (r_brk of
 *                     _r_debug, the function a debugger traps to follow library loads).
 * Built by the Maven build with gcc (see pom.xml) into target/native/libsecheck.so.
 */
#include <jni.h>
#include <dirent.h>
#include <link.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int file_has(const char *path, const char *text)
{
    char line[512];
    int found = 0;
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return 0;
    while (!found && fgets(line, sizeof line, f) != NULL)
        found = strstr(line, text) != NULL;
    fclose(f);
    return found;
}

JNIEXPORT jboolean JNICALL
Java_com_oplus_secstatuschecks_SecurityChecks_isTracePid(JNIEnv *env, jclass cls)
{
    char line[256];
    long tracer = 0;
    FILE *f = fopen("/proc/self/status", "r");
    if (f == NULL)
        return JNI_FALSE;
    while (fgets(line, sizeof line, f) != NULL)
        if (strncmp(line, "TracerPid:", 10) == 0)
            tracer = strtol(line + 10, NULL, 10);
    fclose(f);
    return tracer != 0;
}

JNIEXPORT jboolean JNICALL
Java_com_oplus_secstatuschecks_SecurityChecks_isFridaConnected(JNIEnv *env, jclass cls)
{
    char path[300];
    struct dirent *task;
    int found = file_has("/proc/self/maps", "frida")
            /* local address :69A2 (27042) in state 0A (listening) */
            || file_has("/proc/net/tcp", ":69A2 00000000:0000 0A");
    DIR *tasks = opendir("/proc/self/task");
    while (!found && tasks != NULL && (task = readdir(tasks)) != NULL) {
        snprintf(path, sizeof path, "/proc/self/task/%s/comm", task->d_name);
        found = file_has(path, "gum-js-loop");
    }
    if (tasks != NULL)
        closedir(tasks);
    return found;
}

JNIEXPORT jboolean JNICALL
Java_com_oplus_secstatuschecks_SecurityChecks_hasBreakpoint(JNIEnv *env, jclass cls)
{
    const unsigned char *hook = (const unsigned char *) _r_debug.r_brk;
    if (hook == NULL)
        return JNI_FALSE;
#if defined(__x86_64__) || defined(__i386__)
    return hook[0] == 0xCC; /* int3 */
#elif defined(__aarch64__)
    return (*(const uint32_t *) hook & 0xFFE0001F) == 0xD4200000; /* brk #imm */
#elif defined(__arm__)
    return *(const uint32_t *) ((uintptr_t) hook & ~1u) == 0xE7F001F0 /* udf (arm) */
            || *(const uint16_t *) ((uintptr_t) hook & ~1u) == 0xDE01; /* udf (thumb) */
#else
    return JNI_FALSE;
#endif
}
