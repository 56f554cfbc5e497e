/*
 * Starts a suspending lambda, with or without a receiver, and sends its final result to the given
 * completion continuation. Each overload builds the coroutine without interception, wraps it so
 * that any ContinuationInterceptor in the completion's context can choose where it runs, and then
 * resumes it once to start the body.
 */
package coroutines;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import stdlib.Result;
import stdlib.UnitValue;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class CoroutineStarters {
    /**
     * Here r becomes the lambda's receiver; the coroutine's outcome, normal or thrown, is
     * delivered to completion.resumeWith, not returned.
     */
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> operation2, R r, Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter(operation2, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        // Interception comes after creation so that a dispatcher in the completion's context
        // decides the thread for the first resume.
        Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(operation2, r, completion));
        Result.Companion companion = Result.Companion;
        // Resuming with a success holding UnitValue.INSTANCE starts the body.
        intercepted.resumeWith(Result.success(UnitValue.INSTANCE));
    }

    public static final <T> void startCoroutine(Function1<? super Continuation<? super T>, ? extends Object> operation1, Continuation<? super T> completion) {
        Intrinsics.checkNotNullParameter(operation1, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");
        Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(operation1, completion));
        Result.Companion companion = Result.Companion;
        intercepted.resumeWith(Result.success(UnitValue.INSTANCE));
    }
}
