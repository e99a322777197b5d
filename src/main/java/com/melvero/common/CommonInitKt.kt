/*
 * Holds the lateinit shared graph that CommonInit.init sets and its accessors read.
 */
package com.melvero.common

private class ParseException : RuntimeException()

lateinit var mSharedGraph: SharedGraph
