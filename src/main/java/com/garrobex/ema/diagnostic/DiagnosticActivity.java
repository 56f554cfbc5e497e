/*
 * Shows a screen of device policy diagnostic calls, or answers a query from another app, depending
 * on the launching intent's action. In display mode it lists the method descriptions from
 * DevicePolicyDiagnostics in a RecyclerView and lets the user select entries and type parameter
 * values. It then packs the selected ones into a Bundle, runs them through dispatchCalls(true,
 * ...) and shows the keyed results in a copyable dialog. In query mode it passes the intent extras
 * to dispatchCalls(false, ...), returns the result Bundle with RESULT_OK and finishes without any
 * layout.
 */
package com.garrobex.ema.diagnostic;

import util.PlatformCompat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovia.mobilefusion.client.R;

import java.util.ArrayList;
import java.util.Arrays;

public class DiagnosticActivity extends AppCompatActivity {

    /**
     * These two actions choose between the interactive list and the headless query path; any other
     * action finishes the activity at once.
     */
    private static final String ACTION_DISPLAY = "com.garrobex.enterprise.mdm.dpm.display";
    private static final String ACTION_QUERY = "com.garrobex.enterprise.mdm.dpm.query";
    /**
     * This is the Bundle key under which the method list, with its selections and typed values, is
     * saved across recreation.
     */
    private static final String KEY_METHODS = "methods";

    /**
     * It is set in onCreate before either path runs, and every call goes through it.
     */
    private DevicePolicyDiagnostics dispatcher;
    /**
     * The adapter shares this list and writes selections and typed values into these same objects.
     */
    private ArrayList<MethodDescription> methods;
    private MethodListAdapter adapter;

    /**
     * Runs as a long-click handler; returning true marks the long click as consumed.
     */
    private boolean copyToClipboard(final EditText resultView, final View view) {
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(
                Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData
                .newPlainText("DevicePolicyManager output", resultView.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(view.getContext(), "Result copied to the clipboard",
                Toast.LENGTH_SHORT).show();
        return true;
    }

    private void onExecuteClick(final View view) {
        executeSelectedMethods();
    }

    private void onUnselectAllClick(final View view) {
        setAllSelected(false);
    }

    private void onSelectAllClick(final View view) {
        setAllSelected(true);
    }

    /**
     * Each result becomes its key on one line, its value on the next, then a blank line, in the
     * Bundle's key-set order. The final trim drops the trailing separators, so keys a=x and b=y
     * give "a\nx\n\nb\ny". A value that is not a String reads as null and appears as "null".
     */
    private String buildResultText(Bundle results) {
        StringBuilder resultBuilder = new StringBuilder();
        for (String key : results.keySet()) {
            resultBuilder.append(key).append(System.lineSeparator())
                    .append(results.getString(key))
                    .append(System.lineSeparator()).append(System.lineSeparator());
        }
        return resultBuilder.toString().trim();
    }

    private void executeSelectedMethods() {
        final Bundle methodsToCall = new Bundle();
        for (MethodDescription method : methods) {
            if (method.isSelected()) {
                final String name = method.getName();
                // The argument's shape depends on how many value slots the method has. None sends
                // an empty string, one sends that single value, and two or more send a string list
                // in parameter order. A slot the user never typed stays null.
                switch (method.getValues().length) {
                    case 0:
                        methodsToCall.putString(name, "");
                        break;
                    case 1:
                        methodsToCall.putString(name, method.getValues()[0]);
                        break;
                    default:
                        methodsToCall.putStringArrayList(name, new ArrayList<>(Arrays.asList(method.getValues())));
                        break;
                }
            }
        }
        // true marks this as the interactive run; the query path passes false.
        final Bundle results = dispatcher.dispatchCalls(true, methodsToCall);
        final String resultText = buildResultText(results);
        showResultDialog(resultText);
    }

    private void handleQuery(Bundle data) {
        // getExtras returns null when the query intent carries no extras, and that is handed to
        // the dispatcher as is.
        final Bundle dispatchResult = dispatcher.dispatchCalls(false, data);
        final Intent result = new Intent();
        result.putExtras(dispatchResult);
        setResult(RESULT_OK, result);
        finish();
    }

    private void showResultDialog(final String resultText) {
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View resultView = inflater
                .inflate(R.layout.dialog_diagnostic_result, findViewById(R.id.diagnostic_result_text));
        final EditText resultTextView = resultView.findViewById(R.id.diagnostic_result_text);
        // Clearing the key listener keeps the text selectable for copying but stops typing into
        // it.
        resultTextView.setKeyListener(null);
        resultTextView.setOnLongClickListener(v -> copyToClipboard(resultTextView, v));
        resultTextView.setText(resultText);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);
        alertDialogBuilder.setView(resultView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Long tap to copy");
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    private void showMethodList(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_diagnostic);
        // A fresh start takes the descriptions from the dispatcher. After recreation the saved
        // list is restored, using the typed getParcelableArrayList overload on API 33 and above
        // and the PlatformCompat helper below that.
        methods = savedInstanceState == null
                ? dispatcher.getMethodDescriptions()
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? savedInstanceState.getParcelableArrayList(KEY_METHODS, MethodDescription.class)
                : PlatformCompat.getParcelableArrayList(savedInstanceState, KEY_METHODS);
        final RecyclerView recyclerView = findViewById(R.id.diagnostic_methods_recycler_view);
        recyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MethodListAdapter(this, methods);
        recyclerView.setAdapter(adapter);

        final Button selectAll = findViewById(R.id.diagnostic_select_all_btn);
        selectAll.setOnClickListener(this::onSelectAllClick);
        final Button unselectAll = findViewById(R.id.diagnostic_unselect_all_btn);
        unselectAll.setOnClickListener(this::onUnselectAllClick);
        final Button execute = findViewById(R.id.diagnostic_execute_btn);
        execute.setOnClickListener(this::onExecuteClick);
    }

    private void setAllSelected(boolean selected) {
        for (MethodDescription method : methods) {
            method.setSelected(selected);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window, including the method list and the result dialog's host,
        // out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        final String action = getIntent().getAction();
        dispatcher = DevicePolicyDiagnostics.getInstance(getApplicationContext());
        if (ACTION_DISPLAY.equals(action)) {
            showMethodList(savedInstanceState);
        } else if (ACTION_QUERY.equals(action)) {
            final Bundle data = getIntent().getExtras();
            handleQuery(data);
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the same objects the adapter edits keeps selections and typed parameter values
        // across recreation.
        outState.putParcelableArrayList(KEY_METHODS, methods);
    }
}
