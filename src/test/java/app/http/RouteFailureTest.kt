package app.http

import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// kotlin's addSuppressed reads android.os.Build when it is on the class path
@RunWith(RobolectricTestRunner::class)
class RouteFailureTest {

    @Test
    fun laterFailuresAreAttachedToTheFirst() {
        val first = IOException("first")
        val second = IOException("second")
        val failure = RouteFailure(first)

        failure.lastException = second

        assertSame(first, failure.firstConnectException)
        assertSame(second, failure.lastException)
        assertArrayEquals(arrayOf<Throwable>(second), first.suppressed)
    }
}
