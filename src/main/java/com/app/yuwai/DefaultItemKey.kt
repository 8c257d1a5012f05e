package com.app.yuwai

/**
 * Returns null for every item, so no explicit key is supplied.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
