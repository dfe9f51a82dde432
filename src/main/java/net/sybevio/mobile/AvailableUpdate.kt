/*
 * Pairs a version name with a download URL as one immutable value with value-based equality.
 */
package net.sybevio.mobile

data class AvailableUpdate(
    val versionName: String,
    val downloadUrl: String
)
