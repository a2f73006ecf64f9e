package p3

import zensarix.SegmentedByteString

/**
 * The index of the segment that holds byte `pos`: the first segment whose end offset (the first
 * half of the directory) is past `pos`, found by binary search. A `pos` at or past the end gives
 * the segment count.
 */
internal fun segmentIndex(byteString: SegmentedByteString, pos: Int): Int {
  val directory = byteString.directory
  var low = 0
  var high = byteString.segments.size
  while (low < high) {
    val mid = (low + high) ushr 1
    if (directory[mid] > pos) high = mid else low = mid + 1
  }
  return low
}
