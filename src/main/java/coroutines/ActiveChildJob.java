package coroutines;

public class ActiveChildJob extends JobSupport implements CompletableJob {
   private final boolean activeFromParent;

   public ActiveChildJob(Job parent) {
      super(true);
      this.initParent(parent);
      // Computed once, after initParent, so isActive never changes for the life of this job.
      this.activeFromParent = hasActiveParent();
   }

   // Walks up the parent chain until an active job is found.
   private final boolean hasActiveParent() {
      // Gives false at once when this job's state is not a NodeList or has no job.
      ChildHandle handle = this.getState();
      JobNode node;
      if (handle instanceof NodeList) {
         node = (NodeList)handle;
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

         ChildHandle parentHandle = parent.getState();
         JobNode parentNode;
         if (parentHandle instanceof NodeList) {
            parentNode = (NodeList)parentHandle;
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
   public boolean isScopedCancellation() {
      return true;
   }

   @Override
   public boolean isActive() {
      // Does not look at this job's own state, only the stored flag.
      return this.activeFromParent;
   }
}
