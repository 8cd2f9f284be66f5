package com.galnorix.player

/** One saved LAN share. */
data class LanShare(
    val server: String,
    val share: String,
    val user: String = "guest",
    val guest: Boolean = true,
) {
    /** Key used to identify the share. */
    val key: String get() = "$server|$share"
}
