/*
 * Native part of com.solrodex.sgp.SgpUtility.
 *
 * - nativeGetUserAgent: "SgpApp/<versionName> (<package>; Android <release>; <model>)".
 * - nativeReadFile / nativeWriteFile / nativeDeleteFile: one UTF-8 text data file per server,
 *   "<name>_<svno>.dat" ("sgpdata" when file is null), kept in the app's files folder or in
 *   "<external storage>/.sgp/". Writes go to a temp file that is then renamed over the old one.
 * - nativeCheckNT: non-zero when a well-known "su" binary or Superuser.apk is present.
 *
 * Text crosses the JNI boundary as real UTF-8 through String.getBytes(UTF_8) and
 * new String(byte[], UTF_8), never as modified UTF-8. Every pending Java exception is cleared.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#define DEFAULT_DATA_NAME "sgpdata"
#define EXTERNAL_SUBDIR "/.sgp/"
#define APP_NAME "SgpApp"

/* ------------------------------------------------------------------------- JNI helpers */

/* Clears a pending Java exception; returns 1 if there was one. */
static int clear_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

static void delete_local(JNIEnv *env, jobject obj)
{
	if (obj != NULL) {
		(*env)->DeleteLocalRef(env, obj);
	}
}

/* Returns a local ref to StandardCharsets.UTF_8, or NULL. */
static jobject utf8_charset(JNIEnv *env)
{
	jclass cls = (*env)->FindClass(env, "java/nio/charset/StandardCharsets");
	jfieldID fid;
	jobject cs = NULL;

	if (cls == NULL || clear_exception(env)) {
		clear_exception(env);
		return NULL;
	}
	fid = (*env)->GetStaticFieldID(env, cls, "UTF_8", "Ljava/nio/charset/Charset;");
	if (fid != NULL && !clear_exception(env)) {
		cs = (*env)->GetStaticObjectField(env, cls, fid);
		if (clear_exception(env)) {
			cs = NULL;
		}
	}
	clear_exception(env);
	delete_local(env, cls);
	return cs;
}

/*
 * Converts a Java string to a malloc'ed, NUL-terminated UTF-8 buffer (via getBytes(UTF_8)).
 * *out_len (if given) gets the byte count, which may include embedded NULs.
 * Returns NULL when s is null or on failure.
 */
static char *jstring_to_utf8(JNIEnv *env, jstring s, size_t *out_len)
{
	jclass str_cls = NULL;
	jobject cs = NULL;
	jmethodID mid;
	jbyteArray bytes = NULL;
	char *buf = NULL;
	jsize len;

	if (s == NULL) {
		return NULL;
	}
	cs = utf8_charset(env);
	if (cs == NULL) {
		goto done;
	}
	str_cls = (*env)->GetObjectClass(env, s);
	mid = (*env)->GetMethodID(env, str_cls, "getBytes", "(Ljava/nio/charset/Charset;)[B");
	if (mid == NULL || clear_exception(env)) {
		goto done;
	}
	bytes = (jbyteArray)(*env)->CallObjectMethod(env, s, mid, cs);
	if (clear_exception(env) || bytes == NULL) {
		goto done;
	}
	len = (*env)->GetArrayLength(env, bytes);
	buf = (char *)malloc((size_t)len + 1);
	if (buf == NULL) {
		goto done;
	}
	if (len > 0) {
		(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)buf);
		if (clear_exception(env)) {
			free(buf);
			buf = NULL;
			goto done;
		}
	}
	buf[len] = '\0';
	if (out_len != NULL) {
		*out_len = (size_t)len;
	}
done:
	clear_exception(env);
	delete_local(env, bytes);
	delete_local(env, str_cls);
	delete_local(env, cs);
	return buf;
}

/* Builds a Java string from UTF-8 bytes with new String(byte[], UTF_8). NULL on failure. */
static jstring utf8_to_jstring(JNIEnv *env, const char *data, size_t len)
{
	jclass str_cls = NULL;
	jobject cs = NULL;
	jbyteArray bytes = NULL;
	jmethodID ctor;
	jstring result = NULL;

	if (data == NULL || len > 0x7fffffffUL) {
		return NULL;
	}
	cs = utf8_charset(env);
	if (cs == NULL) {
		goto done;
	}
	str_cls = (*env)->FindClass(env, "java/lang/String");
	if (str_cls == NULL || clear_exception(env)) {
		goto done;
	}
	ctor = (*env)->GetMethodID(env, str_cls, "<init>", "([BLjava/nio/charset/Charset;)V");
	if (ctor == NULL || clear_exception(env)) {
		goto done;
	}
	bytes = (*env)->NewByteArray(env, (jsize)len);
	if (bytes == NULL || clear_exception(env)) {
		goto done;
	}
	if (len > 0) {
		(*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)data);
		if (clear_exception(env)) {
			goto done;
		}
	}
	result = (jstring)(*env)->NewObject(env, str_cls, ctor, bytes, cs);
	if (clear_exception(env)) {
		result = NULL;
	}
done:
	clear_exception(env);
	delete_local(env, bytes);
	delete_local(env, str_cls);
	delete_local(env, cs);
	return result;
}

/* Calls a no-argument method of obj returning an object; NULL (exception cleared) on failure. */
static jobject call_object_method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls;
	jmethodID mid;
	jobject result = NULL;

	if (obj == NULL) {
		return NULL;
	}
	cls = (*env)->GetObjectClass(env, obj);
	mid = (*env)->GetMethodID(env, cls, name, sig);
	if (mid != NULL && !clear_exception(env)) {
		result = (*env)->CallObjectMethod(env, obj, mid);
		if (clear_exception(env)) {
			result = NULL;
		}
	}
	clear_exception(env);
	delete_local(env, cls);
	return result;
}

/* Reads a static String field as malloc'ed UTF-8; NULL if missing, null or on failure. */
static char *static_string_field(JNIEnv *env, const char *class_name, const char *field)
{
	jclass cls = (*env)->FindClass(env, class_name);
	jfieldID fid;
	jstring value = NULL;
	char *result = NULL;

	if (cls == NULL || clear_exception(env)) {
		clear_exception(env);
		return NULL;
	}
	fid = (*env)->GetStaticFieldID(env, cls, field, "Ljava/lang/String;");
	if (fid != NULL && !clear_exception(env)) {
		value = (jstring)(*env)->GetStaticObjectField(env, cls, fid);
		if (!clear_exception(env) && value != NULL) {
			result = jstring_to_utf8(env, value, NULL);
		}
	}
	clear_exception(env);
	delete_local(env, value);
	delete_local(env, cls);
	return result;
}

/* Returns file.getAbsolutePath() as malloc'ed UTF-8, or NULL. */
static char *file_absolute_path(JNIEnv *env, jobject file)
{
	jstring path;
	char *result;

	if (file == NULL) {
		return NULL;
	}
	path = (jstring)call_object_method(env, file, "getAbsolutePath", "()Ljava/lang/String;");
	result = jstring_to_utf8(env, path, NULL);
	delete_local(env, path);
	return result;
}

/* -------------------------------------------------------------------------- path helpers */

static char *concat3(const char *a, const char *b, const char *c)
{
	size_t la = strlen(a), lb = strlen(b), lc = strlen(c);
	char *r = (char *)malloc(la + lb + lc + 1);

	if (r == NULL) {
		return NULL;
	}
	memcpy(r, a, la);
	memcpy(r + la, b, lb);
	memcpy(r + la + lb, c, lc);
	r[la + lb + lc] = '\0';
	return r;
}

/*
 * Returns the storage folder, ending in "/", as malloc'ed UTF-8:
 * external: Environment.getExternalStorageDirectory() + "/.sgp/"; else context.getFilesDir() + "/".
 */
static char *data_dir(JNIEnv *env, jobject context, jboolean external)
{
	jobject dir = NULL;
	char *base;
	char *result;

	if (external) {
		jclass env_cls = (*env)->FindClass(env, "android/os/Environment");
		jmethodID mid;

		if (env_cls == NULL || clear_exception(env)) {
			clear_exception(env);
			return NULL;
		}
		mid = (*env)->GetStaticMethodID(env, env_cls, "getExternalStorageDirectory",
		                                "()Ljava/io/File;");
		if (mid != NULL && !clear_exception(env)) {
			dir = (*env)->CallStaticObjectMethod(env, env_cls, mid);
			if (clear_exception(env)) {
				dir = NULL;
			}
		}
		clear_exception(env);
		delete_local(env, env_cls);
	} else {
		dir = call_object_method(env, context, "getFilesDir", "()Ljava/io/File;");
	}

	base = file_absolute_path(env, dir);
	delete_local(env, dir);
	if (base == NULL || base[0] == '\0') {
		free(base);
		return NULL;
	}
	result = concat3(base, external ? EXTERNAL_SUBDIR : "/", "");
	free(base);
	return result;
}

/*
 * Returns the file name to use (malloc'ed): "sgpdata" for null, else the last path part of
 * file. NULL if that part is empty, ".", "..", or contains a NUL byte.
 */
static char *data_name(JNIEnv *env, jstring file)
{
	size_t len = 0;
	char *raw;
	char *start;
	char *result;

	if (file == NULL) {
		return concat3(DEFAULT_DATA_NAME, "", "");
	}
	raw = jstring_to_utf8(env, file, &len);
	if (raw == NULL) {
		return NULL;
	}
	if (strlen(raw) != len) { /* embedded NUL */
		free(raw);
		return NULL;
	}
	while (len > 0 && raw[len - 1] == '/') {
		raw[--len] = '\0';
	}
	start = strrchr(raw, '/');
	start = (start != NULL) ? start + 1 : raw;
	if (start[0] == '\0' || strcmp(start, ".") == 0 || strcmp(start, "..") == 0) {
		free(raw);
		return NULL;
	}
	result = concat3(start, "", "");
	free(raw);
	return result;
}

/*
 * Builds the full data file path "<dir><name>_<svno>.dat". When dir_out is given it receives
 * the folder (malloc'ed); the caller frees both.
 */
static char *data_path(JNIEnv *env, jobject context, jstring file, jboolean external, jint svno,
                       char **dir_out)
{
	char *dir = NULL;
	char *name = NULL;
	char *path = NULL;
	char suffix[32];

	if (dir_out != NULL) {
		*dir_out = NULL;
	}
	if (!external && context == NULL) {
		return NULL;
	}
	name = data_name(env, file);
	if (name == NULL) {
		return NULL;
	}
	dir = data_dir(env, context, external);
	if (dir == NULL) {
		free(name);
		return NULL;
	}
	snprintf(suffix, sizeof(suffix), "_%d.dat", (int)svno);
	path = concat3(dir, name, suffix);
	free(name);
	if (path != NULL && dir_out != NULL) {
		*dir_out = dir;
	} else {
		free(dir);
	}
	return path;
}

/* mkdir -p for dir (a path that may end in '/'). Returns 0 on success. */
static int make_dirs(const char *dir, mode_t mode)
{
	char *buf = concat3(dir, "", "");
	char *p;
	struct stat st;
	int rc = 0;

	if (buf == NULL) {
		return -1;
	}
	for (p = buf + 1;; p++) {
		if (*p == '/' || *p == '\0') {
			char saved = *p;

			*p = '\0';
			if (buf[0] != '\0' && mkdir(buf, mode) != 0) {
				if (errno != EEXIST || stat(buf, &st) != 0 || !S_ISDIR(st.st_mode)) {
					rc = -1;
					break;
				}
			}
			*p = saved;
			if (saved == '\0') {
				break;
			}
		}
	}
	free(buf);
	return rc;
}

static int write_all(int fd, const char *data, size_t len)
{
	while (len > 0) {
		ssize_t n = write(fd, data, len);

		if (n < 0) {
			if (errno == EINTR) {
				continue;
			}
			return -1;
		}
		data += n;
		len -= (size_t)n;
	}
	return 0;
}

/* Reads a whole regular file into a malloc'ed buffer. Returns NULL if missing or unreadable. */
static char *read_whole_file(const char *path, size_t *out_len)
{
	struct stat st;
	size_t cap, len = 0;
	char *buf;
	int fd;

	do {
		fd = open(path, O_RDONLY | O_CLOEXEC);
	} while (fd < 0 && errno == EINTR);
	if (fd < 0) {
		return NULL;
	}
	if (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode)) {
		close(fd);
		return NULL;
	}
	cap = (st.st_size > 0) ? (size_t)st.st_size + 1 : 4096;
	buf = (char *)malloc(cap);
	if (buf == NULL) {
		close(fd);
		return NULL;
	}
	for (;;) {
		ssize_t n;

		if (len == cap) {
			char *bigger;

			if (cap > ((size_t)0x7fffffff) / 2) {
				goto fail;
			}
			bigger = (char *)realloc(buf, cap * 2);
			if (bigger == NULL) {
				goto fail;
			}
			buf = bigger;
			cap *= 2;
		}
		n = read(fd, buf + len, cap - len);
		if (n < 0) {
			if (errno == EINTR) {
				continue;
			}
			goto fail;
		}
		if (n == 0) {
			break;
		}
		len += (size_t)n;
	}
	close(fd);
	*out_len = len;
	return buf;
fail:
	close(fd);
	free(buf);
	return NULL;
}

/* Writes data to path atomically: temp file in the same folder, fsync, rename. 0 or -1. */
static int write_file_atomic(const char *dir, const char *path, const char *data, size_t len)
{
	char *tmp = concat3(path, ".tmp", "XXXXXX");
	int fd;
	int dfd;

	if (tmp == NULL) {
		return -1;
	}
	fd = mkstemp(tmp); /* created with mode 0600 */
	if (fd < 0) {
		free(tmp);
		return -1;
	}
	if (write_all(fd, data, len) != 0 || fsync(fd) != 0) {
		close(fd);
		unlink(tmp);
		free(tmp);
		return -1;
	}
	if (close(fd) != 0 || rename(tmp, path) != 0) {
		unlink(tmp);
		free(tmp);
		return -1;
	}
	free(tmp);

	/* Best effort: make the rename itself durable. */
	dfd = open(dir, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
	if (dfd >= 0) {
		fsync(dfd);
		close(dfd);
	}
	return 0;
}

/* ---------------------------------------------------------------------- native methods */

JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass clazz, jobject context)
{
	jstring pkg = NULL;
	jobject pm = NULL;
	jobject info = NULL;
	char *pkg_utf = NULL;
	char *version = NULL;
	char *model;
	char *release;
	char *ua;
	size_t ua_len;
	jstring result;

	(void)clazz;

	if (context != NULL) {
		pkg = (jstring)call_object_method(env, context, "getPackageName", "()Ljava/lang/String;");
		pkg_utf = jstring_to_utf8(env, pkg, NULL);
		pm = call_object_method(env, context, "getPackageManager",
		                        "()Landroid/content/pm/PackageManager;");
	}
	if (pm != NULL && pkg != NULL) {
		jclass pm_cls = (*env)->GetObjectClass(env, pm);
		jmethodID mid = (*env)->GetMethodID(env, pm_cls, "getPackageInfo",
		                                    "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");

		if (mid != NULL && !clear_exception(env)) {
			info = (*env)->CallObjectMethod(env, pm, mid, pkg, (jint)0);
			if (clear_exception(env)) { /* e.g. NameNotFoundException */
				info = NULL;
			}
		}
		clear_exception(env);
		delete_local(env, pm_cls);
	}
	if (info != NULL) {
		jclass info_cls = (*env)->GetObjectClass(env, info);
		jfieldID fid = (*env)->GetFieldID(env, info_cls, "versionName", "Ljava/lang/String;");

		if (fid != NULL && !clear_exception(env)) {
			jstring vn = (jstring)(*env)->GetObjectField(env, info, fid);

			if (!clear_exception(env) && vn != NULL) {
				version = jstring_to_utf8(env, vn, NULL);
			}
			delete_local(env, vn);
		}
		clear_exception(env);
		delete_local(env, info_cls);
	}
	delete_local(env, info);
	delete_local(env, pm);
	delete_local(env, pkg);

	model = static_string_field(env, "android/os/Build", "MODEL");
	release = static_string_field(env, "android/os/Build$VERSION", "RELEASE");

	{
		const char *v = (version != NULL && version[0] != '\0') ? version : "0";
		const char *p = (pkg_utf != NULL) ? pkg_utf : "";
		const char *r = (release != NULL) ? release : "";
		const char *m = (model != NULL) ? model : "";
		const char *fmt = APP_NAME "/%s (%s; Android %s; %s)";
		int n = snprintf(NULL, 0, fmt, v, p, r, m);

		ua = NULL;
		ua_len = 0;
		if (n >= 0) {
			ua_len = (size_t)n;
			ua = (char *)malloc(ua_len + 1);
			if (ua != NULL) {
				snprintf(ua, ua_len + 1, fmt, v, p, r, m);
			}
		}
	}
	free(pkg_utf);
	free(version);
	free(model);
	free(release);

	if (ua == NULL) {
		return NULL;
	}
	result = utf8_to_jstring(env, ua, ua_len);
	free(ua);
	return result;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass clazz, jobject context,
                                                 jstring file, jboolean isExternalStorage,
                                                 jint svno, jstring data)
{
	char *dir = NULL;
	char *path;
	char *bytes;
	size_t len = 0;
	int rc = -1;

	(void)clazz;

	if (data == NULL) {
		return -1;
	}
	path = data_path(env, context, file, isExternalStorage, svno, &dir);
	if (path == NULL) {
		return -1;
	}
	bytes = jstring_to_utf8(env, data, &len);
	if (bytes != NULL && make_dirs(dir, isExternalStorage ? 0777 : 0700) == 0) {
		rc = write_file_atomic(dir, path, bytes, len);
	}
	free(bytes);
	free(path);
	free(dir);
	return rc;
}

JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass clazz, jobject context,
                                                jstring file, jboolean isExternalStorage,
                                                jint svno)
{
	char *path;
	char *bytes;
	size_t len = 0;
	jstring result;

	(void)clazz;

	path = data_path(env, context, file, isExternalStorage, svno, NULL);
	if (path == NULL) {
		return NULL;
	}
	bytes = read_whole_file(path, &len);
	free(path);
	if (bytes == NULL) {
		return NULL;
	}
	result = utf8_to_jstring(env, bytes, len);
	free(bytes);
	return result;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass clazz, jobject context,
                                                  jstring file, jboolean isExternalStorage,
                                                  jint svno)
{
	char *path;
	int rc;

	(void)clazz;

	path = data_path(env, context, file, isExternalStorage, svno, NULL);
	if (path == NULL) {
		return -1;
	}
	rc = (unlink(path) == 0) ? 0 : -1;
	free(path);
	return rc;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeCheckNT(JNIEnv *env, jclass clazz, jobject context)
{
	static const char *const paths[] = {
		"/system/bin/su",
		"/system/xbin/su",
		"/system/app/Superuser.apk",
		"/su/bin/su",
	};
	size_t i;
	struct stat st;

	(void)env;
	(void)clazz;
	(void)context;

	for (i = 0; i < sizeof(paths) / sizeof(paths[0]); i++) {
		if (stat(paths[i], &st) == 0) {
			return 1;
		}
	}
	return 0;
}
