package com.miberix.redpillracoon

/** Maps an item index to the content type of the item at that index. */
class ItemsContentTypeLambda<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {

    /**
     * Out-of-range indexes throw. A null result from contentType is passed through unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
