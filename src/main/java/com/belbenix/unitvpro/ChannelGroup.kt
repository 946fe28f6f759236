/*
 * Bundles one channel's stream variants; primary is recomputed from them on every read.
 */
package com.belbenix.unitvpro

data class ChannelGroup(
    val key: String,
    val displayName: String,
    val icon: String?,
    val variants: List<LiveStream>
) {
    val primary: LiveStream
        get() = ChannelGrouping.bestDisplayVariant(variants)
}
