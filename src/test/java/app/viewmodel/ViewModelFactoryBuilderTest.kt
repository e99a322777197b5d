package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewModelFactoryBuilderTest {
    class Known : ViewModel()
    class Unknown : ViewModel()

    @Test
    fun buildsRegisteredClassesAndRejectsOthers() {
        val builder = ViewModelFactoryBuilder()
        builder.addInitializer(Known::class) { Known() }
        val factory = builder.build()

        assertTrue(factory.create(Known::class.java, CreationExtras.Empty) is Known)
        assertThrows(IllegalArgumentException::class.java) {
            factory.create(Unknown::class.java, CreationExtras.Empty)
        }
    }
}
