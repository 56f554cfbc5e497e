/*
 * Opens HelpNoWebviewActivity on click, passing the title and body string resource ids as the
 * HelpTitle and HelpBody extras that its bindHelpText reads.
 */
package com.garrobex.ema.ui.help;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class HelpClickListener implements View.OnClickListener
{
    private final Context context;
    private final int titleRes;
    private final int bodyRes;

    /**
     * Both ids are later passed to TextView.setText, so they must be valid string resources.
     */
    public HelpClickListener(Context context, int titleRes, int bodyRes)
    {
        this.context = context;
        this.titleRes = titleRes;
        this.bodyRes = bodyRes;
    }
    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(context, HelpNoWebviewActivity.class);
        intent.putExtra("HelpTitle", titleRes);
        intent.putExtra("HelpBody", bodyRes);
        context.startActivity(intent);
    }
}
