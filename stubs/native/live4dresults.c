/*
 * Stand-in for the app's native library "live4dresults" (Native.java), which no registry serves.
 * It keeps the three calls with plain made-up behaviour and decodes nothing:
 *   bmap(k)          a table over printable ASCII that shifts each character by k places,
 *   cry(dict, table) replaces each character of dict found in the table by its entry, in place,
 *   cat(pass, count) a token made from its arguments: "<pass in hex>.<count in hex>".
 * The build compiles it with gcc for the machine's architecture.
 */
#include <jni.h>
#include <stdio.h>

#define FIRST 32
#define SIZE 95

JNIEXPORT jcharArray JNICALL Java_com_quabefen_live4dresults_Native_bmap(JNIEnv *env, jclass cls, jobject context, jint k)
{
    jchar table[SIZE];
    int shift = ((k % SIZE) + SIZE) % SIZE;
    for (int i = 0; i < SIZE; i++) {
        table[i] = (jchar) (FIRST + (i + shift) % SIZE);
    }
    jcharArray result = (*env)->NewCharArray(env, SIZE);
    if (result != NULL) {
        (*env)->SetCharArrayRegion(env, result, 0, SIZE, table);
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_quabefen_live4dresults_Native_cry(JNIEnv *env, jclass cls, jobject context, jcharArray dict, jcharArray shift)
{
    if (dict == NULL || shift == NULL) {
        return;
    }
    jsize n = (*env)->GetArrayLength(env, dict);
    jsize m = (*env)->GetArrayLength(env, shift);
    jchar *chars = (*env)->GetCharArrayElements(env, dict, NULL);
    jchar *table = (*env)->GetCharArrayElements(env, shift, NULL);
    for (jsize i = 0; i < n; i++) {
        int index = (int) chars[i] - FIRST;
        if (index >= 0 && index < m) {
            chars[i] = table[index];
        }
    }
    (*env)->ReleaseCharArrayElements(env, shift, table, JNI_ABORT);
    (*env)->ReleaseCharArrayElements(env, dict, chars, 0);
}

JNIEXPORT jstring JNICALL Java_com_quabefen_live4dresults_Native_cat(JNIEnv *env, jclass cls, jobject context, jlong pass, jint count)
{
    char token[64];
    snprintf(token, sizeof token, "%llx.%x", (unsigned long long) pass, (unsigned int) count);
    return (*env)->NewStringUTF(env, token);
}
