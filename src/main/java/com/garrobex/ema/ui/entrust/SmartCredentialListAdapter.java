/*
 * Adapts the activity's shared credential list to ListView rows, showing either activation or
 * active-credential buttons per row. Button clicks are forwarded to the
 * SmartCredentialActionListener with that row's data. Rows are recycled, so each bind resets
 * visibility, text and the listeners of the buttons it shows.
 */
package com.garrobex.ema.ui.entrust;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.ema.uiservicecontract.SmartCredentialData;
import com.brarovia.mobilefusion.client.R;

import java.util.List;

import logging.ReportLogger;

public class SmartCredentialListAdapter extends BaseAdapter {

  private final ReportLogger logger = ReportLogger.getInstance();

  /**
   * The same list object the activity clears and refills; the adapter never copies it.
   */
  private final List<SmartCredentialData> credentials;
  private final LayoutInflater inflater;
  private final SmartCredentialActionListener listener;
  private final int layoutResId = R.layout.smart_credentials_list_item;

  SmartCredentialListAdapter(List<SmartCredentialData> list, Context context, SmartCredentialActionListener listener) {

    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.credentials = list;
    this.listener = listener;
  }

  @Override
  public int getCount() {
    // Logs on every call, and ListView calls this on each layout pass.
    logger.log(ReportLogger.infoLevel, SmartCredentialListAdapter.class,
            "SC Adapter count: " + credentials.size());
    return credentials.size();
  }

  @Override
  public Object getItem(int position) {
    return credentials.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position is used as the id, so ids are not stable across reloads.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled view may still hold the other state's layout, which is why both branches below
    // set both button groups and the name text.
    if (convertView == null) {
      convertView = inflater.inflate(this.layoutResId, parent, false);
    }
    SmartCredentialData data = credentials.get(position);
    TextView groupNameTextView = convertView.findViewById(R.id.ucp_group_name_text);
    TextView credentialNameTextView = convertView.findViewById(R.id.smart_credential_name_text);

    groupNameTextView.setText(data.getDescription());

    LinearLayout activatedButtons = convertView.findViewById(R.id.smart_credential_activated_buttons);
    RelativeLayout notActivatedButtons =
        convertView.findViewById(R.id.smart_credential_not_activated_buttons);

    Button activateButton = convertView.findViewById(R.id.smart_credential_activate_button);
    Button deactivateButton = convertView.findViewById(R.id.smart_credential_deactivate_button);
    Button updateButton = convertView.findViewById(R.id.smart_credential_update_button);
    Button importButton = convertView.findViewById(R.id.smart_credential_import_button);
    if (data.isActive()) {
      notActivatedButtons.setVisibility(View.GONE);
      activatedButtons.setVisibility(View.VISIBLE);
      credentialNameTextView.setText(data.getCredentialName());
      // Each lambda captures this row's data, so rebinding a recycled view replaces the listeners
      // with ones for the new row.
      deactivateButton.setOnClickListener(v -> onDeactivateClick(data, v));
      updateButton.setOnClickListener(v -> onUpdateClick(data, v));
      importButton.setOnClickListener(v -> onImportClick(data, v));
    } else {
      activatedButtons.setVisibility(View.GONE);
      notActivatedButtons.setVisibility(View.VISIBLE);
      credentialNameTextView.setText("");
      // The hidden active-row buttons keep any earlier listeners, but they cannot be clicked while
      // gone.
      activateButton.setOnClickListener(v -> onActivateClick(data, v));
    }

    return convertView;
  }
  private void onActivateClick(SmartCredentialData data, View view) {
    this.listener.onActivate(data);
  }
  private void onDeactivateClick(SmartCredentialData data, View view) {
    this.listener.onDeactivate(data);
  }
  private void onUpdateClick(SmartCredentialData data, View view) {
    this.listener.onUpdate(data);
  }
  private void onImportClick(SmartCredentialData data, View view) {
    this.listener.onImport(data);
  }
}
