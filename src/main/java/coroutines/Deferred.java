/*
 * A Job that also yields a result through a suspending await.
 */
package coroutines;

import kotlinx.coroutines.Job;

import kotlin.coroutines.Continuation;

public interface Deferred<T> extends Job {
   Object await(Continuation<? super T> continuation);
}
