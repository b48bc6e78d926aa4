/*
 * A shared two-Int callback that does nothing with either value.
 */
package com.lorretia.username

val NoOpIntPairAction: (Int, Int) -> Unit = { _, _ -> }
