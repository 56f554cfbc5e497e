/*
 * Turns a list of ApplicationReviewDTO into review_item rows, caching each row's views in a holder
 * stored as the view's tag. Position 0 is the user's own review slot: it shows a write-review
 * button when there is no rated review, or the review with edit and delete buttons when there is.
 * Every other position shows the review with both buttons hidden. Button taps reach
 * ReviewActionListener with no position or review attached.
 */
package com.garrobex.ema.ui.applications;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.brarovia.mobilefusion.client.R;

import java.util.List;

public class ReviewListAdapter extends BaseAdapter {
    private final List<ApplicationReviewDTO> reviews;
    private final Context context;
    private final LayoutInflater inflater;

    private final ReviewActionListener listener;


    ReviewListAdapter(Context context, List<ApplicationReviewDTO> reviews, ReviewActionListener reviewActionListener) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.reviews = reviews;
        this.listener = reviewActionListener;
    }

    @Override
    public int getCount() {
        return reviews.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids do not tell rows apart.
        return 0;
    }
    /**
     * The section is made visible again here because position 0 may have hidden it in a recycled
     * view. The title and user-name views are hidden when their value is empty, so no old text
     * remains.
     */
    private void bindReview(ApplicationReviewDTO review, ReviewViewHolder holder) {

        holder.reviewSection.setVisibility(View.VISIBLE);
        holder.ratingBar.setRating(review.getRating());

        // At position 0, getText has already been replaced with the owner-title string, so that
        // title fills the first placeholder there.
        String userTimeString = String.format(context.getString(R.string.app_details_review_user_time), review.getText(), review.getLastModifiedText());
        holder.userTimeText.setText(userTimeString);

        if (!TextUtils.isEmpty(review.getTitle())) {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(review.getTitle());
        } else {
            holder.titleText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(review.getUserName())) {
            holder.reviewText.setVisibility(View.VISIBLE);
            holder.reviewText.setText(review.getUserName());
        } else {
            holder.reviewText.setVisibility(View.GONE);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ApplicationReviewDTO review = reviews.get(position);
        ReviewViewHolder holder;

        // The holder is created once per inflated view and retrieved from the tag on reuse, which
        // avoids repeated findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.review_item, parent, false);
            holder = new ReviewViewHolder();
            holder.reviewSection = convertView.findViewById(R.id.review_section);
            LinearLayout ratingContainer = convertView.findViewById(R.id.rating_layout);

            holder.ratingBar = (RatingBar) (convertView.findViewById(R.id.stars_bar));
            holder.userTimeText = (TextView) (convertView.findViewById(R.id.stars_text));

            holder.titleText = (TextView) (convertView.findViewById(R.id.review_title));
            holder.reviewText = (TextView) (convertView.findViewById(R.id.review_text));

            holder.editButton = (Button) (convertView.findViewById(R.id.update_review_button));
            holder.deleteButton = (Button) (convertView.findViewById(R.id.delete_review_button));

            convertView.setTag(holder);

        } else {
            holder = (ReviewViewHolder) convertView.getTag();

        }
        if(position == 0) {
            // set up edit review/ write review button
            holder.editButton.setVisibility(View.VISIBLE);
            // A null review or a rating of 0 means the user has none yet, so the section is
            // hidden, the button reads write review, and delete is hidden.
            if(review==null || review.getRating() == 0){
                holder.reviewSection.setVisibility(View.GONE);
                holder.editButton.setText(context.getString(R.string.app_details_write_review_button));
                holder.deleteButton.setVisibility(View.GONE);
            }else {
                // setText changes the DTO held in the list, so the owner title stays in the data;
                // each bind at position 0 sets the same string again.
                review.setText(context.getString(R.string.app_details_review_owner_title));
                bindReview(review, holder);
                holder.editButton.setText(context.getString(R.string.app_details_edit_review));
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            // Click listeners are attached only here, while other rows hide both buttons, so a
            // listener left on a recycled view cannot be reached there.
            holder.editButton.setOnClickListener(this::onEditClick);
            holder.deleteButton.setOnClickListener(this::onDeleteClick);
        }else{
            bindReview(review, holder);
            // Both buttons are hidden here because a recycled view may come from position 0, where
            // they were visible.
            holder.editButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);

        }

        return convertView;
    }

    private void onEditClick(View view) {
        listener.onEditReview();

    }

    private void onDeleteClick(View view) {
        listener.onDeleteReview();

    }

    /**
     * Holds one row's views so a rebind can reach them without searching the layout again.
     */
    private static class ReviewViewHolder {
        LinearLayout reviewSection;
        RatingBar ratingBar;
        TextView userTimeText;
        TextView titleText;
        TextView reviewText;
        Button editButton;
        Button deleteButton;
    }

    /**
     * Both callbacks take no arguments, so they can only refer to the single edit and delete pair
     * shown at position 0.
     */
    public interface ReviewActionListener {
        public void onEditReview();
        public void onDeleteReview();
    }
}
