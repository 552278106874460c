package org.privelor.app.matside

import kotlin.jvm.internal.Ref

// Forwards the captured state to the activity when invoked.
internal class ScorekeeperMatchEndingAction(

    val activity: ScorekeeperActivity,

    val endingsRef: Ref.ObjectRef<*>,

    val winnerRef: Ref.ObjectRef<*>,

    val selectedRef: Ref.IntRef,

    val fallTimeRef: Ref.ObjectRef<*>,

    val reasonRef: Ref.ObjectRef<*>,

    val summaryRef: Ref.ObjectRef<*>,

    val sessionRef: Ref.ObjectRef<*>,

    val dialogRef: Ref.ObjectRef<*>,

    val reportRef: Ref.ObjectRef<*>,

    ) : kotlin.jvm.functions.Function0<Any?> {

    /**
     * The shared Ref holders are forwarded unchanged, so writes made inside commitMatchEnding
     * reach the activity's other closures.
     */
    override fun invoke(): Any? {

        // Named arguments guard against swapping the many same-typed ObjectRef parameters.
        return ScorekeeperActivity.commitMatchEnding(

            activity = activity,

            endingsRef = endingsRef,

            winnerRef = winnerRef,

            selectedRef = selectedRef,

            fallTimeRef = fallTimeRef,

            reasonRef = reasonRef,

            summaryRef = summaryRef,

            sessionRef = sessionRef,

            dialogRef = dialogRef,

            reportRef = reportRef

        )

    }

}
