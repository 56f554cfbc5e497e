package coroutines;

import kotlin.Unit;
import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.ChildHandleNode;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobNode;
import kotlinx.coroutines.JobSupport;

public class ActiveChildJob extends JobSupport implements CompletableJob {
   private final boolean activeFromParent;

   public ActiveChildJob(Job parent) {
      super(true);
      this.initParentJob(parent);
      // Computed once, after initParent.
      this.activeFromParent = hasActiveParent();
   }

   // Walks up the parent chain until an active job is found.
   private final boolean hasActiveParent() {
      // Gives false at once when this job's parent handle is not a ChildHandleNode or has no job.
      ChildHandle handle = this.getParentHandle$kotlinx_coroutines_core();
      JobNode node;
      if (handle instanceof ChildHandleNode) {
         node = (ChildHandleNode)handle;
      } else {
         node = null;
      }

      JobSupport parent;
      if (node == null) {
         parent = null;
      } else {
         parent = node.getJob();
      }

      if (parent == null) {
         return false;
      }

      do {
         if (parent.isActive()) {
            return true;
         }

         ChildHandle parentHandle = parent.getParentHandle$kotlinx_coroutines_core();
         JobNode parentNode;
         if (parentHandle instanceof ChildHandleNode) {
            parentNode = (ChildHandleNode)parentHandle;
         } else {
            parentNode = null;
         }

         if (parentNode == null) {
            parent = null;
         } else {
            parent = parentNode.getJob();
         }
      } while (parent != null);

      return false;
   }

   @Override
   public boolean isScopedCoroutine() {
      return true;
   }

   @Override
   public boolean isActive() {
      // Reads this job's current state, which follows cancellation from its parent.
      return super.isActive();
   }

   @Override
   public boolean complete() {
      return this.makeCompleting$kotlinx_coroutines_core(Unit.INSTANCE);
   }

   @Override
   public boolean completeExceptionally(Throwable exception) {
      return this.makeCompleting$kotlinx_coroutines_core(new CompletedExceptionally(exception, false));
   }
}
