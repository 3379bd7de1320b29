/*
 * Offers CreationExtras that can be written after construction and are seeded from another
 * instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.Empty
) : CreationExtras() {

    init {
        // Copies the given extras into this instance, so later calls to put change only this map.
        super.map.putAll(initialExtras.map)
    }

    /**
     * A put to an existing key replaces its value.
     */
    fun <T> put(key: CreationExtras.Key<T>, t: T) {
        super.map[key] = t
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: CreationExtras.Key<T>): T? = super.map[key] as T?

}
