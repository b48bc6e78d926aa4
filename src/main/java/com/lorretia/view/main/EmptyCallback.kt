/*
 * A shared no-argument lambda that does nothing when invoked.
 */
package com.lorretia.view.main

val EmptyCallback: () -> Unit = {}
