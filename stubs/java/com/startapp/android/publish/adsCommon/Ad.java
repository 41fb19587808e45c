// Stand-in for the StartApp ad SDK's ad type, not the SDK.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
