/*
 * Stands in for the scanner driver: a TWAIN scanner driver for Windows, a device, that Scanner
 * downloads, loads and calls through ep.clients.ScannerInterface. Plain stand-in: the pages are the
 * .jpg/.JPG files of the folder named by the environment variable SCANNER_PAGES (no such folder: no
 * scanner); a scan copies them in name order to the numbered temporary files in java.io.tmpdir
 * that ScanTask names, the dialogs finish at once.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static char exportType[16];
static int exportCompression, interfaceVisible, numOfPages;

static const char *pagesFolder(void)
{
	struct stat st;
	const char *dir = getenv("SCANNER_PAGES");
	return dir != NULL && stat(dir, &st) == 0 && S_ISDIR(st.st_mode) ? dir : NULL;
}

static int isJpg(const struct dirent *e)
{
	size_t n = strlen(e->d_name);
	return n > 4 && (strcmp(e->d_name + n - 4, ".jpg") == 0 || strcmp(e->d_name + n - 4, ".JPG") == 0);
}

static void copyFile(const char *from, const char *to)
{
	char buf[8192];
	size_t n;
	FILE *in = fopen(from, "rb");
	FILE *out = fopen(to, "wb");
	while (in != NULL && out != NULL && (n = fread(buf, 1, sizeof buf, in)) > 0)
		fwrite(buf, 1, n, out);
	if (in != NULL)
		fclose(in);
	if (out != NULL)
		fclose(out);
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_globalInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_globalRelease(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_isDriverValid(JNIEnv *env, jclass cls)
{
	return pagesFolder() != NULL;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_setExportFileType(JNIEnv *env, jclass cls, jstring type, jint compression)
{
	const char *s = (*env)->GetStringUTFChars(env, type, NULL);
	snprintf(exportType, sizeof exportType, "%s", s);
	(*env)->ReleaseStringUTFChars(env, type, s);
	exportCompression = compression;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_showInterface(JNIEnv *env, jclass cls)
{
	interfaceVisible = 1;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_hideInterface(JNIEnv *env, jclass cls)
{
	interfaceVisible = 0;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_scanStart(JNIEnv *env, jclass cls)
{
	char tmp[4096], from[8192], to[8192];
	struct dirent **names;
	const char *dir = pagesFolder();
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, sys, getProperty, (*env)->NewStringUTF(env, "java.io.tmpdir"));
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	size_t len = strlen(s);
	int i, n;

	snprintf(tmp, sizeof tmp, "%s%s", s, len > 0 && s[len - 1] == '/' ? "" : "/");
	(*env)->ReleaseStringUTFChars(env, value, s);
	numOfPages = 0;
	n = dir != NULL ? scandir(dir, &names, isJpg, alphasort) : -1;
	for (i = 0; i < n; i++)
	{
		snprintf(from, sizeof from, "%s/%s", dir, names[i]->d_name);
		snprintf(to, sizeof to, "%seRadScanTest_%d.JPG", tmp, numOfPages++);
		copyFile(from, to);
		free(names[i]);
	}
	if (n >= 0)
		free(names);
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_getStatus(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_getNumOfPages(JNIEnv *env, jclass cls)
{
	return numOfPages;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_sourceDlg(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_defaultsDlg(JNIEnv *env, jclass cls)
{
}
