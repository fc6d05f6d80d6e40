/*
 * Declares the contract for comparing KotlinTypes: a directional subtype test, an equality test, a
 * pluggable equality for type constructors, and a DEFAULT checker taken from
 * NewKotlinTypeChecker's companion.
 */
package kotlin.reflect.jvm.internal.impl.types.checker;

import kotlin.reflect.jvm.internal.impl.types.TypeConstructor;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

import org.jetbrains.annotations.NotNull;

public interface KotlinTypeChecker {
    /**
     * Argument order matters: the first type is tested as a subtype of the second.
     */
    boolean isSubtypeOf(@NotNull KotlinType subType, @NotNull KotlinType superType);

    boolean equalTypes(@NotNull KotlinType a, @NotNull KotlinType b);

    interface TypeConstructorEquality {
        /**
         * Because it takes two TypeConstructors, this method overloads Object.equals rather than
         * overriding it.
         */
        boolean equals(@NotNull TypeConstructor a, @NotNull TypeConstructor b);
    }

    /**
     * As an interface field, DEFAULT is implicitly static final and is resolved once, when
     * KotlinTypeChecker is first initialized.
     */
    KotlinTypeChecker DEFAULT = NewKotlinTypeChecker.Companion.getDefault();
}
