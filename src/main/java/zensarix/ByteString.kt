package zensarix

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

/**
 * An immutable run of bytes held in one array. SegmentedByteString reads the same bytes through
 * several arrays instead and overrides every member that touches `data`.
 */
open class ByteString(@JvmField internal val data: ByteArray) {
  /**
   * The content hash, cached by hashCode(). 0 means not yet computed.
   */
  @Transient
  @JvmField
  internal var hashCode: Int = 0

  /**
   * The byte count, from getSize(), which a subclass overrides.
   */
  @get:JvmName("size")
  val size: Int
    get() = getSize()

  open fun getSize(): Int = data.size

  open fun base64(): String = Base64.getEncoder().encodeToString(data)

  open fun hex(): String {
    val result = CharArray(data.size * 2)
    var c = 0
    for (b in data) {
      result[c++] = HEX_DIGITS[(b.toInt() shr 4) and 0xf]
      result[c++] = HEX_DIGITS[b.toInt() and 0xf]
    }
    return String(result)
  }

  @Throws(NoSuchAlgorithmException::class)
  open fun digest(algorithm: String): ByteString =
    ByteString(MessageDigest.getInstance(algorithm).digest(data))

  open fun getByte(index: Int): Byte = data[index]

  /**
   * True if `byteCount` bytes of this from `offset` equal those of `other` from `otherOffset`;
   * false for a range outside either one.
   */
  open fun rangeEquals(
    offset: Int,
    other: ByteString,
    otherOffset: Int,
    byteCount: Int,
  ): Boolean = other.rangeEquals(otherOffset, data, offset, byteCount)

  open fun rangeEquals(
    offset: Int,
    other: ByteArray,
    otherOffset: Int,
    byteCount: Int,
  ): Boolean = offset >= 0 && offset <= data.size - byteCount &&
      otherOffset >= 0 && otherOffset <= other.size - byteCount &&
      arrayRangeEquals(data, offset, other, otherOffset, byteCount)

  /**
   * The array holding these bytes, not a copy: callers must not change it.
   */
  internal open fun internalArray(): ByteArray = data

  /**
   * A byte string with A-Z replaced by a-z; this one if it holds no upper-case letters.
   */
  open fun toAsciiLowercase(): ByteString {
    val i = data.indexOfFirst { it in 'A'.code.toByte()..'Z'.code.toByte() }
    if (i == -1) return this
    val lowered = data.copyOf()
    for (j in i until lowered.size) {
      val b = lowered[j]
      if (b in 'A'.code.toByte()..'Z'.code.toByte()) lowered[j] = (b + ('a' - 'A')).toByte()
    }
    return ByteString(lowered)
  }

  /**
   * Appends `byteCount` bytes from `offset` to `buffer` as a segment that shares this array.
   */
  internal open fun write(buffer: Buffer, offset: Int, byteCount: Int) {
    checkOffsetAndCount(data.size.toLong(), offset.toLong(), byteCount.toLong())
    val segment = Segment(
      data = data,
      pos = offset,
      limit = offset + byteCount,
      shared = true,
      owner = false,
    )
    val head = buffer.head
    if (head == null) {
      segment.prev = segment
      segment.next = segment
      buffer.head = segment
    } else {
      head.prev!!.push(segment)
    }
    buffer.size += byteCount
  }

  /**
   * Compares content: `other` checks its own bytes against this array, so a flat and a segmented
   * byte string with the same bytes are equal either way round.
   */
  override fun equals(other: Any?): Boolean = other === this || other is ByteString &&
      other.size == data.size &&
      other.rangeEquals(0, data, 0, data.size)

  /**
   * 31 * h + byte over the bytes in order, starting from 1, as SegmentedByteString computes it.
   */
  override fun hashCode(): Int {
    val result = hashCode
    if (result != 0) return result
    return data.contentHashCode().also { hashCode = it }
  }

  override fun toString(): String = "[size=${data.size} hex=${hex()}]"

  companion object {
    private val HEX_DIGITS = "0123456789abcdef".toCharArray()

    @JvmField
    val EMPTY: ByteString = ByteString(byteArrayOf())
  }
}
