/*
 * Turns a per-item key function into an index-based lookup over a list.
 */
package com.app.yuwai

private val ItemKeyLambda: (List<Any?>, (Any?) -> Any?) -> ((Int) -> Any?)? = { items, key ->
    { index ->
        key(items[index])
    }
}
