/*
 * Shows a dialog in the app's dialog style holding two radio groups, one for the view and one for
 * the background, and registers itself as the change listener on both.
 */
package com.belvebex.panorama.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.RadioGroup;

import com.belvebex.panorama.R;

public class PanoOptionsDialog extends Dialog implements RadioGroup.OnCheckedChangeListener {

	private RadioGroup viewSelector;
	private RadioGroup backgroundSelector;
	
	public PanoOptionsDialog(Context context) {
		super(context, R.style.DialogStyle);
		
		// The layout must be set before the findViewById calls, which otherwise find nothing.
		setContentView(R.layout.dialog_panooptions);
		
		viewSelector = (RadioGroup) findViewById(R.id.selector_view);
		viewSelector.setOnCheckedChangeListener(this);
		
		backgroundSelector = (RadioGroup) findViewById(R.id.selector_background);
		backgroundSelector.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}
}
