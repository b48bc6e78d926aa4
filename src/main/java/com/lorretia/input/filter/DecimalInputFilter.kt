package com.lorretia.input.filter

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

/**
 * With (5, 3) the pattern accepts "", ".", "12345" and "12345.678": up to integerDigits whole
 * digits and decimalDigits fraction digits.
 */
class DecimalInputFilter(integerDigits: Int, decimalDigits: Int) : InputFilter {
    private val pattern: Pattern = Pattern.compile("[0-9]{0," + integerDigits + "}+((\\.[0-9]{0," + decimalDigits + "})?)||(\\.)?")

    override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            destStart: Int,
            destEnd: Int
    ): CharSequence? {
        // Tests the text as it would read with source inserted; returning "" drops the typed
        // input and null keeps it.
        val matcher = pattern.matcher(dest.subSequence(0, destStart).toString() + source.subSequence(start, end) + dest.subSequence(destEnd, dest.length))
        return if (!matcher.matches()) "" else null
    }
}
