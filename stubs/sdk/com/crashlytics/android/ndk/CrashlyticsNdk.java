// Stand-in for Crashlytics NDK (not served): a Fabric kit.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk extends io.fabric.sdk.android.Kit {
}
