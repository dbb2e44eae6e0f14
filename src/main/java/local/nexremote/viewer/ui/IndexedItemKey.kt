package local.nexremote.viewer.ui

import kotlin.jvm.internal.Lambda

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * Passes both the index and the item at that index to key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
