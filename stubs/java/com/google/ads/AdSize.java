/*
 * Stand-in for the old AdMob SDK's banner sizes, which no registry serves.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
