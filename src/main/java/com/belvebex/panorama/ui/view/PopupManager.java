package com.belvebex.panorama.ui.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belvebex.panorama.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Popup manager class that handles the view of the different popups
 */
public class PopupManager implements View.OnClickListener {

	private Map<View, View> popupList;
	private Context context;

	/**
	 * Constructor that initializes a hashmap with the ui elements
	 * 
	 * @param context 
	 */
	public PopupManager(Context context) {
		popupList = new HashMap<View, View>();
		this.context = context;
	}

	/**
	 * Adds a popup representation and its view for management
	 * 
	 * @param controllingView 	the view that represents the popup (for instance a button)
	 * @param popup				The view that represents the popup GUI
	 */
	public void addPopup(View controllingView, View popup){
		// Every managed popup starts hidden. A controlling view that is already selected stays
		// selected, so its first click hides the popup instead of showing it.
		popupList.put(controllingView, popup);
		popup.setVisibility(View.GONE);
	}

	/**
	 * Handle view change in a click event
	 */
	@Override
	public void onClick(View controllingView) {
		handleClick(controllingView);
	}

	/**
	 * Handle view change in a click event with the clicked view as a parameter. 
	 * Use this method if you want to execute other actions in the parent activity
	 * 
	 * @param controllingView
	 */
	public void handleClick(View controllingView){
		// The controlling view's selected flag decides between showing and hiding; the popup's own
		// visibility is never read.
		View popup = popupList.get(controllingView);
		if(controllingView.isSelected()){
			unselect(controllingView, popup);
		}
		else{
			select(controllingView, popup);
		}
	}

	private void select(View controllingView, View popup) {
		controllingView.setSelected(true);
		showPopup(popup);
		// Runs after showing, and skips the popup just shown by identity, so at most one popup
		// stays open.
		hideOthers(popup);
	}

	private void unselect(View controllingView, View popup) {
		controllingView.setSelected(false);
		hidePopup(popup);
	}

	private void hideOthers(View popup) {
		View controllingView, p;
		for(Iterator<View> i = popupList.keySet().iterator(); i.hasNext();){
			controllingView = i.next();
			p = popupList.get(controllingView);
			// Reference comparison, so a second controlling view mapped to the same popup instance
			// is left alone.
			if( p != popup ){
				if(controllingView.isSelected()){
					unselect(controllingView, p);
				}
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
	 * Hides all existing popups which are currently shown
	 */
	public void hideAll() {
		View controllingView;
		for(Iterator<View> i = popupList.keySet().iterator(); i.hasNext();){
			controllingView = i.next();
			// Only selected views are unselected; a popup whose view is unselected keeps its
			// visibility.
			if(controllingView.isSelected()){
				unselect(controllingView, popupList.get(controllingView));
			}
		}
	}

}
