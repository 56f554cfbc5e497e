/*
 * Inflates the pre-authentication home screen and wires its one button to log the request and open
 * Bb2faPreAuthRequestActivity. On small screens it also hides the logo and shrinks the name and
 * instruction text so the layout fits.
 */
package com.garrobex.ema.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.garrobex.ema.ui.bb2fa.Bb2faPreAuthRequestActivity;
import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;

import logging.ReportLogger;

public class HomePreAuthFragment extends Fragment {

    private final ReportLogger logger = ReportLogger.getInstance();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.home_fragment_preauth, container, false);
        Button preAuthButton = view.findViewById(R.id.bb2fa_pre_auth_request_button);
        preAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.log(ReportLogger.infoLevel, getClass(), "BB2FA - User requested preauth");
                startActivity(new Intent(getContext(), Bb2faPreAuthRequestActivity.class));
            }
        });

        // On small screens the logo is set to GONE, so it takes no layout space. The text sizes
        // drop to 14 and 12 in scaled pixels, the unit setTextSize uses by default.
        if (DialogHelper.isSmallScreen(getActivity().getApplicationContext())) {
            ImageView logImage = view.findViewById(R.id.bb2fa_logo);
            logImage.setVisibility(View.GONE);
            TextView pre_auth_nameText = view.findViewById(R.id.bb2fa_pre_auth_name);
            pre_auth_nameText.setTextSize(14);
            TextView pre_auth_inst = view.findViewById(R.id.bb2fa_pre_auth_instructions);
            pre_auth_inst.setTextSize(12);
        }
        return view;
    }
}
