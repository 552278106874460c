package org.privelor.app.matside

import kotlin.jvm.internal.Ref

// Forwards the captured state to the activity when invoked.
internal class ScorekeeperDeferredAction36(

    val captured0: Ref.ObjectRef<*>,

    val activity: ScorekeeperActivity,

    val captured2: Ref.ObjectRef<*>,

    val captured3: Ref.ObjectRef<*>,

    val captured4: Ref.ObjectRef<*>,

    val captured5: Ref.IntRef,

    val counts: LinkedHashMap<*, *>,

    val captured7: Ref.ObjectRef<*>,

    val seen: LinkedHashSet<*>,

    val items: ArrayList<*>,

    val captured10: Ref.ObjectRef<*>,

    val captured11: Ref.ObjectRef<*>,

    val captured12: Ref.ObjectRef<*>,

    ) : kotlin.jvm.functions.Function0<Any?> {

    /**
     * Each Ref is passed as the holder itself, not its element, so any reassignment
     * runDeferredAction36 makes is visible to every other holder of the same Ref.
     */
    override fun invoke(): Any? {

        // Argument order must match runDeferredAction36 parameter by parameter; named arguments
        // keep a reordering from silently swapping same-typed refs.
        return ScorekeeperActivity.runDeferredAction36(

            captured0 = captured0,

            activity = activity,

            captured2 = captured2,

            captured3 = captured3,

            captured4 = captured4,

            captured5 = captured5,

            counts = counts,

            captured7 = captured7,

            seen = seen,

            items = items,

            captured10 = captured10,

            captured11 = captured11,

            captured12 = captured12

        )

    }

}
