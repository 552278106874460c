package org.privelor.app.matside

import kotlin.jvm.internal.Ref

// Forwards the captured state to the activity when invoked.
internal class ScorekeeperBoutQueueAction(

    val summariesRef: Ref.ObjectRef<*>,

    val activity: ScorekeeperActivity,

    val matchIdsRef: Ref.ObjectRef<*>,

    val dialogRef: Ref.ObjectRef<*>,

    val titleRef: Ref.ObjectRef<*>,

    val selectedRef: Ref.IntRef,

    val counts: LinkedHashMap<*, *>,

    val appRef: Ref.ObjectRef<*>,

    val seen: LinkedHashSet<*>,

    val items: ArrayList<*>,

    val reportRef: Ref.ObjectRef<*>,

    val canPushRef: Ref.ObjectRef<*>,

    val canSwitchRef: Ref.ObjectRef<*>,

    ) : kotlin.jvm.functions.Function0<Any?> {

    /**
     * Each Ref is passed as the holder itself, not its element, so any reassignment
     * showBoutQueueDialog makes is visible to every other holder of the same Ref.
     */
    override fun invoke(): Any? {

        // Argument order must match showBoutQueueDialog parameter by parameter; named arguments
        // keep a reordering from silently swapping same-typed refs.
        return ScorekeeperActivity.showBoutQueueDialog(

            summariesRef = summariesRef,

            activity = activity,

            matchIdsRef = matchIdsRef,

            dialogRef = dialogRef,

            titleRef = titleRef,

            selectedRef = selectedRef,

            counts = counts,

            appRef = appRef,

            seen = seen,

            items = items,

            reportRef = reportRef,

            canPushRef = canPushRef,

            canSwitchRef = canSwitchRef

        )

    }

}
