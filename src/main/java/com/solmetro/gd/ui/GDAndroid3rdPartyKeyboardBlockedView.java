/*
 * Shows a screen telling the user that a third-party keyboard is blocked, and fills its title,
 * message and button text from the supplied uiData. The button opens the system input method
 * picker so the user can switch keyboards. After the layout is inflated and the texts are set, the
 * button is rearranged and the customized text color is applied. That color step reads
 * settingsButton, so it must run after the field is assigned.
 */
package com.solmetro.gd.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.solmetro.gd.ndkproxy.ui.data.BBD3rdPartyKeyboardBlock;
import com.brarovia.mobilefusion.client.R;
import com.solmetro.gd.ui.base_ui.GDView;

@SuppressLint("ViewConstructor")
public class GDAndroid3rdPartyKeyboardBlockedView extends GDView
{
    private final BBD3rdPartyKeyboardBlock uiData;
    private final Button settingsButton;
    private final ViewCustomizer mViewCustomizer;
    private final Activity mActivity;

    public GDAndroid3rdPartyKeyboardBlockedView(final Context context, final ViewInteractor viewInteractor, final BBD3rdPartyKeyboardBlock uiData, final ViewCustomizer viewCustomizer)
    {
        super(context, viewInteractor, viewCustomizer);
        // Inflation must happen before the findViewById calls below, because those lookups search
        // this view's children.
        inflateLayout( R.layout.bbd_android_3rd_party_keyboard_blocked_view, this );

        this.uiData = uiData;
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        mActivity = (Activity) context;

        mViewCustomizer = viewCustomizer;
        final String localizedTitle = uiData.getLocalizedTitle();
        final String localizedMessage = uiData.getLocalizedMessage();
        final String localizedBottomButton = uiData.getLocalizedBottomButton();

        TextView titleTextView = (TextView) findViewById( R.id.android_3rd_party_keyboard_blocked_title );
        titleTextView.setText(localizedTitle);

        TextView messageTextView = (TextView) findViewById( R.id.android_3rd_party_keyboard_blocked_message );
        messageTextView.setText(localizedMessage);

        settingsButton = (Button) findViewById(R.id.android_3rd_party_keyboard_blocked_settings_button);
        settingsButton.setText(localizedBottomButton);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openKeyboardSettings();
            }
        });

        rearrangeButton(settingsButton);
        applyUICustomization();

    }

    private void openKeyboardSettings()
    {
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE, looked up through the
        // application context.
        InputMethodManager imeManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService("input_method");
        imeManager.showInputMethodPicker();
    }


    /**
     * The constructor calls this after settingsButton is assigned, and the button color step below
     * relies on that.
     */
    @Override
    protected void applyUICustomization()
    {
        super.applyUICustomization();

        // The color is applied only when customization is on; otherwise the button keeps its
        // layout color.
        if (mViewCustomizer.getGDCustomizedUI().isUICustomized())
        {
            Integer textColor = mViewCustomizer.getGDCustomizedUI().getCustomUIColor();

            settingsButton.setTextColor(textColor);
        }

    }
 }
