package org.privelor.app.matside

import org.privelor.core.protocol.CborValue

/**
 * A missing key or a value of another type throws.
 */
fun CborValue.text(key: String): String = (find(key) as CborValue.TextValue).value
fun CborValue.bytes(key: String): ByteArray = (find(key) as CborValue.BytesValue).bytes
fun CborValue.number(key: String): Long =
    (find(key) as CborValue.UIntValue).value.toLong().also { require(it >= 0) }
