/*
 * Collects initializers one at a time and turns them into a single factory.
 */
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {

    private val initializers = arrayListOf<ViewModelInitializer<*>>()

    /**
     * The KClass is stored as its Java Class, which the factory compares against the requested
     * class.
     */
    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (CreationExtras) -> T) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }

    /**
     * Registration order is kept, so a later initializer for the same class overrides an earlier
     * one.
     */
    fun build(): ViewModelProvider.Factory {
        return InitializerViewModelFactory(
            *initializers.toTypedArray()
        )
    }

}
