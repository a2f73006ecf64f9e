/*
 * Represents a byte string whose content is split across several byte arrays, with the directory
 * mapping each logical index to a segment and a position inside it. Comparing, hashing, digesting
 * and copying walk the segments in order and touch only the slice of each array that belongs to
 * the string. Text forms such as hex, base64 and toString first flatten everything into one
 * contiguous ByteString. write hands the existing arrays to a Buffer as segments without copying
 * bytes.
 */
package zensarix

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import p3.segmentIndex

/**
 * The parent gets EMPTY.data rather than the real bytes, so content is read through segments and
 * directory in the overrides below.
 */
internal class SegmentedByteString(
  @Transient val segments: Array<ByteArray>,
  /**
   * The first `segments.size` entries hold the end offset of each segment within this byte
   * string; the following `segments.size` entries hold the start position of each segment
   * within its own array.
   */
  @Transient val directory: IntArray,
) : ByteString(EMPTY.data) {
  override fun base64(): String = copyToByteString().base64()

  @Throws(NoSuchAlgorithmException::class)
  override fun digest(algorithm: String): ByteString {
    val messageDigest = MessageDigest.getInstance(algorithm)
    var pos = 0
    // Segment i covers logical bytes pos until directory[i], starting at directory[segments.size +
    // i] in its array. For example, directory [3, 7, 1, 0] means segment 0 gives 3 bytes from
    // index 1 and segment 1 gives 4 bytes from index 0.
    for (i in segments.indices) {
      val segmentPos = directory[segments.size + i]
      val nextSegmentOffset = directory[i]
      messageDigest.update(segments[i], segmentPos, nextSegmentOffset - pos)
      pos = nextSegmentOffset
    }
    return ByteString(messageDigest.digest())
  }

  /**
   * segments must be non-empty, since the total length is the last end offset.
   */
  override fun getSize(): Int = directory[segments.size - 1]

  override fun hex(): String = copyToByteString().hex()

  override fun getByte(index: Int): Byte {
    checkOffsetAndCount(directory[segments.size - 1].toLong(), index.toLong(), 1L)
    // The array index is index minus the segment's start offset plus its start position; with the
    // sample directory, index 5 is in segment 1 at 5 - 3 + 0 = 2.
    val segment = segmentIndex(this, index)
    val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
    val segmentPos = directory[segments.size + segment]
    return segments[segment][index - segmentOffset + segmentPos]
  }

  override fun rangeEquals(
    offset: Int,
    other: ByteString,
    otherOffset: Int,
    byteCount: Int,
  ): Boolean {
    // Only this string's range is checked here; otherOffset is passed to other.rangeEquals
    // unchecked.
    if (offset < 0 || offset > size - byteCount) return false

    val limit = offset + byteCount
    var s = segmentIndex(this, offset)
    var pos = offset
    var otherPos = otherOffset
    // Each pass compares the part of the range inside segment s, then moves on. A range of 6 from
    // offset 1 with the sample directory compares 2 bytes from segment 0, then 4 from segment 1.
    while (pos < limit) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val segmentSize = directory[s] - segmentOffset
      val segmentPos = directory[segments.size + s]

      // Find the sub-count of bytes to read from this segment.
      val subByteCount = minOf(limit, segmentOffset + segmentSize) - pos

      // Compare the sub-region of the two sequences.
      if (
        !other.rangeEquals(
          offset = otherPos,
          other = segments[s],
          otherOffset = segmentPos + (pos - segmentOffset),
          byteCount = subByteCount,
        )
      ) {
        return false
      }

      otherPos += subByteCount
      pos += subByteCount
      s++
    }

    return true
  }

  override fun rangeEquals(
    offset: Int,
    other: ByteArray,
    otherOffset: Int,
    byteCount: Int,
  ): Boolean {
    // Same walk as the overload above, but a range outside other is also rejected and arrays are
    // compared directly.
    if (offset < 0 || offset > size - byteCount ||
        otherOffset < 0 || otherOffset > other.size - byteCount) {
      return false
    }

    val limit = offset + byteCount
    var s = segmentIndex(this, offset)
    var pos = offset
    var otherPos = otherOffset
    while (pos < limit) {
      val segmentOffset = if (s == 0) 0 else directory[s - 1]
      val segmentSize = directory[s] - segmentOffset
      val segmentPos = directory[segments.size + s]

      // Find the sub-count of bytes to read from this segment.
      val subByteCount = minOf(limit, segmentOffset + segmentSize) - pos

      // Compare the sub-region of the two sequences.
      if (
        !arrayRangeEquals(
          a = segments[s],
          aOffset = segmentPos + (pos - segmentOffset),
          b = other,
          bOffset = otherPos,
          byteCount = subByteCount,
        )
      ) {
        return false
      }

      otherPos += subByteCount
      pos += subByteCount
      s++
    }

    return true
  }

  /**
   * There is no single backing array, so a freshly assembled copy is returned.
   */
  override fun internalArray(): ByteArray = toByteArray()

  fun toByteArray(): ByteArray {
    val result = ByteArray(this.size)
    var segmentOffsetInResult = 0
    var previousSegmentOffset = 0

    for ((indexS, s) in segments.withIndex()) {
      // The byte count is the difference between consecutive end offsets.
      val segmentPos = directory[segments.size + indexS]
      val segmentOffset = directory[indexS]
      // Copies directory[indexS] - previousSegmentOffset bytes from the segment's start position,
      // placing them right after the previous segment's bytes.
      s.copyInto(result, segmentOffsetInResult, segmentPos, segmentPos + (segmentOffset - previousSegmentOffset))
      segmentOffsetInResult += segmentOffset - previousSegmentOffset
      previousSegmentOffset = segmentOffset
    }

    return result
  }

  private fun copyToByteString(): ByteString = ByteString(toByteArray())

  override fun toAsciiLowercase(): ByteString = copyToByteString().toAsciiLowercase()

  /**
   * Sizes are compared first, so rangeEquals only ever runs on equal lengths. Any ByteString with
   * the same bytes counts as equal.
   */
  override fun equals(other: Any?) = other === this || other is ByteString &&
      other.size == this.size &&
      rangeEquals(0, other, 0, size)

  override fun hashCode(): Int {
    // A cached 0 means not yet computed, so a string whose hash truly is 0 is recomputed on every
    // call.
    val result = hashCode
    if (result != 0) return result
    var hash = 1
    var pos = 0
    segments.indices.forEach { indexS ->
      val segmentPos = directory[segments.size + indexS]
      val nextSegmentOffset = directory[indexS]
      for (i in segmentPos until nextSegmentOffset - pos + segmentPos) {
        hash = 31 * hash + segments[indexS][i]
      }
      pos = nextSegmentOffset
    }
    return hash.also { hashCode = it }
  }

  override fun toString() = copyToByteString().toString()

  override fun write(buffer: Buffer, offset: Int, byteCount: Int) {
    val endByteOffset = offset + byteCount
    var indexS = segmentIndex(this, offset)

    // Copy segments into the output buffer until the required number of bytes were copied.
    var bytesWritten = offset
    while (bytesWritten < endByteOffset) {
      val segmentOffset = if (indexS == 0) 0 else directory[indexS - 1]
      // The offset of the segment where the copied data should start.
      val copySegSrcOffset = bytesWritten - segmentOffset
      // The number of bytes to write from the current segment
      val copySegmentByteCount = minOf(endByteOffset, segmentOffset + (directory[indexS] - segmentOffset)) - bytesWritten
      val currentSegOffset = directory[segments.size + indexS]
      val segStartPos = currentSegOffset + copySegSrcOffset

      // The Segment wraps the existing array, with pos and limit bounding only the slice being
      // written.
      val segment = Segment(
        data = segments[indexS],
        pos = segStartPos,
        limit = segStartPos + copySegmentByteCount,
        shared = true,
        owner = false,
      )

      val head = buffer.head
      // An empty buffer gets this segment as a one-element circular list; otherwise it is pushed
      // onto head.prev.
      if (head == null) {
        segment.prev = segment
        segment.next = segment
        buffer.head = segment
      } else {
        head.prev!!.push(segment)
      }
      bytesWritten += copySegmentByteCount
      indexS++
    }

    // The buffer size grows once, by the full byteCount, after all segments are linked.
    buffer.size += byteCount
  }
}
