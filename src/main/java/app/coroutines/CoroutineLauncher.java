/*
 * Starts coroutines by creating or taking a continuation, wrapping it with the context's
 * interceptor and resuming it with Unit through resumeCancellableWith, so the body runs wherever
 * the interceptor dispatches it. If creating, intercepting or dispatching throws, the throwable
 * goes to a completion continuation as a failure and is then rethrown to the caller unchecked,
 * through resumeWithException and sneakyRethrow. The three start methods differ only in how the
 * continuation is obtained and whether a cancellation handler is passed.
 */
package app.coroutines;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import stdlib.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class CoroutineLauncher {
    /**
     * Bit value 4 of the mask marks the handler argument as omitted, so it becomes null; for
     * example i = 4 passes null on, while i = 0 passes function1 through unchanged.
     */
    public static void startCoroutineCancellable$default(Function2 function2, Object obj, Continuation continuation, Function1 function1, int i, Object obj2) {
        if ((i & 4) != 0) {
            function1 = null;
        }
        startCoroutineCancellable(function2, obj, continuation, function1);
    }

    /**
     * Builds a new coroutine from the block, receiver r and completion, intercepts it and
     * dispatches its first step; function1 is handed to resumeCancellableWith as the cancellation
     * handler and may be null.
     */
    public static final <R, T> void startCoroutineCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> startCoroutineCancellable, R r, Continuation<? super T> fatalCompletion, Function1<? super Throwable, Unit> function1) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(startCoroutineCancellable, r, fatalCompletion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.success(Unit.INSTANCE), function1);
        } catch (Throwable th) {
            resumeWithException(fatalCompletion, th);
        }
    }

    public static final <T> void startCoroutineCatching(Function1<? super Continuation<? super T>, ? extends Object> function1, Continuation<? super T> continuation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(function1, continuation));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.success(Unit.INSTANCE), null);
        } catch (Throwable th) {
            resumeWithException(continuation, th);
        }
    }

    /**
     * Resumes an already created continuation; a failure is reported to continuation2, not to the
     * continuation being started.
     */
    public static final void startCoroutineCatching(Continuation<? super Unit> continuation, Continuation<?> continuation2) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.success(Unit.INSTANCE), null);
        } catch (Throwable th) {
            resumeWithException(continuation2, th);
        }
    }

    /**
     * Never returns normally: it resumes the continuation with a failure built from th, then
     * throws th, and the catch rethrows that, or whatever resumeWith itself threw, unchecked.
     */
    private static final void resumeWithException(Continuation<?> continuation, Throwable th) {
        try {
            Result.Companion companion = Result.Companion;
            continuation.resumeWith(Result.success(ResultKt.createFailure(th)));
            throw th;
        } catch (Throwable th2) {
            throw sneakyRethrow(th2);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
