/*
 * Describes one SMB listing item, flagging directories and links separately.
 */
package com.galnorix.player

data class SmbEntry(
  val name: String,
  val path: String,
  val directory: Boolean,
  val size: Long,
  val link: Boolean = false,
)
