/*
 * Engine stand-in: the game's C++ engine (libBigCasino) is absent. This small library implements
 * every native method of the app's classes. A callback from Java is recorded, with its name
 * ("Class.method") and boxed arguments, in engine.Engine (stubs/engine/Engine.java), where the
 * tests and the start example read it; a query answers from this stand-in's own state (its clock,
 * the calls it has received, and the flags kept in engine.Engine).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <time.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct { double start, last, prev; long calls; char last_name[96]; } st;

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static double since(double t) { return now() - t; }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    st.start = st.last = st.prev = now();
    return JNI_VERSION_1_6;
}

static void rec(JNIEnv *e, const char *name, int n, ...) {
    pthread_mutex_lock(&mu);
    st.prev = st.last;
    st.last = now();
    st.calls++;
    snprintf(st.last_name, sizeof st.last_name, "%s", name);
    pthread_mutex_unlock(&mu);
    jclass obj = (*e)->FindClass(e, "java/lang/Object");
    jobjectArray args = (*e)->NewObjectArray(e, n, obj, NULL);
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) (*e)->SetObjectArrayElement(e, args, i, va_arg(ap, jobject));
    va_end(ap);
    jclass engine = (*e)->FindClass(e, "engine/Engine");
    if (engine == NULL) return; /* NoClassDefFoundError pending */
    jmethodID record = (*e)->GetStaticMethodID(e, engine, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    (*e)->CallStaticVoidMethod(e, engine, record, (*e)->NewStringUTF(e, name), args);
}

static jobject boxed(JNIEnv *e, const char *cls, const char *sig, ...) {
    jclass c = (*e)->FindClass(e, cls);
    char desc[64];
    snprintf(desc, sizeof desc, "(%s)L%s;", sig, cls);
    jmethodID valueOf = (*e)->GetStaticMethodID(e, c, "valueOf", desc);
    va_list ap;
    va_start(ap, sig);
    jobject o = (*e)->CallStaticObjectMethodV(e, c, valueOf, ap);
    va_end(ap);
    return o;
}

static jobject Z(JNIEnv *e, jboolean v) { return boxed(e, "java/lang/Boolean", "Z", (int) v); }
static jobject I(JNIEnv *e, jint v) { return boxed(e, "java/lang/Integer", "I", v); }
static jobject J(JNIEnv *e, jlong v) { return boxed(e, "java/lang/Long", "J", v); }

static jboolean flag(JNIEnv *e, const char *field) {
    jclass engine = (*e)->FindClass(e, "engine/Engine");
    if (engine == NULL) return JNI_FALSE;
    return (*e)->GetStaticBooleanField(e, engine, (*e)->GetStaticFieldID(e, engine, field, "Z"));
}

JNIEXPORT void JNICALL Java_com_jalriria_AgeGate_onAgeGateResult(JNIEnv *e, jclass c, jboolean a0) {
    rec(e, "AgeGate.onAgeGateResult", 1, Z(e, a0));
}

JNIEXPORT jdouble JNICALL Java_com_jalriria_ShakerApplication_getCurrentFunctionTimeSpent(JNIEnv *e, jclass c) {
    return 0.0; /* no engine function runs while Java asks */
}

JNIEXPORT jstring JNICALL Java_com_jalriria_ShakerApplication_getFrameMetaData(JNIEnv *e, jclass c) {
    char b[160]; pthread_mutex_lock(&mu); snprintf(b, sizeof b, "calls=%ld last=%s", st.calls, st.last_name); pthread_mutex_unlock(&mu); return (*e)->NewStringUTF(e, b);
}

JNIEXPORT jdouble JNICALL Java_com_jalriria_ShakerApplication_getLastLoopTimeSpent(JNIEnv *e, jclass c) {
    return st.last - st.prev;
}

JNIEXPORT jstring JNICALL Java_com_jalriria_ShakerApplication_getLastUserData(JNIEnv *e, jclass c) {
    char b[128]; pthread_mutex_lock(&mu); snprintf(b, sizeof b, "%s", st.last_name); pthread_mutex_unlock(&mu); return (*e)->NewStringUTF(e, b);
}

JNIEXPORT jdouble JNICALL Java_com_jalriria_ShakerApplication_getTimeSinceLastFrame(JNIEnv *e, jclass c) {
    return since(st.last);
}

JNIEXPORT jdouble JNICALL Java_com_jalriria_ShakerApplication_getTimeSinceStart(JNIEnv *e, jclass c) {
    return since(st.start);
}

JNIEXPORT void JNICALL Java_com_jalriria_ShakerGameActivity_handleCloseUrl(JNIEnv *e, jclass c) {
    rec(e, "ShakerGameActivity.handleCloseUrl", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_ShakerGameActivity_handleOpenUrl(JNIEnv *e, jclass c, jstring a0) {
    rec(e, "ShakerGameActivity.handleOpenUrl", 1, a0);
}

JNIEXPORT void JNICALL Java_com_jalriria_ShakerGameActivity_onNotificationPermissionGranted(JNIEnv *e, jobject o) {
    rec(e, "ShakerGameActivity.onNotificationPermissionGranted", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_ShakerGameActivity_setIsNetworkEnabledOnPause(JNIEnv *e, jclass c, jboolean a0) {
    rec(e, "ShakerGameActivity.setIsNetworkEnabledOnPause", 1, Z(e, a0));
}

JNIEXPORT void JNICALL Java_com_jalriria_chat_MyAgoraEventHandler_onConnectionStateChanged(JNIEnv *e, jclass c, jint a0) {
    rec(e, "MyAgoraEventHandler.onConnectionStateChanged", 1, I(e, a0));
}

JNIEXPORT void JNICALL Java_com_jalriria_chat_MyAgoraEventHandler_onJoinChannelSuccessfully(JNIEnv *e, jclass c) {
    rec(e, "MyAgoraEventHandler.onJoinChannelSuccessfully", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_chat_MyAgoraEventHandler_onLeaveChannelSuccessfully(JNIEnv *e, jclass c, jint a0) {
    rec(e, "MyAgoraEventHandler.onLeaveChannelSuccessfully", 1, I(e, a0));
}

JNIEXPORT void JNICALL Java_com_jalriria_chat_MyAgoraEventHandler_onLocalVolumeIndication(JNIEnv *e, jclass c, jint a0) {
    rec(e, "MyAgoraEventHandler.onLocalVolumeIndication", 1, I(e, a0));
}

JNIEXPORT void JNICALL Java_com_jalriria_chat_MyAgoraEventHandler_onRemoteUserJoined(JNIEnv *e, jclass c, jstring a0, jint a1) {
    rec(e, "MyAgoraEventHandler.onRemoteUserJoined", 2, a0, I(e, a1));
}

JNIEXPORT void JNICALL Java_com_jalriria_chat_MyAgoraEventHandler_onRemoteUserMuteStateChanged(JNIEnv *e, jclass c, jstring a0, jboolean a1) {
    rec(e, "MyAgoraEventHandler.onRemoteUserMuteStateChanged", 2, a0, Z(e, a1));
}

JNIEXPORT void JNICALL Java_com_jalriria_chat_MyAgoraEventHandler_onRemoteUserOffline(JNIEnv *e, jclass c, jstring a0, jint a1) {
    rec(e, "MyAgoraEventHandler.onRemoteUserOffline", 2, a0, I(e, a1));
}

JNIEXPORT void JNICALL Java_com_jalriria_chat_MyAgoraEventHandler_onRemoteVolumeIndication(JNIEnv *e, jclass c, jobjectArray a0, jint a1) {
    rec(e, "MyAgoraEventHandler.onRemoteVolumeIndication", 2, a0, I(e, a1));
}

JNIEXPORT void JNICALL Java_com_jalriria_chat_MyAgoraEventHandler_onTokenIsAboutToExpire(JNIEnv *e, jclass c, jstring a0) {
    rec(e, "MyAgoraEventHandler.onTokenIsAboutToExpire", 1, a0);
}

JNIEXPORT void JNICALL Java_com_jalriria_crashlytics_Crashlytics_installCrashlyticsHandlers(JNIEnv *e, jclass c) {
    rec(e, "Crashlytics.installCrashlyticsHandlers", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_friendsList_PubnubWrapper_genericCallback(JNIEnv *e, jclass c, jboolean a0, jstring a1, jstring a2, jlong a3, jlong a4) {
    rec(e, "PubnubWrapper.genericCallback", 5, Z(e, a0), a1, a2, J(e, a3), J(e, a4));
}

JNIEXPORT void JNICALL Java_com_jalriria_friendsList_PubnubWrapper_killDuringSession(JNIEnv *e, jclass c) {
    rec(e, "PubnubWrapper.killDuringSession", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_friendsList_PubnubWrapper_messageCallback(JNIEnv *e, jclass c, jstring a0, jstring a1, jstring a2) {
    rec(e, "PubnubWrapper.messageCallback", 3, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_jalriria_friendsList_PubnubWrapper_presenceCallback(JNIEnv *e, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    rec(e, "PubnubWrapper.presenceCallback", 4, a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_com_jalriria_friendsList_PubnubWrapper_rapidjsonCallback(JNIEnv *e, jclass c, jboolean a0, jstring a1, jstring a2, jstring a3, jlong a4, jlong a5) {
    rec(e, "PubnubWrapper.rapidjsonCallback", 6, Z(e, a0), a1, a2, a3, J(e, a4), J(e, a5));
}

JNIEXPORT void JNICALL Java_com_jalriria_friendsList_PubnubWrapper_statusCallback(JNIEnv *e, jclass c, jstring a0, jboolean a1, jobjectArray a2, jstring a3, jstring a4) {
    rec(e, "PubnubWrapper.statusCallback", 5, a0, Z(e, a1), a2, a3, a4);
}

JNIEXPORT void JNICALL Java_com_jalriria_login_FacebookHelper_onFacebookLogin(JNIEnv *e, jclass c, jboolean a0, jstring a1, jstring a2, jstring a3, jboolean a4) {
    rec(e, "FacebookHelper.onFacebookLogin", 5, Z(e, a0), a1, a2, a3, Z(e, a4));
}

JNIEXPORT void JNICALL Java_com_jalriria_login_FacebookHelper_onFacebookRequestPermission(JNIEnv *e, jclass c, jint a0, jstring a1, jstring a2, jlong a3, jboolean a4) {
    rec(e, "FacebookHelper.onFacebookRequestPermission", 5, I(e, a0), a1, a2, J(e, a3), Z(e, a4));
}

JNIEXPORT void JNICALL Java_com_jalriria_login_FacebookHelper_onShareActivityResult(JNIEnv *e, jclass c, jboolean a0) {
    rec(e, "FacebookHelper.onShareActivityResult", 1, Z(e, a0));
}

JNIEXPORT void JNICALL Java_com_jalriria_login_FirebaseLoginHelper_onAppleLoginFailed(JNIEnv *e, jclass c, jstring a0) {
    rec(e, "FirebaseLoginHelper.onAppleLoginFailed", 1, a0);
}

JNIEXPORT void JNICALL Java_com_jalriria_login_FirebaseLoginHelper_onAppleLoginSuccess(JNIEnv *e, jclass c, jstring a0, jstring a1, jstring a2, jstring a3) {
    rec(e, "FirebaseLoginHelper.onAppleLoginSuccess", 4, a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_com_jalriria_messaging_MessagingUtils_setDeviceToken(JNIEnv *e, jclass c, jstring a0) {
    rec(e, "MessagingUtils.setDeviceToken", 1, a0);
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkAdMon_activationStatusNative(JNIEnv *e, jobject o, jboolean a0) {
    rec(e, "PlayLinkAdMon.activationStatusNative", 1, Z(e, a0));
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkAdMon_didClickRewardedVideoAdNative(JNIEnv *e, jobject o) {
    rec(e, "PlayLinkAdMon.didClickRewardedVideoAdNative", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkAdMon_didNotReceiveRewardNative(JNIEnv *e, jobject o) {
    rec(e, "PlayLinkAdMon.didNotReceiveRewardNative", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkAdMon_redeemRewardedAdStatusNative(JNIEnv *e, jobject o, jboolean a0, jstring a1) {
    rec(e, "PlayLinkAdMon.redeemRewardedAdStatusNative", 2, Z(e, a0), a1);
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkAdMon_rewardedVideoAdDidEndNative(JNIEnv *e, jobject o) {
    rec(e, "PlayLinkAdMon.rewardedVideoAdDidEndNative", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkAdMon_rewardedVideoAdDidFailToShowWithErrorNative(JNIEnv *e, jobject o, jstring a0) {
    rec(e, "PlayLinkAdMon.rewardedVideoAdDidFailToShowWithErrorNative", 1, a0);
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkAdMon_rewardedVideoAdDidStartNative(JNIEnv *e, jobject o) {
    rec(e, "PlayLinkAdMon.rewardedVideoAdDidStartNative", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkCoupon_onCouponFailureNative(JNIEnv *e, jobject o, jstring a0) {
    rec(e, "PlayLinkCoupon.onCouponFailureNative", 1, a0);
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkCoupon_onCouponSuccessNative(JNIEnv *e, jobject o, jstring a0, jobject a1) {
    rec(e, "PlayLinkCoupon.onCouponSuccessNative", 2, a0, a1);
}

JNIEXPORT void JNICALL Java_com_jalriria_playlink_PlayLinkUser_onLoginResultNative(JNIEnv *e, jclass c, jboolean a0) {
    rec(e, "PlayLinkUser.onLoginResultNative", 1, Z(e, a0));
}

JNIEXPORT void JNICALL Java_com_jalriria_purchase_GoogleBillingManager_onHasNonVerifiedTransactionsCompleted(JNIEnv *e, jclass c, jboolean a0) {
    rec(e, "GoogleBillingManager.onHasNonVerifiedTransactionsCompleted", 1, Z(e, a0));
}

JNIEXPORT void JNICALL Java_com_jalriria_purchase_GoogleBillingManager_onProductsResponse(JNIEnv *e, jclass c) {
    rec(e, "GoogleBillingManager.onProductsResponse", 0);
}

JNIEXPORT void JNICALL Java_com_jalriria_purchase_GoogleBillingManager_onTransactionCompleted(JNIEnv *e, jclass c, jstring a0, jstring a1, jstring a2, jboolean a3, jstring a4, jstring a5) {
    rec(e, "GoogleBillingManager.onTransactionCompleted", 6, a0, a1, a2, Z(e, a3), a4, a5);
}

JNIEXPORT void JNICALL Java_com_jalriria_purchase_GoogleBillingManager_onTransactionFailed(JNIEnv *e, jclass c, jstring a0, jint a1, jstring a2, jboolean a3) {
    rec(e, "GoogleBillingManager.onTransactionFailed", 4, a0, I(e, a1), a2, Z(e, a3));
}

JNIEXPORT void JNICALL Java_com_jalriria_purchase_GoogleBillingManager_onTransactionPending(JNIEnv *e, jclass c, jstring a0) {
    rec(e, "GoogleBillingManager.onTransactionPending", 1, a0);
}

JNIEXPORT void JNICALL Java_com_jalriria_purchase_GoogleECLBillingManager_onEclEligibilityResult(JNIEnv *e, jclass c, jboolean a0, jint a1, jstring a2) {
    rec(e, "GoogleECLBillingManager.onEclEligibilityResult", 3, Z(e, a0), I(e, a1), a2);
}

JNIEXPORT void JNICALL Java_com_jalriria_purchase_GoogleECLBillingManager_onEclLaunchExternalLinkResult(JNIEnv *e, jclass c, jint a0, jstring a1) {
    rec(e, "GoogleECLBillingManager.onEclLaunchExternalLinkResult", 2, I(e, a0), a1);
}

JNIEXPORT void JNICALL Java_com_jalriria_purchase_GoogleECLBillingManager_onEclTransactionToken(JNIEnv *e, jclass c, jstring a0, jint a1, jstring a2) {
    rec(e, "GoogleECLBillingManager.onEclTransactionToken", 3, a0, I(e, a1), a2);
}

JNIEXPORT jboolean JNICALL Java_com_jalriria_smartfox_SmartFoxImpl_isConnected(JNIEnv *e, jobject o) {
    return flag(e, "smartFoxConnected");
}

JNIEXPORT void JNICALL Java_com_jalriria_utils_ConnectionChangeReceiver_onNetworkChange(JNIEnv *e, jclass c, jint a0) {
    rec(e, "ConnectionChangeReceiver.onNetworkChange", 1, I(e, a0));
}

