/*
 * Lets the user rate and write a review of one application, then sends it through the bound
 * service and hands the sent review back to the caller. onCreate reads the application id and
 * name, finds the views and starts the service connection. onServiceReady stores the service,
 * refreshes the menu so the accept item becomes enabled, and prefills the form, either from a
 * fresh service query or from a review passed in the intent. Accepting checks the rating and the
 * title and body lengths, shows a progress dialog, builds the DTO and sends it. Success returns
 * RESULT_OK with the review under "OwnerReview" and finishes; failure shows a toast and keeps the
 * form open for another try.
 */
package com.garrobex.ema.ui.applications;

import util.PlatformCompat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;

import java.util.Date;

public class AppReviewActivity extends BaseActivity {

    private RatingBar ratingBar; // NOSONAR
    private EditText titleEditText; // NOSONAR
    private EditText bodyEditText; // NOSONAR
    /**
     * Holds the progress dialog shown last, by either loading or sending, so every callback can
     * cancel it through dismissProgressDialog.
     */
    private AlertDialog progressDialog2; // NOSONAR
    private String applicationId; // NOSONAR
    /**
     * Null until onServiceReady runs; onPrepareOptionsMenu keeps the accept item disabled while it
     * is null.
     */
    private IEMAService reviewService; // NOSONAR
    private EmaServiceConnector serviceConnector; // NOSONAR

    /**
     * Fills the form only for a review with a rating above zero, so a null review or a rating of 0
     * leaves the fields as the layout set them. The body field is read from the DTO's user-name
     * property, the same property acceptReview writes the body text into.
     */
    private void populateReview(ApplicationReviewDTO ownerReview) {
        if (ownerReview != null && ownerReview.getRating() > 0) {
            ratingBar.setRating(ownerReview.getRating());
            titleEditText.setText(ownerReview.getTitle());
            bodyEditText.setText(ownerReview.getUserName());
        }
    }

    private void sendReview(ApplicationReviewDTO review) {
        try {
            // On success the same review object goes back to the caller in the result intent. Both
            // the error callback and a synchronous exception cancel the dialog and show the same
            // toast without finishing, so the user can retry.
            reviewService.updateAppReview(applicationId, review, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    dismissProgressDialog();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("OwnerReview", review);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorMessage, String[] errorDetails) {
                    dismissProgressDialog();
                    Toast toast = Toast.makeText(AppReviewActivity.this, R.string.app_details_review_unable_to_send, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        } catch (RemoteException | NullPointerException exception) {
            dismissProgressDialog();
            Toast toast = Toast.makeText(AppReviewActivity.this, R.string.app_details_review_unable_to_send, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void acceptReview() {
        // The cast drops fractional stars, for example 3.5 becomes 3, and anything below 1 becomes
        // 0 and is rejected just below.
        int rating = (int) ratingBar.getRating();
        String title = titleEditText.getText().toString();
        String body = bodyEditText.getText().toString();

        if (rating == 0) {
            Toast toast = Toast.makeText(AppReviewActivity.this, R.string.app_details_review_invalid_rating, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // The limits of 56 title characters and 1000 body characters are also passed into the
        // error strings, so the toast shows the allowed maximum.
        if (title.length() > 56) {
            String message = String.format(getString(R.string.app_details_review_invalid_title_length), 56);
            Toast toast = Toast.makeText(AppReviewActivity.this, message, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (body.length() > 1000) {
            String message = String.format(getString(R.string.app_details_review_invalid_text_length), 1000);
            Toast toast = Toast.makeText(AppReviewActivity.this, message, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // The dialog is created and shown only after all checks pass, so a rejected form never
        // leaves a dialog open.
        progressDialog2 = DialogHelper.createProgressDialog(this, R.string.app_details_sending_review,
                true, false).show();

        ApplicationReviewDTO review = new ApplicationReviewDTO();
        review.setRating(rating);
        review.setTitle(title);
        review.setUserName(body);
        // The modification time is the device's current time when accept is pressed.
        review.setLastModified(new Date());

        sendReview(review);
    }

    private void onServiceReady(IEMAService service) {
        this.reviewService = service;
        // The menu may have been prepared before the service connected, with accept disabled.
        invalidateOptionsMenu();
        loadOwnerReview();
    }

    private void loadOwnerReview() {
        // With "LoadOldReview" set, the owner review is fetched from the service, passing false
        // for the public flag; otherwise it is taken from the "OwnerReview" extra. The list screen
        // sends false together with the review it already holds.
        boolean reloadOwnerReview = getIntent().getBooleanExtra("LoadOldReview", false);
        if (reloadOwnerReview) {
            progressDialog2 = DialogHelper.createProgressDialog(this, R.string.app_details_review_owner_retrieving,
                    true, false).show();

            try {
                reviewService.getAppReviews(applicationId, false, new ActionResultReceiver() {
                    @Override
                    protected void onSuccess(Bundle resultData) {
                        dismissProgressDialog();
                        ApplicationReviewDTO ownerReview;
                        // From API 33 the typed getter is used; older releases go through
                        // PlatformCompat and a cast.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ownerReview = resultData.getParcelable("owner_review", ApplicationReviewDTO.class);
                        } else {
                            ownerReview = (ApplicationReviewDTO) PlatformCompat.getParcelable(resultData, "owner_review");
                        }
                        populateReview(ownerReview);
                    }

                    @Override
                    protected void onError(ErrorCode errorCode, String errorMessage, String[] errorDetails) {
                        dismissProgressDialog();
                    }
                });
            } catch (RemoteException | NullPointerException exception) {
                dismissProgressDialog();
            }

        } else {
            final ApplicationReviewDTO ownerReview;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ownerReview = getIntent().getParcelableExtra("OwnerReview", ApplicationReviewDTO.class);
            } else {
                ownerReview = (ApplicationReviewDTO) PlatformCompat.getParcelableExtra(getIntent(), "OwnerReview");
            }
            populateReview(ownerReview);
        }
    }

    /**
     * The check is needed because no dialog exists until loading or sending starts.
     */
    protected void dismissProgressDialog() {
        if (progressDialog2 != null) {
            progressDialog2.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        setContentView(R.layout.app_review_layout);

        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        titleEditText = (EditText) findViewById(R.id.app_review_title_edit_text);
        bodyEditText = (EditText) findViewById(R.id.app_review_body_edit_text);

        applicationId = getIntent().getStringExtra("ApplicationId");
        String applicationName = getIntent().getStringExtra("ApplicationName");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(applicationName);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // onServiceReady runs once the service is available, and onDestroy disconnects the
        // connector.
        serviceConnector = EmaServiceConnector.create(getApplication());
        serviceConnector.connect(this::onServiceReady);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_review_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        serviceConnector.disconnect();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes without calling setResult, so the caller receives RESULT_CANCELED and
        // keeps its current review.
        if (id == R.id.action_accept_review) {
            acceptReview();
            return true;
        } else if  (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after invalidateOptionsMenu in onServiceReady, which turns the item on once
        // the service is set.
        MenuItem acceptReviewItem = menu.findItem(R.id.action_accept_review);
        acceptReviewItem.setEnabled(reviewService != null);
        return super.onPrepareOptionsMenu(menu);
    }
}
