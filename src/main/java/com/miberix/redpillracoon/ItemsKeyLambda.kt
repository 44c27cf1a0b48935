package com.miberix.redpillracoon

/** Maps an item index to the key of the item at that index. */
class ItemsKeyLambda<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {

    /**
     * Index must lie within items, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
