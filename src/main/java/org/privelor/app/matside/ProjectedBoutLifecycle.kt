/*
 * Holds a bout's projected mat assignment, revision, authority epoch, delegated device and
 * lifecycle.
 */
package org.privelor.app.matside

data class ProjectedBoutLifecycle(
    val matchId: String,
    val assignedMatId: Int,
    val assignmentRevision: Long,
    val authorityEpoch: Long,
    val delegatedDeviceId: String?,
    val lifecycle: Int,
)
