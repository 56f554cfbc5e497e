/*
 * Lists the reviews of one application: the owner's review always sits at index 0, followed by
 * other users' reviews when the review status is public, or by a footer message when it is not.
 * onCreate reads the application id, name and public flag and starts the service connection;
 * onServiceReady calls loadReviews, which fills the shared reviews list and builds the adapter.
 * The adapter calls back onEditReview and onDeleteReview. Editing launches AppReviewActivity with
 * the current owner review and stores the returned review at index 0. Deleting asks for
 * confirmation, calls the service and then clears index 0. progressDialog3 is shared by the
 * loading and deleting paths.
 */
package com.garrobex.ema.ui.applications;

import util.PlatformCompat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import dialogs.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class AppReviewsListActivity extends BaseActivity implements ReviewListAdapter.ReviewActionListener { 

    private String applicationId; // NOSONAR
    private String applicationName; // NOSONAR
    private boolean reviewStatusPublic; // NOSONAR
    private ListView reviewsListView; // NOSONAR

    private EmaServiceConnector serviceConnector; // NOSONAR
    private IEMAService reviewService; // NOSONAR
    /**
     * Index 0 is reserved for the owner's review and may hold null; edit and delete only ever read
     * or replace index 0, while users' reviews follow from index 1.
     */
    private final List<ApplicationReviewDTO> reviews = new ArrayList<>();
    private AlertDialog progressDialog3; // NOSONAR
    private ReviewListAdapter reviewListAdapter; // NOSONAR
    private Dialog deleteConfirmDialog; // NOSONAR

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started.
     */
    ActivityResultLauncher<Intent> editReviewLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onEditReviewResult
    );

    private void onServiceReady(IEMAService service) {
        this.reviewService = service;
        loadReviews();
    }

    /**
     * The positive button runs the delete; the negative button only closes the dialog.
     */
    private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
        deleteReview();
    }

    private void onDeleteCancelled(DialogInterface dialogInterface, int i) {
        deleteConfirmDialog.dismiss();
    }

    private void loadReviews() {
        // Request the owner's review and, if public, the users' reviews.
        progressDialog3 = DialogHelper.createTitledProgressDialog(AppReviewsListActivity.this,
                R.string.loading_wait_dialog_title, R.string.loading_wait_dialog_reviews_text,
                true, false).show();

        try {
            // The public flag from the intent is forwarded. The reply bundle carries the owner
            // review under "owner_review" and the users' reviews as a list under "users_review".
            reviewService.getAppReviews(applicationId, reviewStatusPublic, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    dismissProgressDialog();

                    ApplicationReviewDTO ownerReview;
                    ArrayList<ApplicationReviewDTO> receivedUserReviews;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ownerReview = resultData.getParcelable("owner_review", ApplicationReviewDTO.class);
                        receivedUserReviews = resultData.getParcelableArrayList("users_review", ApplicationReviewDTO.class);
                    } else {
                        ownerReview = (ApplicationReviewDTO) PlatformCompat.getParcelable(resultData, "owner_review");
                        receivedUserReviews = PlatformCompat.getParcelableArrayList(resultData, "users_review");
                    }

                    // Added even when null so that index 0 always belongs to the owner; a missing
                    // users' list on the public path adds nothing.
                    reviews.add(ownerReview);
                    if (reviewStatusPublic) {
                        if (receivedUserReviews != null) {
                            reviews.addAll(receivedUserReviews);
                        }
                    } else {
                        // This isn't a review, but a message that the reviews were not returned.
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // The footer belongs to the ListView, not to reviews, so it does not shift
                        // the index 0 slot the adapter and the edit and delete paths rely on.
                        View item = inflater.inflate(R.layout.private_review_list_item, null);
                        reviewsListView.addFooterView(item);
                    }

                    // The adapter exists only after a successful load; it wraps the same reviews
                    // list, so later changes need only notifyDataSetChanged.
                    reviewListAdapter = new ReviewListAdapter(getApplicationContext(), reviews, AppReviewsListActivity.this);
                    reviewsListView.setAdapter(reviewListAdapter);
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorMessage, String[] errorDetails) {
                    // A failed load finishes the activity instead of showing an empty list, and
                    // the synchronous failure path below does the same.
                    dismissProgressDialog();
                    Toast toast = Toast.makeText(AppReviewsListActivity.this, R.string.app_details_reviews_unable_to_retrieve, Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                }
            });
        } catch (RemoteException | NullPointerException exception) {
            dismissProgressDialog();
            Toast toast = Toast.makeText(AppReviewsListActivity.this, R.string.app_details_reviews_unable_to_retrieve, Toast.LENGTH_SHORT);
            toast.show();
            finish();
        }
    }

    private void deleteReview() {
        progressDialog3 = DialogHelper.createTitledProgressDialog(AppReviewsListActivity.this,
                R.string.app_details_delete_review_title, R.string.app_details_delete_review_progress,
                true, false).show();

        try {
            // On success, slot 0 is set to null rather than removed, so users' reviews keep their
            // positions; on failure the list is left unchanged.
            reviewService.openSession(applicationId, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    dismissProgressDialog();

                    reviews.set(0, null);
                    reviewListAdapter.notifyDataSetChanged();
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorMessage, String[] errorDetails) {
                    dismissProgressDialog();
                    Toast toast = Toast.makeText(AppReviewsListActivity.this, R.string.app_details_delete_review_error, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        } catch (RemoteException | NullPointerException exception) {
            dismissProgressDialog();
            Toast toast = Toast.makeText(AppReviewsListActivity.this, R.string.app_details_delete_review_error, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    protected void dismissProgressDialog() {
        if (progressDialog3 != null) {
            progressDialog3.cancel();
        }
    }

    private void showDeleteConfirmDialog() {
        // Returns early so that a second delete tap does not stack another dialog on the one
        // already open.
        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = DialogHelper.createDefaultDialog(this);

        builder.setTitle(getString(R.string.app_details_delete_review_title));
        builder.setMessage(getString(R.string.app_details_delete_review_text));
        // The dialog itself is also made non-cancelable, so only the two buttons can close it.
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.app_details_delete_review_cancel_btn,
                this::onDeleteCancelled);
        builder.setPositiveButton(R.string.app_details_delete_review_delete_btn,
                this::onDeleteConfirmed);

        deleteConfirmDialog = builder.create();
        deleteConfirmDialog.setCancelable(false);
        deleteConfirmDialog.show();
    }

    private void onEditReviewResult(ActivityResult result) {
        // Only RESULT_OK changes the list; with no result data, slot 0 becomes null.
        if (result.getResultCode() == RESULT_OK) {
            ApplicationReviewDTO ownerReview;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ownerReview = result.getData() != null ? result.getData().getParcelableExtra("OwnerReview", ApplicationReviewDTO.class) : null;
            } else {
                ownerReview = result.getData() != null ? (ApplicationReviewDTO) PlatformCompat.getParcelableExtra(result.getData(), "OwnerReview") : null;
            }
            reviews.set(0, ownerReview);
            reviewListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeleteReview() {
        showDeleteConfirmDialog();
    }

    @Override
    public void onEditReview() {
        Intent reviewEditorIntent = new Intent(this, AppReviewActivity.class);
        reviewEditorIntent.putExtra("ApplicationId", applicationId);
        reviewEditorIntent.putExtra("ApplicationName", applicationName);
        // False makes the editor prefill from the review passed here instead of querying the
        // service again.
        reviewEditorIntent.putExtra("LoadOldReview", false);
        reviewEditorIntent.putExtra("OwnerReview", reviews.get(0));
        editReviewLauncher.launch(reviewEditorIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        setContentView(R.layout.app_reviews_list_layout);

        applicationId = getIntent().getExtras().getString("ApplicationId"); 
        applicationName = getIntent().getExtras().getString("ApplicationName"); 

        ActionBar actionBar = getSupportActionBar(); 
        if (actionBar != null) {
            actionBar.setTitle(applicationName);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        reviewsListView = (ListView) findViewById(R.id.reviews_list);
        // A missing "ReviewStatusPublic" extra reads as false, which selects the private-footer
        // path in loadReviews.
        reviewStatusPublic = getIntent().getExtras().getBoolean("ReviewStatusPublic");

        serviceConnector = EmaServiceConnector.create(getApplication()); 
        serviceConnector.connect(this::onServiceReady);
    }

    @Override
    protected void onDestroy() {
        // Disconnects and cancels any open progress dialog before the activity is torn down.
        serviceConnector.disconnect();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the list without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish(); 
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
