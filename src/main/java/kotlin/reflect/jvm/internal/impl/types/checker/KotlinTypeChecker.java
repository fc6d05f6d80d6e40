package kotlin.reflect.jvm.internal.impl.types.checker;

import kotlin.reflect.jvm.internal.impl.types.gs;
import kotlin.reflect.jvm.internal.impl.types.oJF;

import org.jetbrains.annotations.NotNull;

public interface Wirp_2 {
    /**
     * Argument order matters: the first type is tested as a subtype of the second.
     */
    boolean ISbx(@NotNull oJF subType, @NotNull oJF superType);

    boolean dg(@NotNull oJF a, @NotNull oJF b);

    interface iBkhF {
        boolean iBkhF(@NotNull gs typeArgument1, @NotNull gs typeArgument2);
    }

    Wirp_2 iBkhF_4 = HOxd_2.ISbx.iBkhF();
}
