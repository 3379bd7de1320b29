package app.viewmodel

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.Empty
) : CreationExtras() {

    init {
        map.putAll(initialExtras.map)
    }

    /**
     * An existing key, including one copied from initialExtras, gets its value replaced.
     */
    fun <T> put(key: CreationExtras.Key<T>, t: T) {
        map[key] = t
    }

}
