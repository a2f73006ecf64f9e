package zensarix

/**
 * Bytes held in a circular list of segments, from `head`; `size` is their total count.
 */
class Buffer {
  @JvmField
  internal var head: Segment? = null

  @JvmField
  var size: Long = 0L
}
