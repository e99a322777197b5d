package app.http

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain

object NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Any other chain type throws ClassCastException here.
        val currentChain = chain as RealInterceptorChain
        // Proceeds with the same request on a copy of the chain built from the call
        return currentChain.copy(exchange = currentChain.call.initExchange(currentChain)).proceed(currentChain.request)
    }
}
