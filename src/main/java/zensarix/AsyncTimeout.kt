package zensarix

import java.io.IOException
import java.io.InterruptedIOException

/**
 * A timeout for blocking I/O. Subclasses say what ends the blocked call and which exception
 * reports it.
 */
internal open class AsyncTimeout {
  /**
   * Called once the deadline passes; ends the blocked operation. Does nothing here.
   */
  open fun timedOut() {
  }

  /**
   * The exception that reports a timeout, with `cause` attached when present.
   */
  open fun newTimeoutException(cause: IOException?): IOException {
    val e = InterruptedIOException("timeout")
    if (cause != null) {
      e.initCause(cause)
    }
    return e
  }
}
