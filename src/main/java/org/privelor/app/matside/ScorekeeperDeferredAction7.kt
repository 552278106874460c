package org.privelor.app.matside

import kotlin.jvm.internal.Ref

// Forwards the captured state to the activity when invoked.
internal class ScorekeeperDeferredAction7(

    val activity: ScorekeeperActivity,

    val captured1: Ref.ObjectRef<*>,

    val captured2: Ref.ObjectRef<*>,

    val captured3: Ref.IntRef,

    val captured4: Ref.ObjectRef<*>,

    val captured5: Ref.ObjectRef<*>,

    val captured6: Ref.ObjectRef<*>,

    val captured7: Ref.ObjectRef<*>,

    val captured8: Ref.ObjectRef<*>,

    val captured9: Ref.ObjectRef<*>,

    ) : kotlin.jvm.functions.Function0<Any?> {

    /**
     * The shared Ref holders are forwarded unchanged, so writes made inside runDeferredAction7
     * reach the activity's other closures.
     */
    override fun invoke(): Any? {

        // Named arguments guard against swapping the many same-typed ObjectRef parameters.
        return ScorekeeperActivity.runDeferredAction7(

            activity = activity,

            captured1 = captured1,

            captured2 = captured2,

            captured3 = captured3,

            captured4 = captured4,

            captured5 = captured5,

            captured6 = captured6,

            captured7 = captured7,

            captured8 = captured8,

            captured9 = captured9

        )

    }

}
