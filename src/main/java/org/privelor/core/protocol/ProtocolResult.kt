/*
 * Either a Success holding a value or a Failure holding a ProtocolError, with accessors to branch
 * on the result or unwrap it without casts.
 */
package org.privelor.core.protocol

/**
 * Represents the result of a protocol operation that can succeed or fail.
 */
sealed class ProtocolResult<out T> {
    data class Success<T>(val value: T) : ProtocolResult<T>()
    /**
     * Because Failure is typed as Nothing and T is covariant, one Failure fits any
     * ProtocolResult<T>.
     */
    data class Failure(val error: ProtocolError) : ProtocolResult<Nothing>()

    companion object {
        fun <T> ok(value: T): ProtocolResult<T> = Success(value)
        fun <T> fail(code: ErrorCode, message: String): ProtocolResult<T> =
            Failure(ProtocolError(code, message))
    }

    fun isOk(): Boolean = this is Success
    fun isFailure(): Boolean = this is Failure
    fun getOrNull(): T? = if (this is Success) value else null
    fun errorOrNull(): ProtocolError? = if (this is Failure) error else null
    /**
     * A Failure throws IllegalStateException with the message "CODE: message".
     */
    fun getOrThrow(): T = when (this) {
        is Success -> value
        is Failure -> throw IllegalStateException("${error.code}: ${error.message}")
    }
}
