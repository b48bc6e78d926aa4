package com.lorretia.input.filter

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

/**
 * With (5, 3) the pattern accepts "", ".", "1234" and "1234.56": up to integerDigits-1 whole
 * digits and decimalDigits-1 fraction digits.
 */
class DecimalInputFilter(integerDigits: Int, decimalDigits: Int) : InputFilter {
    private val pattern: Pattern = Pattern.compile("[0-9]{0," + (integerDigits - 1) + "}+((\\.[0-9]{0," + (decimalDigits - 1) + "})?)||(\\.)?")

    override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            destStart: Int,
            destEnd: Int
    ): CharSequence? {
        // Tests the text already in the field, before source is inserted; returning "" drops the
        // typed input and null keeps it.
        val matcher = pattern.matcher(dest)
        return if (!matcher.matches()) "" else null
    }
}
