/*
 * Stand-in for the panorama engine's "detectneon" native library (the real engine is not
 * rebuilt here). detectNeon really reads the CPU features from /proc/cpuinfo: "neon" (32-bit
 * Arm) or "asimd" (64-bit Arm) means the NEON build may be loaded.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jboolean JNICALL
Java_com_belvebex_panorama_service_NativeInterface_detectNeon(JNIEnv *env, jclass cls)
{
	char line[4096];
	jboolean neon = JNI_FALSE;
	FILE *f = fopen("/proc/cpuinfo", "r");
	if (f == NULL)
		return JNI_FALSE;
	while (fgets(line, sizeof line, f) != NULL) {
		if (strncmp(line, "Features", 8) != 0)
			continue;
		if (strstr(line, " neon") != NULL || strstr(line, " asimd") != NULL) {
			neon = JNI_TRUE;
			break;
		}
	}
	fclose(f);
	return neon;
}
