/*
 * Returns null for every in-range index, whether or not the item there is null.
 */
package local.nexremote.viewer.ui

class IndexedItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = items[index]?.let { _: Any -> null }
}
