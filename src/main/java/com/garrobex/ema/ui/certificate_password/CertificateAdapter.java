/*
 * Binds a list of certificates to rows, one row per certificate, each with a prompt naming the
 * certificate alias, a password field and a status label. The row's look depends on the
 * certificate's verification state: not-verified and error rows show an emptied password field,
 * error rows also turn the prompt bold and error-coloured, and valid rows hide the field and show
 * an installed label. Each holder listens to its own password field and writes every edit back
 * into the list element at its adapter position, so the list handed in ends up carrying the typed
 * passwords.
 */
package com.garrobex.ema.ui.certificate_password;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.ema.ui.widget.PasswordEditText;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate;
import com.brarovia.mobilefusion.client.R;

import java.util.List;

public class CertificateAdapter extends RecyclerView.Adapter<CertificateAdapter.CertificateViewHolder> {
    /**
     * Held by reference, not copied: password edits from the rows are written into these elements,
     * and the caller still sees those changes.
     */
    private final List<CertificateWithPasswordStateDate> certificates;
    private final LayoutInflater inflater;
    private final Resources resources;
    /**
     * Kept alongside resources because ContextCompat.getColor needs a Context to resolve the
     * prompt colours in bind.
     */
    private final Context context;

    CertificateAdapter(List<CertificateWithPasswordStateDate> certificateWithPasswords, Context context) {
        this.certificates = certificateWithPasswords;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resources = context.getResources();
        this.context = context;
    }

    @Override
    public CertificateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CertificateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(CertificateViewHolder holder, int position) {
        holder.bind(certificates.get(position));
    }

    @Override
    public int getItemCount() {
        return certificates.size();
    }

    /**
     * One row per certificate; the holder is also the TextWatcher for its own password field,
     * which ties field edits back to the list element shown in this row.
     */
    public class CertificateViewHolder extends RecyclerView.ViewHolder implements TextWatcher {
        private final TextView passwordPrompt;
        private final PasswordEditText passwordEditText;
        private final TextView statusView;

        CertificateViewHolder(ViewGroup parent) {
            // Passes the parent for layout parameters but false for attach, since RecyclerView
            // attaches item views itself.
            super(inflater.inflate(R.layout.certificate_with_password, parent, false));
            passwordPrompt = itemView.findViewById(R.id.cert_password_prompt);
            statusView = itemView.findViewById(R.id.cert_status);
            passwordEditText = itemView.findViewById(R.id.cert_password_edit_text);
        }

        /**
         * Sets the alias prompt first; the error branch later replaces that text with the retry
         * prompt, while the other two states keep it.
         */
        public void bind(CertificateWithPasswordStateDate cert) {
            passwordPrompt.setText(String.format(resources.getString(R.string.enter_certificate_password), cert.getAlias()));
            passwordEditText.addTextChangedListener(this);
            // Every branch sets colour, typeface and visibility again because holders are
            // recycled, and a row that last showed another state would otherwise keep its styling.
            // A state outside these three leaves the views as the previous bind left them.
            if (cert.getVerificationState() == CertificateWithPasswordStateDate.VerificationState.NOT_VERIFIED) {
                passwordPrompt.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                passwordPrompt.setTypeface(null, Typeface.NORMAL);
                passwordEditText.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.INVISIBLE);
                passwordEditText.setText("");
            } else if (cert.getVerificationState() == CertificateWithPasswordStateDate.VerificationState.ERROR) {
                passwordEditText.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.INVISIBLE);
                passwordPrompt.setTextColor(ContextCompat.getColor(context, R.color.error_color));
                passwordPrompt.setTypeface(null, Typeface.BOLD);
                passwordPrompt.setText(
                        String.format(resources.getString(R.string.enter_correct_certificate_password),
                                cert.getAlias())
                );
                passwordEditText.setText("");
            } else if (cert.getVerificationState() == CertificateWithPasswordStateDate.VerificationState.VALID) {
                passwordPrompt.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                passwordPrompt.setTypeface(null, Typeface.NORMAL);
                passwordEditText.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(resources.getString(R.string.installed));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
//empty
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
//empty
        }

        @Override
        public void afterTextChanged(Editable s) {
            // getAdapterPosition selects the list element this row currently shows. The value
            // stored is the password object from the custom field, not the raw Editable text.
            certificates.get(getAdapterPosition()).setPassword(passwordEditText.getPassword());
        }
    }
}
