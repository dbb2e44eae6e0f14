/*
 * Turns a key function of index and item into one taking only an index, looking the item up in the
 * list.
 */
package local.nexremote.viewer.ui

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
