/*
 * Status values for a mat assignment, each carrying a display label.
 */
package org.privelor.app.matside

enum class MatAssignmentStatus(val displayLabel: String) {
    ACTIVE("Active"),
    INACTIVE("Inactive"),
    UNVERIFIED("Unverified"),
}
