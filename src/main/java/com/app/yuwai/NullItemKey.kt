/*
 * A key function that returns null for every item.
 */
package com.app.yuwai

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
