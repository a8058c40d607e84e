/*
 * Native part of com.solrodex.sgp.SgpUtility.
 *
 * - nativeGetUserAgent: "SgpApp/<versionName> (<package>; Android <release>; <model>)".
 * - nativeReadFile / nativeWriteFile / nativeDeleteFile: one text data file per server,
 *   "<name>_<svno>.dat" ("sgpdata" when file is null), kept in the app's files folder or in
 *   "<external storage>/.sgp/".
 * - nativeCheckNT: non-zero when a well-known "su" binary or Superuser.apk is present.
 */
#include <jni.h>

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Calls a no-argument method of obj that returns an object. */
static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, name, sig));
}

/* Copies a Java string into buf ("" for null). */
static void copy_string(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;

	buf[0] = '\0';
	if (s == NULL) {
		return;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void build_field(JNIEnv *env, const char *class_name, const char *field, char *buf, size_t size)
{
	jclass cls = (*env)->FindClass(env, class_name);
	jfieldID fid = (*env)->GetStaticFieldID(env, cls, field, "Ljava/lang/String;");
	copy_string(env, (jstring)(*env)->GetStaticObjectField(env, cls, fid), buf, size);
}

/* Writes the data folder (ending in '/') to dir and the data file's full path to path. */
static void data_path(JNIEnv *env, jobject context, jstring file, jboolean external, jint svno,
                      char *dir, char *path)
{
	char base[512];
	char name[256];
	const char *last;
	jobject folder;

	if (external) {
		jclass cls = (*env)->FindClass(env, "android/os/Environment");
		folder = (*env)->CallStaticObjectMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, "getExternalStorageDirectory", "()Ljava/io/File;"));
	} else {
		folder = call(env, context, "getFilesDir", "()Ljava/io/File;");
	}
	copy_string(env, (jstring)call(env, folder, "getAbsolutePath", "()Ljava/lang/String;"), base, sizeof(base));
	snprintf(dir, 512, "%s%s", base, external ? "/.sgp/" : "/");

	copy_string(env, file, name, sizeof(name));
	last = strrchr(name, '/');
	snprintf(path, 1024, "%s%s_%d.dat", dir, file == NULL ? "sgpdata" : (last ? last + 1 : name), (int)svno);
}

JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass clazz, jobject context)
{
	char package[256], version[64], release[64], model[128], ua[600];
	jstring pkg = (jstring)call(env, context, "getPackageName", "()Ljava/lang/String;");
	jobject pm = call(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
	jmethodID getInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pm), "getPackageInfo",
		"(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
	jobject info = (*env)->CallObjectMethod(env, pm, getInfo, pkg, (jint)0);

	copy_string(env, pkg, package, sizeof(package));
	version[0] = '\0';
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env); /* NameNotFoundException */
	} else if (info != NULL) {
		jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "versionName", "Ljava/lang/String;");
		copy_string(env, (jstring)(*env)->GetObjectField(env, info, fid), version, sizeof(version));
	}
	build_field(env, "android/os/Build", "MODEL", model, sizeof(model));
	build_field(env, "android/os/Build$VERSION", "RELEASE", release, sizeof(release));

	snprintf(ua, sizeof(ua), "SgpApp/%s (%s; Android %s; %s)",
		version[0] != '\0' ? version : "0", package, release, model);
	return (*env)->NewStringUTF(env, ua);
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass clazz, jobject context,
                                                 jstring file, jboolean isExternalStorage,
                                                 jint svno, jstring data)
{
	char dir[512], path[1024];
	const char *chars;
	FILE *fp;
	int rc;

	if (data == NULL) {
		return -1;
	}
	data_path(env, context, file, isExternalStorage, svno, dir, path);
	mkdir(dir, 0700);
	fp = fopen(path, "wb");
	if (fp == NULL) {
		return -1;
	}
	chars = (*env)->GetStringUTFChars(env, data, NULL);
	rc = fwrite(chars, 1, strlen(chars), fp) == strlen(chars) ? 0 : -1;
	(*env)->ReleaseStringUTFChars(env, data, chars);
	if (fclose(fp) != 0) {
		rc = -1;
	}
	return rc;
}

JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass clazz, jobject context,
                                                jstring file, jboolean isExternalStorage,
                                                jint svno)
{
	char dir[512], path[1024];
	char *buf;
	long len;
	FILE *fp;
	jstring result;

	data_path(env, context, file, isExternalStorage, svno, dir, path);
	fp = fopen(path, "rb");
	if (fp == NULL) {
		return NULL;
	}
	fseek(fp, 0, SEEK_END);
	len = ftell(fp);
	rewind(fp);
	buf = (char *)malloc(len + 1);
	buf[fread(buf, 1, len, fp)] = '\0';
	fclose(fp);
	result = (*env)->NewStringUTF(env, buf);
	free(buf);
	return result;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass clazz, jobject context,
                                                  jstring file, jboolean isExternalStorage,
                                                  jint svno)
{
	char dir[512], path[1024];

	data_path(env, context, file, isExternalStorage, svno, dir, path);
	return unlink(path) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeCheckNT(JNIEnv *env, jclass clazz, jobject context)
{
	static const char *const paths[] = {
		"/system/bin/su", "/system/xbin/su", "/system/app/Superuser.apk", "/su/bin/su",
	};
	struct stat st;
	size_t i;

	for (i = 0; i < sizeof(paths) / sizeof(paths[0]); i++) {
		if (stat(paths[i], &st) == 0) {
			return 1;
		}
	}
	return 0;
}
