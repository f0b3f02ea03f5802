/*
 * STAND-IN for the native AliveJNI library (FSDB storage), which can't be had. Each native method
 * of FSDBAccessor and FSDBUtility that the Java side calls is handed, with its accessor first, to
 * the static method of the same name in com.galvarex.alive.FSDB.AliveJniStore
 * (stubs/src/main/java), which keeps the series in files under FSDBHome. A Java exception thrown
 * there stays pending and reaches the caller. Built by the Maven build into target/native.
 */
#include <jni.h>

static jclass store;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    jclass found = (*env)->FindClass(env, "com/galvarex/alive/FSDB/AliveJniStore");
    if (found == NULL) {
        return JNI_ERR;
    }
    store = (*env)->NewGlobalRef(env, found);
    return JNI_VERSION_1_8;
}

#define ACC "Lcom/galvarex/alive/FSDB/FSDBAccessor;"
#define NAME(name) Java_com_galvarex_alive_FSDB_FSDBAccessor_##name
/* Calls AliveJniStore.name(self, args...) with the given signature; 0 or NULL when it is missing. */
#define CALL(Type, name, sig, ...) \
    jmethodID method = (*env)->GetStaticMethodID(env, store, #name, "(" ACC sig); \
    return method ? (*env)->CallStatic##Type##Method(env, store, method, self, ##__VA_ARGS__) : 0
#define CALL_VOID(name, sig, ...) \
    jmethodID method = (*env)->GetStaticMethodID(env, store, #name, "(" ACC sig); \
    if (method) (*env)->CallStaticVoidMethod(env, store, method, self, ##__VA_ARGS__)

#define RET(cls) ")Lcom/galvarex/alive/FSDB/" cls ";"

JNIEXPORT void JNICALL NAME(setDirectories)(JNIEnv *env, jobject self, jstring home) {
    CALL_VOID(setDirectories, "Ljava/lang/String;)V", home);
}

JNIEXPORT void JNICALL NAME(updateSettings)(JNIEnv *env, jobject self) {
    CALL_VOID(updateSettings, ")V");
}

JNIEXPORT void JNICALL NAME(shutDown)(JNIEnv *env, jobject self) {
    CALL_VOID(shutDown, ")V");
}

JNIEXPORT void JNICALL NAME(saveMetricData)(JNIEnv *env, jobject self, jlongArray ids, jlongArray times, jdoubleArray values) {
    CALL_VOID(saveMetricData, "[J[J[D)V", ids, times, values);
}

JNIEXPORT jobject JNICALL NAME(getMetricData)(JNIEnv *env, jobject self, jlong id, jlong start, jlong end) {
    CALL(Object, getMetricData, "JJJ" RET("MetricDataReturn"), id, start, end);
}

JNIEXPORT jobject JNICALL NAME(getMetricDataForResource)(JNIEnv *env, jobject self, jlong res, jlongArray ids, jlong start, jlong end) {
    CALL(Object, getMetricDataForResource, "J[JJJ" RET("MetricDataReturnMap"), res, ids, start, end);
}

JNIEXPORT void JNICALL NAME(getMetricDataByChunk)(JNIEnv *env, jobject self, jobject receiver, jlong res, jlongArray ids, jlong start, jlong end) {
    CALL_VOID(getMetricDataByChunk, "Lcom/vmware/vcops/fsdb/DataChunkReceiver;J[JJJ)V", receiver, res, ids, start, end);
}

JNIEXPORT jobject JNICALL NAME(getAvailableTimerange)(JNIEnv *env, jobject self, jlong id) {
    CALL(Object, getAvailableTimerange, "J" RET("AvailableTimeRangeReturn"), id);
}

JNIEXPORT jobject JNICALL NAME(getAvailableMetrics)(JNIEnv *env, jobject self, jlong res) {
    CALL(Object, getAvailableMetrics, "J" RET("AvailableMetricsReturn"), res);
}

JNIEXPORT jobject JNICALL NAME(getAvailableMetricsForTimeRange)(JNIEnv *env, jobject self, jlong res, jlong start, jlong end) {
    CALL(Object, getAvailableMetricsForTimeRange, "JJJ" RET("AvailableMetricsReturn"), res, start, end);
}

JNIEXPORT jobject JNICALL NAME(getAttributeLastValues)(JNIEnv *env, jobject self, jint res, jintArray attrs, jlong start, jlong end) {
    CALL(Object, getAttributeLastValues, "I[IJJ" RET("AttributeLastValueReturnMap"), res, attrs, start, end);
}

JNIEXPORT jintArray JNICALL NAME(getCachedInactiveResources)(JNIEnv *env, jobject self, jlong inactiveTime) {
    CALL(Object, getCachedInactiveResources, "J)[I", inactiveTime);
}

JNIEXPORT jobject JNICALL NAME(getActiveMetrics)(JNIEnv *env, jobject self, jintArray res) {
    CALL(Object, getActiveMetrics, "[I" RET("ActiveMetricsReturn"), res);
}

JNIEXPORT jlongArray JNICALL NAME(getAvailableResources)(JNIEnv *env, jobject self) {
    CALL(Object, getAvailableResources, ")[J");
}

JNIEXPORT void JNICALL NAME(defragmentCache)(JNIEnv *env, jobject self) {
    CALL_VOID(defragmentCache, ")V");
}

JNIEXPORT void JNICALL NAME(flushCacheData)(JNIEnv *env, jobject self, jlong res) {
    CALL_VOID(flushCacheData, "J)V", res);
}

JNIEXPORT void JNICALL NAME(releaseResourceCache)(JNIEnv *env, jobject self, jintArray res) {
    CALL_VOID(releaseResourceCache, "[I)V", res);
}

JNIEXPORT void JNICALL NAME(deleteFile)(JNIEnv *env, jobject self, jlong res, jlong start, jlong end) {
    CALL_VOID(deleteFile, "JJJ)V", res, start, end);
}

JNIEXPORT void JNICALL NAME(rollupData)(JNIEnv *env, jobject self, jlong res, jlong start, jlong end) {
    CALL_VOID(rollupData, "JJJ)V", res, start, end);
}

JNIEXPORT void JNICALL NAME(convertRollupFile)(JNIEnv *env, jobject self, jobject source, jlong res, jlong start, jlong end) {
    CALL_VOID(convertRollupFile, ACC "JJJ)V", source, res, start, end);
}

JNIEXPORT void JNICALL NAME(deleteResourceMetrics)(JNIEnv *env, jobject self, jint res, jintArray metrics) {
    CALL_VOID(deleteResourceMetrics, "I[I)V", res, metrics);
}

JNIEXPORT jobject JNICALL NAME(getHddInfo)(JNIEnv *env, jobject self) {
    CALL(Object, getHddInfo, RET("HddInfoList"));
}

JNIEXPORT jobject JNICALL NAME(getFsdbFiles)(JNIEnv *env, jobject self, jlong res, jlong from, jlong to) {
    CALL(Object, getFsdbFiles, "JJJ" RET("FsdbFileList"), res, from, to);
}

JNIEXPORT jbyteArray JNICALL NAME(getFileContent)(JNIEnv *env, jobject self, jlong instance, jstring name) {
    CALL(Object, getFileContent, "JLjava/lang/String;)[B", instance, name);
}

JNIEXPORT void JNICALL NAME(saveFileContent)(JNIEnv *env, jobject self, jlong instance, jstring name, jlong modTime, jbyteArray content) {
    CALL_VOID(saveFileContent, "JLjava/lang/String;J[B)V", instance, name, modTime, content);
}

JNIEXPORT jobject JNICALL Java_com_galvarex_alive_FSDB_FSDBUtility_getHddInfo(JNIEnv *env, jclass cls, jstring dir) {
    jmethodID method = (*env)->GetStaticMethodID(env, store, "getHddInfo", "(Ljava/lang/String;" RET("HddInfo"));
    return method ? (*env)->CallStaticObjectMethod(env, store, method, dir) : NULL;
}
