/*
 * Pairs a ViewModel class with the function that creates it from extras.
 */
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.ViewModel

class ViewModelInitializer<T : ViewModel>(
    val viewModelClass: Class<T>,
    val initializer: (CreationExtras) -> T
)
