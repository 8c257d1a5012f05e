package com.app.yuwai

/**
 * Key fallback that always returns null, so no explicit key is given for any item.
 */
class HomeScreenItemsDefault1 : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
