// Stand-in for Crashlytics (not served): a Fabric kit.
package com.crashlytics.android;

public class Crashlytics extends io.fabric.sdk.android.Kit {
}
