package observers

import android.view.View
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.ObservableTransformer
import util.Lifecycles

/** Transformers that end a stream with a view (detached) or an activity (destroyed). */
object LifecycleBinder {
    @JvmStatic
    fun <T : Any> forView(view: View): ObservableTransformer<T, T> = Lifecycles.untilDetached(view)

    @JvmStatic
    fun <T : Any> forActivity(owner: LifecycleOwner): ObservableTransformer<T, T> = Lifecycles.untilDestroyed(owner)

    @JvmStatic
    fun <T : Any> bind(owner: LifecycleOwner): ObservableTransformer<T, T> = Lifecycles.untilDestroyed(owner)
}
