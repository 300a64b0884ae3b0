/*
 * Holds the remote config key strings as constants. Each value equals its constant's name, so the
 * three keys in lower camel case also give constants in lower camel case.
 */
package util;

/**
 * Remote config keys; each value is its own name, as in res/xml/remote_config_defaults.xml.
 */
public final class AdConfigKeys {
    public static final String USE_REMOTE_AD_UNIT = "USE_REMOTE_AD_UNIT";
    public static final String INTERSTITIAL_AD_UNIT_ID = "INTERSTITIAL_AD_UNIT_ID";
    public static final String INTERSTITIAL_TURN = "INTERSTITIAL_TURN";
    public static final String TIME_FROM_LAST_AD = "TIME_FROM_LAST_AD";
    public static final String altTouchEnabled = "altTouchEnabled";
    public static final String backButtonEnabled = "backButtonEnabled";
    public static final String interstitialOnBack = "interstitialOnBack";
    public static final String RANK_BUTTON_THRESHOLD = "RANK_BUTTON_THRESHOLD";
    public static final String SAVED_GAMES_ENABLED = "SAVED_GAMES_ENABLED";

    private AdConfigKeys() {
    }
}
