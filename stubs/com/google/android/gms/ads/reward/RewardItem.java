// Stand-in for the ads SDK (not rebuilt here): the reward a watched ad grants.
package com.google.android.gms.ads.reward;

/**
 * Carries no type or amount, unlike the SDK's reward item.
 */
public class RewardItem {
}
