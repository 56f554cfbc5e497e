/*
 * Takes the pending text from the holder reached through this$1, clears that field, then sets the
 * taken text on the holder's this$0 text view.
 */
package com.solmetro.gd.widget;

final class DeferredTextSetter implements Runnable {
    final GDDLPWidgetUtil.PendingTextHolder.Task holder;

    DeferredTextSetter(GDDLPWidgetUtil.PendingTextHolder.Task task) {
        this.holder = task;
    }

    @Override
    public final void run() {
      GDDLPWidgetUtil.PendingTextHolder textHolder = this.holder.this$1;
      String tempss = textHolder.pendingText;
      textHolder.pendingText = null;
      textHolder
        .this$0.textView.setText(tempss);
    }
}
