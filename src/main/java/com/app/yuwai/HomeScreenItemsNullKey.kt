/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.app.yuwai

class HomeScreenItemsNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
