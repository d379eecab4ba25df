/*
 * Gives each HomePageMode ordinal a switch case number (Default 1, CostomLight 2, CostomDark 3).
 * Unlisted constants read 0 because new int arrays start zeroed.
 */
package com.zendarel.sharkbrowser.adapter;

import com.zendarel.sharkbrowser.data.emus.HomePageMode;

public final class HomePageModeMapB {
    /**
     * Its length equals the number of HomePageMode constants, so indexing by any ordinal stays in
     * range.
     */
    public static final int[] $SwitchMap$com$zendarel$sharkbrowser$data$emus$HomePageMode = new int[HomePageMode.values().length];

    static {
        $SwitchMap$com$zendarel$sharkbrowser$data$emus$HomePageMode[HomePageMode.Default.ordinal()] = 1;
        $SwitchMap$com$zendarel$sharkbrowser$data$emus$HomePageMode[HomePageMode.CostomLight.ordinal()] = 2;
        $SwitchMap$com$zendarel$sharkbrowser$data$emus$HomePageMode[HomePageMode.CostomDark.ordinal()] = 3;
    }
}
