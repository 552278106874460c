/*
 * Carries an HTTP status code and response body; the default message appends the body only when it
 * is not blank.
 */
package org.privelor.app.matside

internal class VenueHttpException(
    val statusCode: Int,
    val responseBody: String,
    message: String = "Venue returned HTTP $statusCode${if (responseBody.isNotBlank()) ": $responseBody" else ""}",
) : IllegalStateException(message)
