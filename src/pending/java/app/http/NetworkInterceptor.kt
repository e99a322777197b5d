package app.http

import j8.c0_2
import j8.v_2
import p8.g_2

object NetworkInterceptor : v_2 {
    override fun intercept(chain: v_2.a_2): c0_2 {
        // Any other chain type throws ClassCastException here.
        val currentChain = chain as g_2
        // Proceeds with the same request on a copy of the chain built from the call
        return g_2.d(currentChain, 0, currentChain.e().r(currentChain), null, 0, 0, 0, 61, null).b(currentChain.i())
    }
}
