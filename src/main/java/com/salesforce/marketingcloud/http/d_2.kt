package com.salesforce.marketingcloud.http

import android.os.Parcel
import android.os.Parcelable

/**
 * Immutable HTTP response that can be passed through a Parcel. The field order here matches
 * writeToParcel and createFromParcel.
 */
class d_2(
    code: Int,
    body: String?,
    message: String?,
    startTimeMillis: Long,
    endTimeMillis: Long,
    headers: Map<String, List<String>>
) : Parcelable {

    private val a = code

    private val b = body

    private val c = message

    private val d = startTimeMillis

    private val e = endTimeMillis

    private val f = headers

    /** Response body. */
    fun a(): String? = b

    /** Status code. */
    fun b(): Int = a

    /** Time the response finished, in milliseconds. */
    fun c(): Long = e

    /** Response headers. */
    fun d(): Map<String, List<String>> = f

    /** Status message. */
    fun e(): String? = c

    /** Time the request started, in milliseconds. */
    fun f(): Long = d

    /** Whether the status code is in the 2xx range. */
    fun g(): Boolean = a in 200..299

    /** Duration of the request, in milliseconds. */
    fun h(): Long = e - d

    /** Builder for responses. */
    class a_2 {

        private var a = 0

        private var b: String? = null

        private var c: String? = null

        private var d = 0L

        private var e = 0L

        private var f: Map<String, List<String>>? = null

        /** Sets the status code. */
        fun a(code: Int): a_2 {
            this.a = code
            return this
        }

        /** Sets the end time. */
        fun a(endTimeMillis: Long): a_2 {
            this.e = endTimeMillis
            return this
        }

        /** Sets the body. */
        fun a(body: String): a_2 {
            this.b = body
            return this
        }

        /** Sets the headers. */
        fun a(headers: Map<String, List<String>>): a_2 {
            this.f = headers
            return this
        }

        /** Sets the status message. */
        fun b(message: String): a_2 {
            this.c = message
            return this
        }

        /** Sets the start time. */
        fun b(startTimeMillis: Long): a_2 {
            this.d = startTimeMillis
            return this
        }

        /** Builds the response; missing headers become an empty map. */
        fun a(): d_2 {
            return d_2(
                a,
                b,
                c,
                d,
                e,
                f ?: emptyMap<String, List<String>>()
            )
        }
    }

    companion object b_2 {

        /** Creates a response with the given message and code, started and ended now. */
        @JvmStatic
        fun a(message: String, code: Int): d_2 {
            // Start and end share one timestamp, so h() returns 0 for these responses.
            val now = System.currentTimeMillis()
            return a()
                .a(code)
                .b(message)
                .b(now)
                .a(now)
                .a()
        }

        /** Creates a new builder. */
        fun a(): a_2 {
            return a_2()
        }

        @JvmField
        val CREATOR: Parcelable.Creator<d_2> = object : Parcelable.Creator<d_2> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): d_2 {
                // Fields must be read in exactly the order writeToParcel writes them, or every
                // later value shifts.
                val code = parcel.readInt()
                val body = parcel.readString()
                val message = parcel.readString()
                val startTimeMillis = parcel.readLong()
                val endTimeMillis = parcel.readLong()
                // Header count is written first, so this many key/list pairs follow.
                val count = parcel.readInt()
                val headers = LinkedHashMap<String?, List<String>?>(count)
                for (i in 0 until count) {
                    // If a key repeats, the last pair read replaces the earlier one. Insertion
                    // order is kept.
                    headers[parcel.readString()] = parcel.createStringArrayList()
                }
                return d_2(
                    code,
                    body,
                    message,
                    startTimeMillis,
                    endTimeMillis,
                    headers as Map<String, List<String>>
                )
            }

            override fun newArray(size: Int): Array<d_2?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * No file descriptors are written.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(a)
        out.writeString(b)
        out.writeString(c)
        out.writeLong(d)
        out.writeLong(e)
        // Count goes first so the reader knows how many pairs to read.
        out.writeInt(f.size)
        for ((key, value) in f) {
            out.writeString(key)
            out.writeStringList(value)
        }
    }
}
