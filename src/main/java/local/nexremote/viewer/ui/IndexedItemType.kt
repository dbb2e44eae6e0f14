package local.nexremote.viewer.ui

import kotlin.jvm.internal.Lambda

class IndexedItemType(private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Always yields null, whether the item is null or not.
     */
    override fun invoke(index: Int) = items[index]?.let { _: Any -> null }
}
