/*
 * Receives a tapped section's id, which may be null.
 */
package com.lorretia.view.shop.section

interface SectionClickListener {
    fun onItemClick(itemId: String?)
}
