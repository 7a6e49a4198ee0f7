/*
 * A popup window that reports progress while a panorama is saved. It shows a working or completed
 * header and icon, either a progress bar or a finished message, and a line with the captured
 * duration. The popup sizes itself once from its content's measured size. Callers then drive it
 * through setSaveProgress and setDuration.
 */
package com.belvebex.panorama.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvebex.panorama.R;

public class PanoSaveDialog extends PopupWindow {

	private Context mContext;

	private TextView mTitleView;
	private ImageView mTitleImage;
	private TextView mCapturedView;
	private TextView mFinishedView;
	private ProgressBar mProgress;

	public PanoSaveDialog(Context context) {
		super(context);

		mContext = context;

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_saveprogress, null);

		this.setTouchable(true);
		// Focusable so the popup receives key input while shown.
		this.setFocusable(true);
		this.setContentView(layout);

		this.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured without constraints so the layout reports its natural size, which then fixes
		// the popup's width and height.
		layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		this.setWidth(layout.getMeasuredWidth());
		this.setHeight(layout.getMeasuredHeight());

		this.setAnimationStyle(R.style.AnimationPopup);

		this.setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.popup_right));

		mTitleView = (TextView) layout.findViewById(R.id.save_title);
		mTitleImage = (ImageView) layout.findViewById(R.id.save_image);
		mCapturedView = (TextView) layout.findViewById(R.id.save_captured);
		mFinishedView = (TextView) layout.findViewById(R.id.save_message);

		mProgress = (ProgressBar) layout.findViewById(R.id.save_progress);

		/* Set initial values. */
		mCapturedView.setText(String.format(
				mContext.getString(R.string.saveCapturedMessage), 1.0f));
		// Starts in the working state at 0 percent.
		setSaveProgress(false, 0);
	}

	/**
	 * The done flag swaps the header, the icon, and which of the bar and the finished message is
	 * visible. The percentage is applied to the bar in both states.
	 */
	public void setSaveProgress(boolean done, int percentComplete) {
		mTitleView.setText(done ? R.string.saveCompleteHeader
				: R.string.saveWorkingHeader);

		mTitleImage.setImageResource(done ? R.drawable.savedicon
				: R.drawable.saving);
		mProgress.setVisibility(done ? View.INVISIBLE : View.VISIBLE);
		mFinishedView.setVisibility(done ? View.VISIBLE : View.INVISIBLE);

		mProgress.setProgress(percentComplete);
	}

	public void setDuration(float duration) {
		// Uses the string resource as a format pattern with the duration as its argument, the same
		// way the constructor shows its initial 1.0f value.
		mCapturedView.setText(String.format(
				mContext.getString(R.string.saveCapturedMessage), duration));
	}
}
