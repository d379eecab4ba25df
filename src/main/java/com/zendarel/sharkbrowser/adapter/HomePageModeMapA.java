/*
 * Maps each HomePageMode constant's ordinal to a case number for switch statements: Default to 1,
 * CostomLight to 2, CostomDark to 3. Any other constant keeps 0, the default value of an int
 * array.
 */
package com.zendarel.sharkbrowser.adapter;

import com.zendarel.sharkbrowser.data.emus.HomePageMode;

public final class HomePageModeMapA {
    /**
     * Sized by values().length, so every constant's ordinal is a valid index even when more
     * constants exist.
     */
    public static final int[] $SwitchMap$com$zendarel$sharkbrowser$data$emus$HomePageMode = new int[HomePageMode.values().length];

    static {
        $SwitchMap$com$zendarel$sharkbrowser$data$emus$HomePageMode[HomePageMode.Default.ordinal()] = 1;
        $SwitchMap$com$zendarel$sharkbrowser$data$emus$HomePageMode[HomePageMode.CostomLight.ordinal()] = 2;
        $SwitchMap$com$zendarel$sharkbrowser$data$emus$HomePageMode[HomePageMode.CostomDark.ordinal()] = 3;
    }
}
