/*
 * Turns a per-item content-type function into an index-based lookup over a list.
 */
package com.app.yuwai

private val ItemContentTypeLambda: (List<Any?>, (Any?) -> Any?) -> ((Int) -> Any?)? = { items, type ->
    { index ->
        type(items[index])
    }
}
