package com.app.yuwai

/** The current drag mode. */
internal enum class DragMode { NONE, MOVE, RESIZE, ROTATE }
