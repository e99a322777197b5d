/*
 * A ViewModelProvider.Factory that builds a ViewModel by calling the initializer registered for
 * exactly the requested class.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class InitializerViewModelFactory(private vararg val initializers: Initializer<*>) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: T? = null
        // The loop does not stop at a match, so when two initializers share a class the last one
        // wins. A subclass does not match its parent's entry.
        for(initializer in initializers) {
            if(initializer.clazz == modelClass)
                viewModel = initializer.initializer(extras) as T
        }
        if(viewModel == null)
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        return viewModel
    }
}
