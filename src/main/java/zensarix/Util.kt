package zensarix

import java.util.logging.Logger

internal val logger: Logger = Logger.getLogger("zensarix")

/**
 * Throws unless `offset` and `byteCount` name a range within `size`.
 */
internal fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
  if (offset < 0 || byteCount < 0 || offset > size || size - offset < byteCount) {
    throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
  }
}

/**
 * True if `byteCount` bytes of `a` from `aOffset` equal those of `b` from `bOffset`. The caller
 * checks the ranges.
 */
internal fun arrayRangeEquals(
  a: ByteArray,
  aOffset: Int,
  b: ByteArray,
  bOffset: Int,
  byteCount: Int,
): Boolean {
  for (i in 0 until byteCount) {
    if (a[i + aOffset] != b[i + bOffset]) return false
  }
  return true
}

/**
 * Some Android versions throw an AssertionError from Socket.close() when getsockname fails; that
 * one is only logged.
 */
internal val AssertionError.isAndroidGetsocknameError: Boolean
  get() = cause != null && message?.contains("getsockname failed") == true
