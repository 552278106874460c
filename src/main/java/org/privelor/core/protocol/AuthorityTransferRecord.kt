package org.privelor.core.protocol

/** Authority handoff entry. */
data class AuthorityTransferRecord(
    val transferId: String,
    val tournamentId: String,
    val streamId: String,
    val matchId: String,
    val reason: TransferReason = TransferReason.NORMAL_DEVICE_REPLACEMENT,
    val directorGeneration: Long = 1,
    val assignmentRevision: Long = 1,
    val oldEpoch: Long = 1,
    val oldLastSequence: Long = 0,
    val oldHeadHash: ByteArray = ByteArray(32),
    val newEpoch: Long = 2,
    val newDeviceKeyId: String = "",
    val newCertificateId: String = "",
    val seedStateHash: ByteArray = ByteArray(32),
    val unknownTailResolution: String = "",
    val oldOperatorPhysicallyStopped: Boolean = false,
    val timersInitializedStopped: Boolean = true,
    val directorSignature: ByteArray = ByteArray(64),
)
