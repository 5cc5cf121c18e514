/*
 * Stand-in for the MATLAB Runtime's native proxy library (libmwmclmcrrt),
 * for trying this library without the runtime: it is not the runtime. It
 * holds the two JNI methods of MWMCR, evaluates MATLAB's plus (the sum of
 * its numeric inputs, one double out) and reports any other function as
 * undefined.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static int activeMCR;

static void throwError(JNIEnv *env, const char *message)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
}

JNIEXPORT jlong JNICALL
Java_com_mathworks_toolbox_javabuilder_internal_MWMCR_mclGetActiveMCR(JNIEnv *env, jobject self)
{
	return (jlong) (intptr_t) &activeMCR;
}

JNIEXPORT void JNICALL
Java_com_mathworks_toolbox_javabuilder_internal_MWMCR_mclFeval(JNIEnv *env, jobject self,
	jlong mcr, jstring function, jint nargout, jobject outputs, jint nargin, jobject inputs)
{
	char message[256];
	const char *name = (*env)->GetStringUTFChars(env, function, NULL);
	int isPlus = strcmp(name, "plus") == 0;
	snprintf(message, sizeof message, "Undefined function or variable '%s'.", name);
	(*env)->ReleaseStringUTFChars(env, function, name);
	if (!isPlus) {
		throwError(env, message);
		return;
	}
	if (nargout > 1) {
		throwError(env, "Too many output arguments.");
		return;
	}

	jclass iterator = (*env)->FindClass(env, "java/util/ListIterator");
	jmethodID next = (*env)->GetMethodID(env, iterator, "next", "()Ljava/lang/Object;");
	jclass number = (*env)->FindClass(env, "java/lang/Number");
	jmethodID doubleValue = (*env)->GetMethodID(env, number, "doubleValue", "()D");
	double sum = 0;
	for (jint i = 0; i < nargin; i++) {
		jobject input = (*env)->CallObjectMethod(env, inputs, next);
		if ((*env)->ExceptionCheck(env))
			return;
		if (input == NULL || !(*env)->IsInstanceOf(env, input, number)) {
			throwError(env, "Undefined function 'plus' for input arguments that are not numbers.");
			return;
		}
		sum += (*env)->CallDoubleMethod(env, input, doubleValue);
	}

	if (nargout == 1) {
		jclass doubleClass = (*env)->FindClass(env, "java/lang/Double");
		jobject result = (*env)->NewObject(env, doubleClass,
			(*env)->GetMethodID(env, doubleClass, "<init>", "(D)V"), sum);
		(*env)->CallObjectMethod(env, outputs, next);
		(*env)->CallVoidMethod(env, outputs,
			(*env)->GetMethodID(env, iterator, "set", "(Ljava/lang/Object;)V"), result);
	}
}
