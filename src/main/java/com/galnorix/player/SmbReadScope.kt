/*
 * Tracks one cancellable SMB read session. Each scope registers itself in a shared map under a
 * random token and collects abort callbacks. Closing it marks it cancelled, unregisters it, and
 * runs every pending abort outside its lock. Sockets from its factory register their own close as
 * an abort, so closing the scope tears down open connections. find looks a scope up by token and
 * throws CancellationException once it is gone.
 */
package com.galnorix.player

import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.net.SocketFactory

internal class SmbReadScope : Closeable {
  private var cancelled = false
  val token: String = UUID.randomUUID().toString()
  private val aborts = linkedSetOf<() -> Unit>()

  init {
    active[token] = this
  }

  @Synchronized
  fun checkActive() {
    if (cancelled) throw CancellationException("SMB playback cancelled")
  }

  /**
   * Returns a handle that removes the callback. On an already-cancelled scope it runs the callback
   * at once and throws, so resources created late are still released.
   */
  fun register(abort: () -> Unit): Closeable {
    synchronized(this) {
      if (!cancelled) {
        aborts += abort
        return Closeable { synchronized(this) { aborts -= abort } }
      }
    }
    runCatching(abort)
    throw CancellationException("SMB playback cancelled")
  }

  fun socketFactory() =
    object : SocketFactory() {
      override fun createSocket() =
        object : Socket() {
          private var registration: Closeable? = null

          init {
            // This lock is the socket's own monitor. If the scope is already cancelled, register
            // closes the socket and throws, so construction fails.
            synchronized(this) { registration = register { close() } }
          }

          @Synchronized
          override fun close() {
            try {
              super.close()
            } finally {
              // Deregisters even when super.close throws, so the scope does not keep callbacks for
              // dead sockets.
              registration?.close()
              registration = null
            }
          }
        }

      override fun createSocket(
        host: String,
        port: Int,
      ) = connect(InetSocketAddress(host, port))

      override fun createSocket(
        host: InetAddress,
        port: Int,
      ) = connect(InetSocketAddress(host, port))

      override fun createSocket(
        host: String,
        port: Int,
        local: InetAddress,
        localPort: Int,
      ) = connect(InetSocketAddress(host, port), InetSocketAddress(local, localPort))

      override fun createSocket(
        host: InetAddress,
        port: Int,
        local: InetAddress,
        localPort: Int,
      ) = connect(InetSocketAddress(host, port), InetSocketAddress(local, localPort))

      private fun connect(
        remote: InetSocketAddress,
        local: InetSocketAddress? = null,
      ) = createSocket().apply {
        // Connects with a 5,000 ms timeout. On any failure it closes the socket, which also
        // deregisters it, before rethrowing.
        try {
          local?.let(::bind)
          connect(remote, 5_000)
        } catch (error: Throwable) {
          runCatching { close() }
          throw error
        }
      }
    }

  override fun close() {
    val pending =
      synchronized(this) {
        cancelled = true
        // Removes the entry only while the token still maps to this scope.
        active.remove(token, this)
        aborts.toList().also { aborts.clear() }
      }
    // Aborts run after the lock is released, and each failure is swallowed, so one bad callback
    // cannot stop the rest.
    for (abort in pending) runCatching(abort)
  }

  companion object {
    private val active = ConcurrentHashMap<String, SmbReadScope>()

    fun find(token: String): SmbReadScope = active[token] ?: throw CancellationException("SMB playback cancelled")
  }
}
