// Stand-in for the Appodeal ad network SDK, which no registry serves. It shows no ads: it keeps
// the ad types it was initialised with and plays the callbacks that a shown ad would send.
package com.appodeal.ads;

import android.app.Activity;

public final class Appodeal {
  public static final int INTERSTITIAL = 3;
  public static final int BANNER = 4;
  public static final int REWARDED_VIDEO = 128;

  private static int initializedTypes;
  private static InterstitialCallbacks interstitialCallbacks;
  private static RewardedVideoCallbacks rewardedVideoCallbacks;

  private Appodeal() {}

  public static void initialize(Activity activity, String appKey, int adTypes) {
    initializedTypes |= adTypes;
  }

  public static boolean canShow(int adType) {
    return (initializedTypes & adType) == adType;
  }

  /** A rewarded video is watched to its end at once; banners show nothing. */
  public static boolean show(Activity activity, int adTypes) {
    if (adTypes == REWARDED_VIDEO && canShow(REWARDED_VIDEO) && rewardedVideoCallbacks != null) {
      rewardedVideoCallbacks.onRewardedVideoShown();
      rewardedVideoCallbacks.onRewardedVideoFinished(1.0, "reward");
      rewardedVideoCallbacks.onRewardedVideoClosed(true);
      return true;
    }
    if (adTypes == INTERSTITIAL && canShow(INTERSTITIAL) && interstitialCallbacks != null) {
      interstitialCallbacks.onInterstitialShown();
      interstitialCallbacks.onInterstitialClosed();
      return true;
    }
    return false;
  }

  public static void setBannerViewId(int bannerViewId) {}

  public static void onResume(Activity activity, int adTypes) {}

  public static void destroy(int adTypes) {}

  public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
    interstitialCallbacks = callbacks;
  }

  public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
    rewardedVideoCallbacks = callbacks;
  }
}
