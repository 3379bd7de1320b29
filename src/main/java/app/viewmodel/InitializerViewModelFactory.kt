/*
 * Builds ViewModels by looking up the initializer registered for the requested class.
 */
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerViewModelFactory(
    private vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The last initializer registered for the class wins
        val instance = initializers.fold(null as ViewModel?) { vm, initializer ->
            if (initializer.viewModelClass == modelClass)
                (initializer.initializer(extras) as? ViewModel)
            else
                vm
        }

        // Throws IllegalArgumentException naming the class when no initializer matches.
        requireNotNull(instance as? T) { "No initializer set for given class ${modelClass.name}" }

        return instance as T
    }
}
