/*
 * Declares a class whose constructor takes a RootBeer instance; it has no members.
 */
package com.lorretia.core.helper

import com.scottyab.rootbeer.RootBeer

class RootChecker(rootBeer: RootBeer)
