package com.meldelix.sdk.zap.mraid;

/**
 * The MRAIDActivity for ads that are not fullscreen; its manifest entry gives it a translucent
 * theme, so the caller shows through the dimmed padding.
 */
public class MRAIDActivityTranslucent extends MRAIDActivity {
}
