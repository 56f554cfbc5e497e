/*
 * Binds MethodDescription objects to RecyclerView rows, each showing the name, a checkbox and,
 * while selected, one EditText per parameter. The adapter edits the descriptions directly.
 * Checking a box sets selected and toggles the parameter area, and each text change is stored
 * through setValue, so the activity reads current state from the same objects. Parameter fields
 * are rebuilt on every bind, and listeners are attached before the stored state is applied.
 */
package com.garrobex.ema.diagnostic;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovia.mobilefusion.client.R;

import java.util.List;

public class MethodListAdapter extends RecyclerView.Adapter<MethodListAdapter.MethodViewHolder> {
    private final Context context;
    private final List<MethodDescription> methods;

    /**
     * Looks up the three row views once per inflated row and keeps them here.
     */
    static class MethodViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        CheckBox checkBox;
        LinearLayout parametersLayout;

        MethodViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.diagnostic_item_name);
            checkBox = itemView.findViewById(R.id.diagnostic_item_checkbox);
            parametersLayout = itemView.findViewById(R.id.diagnostic_item_parameters_layout);
        }
    }

    MethodListAdapter(Context context, List<MethodDescription> methods) {
        this.context = context;
        this.methods = methods;
    }

    /**
     * Attaches one watcher per value slot that copies the full text into that slot after each
     * change. It needs parameterViews to have at least as many entries as the description has
     * values, which holds because both come from the same description's parameter count.
     */
    private void bindTextWatchers(final MethodDescription description,
            final EditText[] parameterViews) {
        final int parameterViewCount = description.getValues().length;
        if (parameterViewCount == 0) {
            return;
        }

        for (int i = 0; i < parameterViewCount; ++i) {
            // The loop index is copied into a final local so the anonymous watcher can capture it.
            final int index = i;
            parameterViews[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    description.setValue(index, s.toString());
                }
            });
        }
    }

    private void fillValues(final MethodDescription description, final EditText[] parameterViews) {
        final String[] values = description.getValues();
        if (values.length == 0) {
            return;
        }
        for (int i = 0; i < values.length; ++i) {
            final String value = values[i];
            // Null or empty slots are skipped, leaving the new field blank so its hint shows.
            // Because watchers are already attached, setText fires afterTextChanged and writes the
            // same value back into its slot.
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            parameterViews[i].setText(value);
        }
    }

    private static void onItemChecked(MethodDescription methodDescription, MethodViewHolder holder,
            CompoundButton compoundButton, boolean isChecked) {
        methodDescription.setSelected(isChecked);
        // The parameter area is visible only while the item is selected.
        holder.parametersLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private EditText[] createParameterFields(final MethodDescription description,
            final MethodViewHolder holder) {
        // A recycled row still holds fields from its previous description, so the layout is
        // cleared first. A method with no parameters ends with an empty layout and a zero-length
        // array.
        holder.parametersLayout.removeAllViews();
        final int parameterViewCount = description.getParameters().length;
        EditText[] parameterViews = new EditText[parameterViewCount];
        if (parameterViewCount == 0) {
            return parameterViews;
        }
        for (int i = 0; i < parameterViewCount; ++i) {
            Parameter parameter = description.getParameters()[i];
            EditText paramView = new EditText(context);
            paramView.setHint(parameter.getName());
            // Numeric parameters get a number keyboard that also accepts a decimal point; other
            // parameters keep the default text input.
            if (parameter.isNumeric()) {
                paramView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            holder.parametersLayout.addView(paramView);
            parameterViews[i] = paramView;
        }
        return parameterViews;
    }

    @NonNull
    @Override
    public MethodViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.diagnostic_list_item, viewGroup, false);
        return new MethodViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MethodViewHolder holder, int position) {
        final MethodDescription methodDescription = methods.get(position);
        EditText[] parameterValues = createParameterFields(methodDescription, holder);
        // The new listener is installed before setChecked below. That way the restore call goes
        // through onItemChecked for this description and not one left over from the row's earlier
        // binding.
        holder.checkBox.setOnCheckedChangeListener(
                (compoundButton, isChecked) -> onItemChecked(methodDescription, holder,
                        compoundButton, isChecked));
        // Watchers go on the new fields before fillValues, so restored text passes back through
        // setValue unchanged.
        bindTextWatchers(methodDescription, parameterValues);
        holder.nameText.setText(methodDescription.getName());
        holder.checkBox.setChecked(methodDescription.isSelected());
        holder.parametersLayout.setVisibility(methodDescription.isSelected() ? View.VISIBLE : View.GONE);
        fillValues(methodDescription, parameterValues);
    }

    @Override
    public int getItemCount() {
        return methods.size();
    }
}
