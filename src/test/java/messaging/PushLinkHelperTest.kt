package messaging

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushLinkHelperTest {
    @Test
    fun wrappedAppLinkIsUnwrappedAndAPlainLinkIsKept() {
        val context = RuntimeEnvironment.getApplication()
        val wrapped = Uri.parse("https://push.example/open?deepLink=ccmd%3A%2F%2Foffers%3Fid%3D7")
        assertEquals("ccmd://offers?id=7", PushLinkHelper.resolveUri(wrapped, context).toString())
        val plain = Uri.parse("ccmd://home")
        assertEquals(plain, PushLinkHelper.resolveUri(plain, context))
    }
}
