/*
 * Provides one shared callback for two Int arguments that does nothing when invoked.
 */
package com.lorretia.deposit

object NoOpIntPairCallback : (Int, Int) -> Unit {
    override fun invoke(firstInt: Int, secondInt: Int) {}

}
