package http2

class Settings {
  companion object DEFAULT_COMPANION {
    /** HTTP/2: Size in bytes of the table used to decode the sender's header blocks. */
    const val HEADER_TABLE_SIZE: Int = 1

    /** Sender's maximum number of concurrent streams. */
    const val MAX_CONCURRENT_STREAMS: Int = 4

    /** Size in bytes of the largest frame payload the sender will accept. */
    const val MAX_FRAME_SIZE: Int = 5

    /** Window size in bytes. */
    const val INITIAL_WINDOW_SIZE: Int = 7

    /** Initial window size used when none is set. */
    const val DEFAULT_INITIAL_WINDOW_SIZE: Int = 65535
  }

  /**
   * Bitfield of which values to the values array are defined and set. The other fields are
   * invalid.
   */
  private var presentFlags: Int = 0

  /** The value of each setting. */
  private val values = IntArray(10)

  /**
   * Reads the stored value without checking presentFlags, so an id that was never set reads 0.
   */
  operator fun get(id: Int): Int {
    return values[id]
  }

  /** Returns -1 if unset. */
  fun getHeaderTableSize(): Int {
    // Each setting id maps to bit (1 shl id) in presentFlags; for example, MAX_FRAME_SIZE (5) is
    // bit 0x20.
    return if ((presentFlags and (1 shl HEADER_TABLE_SIZE)) != 0) values[HEADER_TABLE_SIZE] else -1
  }

  /** Returns 65535 if unset. */
  fun getInitialWindowSize(): Int {
    return if ((presentFlags and (1 shl INITIAL_WINDOW_SIZE)) != 0) {
      values[INITIAL_WINDOW_SIZE]
    } else {
      DEFAULT_INITIAL_WINDOW_SIZE
    }
  }

  /** Returns [Int.MAX_VALUE] if unset. */
  fun getMaxConcurrentStreams(): Int {
    return if ((presentFlags and (1 shl MAX_CONCURRENT_STREAMS)) != 0) {
      values[MAX_CONCURRENT_STREAMS]
    } else {
      Integer.MAX_VALUE
    }
  }

  fun getMaxFrameSize(defaultValue: Int): Int {
    return if ((presentFlags and (1 shl MAX_FRAME_SIZE)) != 0) values[MAX_FRAME_SIZE] else defaultValue
  }

  fun isSet(id: Int): Boolean {
    return (presentFlags and (1 shl id)) != 0
  }

  fun size(): Int {
    // Counts the distinct ids that have been assigned at least once.
    return Integer.bitCount(presentFlags)
  }

  operator fun set(id: Int, value: Int): Settings {
    // Ids outside 0..9 are silently ignored, so only the ten tracked bits are ever set.
    if (id >= 0 && id < values.size) {
      presentFlags = presentFlags or (1 shl id)
      values[id] = value
    }
    return this
  }

  /**
   * Copies only the settings present in other; values set here but absent in other are kept.
   */
  fun merge(other: Settings) {
    for (i in 0 until values.size) {
      if (!other.isSet(i)) continue
      set(i, other[i])
    }
  }
}
