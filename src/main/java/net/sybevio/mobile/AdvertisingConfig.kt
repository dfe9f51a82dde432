package net.sybevio.mobile

/**
 * Compile-time switches for the app's ad slots.
 */
object AdvertisingConfig {
    /** Master switch for advertising. */
    const val ENABLED: Boolean = false

    /** Enables the home ad slot. */
    const val HOME_SLOT_ENABLED: Boolean = false

    /** Enables the article ad slot. */
    const val ARTICLE_SLOT_ENABLED: Boolean = false
}
