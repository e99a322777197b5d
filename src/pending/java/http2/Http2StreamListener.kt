package http2

import io.ByteSource

interface Http2StreamListener {
  companion object {
    @JvmField
    val NOOP_LISTENER: Http2StreamListener = object : Http2StreamListener {
      override fun onRequestHeaders(streamId: Int, requestHeaders: List<HeaderField>): Boolean {
        return true
      }

      // Consumes the payload bytes rather than leaving them unread in the source.
      override fun onData(streamId: Int, source: ByteSource, byteCount: Int, last: Boolean): Boolean {
        source.skip(byteCount.toLong())
        return true
      }

      override fun onResponseHeaders(streamId: Int, responseHeaders: List<HeaderField>, last: Boolean):
          Boolean {
        return true
      }

      override fun onRstStream(streamId: Int, errorCode: ResponseData) {
      }
    }
  }

  fun onRequestHeaders(streamId: Int, requestHeaders: List<HeaderField>): Boolean

  fun onData(streamId: Int, source: ByteSource, byteCount: Int, last: Boolean): Boolean

  fun onResponseHeaders(streamId: Int, responseHeaders: List<HeaderField>, last: Boolean): Boolean

  fun onRstStream(streamId: Int, errorCode: ResponseData)
}
