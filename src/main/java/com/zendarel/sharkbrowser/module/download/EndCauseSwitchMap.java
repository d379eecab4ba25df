/*
 * Maps each okdownload EndCause ordinal to a case number: CANCELED to 1, COMPLETED to 2, ERROR to
 * 3, and every other cause to 0.
 */
package com.zendarel.sharkbrowser.module.download;

import com.liulishuo.okdownload.core.cause.EndCause;

public final class EndCauseSwitchMap {

    public static final int[] $SwitchMap$com$liulishuo$okdownload$core$cause$EndCause;

    static {
        // Sized from values() so every ordinal has a slot, and unlisted causes keep Java's default
        // 0.
        $SwitchMap$com$liulishuo$okdownload$core$cause$EndCause = new int[EndCause.values().length];
        $SwitchMap$com$liulishuo$okdownload$core$cause$EndCause[EndCause.CANCELED.ordinal()] = 1;
        $SwitchMap$com$liulishuo$okdownload$core$cause$EndCause[EndCause.COMPLETED.ordinal()] = 2;
        $SwitchMap$com$liulishuo$okdownload$core$cause$EndCause[EndCause.ERROR.ordinal()] = 3;
    }
}
