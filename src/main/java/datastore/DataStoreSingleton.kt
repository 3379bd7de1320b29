/*
 * Acts as a Context property delegate that creates one Preferences DataStore on its first read and
 * returns that same instance on every later read, using double-checked locking on a private lock.
 */
package datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DataStoreSingleton(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope,
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    /**
     * Volatile so a store set inside the lock is visible to reads made outside it.
     */
    @Volatile
    private var store: DataStore<Preferences>? = null

    private val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        return store ?: synchronized(lock) {
            // Checked again because another thread may have created the store while this one
            // waited for the lock.
            if (store == null) {
                // Using the application context keeps the store from holding on to the Context
                // that first read it.
                val appContext = thisRef.applicationContext

                store = PreferenceDataStoreFactory.create(
                    corruptionHandler = corruptionHandler,
                    migrations = produceMigrations(appContext),
                    scope = scope,
                ) { appContext.preferencesDataStoreFile(name) }
            }
            store!!
        }
    }
}
