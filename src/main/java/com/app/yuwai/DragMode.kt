package com.app.yuwai

/** Текущий режим перетаскивания. */
internal enum class DragMode { NONE, MOVE, RESIZE, ROTATE }
