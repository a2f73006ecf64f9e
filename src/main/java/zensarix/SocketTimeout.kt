/*
 * Binds an AsyncTimeout to a socket: when the timeout fires, the socket is closed. Timeouts are
 * reported as SocketTimeoutException, with any cause attached.
 */
package zensarix

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level

internal class SocketTimeout(
  private val socket: Socket,
) : AsyncTimeout() {

  override fun timedOut() {
    try {
      socket.close()
    } catch (e: Exception) {
      logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
    } catch (e: AssertionError) {
      if (e.isAndroidGetsocknameError) {
        logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
      } else {
        throw e
      }
    }
  }

  override fun newTimeoutException(cause: IOException?): IOException {
    return SocketTimeoutException("timeout").apply {
      if (cause != null) {
        initCause(cause)
      }
    }
  }
}
