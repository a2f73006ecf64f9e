package zensarix

/**
 * A slice of an array, `data[pos until limit]`, linked into a buffer's circular list.
 * A `shared` segment's array is also read elsewhere, and only its `owner` may append to it.
 */
internal class Segment(
  @JvmField val data: ByteArray,
  @JvmField var pos: Int,
  @JvmField var limit: Int,
  @JvmField var shared: Boolean,
  @JvmField var owner: Boolean,
) {
  @JvmField var next: Segment? = null

  @JvmField var prev: Segment? = null

  /**
   * Links `segment` in right after this one and returns it.
   */
  fun push(segment: Segment): Segment {
    segment.prev = this
    segment.next = next
    next!!.prev = segment
    next = segment
    return segment
  }
}
