/*
 * Builds read-only property delegates that compute a value once, on the first read, and return
 * that same value on later reads: view lookups by id, and resource strings, colors, integers and
 * pixel dimensions. Every factory wraps a lambda in the private LazyProperty, which holds a
 * sentinel until its first getValue call and then stores the lambda's result. Some forms take the
 * owner from the property's thisRef; others capture a view, holder or context when the delegate is
 * created, and the @JvmName forms give those distinct names for Java callers. View and holder
 * lookups go through requireView, and the Activity forms throw the same message inline.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delayed initialization of a value on first access; not synchronized.
 */
private class LazyProperty<in R, out V>(private val initializer: (R, KProperty<*>) -> V) : ReadOnlyProperty<R, V> {
    /**
     * Typed Any? so a computed null can be stored too; null never equals the sentinel, so a null
     * result is not recomputed.
     */
    private var value: Any? = UNINITIALIZED

    /**
     * The cast is unchecked because value is typed Any?; past the check it only ever holds the
     * initializer's result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V {
        // Two threads reading at the same time can both see the sentinel and each run the
        // initializer; the later assignment is the one kept.
        if (value == UNINITIALIZED) {
            value = initializer(thisRef, property)
        }
        return value as V
    }

    /**
     * Private, so no initializer result can be this object, and its presence always means the
     * value has not been computed yet.
     */
    private object UNINITIALIZED
}

// View lookups, bound on first access: the view must already be inflated when the property is
// first read. A missing id throws, naming the id and the property.

private fun <V : View> View.requireView(id: Int, property: KProperty<*>): V =
    findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")

/**
 * The receiver only selects this overload; the lookup runs on thisRef, the view that owns the
 * property, and searches its subtree.
 */
fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    LazyProperty { view: View, property -> view.requireView<V>(id, property) }

/**
 * Searches the view captured at creation, whatever object owns the property, so the owner need not
 * be a View.
 */
@JvmName("bindViewFor")
fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any?, V> =
    LazyProperty { _: Any?, property -> view.requireView<V>(id, property) }

/**
 * Searches the holder's itemView taken from thisRef, which is set once the holder is constructed.
 */
fun <V : View> RecyclerView.ViewHolder.bindViewHolderView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    LazyProperty { holder: RecyclerView.ViewHolder, property -> holder.itemView.requireView<V>(id, property) }

@JvmName("bindViewHolderViewFor")
fun <V : View> bindViewHolderView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> =
    LazyProperty { _: Any?, property -> holder.itemView.requireView<V>(id, property) }

/**
 * Searches the activity's content, so the first read must come after the content view is set.
 */
fun <V : View> Activity.bindActivityView(id: Int): ReadOnlyProperty<Activity, V> =
    LazyProperty { activity: Activity, property ->
        activity.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
    }

// Resource values, read once on first access.

fun Context.lazyString(id: Int): ReadOnlyProperty<Context, String> =
    LazyProperty { context: Context, _ -> context.getString(id) }

/**
 * Resolved once from the owning Context; later theme or configuration changes are not picked up by
 * this property.
 */
fun Context.lazyColor(id: Int): ReadOnlyProperty<Context, Int> =
    LazyProperty { context: Context, _ -> ContextCompat.getColor(context, id) }

fun Context.lazyInteger(id: Int): ReadOnlyProperty<Context, Int> =
    LazyProperty { context: Context, _ -> context.resources.getInteger(id) }

/**
 * The context is captured at creation instead of taken from thisRef, so this delegate can sit in
 * any class.
 */
fun lazyPixelDimen(context: Context, id: Int): ReadOnlyProperty<Any?, Int> =
    LazyProperty { _: Any?, _ -> context.resources.getDimensionPixelSize(id) }

/**
 * getDimensionPixelSize rounds the dimension to whole pixels for thisRef's resources.
 */
fun View.lazyViewDimen(id: Int): ReadOnlyProperty<View, Int> =
    LazyProperty { view: View, _ -> view.resources.getDimensionPixelSize(id) }

@JvmName("lazyViewDimenFor")
fun lazyViewDimen(view: View, id: Int): ReadOnlyProperty<Any?, Int> =
    LazyProperty { _: Any?, _ -> view.resources.getDimensionPixelSize(id) }

fun View.lazyViewColor(id: Int): ReadOnlyProperty<View, Int> =
    LazyProperty { view: View, _ -> ContextCompat.getColor(view.context, id) }

@JvmName("lazyViewColorFor")
fun lazyViewColor(view: View, id: Int): ReadOnlyProperty<Any?, Int> =
    LazyProperty { _: Any?, _ -> ContextCompat.getColor(view.context, id) }

fun View.lazyViewString(id: Int): ReadOnlyProperty<View, String> =
    LazyProperty { view: View, _ -> view.resources.getString(id) }

@JvmName("lazyViewStringFor")
fun lazyViewString(view: View, id: Int): ReadOnlyProperty<Any?, String> =
    LazyProperty { _: Any?, _ -> view.resources.getString(id) }

fun RecyclerView.ViewHolder.lazyViewHolderDimen(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, Int> =
    LazyProperty { holder: RecyclerView.ViewHolder, _ -> holder.itemView.resources.getDimensionPixelSize(id) }

@JvmName("lazyViewHolderDimenFor")
fun lazyViewHolderDimen(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, Int> =
    LazyProperty { _: Any?, _ -> holder.itemView.resources.getDimensionPixelSize(id) }

fun RecyclerView.ViewHolder.lazyViewHolderColor(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, Int> =
    LazyProperty { holder: RecyclerView.ViewHolder, _ -> ContextCompat.getColor(holder.itemView.context, id) }

@JvmName("lazyViewHolderColorFor")
fun lazyViewHolderColor(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, Int> =
    LazyProperty { _: Any?, _ -> ContextCompat.getColor(holder.itemView.context, id) }

fun RecyclerView.ViewHolder.lazyViewHolderString(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, String> =
    LazyProperty { holder: RecyclerView.ViewHolder, _ -> holder.itemView.resources.getString(id) }

/**
 * Same lookup as bindViewHolderView under the bindView name; both read itemView from the holder
 * passed as thisRef.
 */
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    LazyProperty { holder: RecyclerView.ViewHolder, property -> holder.itemView.requireView<V>(id, property) }

/**
 * Same lookup as bindActivityView under the bindView name.
 */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
    LazyProperty { activity: Activity, property ->
        activity.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
    }

/** A dimension of this view's resources in whole pixels, read on first access. */
fun View.dimensionPixelSize(id: Int): ReadOnlyProperty<Any?, Int> =
    LazyProperty { _: Any?, _ -> resources.getDimensionPixelSize(id) }
