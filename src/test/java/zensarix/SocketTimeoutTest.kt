/*
 * Checks SocketTimeout against real sockets. timedOut closes both a connected and an unconnected
 * socket, and newTimeoutException builds a SocketTimeoutException with the message "timeout" and
 * the given cause.
 */
package zensarix

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SocketTimeoutTest {
  @Test
  fun timedOutClosesTheSocket() {
    // Port 0 picks a free port; use closes the server afterwards.
    ServerSocket(0).use { server ->
      val connected = Socket("127.0.0.1", server.localPort)
      SocketTimeout(connected).timedOut()
      assertTrue(connected.isClosed)
    }
    val unconnected = Socket()
    SocketTimeout(unconnected).timedOut()
    assertTrue(unconnected.isClosed)
  }

  @Test
  fun timeoutExceptionCarriesItsCause() {
    val timeout = SocketTimeout(Socket())
    val cause = IOException("boom")
    val e = timeout.newTimeoutException(cause)
    assertTrue(e is SocketTimeoutException)
    assertEquals("timeout", e.message)
    assertSame(cause, e.cause)
    // A null cause leaves the exception without a cause.
    assertNull(timeout.newTimeoutException(null).cause)
  }
}
