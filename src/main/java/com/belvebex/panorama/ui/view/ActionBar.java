/*
 * A custom title bar view that inflates its own layout. It shows a title, at most one action
 * button with a separator, and a progress spinner that can take the button's place. setAction
 * replaces the container's contents with a separator at index 0 and a button at index 1.
 * setProgressActivity relies on that placement to swap the button for the spinner.
 */
package com.belvebex.panorama.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvebex.panorama.R;

public class ActionBar extends RelativeLayout {

    /**
     * Child positions inside the action container: setAction fills them and setProgressActivity
     * reads them.
     */
    private static final int INDEX_SEPARATOR = 0;
    private static final int INDEX_ACTION = 1;

    private LinearLayout mContainer;
    private TextView mTitleView;
    private RelativeLayout mProgress;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.actionbar, this);

        mTitleView = (TextView) findViewById(R.id.banner_title);
        mContainer = (LinearLayout) findViewById(R.id.banner_action);
        mProgress = (RelativeLayout) findViewById(R.id.banner_progress);
    }

    /**
     * Clear any existing actions and populate with the given values.
     */
    public void setAction(int id, int imageResource, CharSequence description,
            View.OnClickListener listener) {
        clearAction();

        final View separator = new View(getContext(), null,
                R.attr.actionBarSeparatorStyle);
        // The separator is 2 pixels wide and spans the bar's full height.
        separator.setLayoutParams(new ViewGroup.LayoutParams(2,
                ViewGroup.LayoutParams.FILL_PARENT));

        final ImageButton button = new ImageButton(getContext(), null,
                R.attr.actionBarButtonStyle);
        button.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
        button.setOnClickListener(listener);
        button.setId(id);
        button.setImageResource(imageResource);
        button.setContentDescription(description);
        // Drops the default button background so only the image shows.
        button.setBackgroundDrawable(null);

        mContainer.addView(separator, INDEX_SEPARATOR);
        mContainer.addView(button, INDEX_ACTION);
    }

    /**
     * Removes the current action and its separator.
     */
    public void clearAction() {
        mContainer.removeAllViews();
    }

    /**
     * Update the title displayed in this action bar.
     */
    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    /**
     * Update the title displayed in this action bar.
     */
    public void setTitle(int resId) {
        mTitleView.setText(resId);
    }

    /**
     * Sets the visibility of the progress spinner.
     * 
     * @param show
     *            True if the spinner should be displayed replacing the
     *            action button.
     */
    public void setProgressActivity(boolean show) {
        // Expects the button that setAction places at index 1. INVISIBLE rather than GONE keeps
        // its space, so the bar does not shift when the spinner appears.
        mContainer.getChildAt(INDEX_ACTION).setVisibility(
                show ? View.INVISIBLE : View.VISIBLE);
        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
