/*
 * Returns the view model stored under a key. When the slot is empty or holds another class, it
 * creates one through the factory and stores it. Lookup and creation run under one lock, so
 * concurrent callers get one instance.
 */
package app.res

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlin.reflect.KClass
import support.MonitorLock
import support.ViewModelKeys

class ViewModelProviderImpl(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val defaultExtras: CreationExtras
) {
    private val lock = MonitorLock()

    fun <T : ViewModel> getViewModel(modelClass: KClass<T>, key: String = ViewModelKeys.defaultKey(modelClass)): T {
        return synchronized(lock) {
            val viewModel = store.get(key)

            if (modelClass.isInstance(viewModel)) {
                (factory as? ViewModelProvider.OnRequeryFactory)?.onRequery(viewModel!!)
                @Suppress("UNCHECKED_CAST")
                return viewModel as T
            }

            // The key is put on a copy of the default extras, overriding any default under that
            // key. put replaces an instance of a different class.
            val extras = MutableCreationExtras(defaultExtras)
            extras[ViewModelProvider.VIEW_MODEL_KEY] = key
            @Suppress("UNCHECKED_CAST")
            ViewModelCreator.create(factory, modelClass, extras).also { store.put(key, it) } as T
        }
    }
}
