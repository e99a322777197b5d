package app.client

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * OkHttpStack builds one client per request (each with that request's timeouts); all of them
 * share this connection pool, so kept-alive connections to the API are reused across requests.
 */
object ClientHolder {

    private val pool = ConnectionPool()

    fun getClient(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder.connectionPool(pool)
}
