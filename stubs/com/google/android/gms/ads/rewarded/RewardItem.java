// Plain stand-in for the ad service's reward (see README): what RewardedAd grants once played.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
