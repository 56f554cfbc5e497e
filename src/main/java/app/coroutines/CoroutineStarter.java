/*
 * Starts a coroutine body directly on the calling thread, without an interceptor, and routes its
 * outcome to the completion continuation. The completion is first passed through the debug probe,
 * and the body receives that probed continuation, so later resumes go through it too. While the
 * body runs, the completion context's thread-local state is installed and then restored in a
 * finally block. A thrown exception resumes the completion with a failure, a normal value resumes
 * it with that value, and the suspension marker leaves the resume to the body.
 */
package app.coroutines;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.internal.ThreadContextKt;

import stdlib.Result;
import kotlin.ResultKt;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

public final class CoroutineStarter {
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> startCoroutine, R r, Continuation<? super T> completion) {
        Continuation probedCompletion = DebugProbesKt.probeCoroutineCreated(completion);
        Object result;
        try {
            CoroutineContext context = completion.getContext();
            Object updateThreadContext = ThreadContextKt.updateThreadContext(context, null);
            try {
                // The cast check fails fast if the block is not a two-argument function; it is
                // then invoked with the receiver and the probed continuation.
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(startCoroutine, 2)).invoke(r, probedCompletion);
            } finally {
                ThreadContextKt.restoreThreadContext(context, updateThreadContext);
            }
        } catch (Throwable th) {
            Result.Companion companion = Result.Companion;
            result = ResultKt.createFailure(th);
            probedCompletion.resumeWith(Result.success(result));
            return;
        }
        // The marker means the body suspended and will resume the completion itself; resuming here
        // as well would complete it twice.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return;
        }
        Result.Companion companion = Result.Companion;
        probedCompletion.resumeWith(Result.success(result));
    }

    public static final <T> void startCoroutine(Function1<? super Continuation<? super T>, ? extends Object> startCoroutine, Continuation<? super T> completion) {
        Continuation probedCompletion = DebugProbesKt.probeCoroutineCreated(completion);
        Object result;
        try {
            CoroutineContext context = completion.getContext();
            Object updateThreadContext = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function1) TypeIntrinsics.beforeCheckcastToFunctionOfArity(startCoroutine, 1)).invoke(probedCompletion);
            } finally {
                ThreadContextKt.restoreThreadContext(context, updateThreadContext);
            }
        } catch (Throwable th) {
            Result.Companion companion = Result.Companion;
            result = ResultKt.createFailure(th);
            probedCompletion.resumeWith(Result.success(result));
            return;
        }
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return;
        }
        Result.Companion companion = Result.Companion;
        probedCompletion.resumeWith(Result.success(result));
    }
}
