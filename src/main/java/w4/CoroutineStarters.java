package w4;

import functions.Operation1;
import functions.Operation2;

import kotlin.jvm.internal.Intrinsics;

import t4.Result;
import t4.UnitValue;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * These helpers create a coroutine and start it at once rather than returning it.
 */
public final class CoroutineStarters {
    public static final <R, T> void startCoroutine(Operation2<? super R, ? super Completion<? super T>, ? extends Object> operation2, R r, Completion<? super T> completion) {
        // The receiver and completion are checked for null before anything is created.
        Intrinsics.checkNotNullParameter(operation2, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        // The coroutine is created with completion attached and then passed through intercepted.
        Completion intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(operation2, r, completion));
        Result.Companion companion = Result.Companion;
        // Resuming with a success holding UnitValue.instance starts the body.
        intercepted.complete(Result.success(UnitValue.instance));
    }

    public static final <T> void startCoroutine(Operation1<? super Completion<? super T>, ? extends Object> operation1, Completion<? super T> completion) {
        Intrinsics.checkNotNullParameter(operation1, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        // Same steps as the two-argument form, for a body without a receiver value.
        Completion intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(operation1, completion));
        Result.Companion companion = Result.Companion;
        intercepted.complete(Result.success(UnitValue.instance));
    }
}
