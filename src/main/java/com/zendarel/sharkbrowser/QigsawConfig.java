package com.zendarel.sharkbrowser;

public final class QigsawConfig {

    /**
     * Is qigsaw plugin enabled ?
     */
    public final static boolean QIGSAW_MODE = Boolean.parseBoolean("true");

    /**
     * Id of qigsaw
     */
    public final static String QIGSAW_ID = "7.4.0_b1db9f2a";

    /**
     * Version name
     */
    public final static String VERSION_NAME = "7.4.0";

    /**
     * Version of the default split info
     */
    public final static String DEFAULT_SPLIT_INFO_VERSION = "7.4.0_1.0.2";

    /**
     * Names of the dynamic feature splits known to this build. QIGSAW_ID and
     * DEFAULT_SPLIT_INFO_VERSION both start with VERSION_NAME.
     */
    public final static String[] DYNAMIC_FEATURES = new String[]{"PluginVoiceSynthesis","PluginIJKPlayer","PluginJieBa","PluginReader","PluginAdblock","PluginVideoClip"};

}
