/*
 * Three outcomes an operation can report: Success, NeedsReauth or Failed.
 */
package com.app.yuwai

enum class DeleteResult { Success, NeedsReauth, Failed }
