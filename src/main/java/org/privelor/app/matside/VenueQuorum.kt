package org.privelor.app.matside

import org.privelor.core.protocol.CborValue

/**
 * Each accessor throws when the key is missing or holds another CBOR type.
 */
internal fun CborValue.qText(k: String) = (find(k) as CborValue.TextValue).value

internal fun CborValue.qBytes(k: String) = (find(k) as CborValue.BytesValue).bytes

/**
 * Fails for any value whose toLong result comes out negative.
 */
internal fun CborValue.qNum(k: String): Long = (find(k) as CborValue.UIntValue).value.toLong().also { require(it >= 0L) }

internal fun CborValue.qArray(k: String) = (find(k) as CborValue.ArrayValue).elements
