/*
 * Checks that a SegmentedByteString spread over three padded arrays behaves like a flat ByteString
 * of the same 23 bytes. The checks cover equality and hash, hex, base64 and digests, byte access,
 * range comparison, and writing into a Buffer by sharing its arrays. The directory array holds the
 * cumulative end offsets first (5, 15, 23) and then each segment's start within its array (2, 0,
 * 3).
 */
package zensarix

import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SegmentedByteStringTest {
  private val bytes = "Hello, Segmented WORLD!".toByteArray() // 23 bytes

  // Segment 0: 5 bytes at position 2 of a; segment 1: 10 bytes at 0 of b; segment 2: 8 bytes at 3 of c.
  private val a = ByteArray(7).also { bytes.copyInto(it, 2, 0, 5) }
  private val b = ByteArray(12).also { bytes.copyInto(it, 0, 5, 15) }
  private val c = ByteArray(11).also { bytes.copyInto(it, 3, 15, 23) }
  /**
   * Example: getByte(12) falls in segment 1 because 5 ≤ 12 < 15, and reads b[0 + 12 − 5], which is
   * b[7].
   */
  private val seg = SegmentedByteString(arrayOf(a, b, c), intArrayOf(5, 15, 23, 2, 0, 3))
  /**
   * A copy, so the flat string shares no array with the segments' source.
   */
  private val flat = ByteString(bytes.copyOf())

  @Test
  fun equalsAndHashesLikeFlat() {
    assertTrue(seg == flat && flat == seg)
    assertEquals(flat.hashCode(), seg.hashCode())
    val other = ByteString("Hello, Segmented WORLD?".toByteArray())
    assertTrue(seg != other && other != seg)
    assertNotEquals(seg, ByteString("Hello".toByteArray()))
  }

  @Test
  fun digestHexAndBase64MatchFlat() {
    assertEquals(flat.hex(), seg.hex())
    assertEquals(bytes.joinToString("") { "%02x".format(it) }, seg.hex())
    assertEquals(Base64.getEncoder().encodeToString(bytes), seg.base64())
    for (algorithm in listOf("MD5", "SHA-256")) {
      assertEquals(flat.digest(algorithm), seg.digest(algorithm))
      // The raw digest bytes are also compared with the JDK's MessageDigest over the plain bytes.
      assertArrayEquals(MessageDigest.getInstance(algorithm).digest(bytes), seg.digest(algorithm).internalArray())
    }
  }

  @Test
  fun sizeGetByteAndToByteArray() {
    assertEquals(23, seg.size)
    assertEquals(bytes.toList(), (0 until 23).map { seg.getByte(it) })
    // Index 23 is one past the end.
    assertThrows(ArrayIndexOutOfBoundsException::class.java) { seg.getByte(23) }
    assertArrayEquals(bytes, seg.toByteArray())
  }

  @Test
  fun rangeEqualsAcrossSegmentsAndOutOfRange() {
    // Bytes 3 through 17 span all three segments.
    assertTrue(seg.rangeEquals(3, bytes, 3, 15))
    assertTrue(seg.rangeEquals(3, flat, 3, 15))
    assertTrue(flat.rangeEquals(3, seg, 3, 15))
    assertTrue(seg.rangeEquals(4, "o, Segmented W".toByteArray(), 0, 14))
    assertFalse(seg.rangeEquals(4, "o, Segmentxd W".toByteArray(), 0, 14))
    // 20 + 4 exceeds the size of 23, so the result is false rather than an exception.
    assertFalse(seg.rangeEquals(20, bytes, 20, 4))
    assertFalse(seg.rangeEquals(-1, bytes, 0, 2))
    // 22 + 2 runs past the end of the other array.
    assertFalse(seg.rangeEquals(0, bytes, 22, 2))
    assertFalse(seg.rangeEquals(0, flat, 22, 2))
    assertFalse(flat.rangeEquals(0, seg, 22, 2))
  }

  @Test
  fun writeLinksSegmentsWithoutCopying() {
    val buffer = Buffer()
    // Writes 15 bytes starting at offset 3.
    seg.write(buffer, 3, 15) // seg 0 [3, 5), seg 1 [5, 15), seg 2 [15, 18)
    assertEquals(15L, buffer.size)
    val head = buffer.head!!
    val second = head.next!!
    val third = second.next!!
    assertSame(a, head.data)
    assertSame(b, second.data)
    assertSame(c, third.data)
    // The head starts at 5 (start 2 + offset 3) and ends at 7. The second segment spans all 10
    // bytes of b. The third takes 3 bytes of c, from 3 to 6.
    assertEquals(listOf(5 to 7, 0 to 10, 3 to 6), listOf(head, second, third).map { it.pos to it.limit })
    // Shared and not owned, so the buffer may not write into these arrays.
    assertTrue(listOf(head, second, third).all { it.shared && !it.owner })
    // The segments form a circular list.
    assertSame(head, third.next)
    assertSame(third, head.prev)
    val read = listOf(head, second, third).joinToString("") { String(it.data, it.pos, it.limit - it.pos) }
    assertEquals("lo, Segmented W", read)
  }
}
