// Stand-in for the outside package kmpcommon (its clock helper), which no registry serves.
package kmpcommon

import kotlin.time.Clock

/** The clock's now in epoch milliseconds. */
fun Clock.nowMs(): Long = now().toEpochMilliseconds()
