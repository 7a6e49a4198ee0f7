package com.belvebex.panorama.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belvebex.panorama.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is for managing/coordinating popups in the UI.  The rules are
 * that only one popup can be opened at a time, and once it is open, it remains open
 * until either another is opened, or the popup is explicitly closed.
 */
public class PopupManager implements View.OnClickListener {
	
	/**
	 * Maps each controlling view to the popup it toggles.
	 */
	private Map<View, View> popupList = new HashMap<View, View>();
	private Context context;

	public PopupManager(Context context) {
		this.context = context;
	}

	public void addPopup(View controllingView, View popup) {
		popupList.put(controllingView, popup);
		// Popups start hidden. Adding the same controlling view again replaces its popup.
		popup.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View controllingView) {
		handleClick(controllingView);		
	}

	/**
	 * The controlling view's selected state serves as the popup's open flag. The view must have
	 * been registered through addPopup.
	 */
	public void handleClick(View controllingView) {
		View popup = popupList.get(controllingView);
		if(controllingView.isSelected()){
			unselect(controllingView, popup);
		}
		else{
			select(controllingView,popup);		
		}
	}

	private void select(View controllingView, View popup) {
		controllingView.setSelected(true);
		showPopup(popup);
		// Other popups are compared by identity, so a popup shared by two controlling views stays
		// open.
		hideOthers(popup);
	}

	private void unselect(View controllingView, View popup) {
		controllingView.setSelected(false);
		hidePopup(popup);
	}

	private void hideOthers(View popup) {
		for (View controllingView : popupList.keySet()) {
			View p = popupList.get(controllingView);
			if (p != popup) {
				if (controllingView.isSelected())
					unselect(controllingView, p);
			}
		}
	}

	private void showPopup(View popup) {
		popup.setVisibility(View.VISIBLE);
		Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.slideupanimation);
		popup.startAnimation(myAnim);
	}

	private void hidePopup(View popup) {
		Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.slidedownanimation);
		popup.startAnimation(myAnim);
		popup.setVisibility(View.GONE);
	}

	/**
	 * Closes every open popup and leaves all controlling views unselected.
	 */
	public void hideAll() {
		for (View controllingView : popupList.keySet()) {
			if (controllingView.isSelected())
				unselect(controllingView,popupList.get(controllingView));
		}
		
	}
}
