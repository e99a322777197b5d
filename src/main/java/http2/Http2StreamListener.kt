/*
 * Declares callbacks for HTTP/2 stream events, each keyed by stream id: request headers, data,
 * response headers and stream resets. NOOP_LISTENER accepts every event and ignores it.
 */
package http2

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

interface Http2StreamListener {
  companion object {
    @JvmField
    val NOOP_LISTENER: Http2StreamListener = object : Http2StreamListener {
      override fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean {
        return true
      }

      override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
        // Skips exactly byteCount bytes so this frame's payload is consumed from the source, not
        // left unread.
        source.skip(byteCount.toLong())
        return true
      }

      override fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean):
          Boolean {
        return true
      }

      override fun onRstStream(streamId: Int, errorCode: ErrorCode) {
      }
    }
  }

  fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean

  fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean

  fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean

  fun onRstStream(streamId: Int, errorCode: ErrorCode)
}
