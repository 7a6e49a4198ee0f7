/*
 * A popup window that reports an upload in one of three states: in progress, done or failed. Each
 * state is shown by making one of three containers visible. setUploadProgress covers the first two
 * states and setUploadFailed the third. The view, cancel and retry buttons all report to the one
 * listener the caller supplies, which can tell them apart by view id.
 */
package com.belvebex.panorama.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvebex.panorama.R;

public class PanoUploadDialog extends PopupWindow {

	private TextView mTitleView;
	private ProgressBar mProgress;

	private View mProgressContainer;
	private View mDoneContainer;
	private View mFailedContainer;

	public PanoUploadDialog(Context context, View.OnClickListener listener) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_uploadprogress, null);

		this.setTouchable(true);
		this.setFocusable(true);
		this.setContentView(layout);

		this.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured without constraints, so the popup's width and height come from the layout's
		// natural size at construction.
		layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		this.setWidth(layout.getMeasuredWidth());
		this.setHeight(layout.getMeasuredHeight());

		this.setAnimationStyle(R.style.AnimationPopup);

		this.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.popup_right));

		mTitleView = (TextView) layout.findViewById(R.id.upload_title);

		mProgress = (ProgressBar) layout.findViewById(R.id.upload_progress);

		mDoneContainer = layout.findViewById(R.id.upload_donecontainer);
		mProgressContainer = layout.findViewById(R.id.upload_progresscontainer);
		mFailedContainer = layout.findViewById(R.id.upload_failcontainer);

		layout.findViewById(R.id.upload_viewbutton)
				.setOnClickListener(listener);
		layout.findViewById(R.id.upload_cancelbutton).setOnClickListener(
				listener);
		layout.findViewById(R.id.upload_retrybutton).setOnClickListener(
				listener);

		/* Set initial values. */
		setUploadProgress(false, 0);
	}

	/**
	 * Always hides the failed container. Calling this after setUploadFailed, for example on retry,
	 * returns the popup to the progress or done state.
	 */
	public void setUploadProgress(boolean done, int percentComplete) {
		mTitleView.setText(done ? R.string.uploadCompleteHeader
				: R.string.uploadWorkingHeader);

		mProgressContainer.setVisibility(done ? View.INVISIBLE : View.VISIBLE);
		mDoneContainer.setVisibility(done ? View.VISIBLE : View.INVISIBLE);
		mFailedContainer.setVisibility(View.INVISIBLE);

		mProgress.setProgress(percentComplete);
	}

	public void setUploadFailed() {
		// A literal title, unlike the string resources the other states use.
		mTitleView.setText("Upload Failed");

		mFailedContainer.setVisibility(View.VISIBLE);
		mProgressContainer.setVisibility(View.INVISIBLE);
		mDoneContainer.setVisibility(View.INVISIBLE);
	}
}
