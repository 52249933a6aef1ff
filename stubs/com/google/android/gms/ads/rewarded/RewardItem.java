// Stand-in for the AdMob SDK: no ad is ever served, so no reward is ever paid.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
