/*
 * Stand-in for the game's native engine (libartemis), which is not part of this project. Each
 * native method that the Java layer declares only writes its own name to the Android log under
 * the tag "ArtemisNative", so a run shows what native code was told.
 */
#include <jni.h>

static void LogCall(JNIEnv *env, const char *name)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "ArtemisNative"), (*env)->NewStringUTF(env, name));
}

#define NATIVE_STUB(cls, name) \
	JNIEXPORT void JNICALL Java_net_evrabex_artemis_##cls##_##name(JNIEnv *env, jobject caller) { LogCall(env, #name); }

NATIVE_STUB(MobiActivity, nativeOnStop)
NATIVE_STUB(MobiMaxAdsMgr, nativeOnInterstitialDidFailedToShown)
NATIVE_STUB(MobiMaxAdsMgr, nativeOnInterstitialDidHide)
NATIVE_STUB(MobiMaxAdsMgr, nativeOnInterstitialDidShow)
NATIVE_STUB(MobiMaxAdsMgr, nativeOnRewardedDidFailedToShow)
NATIVE_STUB(MobiMaxAdsMgr, nativeOnRewardedDidHide)
NATIVE_STUB(MobiMaxAdsMgr, nativeOnRewardedDidShow)
NATIVE_STUB(MobiMaxAdsMgr, nativeOnRewardUserForAd)
