/*
 * Cancellation exception that records the job it belongs to. Equality and hashing use the message,
 * the job and the cause. Stack traces are filled in, and copies are made, only in debug mode.
 */
package coroutines;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CopyableThrowable;
import kotlinx.coroutines.DebugKt;
import kotlinx.coroutines.Job;

import java.util.concurrent.CancellationException;

public final class JobCancellationException extends CancellationException implements CopyableThrowable<JobCancellationException> {
   public final Job job;

   public JobCancellationException(String message, Throwable cause, Job job) {
      super(message);
      this.job = job;
      if (cause != null) {
         this.initCause(cause);
      }

   }

   @Override
   public boolean equals(Object other) {
      if (other != this) {
         if (other instanceof JobCancellationException) {
            JobCancellationException exception = (JobCancellationException)other;
            // Two instances are equal when message, job and cause all match, with nulls compared
            // safely.
            if (Intrinsics.areEqual(exception.getMessage(), this.getMessage()) && Intrinsics.areEqual(exception.job, this.job) && Intrinsics.areEqual(exception.getCause(), this.getCause())) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public Throwable fillInStackTrace() {
      Throwable result;
      if (DebugKt.getDEBUG()) {
         result = super.fillInStackTrace();
      } else {
         // Outside debug mode the stack trace is left empty, which skips the cost of capturing it.
         this.setStackTrace(new StackTraceElement[0]);
         result = (Throwable)this;
      }

      return result;
   }

   @Override
   public int hashCode() {
      String message = this.getMessage();
      // Requires a non-null message, and the next line needs a non-null job; either null throws.
      Intrinsics.checkNotNull(message);

      // Example: hash = (message.hashCode() * 31 + job.hashCode()) * 31, plus the cause's hash, or
      // plus 0 when there is no cause.
      int result = (message.hashCode() * 31 + this.job.hashCode()) * 31;
      Throwable cause = this.getCause();
      return result + (cause != null ? cause.hashCode() : 0);
   }

   @Override
   public JobCancellationException createCopy() {
      if (!DebugKt.getDEBUG()) {
         // Returning null means no copy is made.
         return null;
      } else {
         String message = this.getMessage();
         Intrinsics.checkNotNull(message);

         // The copy takes this exception as its cause, which chains the original.
         return new JobCancellationException(message, this, this.job);
      }
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(super.toString());
      builder.append("; job=");
      builder.append(this.job);
      return builder.toString();
   }
}
