/*
 * A popup window with three share buttons whose clicks all go to one listener supplied by the
 * caller. The listener can tell the buttons apart by view id. The popup sizes itself once, at
 * construction, from its content's measured natural size.
 */
package com.belvebex.panorama.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.belvebex.panorama.R;

public class PanoShareDialog extends PopupWindow {

	public PanoShareDialog(Context context, View.OnClickListener listener) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_selectsharing, null);

		this.setTouchable(true);
		this.setFocusable(true);
		this.setContentView(layout);

		this.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured without constraints, so the popup's width and height come from the layout's
		// natural size.
		layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		this.setWidth(layout.getMeasuredWidth());
		this.setHeight(layout.getMeasuredHeight());

		this.setAnimationStyle(R.style.AnimationPopup);

		this.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.popup_left));

		// The same listener serves all three buttons.
		layout.findViewById(R.id.button_share_social)
				.setOnClickListener(listener);
		layout.findViewById(R.id.button_share_email360).setOnClickListener(
				listener);
		layout.findViewById(R.id.button_share_emailflat).setOnClickListener(
				listener);
	}
}
