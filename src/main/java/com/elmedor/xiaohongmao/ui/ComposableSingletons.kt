package com.elmedor.xiaohongmao.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by MainActivity; the keys identify each lambda to the Compose runtime.
@Suppress("UNCHECKED_CAST", "ObjectPropertyName")
object `ComposableSingletons$MainActivityKt` {
    /**
     * Each composableLambdaInstance call takes a key, a tracked flag and a body. The key must be
     * unique within this object, because the runtime uses it to tell these lambdas apart; if a key
     * is reused, two bodies collide. With tracked set to false, the runtime does not follow the
     * captured state of the wrapper, which fits bodies that capture nothing and so can be held
     * once as singletons.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-104877008, false, MainActivityLambda1) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The numbers in the field names do not follow the numbers in the body names. This field binds
     * MainActivityLambda12, so renumbering either set by position would pair the wrong bodies.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(140930866, false, MainActivityLambda12) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The unchecked cast to Function2 only holds if the body takes a Composer and the
     * changed-flags Int with no receiver. A body that needs a receiver must use the Function3
     * form, as the RowScope fields do.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-167809225, false, MainActivityLambda23) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-926655517, false, MainActivityLambda34) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(1119451084, false, MainActivityLambda45) as Function2<Composer, Int, Unit>

    /**
     * Bodies 45 to 51 sit in the middle of the list rather than at the end. Field order decides
     * the order in which this object builds its instances, so each body object must be ready
     * before its field is set.
     */
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(457861611, false, MainActivityLambda48) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-1868769154, false, MainActivityLambda49) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(1250728163, false, MainActivityLambda50) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(1601201584, false, MainActivityLambda51) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(-701226355, false, MainActivityLambda2) as Function2<Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(1207580839, false, MainActivityLambda3) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(482488900, false, MainActivityLambda4) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(1265563112, false, MainActivityLambda5) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(540471173, false, MainActivityLambda6) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(1323545385, false, MainActivityLambda7) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(598453446, false, MainActivityLambda8) as Function2<Composer, Int, Unit>

    /**
     * A RowScope receiver means the caller must invoke this inside a Row-style content slot.
     * Calling it with any other scope breaks the cast at the call site, not here.
     */
    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1998362915, false, MainActivityLambda9) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-399213857, false, MainActivityLambda10) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(1481873764, false, MainActivityLambda11) as Function2<Composer, Int, Unit>

    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(-515352364, false, MainActivityLambda13) as Function2<Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1503223110, false, MainActivityLambda14) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(687175880, false, MainActivityLambda15) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(231148045, false, MainActivityLambda16) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(630040441, false, MainActivityLambda17) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1463665200, false, MainActivityLambda18) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(-2048876962, false, MainActivityLambda19) as Function2<Composer, Int, Unit>

    internal val lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-493006443, false, MainActivityLambda20) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1602576481, false, MainActivityLambda21) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The LazyItemScope receiver ties this lambda to a lazy list item block; it cannot be passed
     * where a RowScope or no-receiver content slot is expected.
     */
    internal val lambda_29: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-809207474, false, MainActivityLambda22) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(327422911, false, MainActivityLambda24) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1394579775, false, MainActivityLambda25) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(1152737990, false, MainActivityLambda26) as Function2<Composer, Int, Unit>

    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-263992509, false, MainActivityLambda27) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the second LazyItemScope body. Its key differs from lambda_29's, so the two item
     * contents keep separate identities even if their bodies render the same.
     */
    internal val lambda_34: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1798533712, false, MainActivityLambda28) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(504050564, false, MainActivityLambda29) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(494693819, false, MainActivityLambda30) as Function2<Composer, Int, Unit>

    internal val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(-390041988, false, MainActivityLambda31) as Function2<Composer, Int, Unit>

    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1525797210, false, MainActivityLambda32) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-225455908, false, MainActivityLambda33) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(1875469254, false, MainActivityLambda35) as Function2<Composer, Int, Unit>

    internal val lambda_41: Function2<Composer, Int, Unit> = composableLambdaInstance(-373391441, false, MainActivityLambda36) as Function2<Composer, Int, Unit>

    internal val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(2098388592, false, MainActivityLambda37) as Function2<Composer, Int, Unit>

    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1784659248, false, MainActivityLambda38) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(1664407957, false, MainActivityLambda39) as Function2<Composer, Int, Unit>

    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(1613389870, false, MainActivityLambda40) as Function2<Composer, Int, Unit>

    internal val lambda_46: Function2<Composer, Int, Unit> = composableLambdaInstance(920777833, false, MainActivityLambda41) as Function2<Composer, Int, Unit>

    internal val lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(1230055396, false, MainActivityLambda42) as Function2<Composer, Int, Unit>

    internal val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(-1254961870, false, MainActivityLambda43) as Function2<Composer, Int, Unit>

    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(1764595739, false, MainActivityLambda44) as Function2<Composer, Int, Unit>

    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(-1938919742, false, MainActivityLambda46) as Function2<Composer, Int, Unit>

    /**
     * This is the last field, and every one above keeps the rule: one distinct key, one body
     * object, and a declared Function type that matches that body's arity.
     */
    internal val lambda_51: Function2<Composer, Int, Unit> = composableLambdaInstance(1465982013, false, MainActivityLambda47) as Function2<Composer, Int, Unit>
}
