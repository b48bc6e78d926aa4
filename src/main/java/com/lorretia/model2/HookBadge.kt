/*
 * Modifier subtype declaring nothing; its type is its only distinction.
 */
package com.lorretia.model2

class HookBadge() : Modifier()
