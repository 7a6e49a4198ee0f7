/*
 * Hosts the account screens in one fragment container: on creation it shows the account fragment
 * when UserManager reports a logged-in user, and the authorize fragment otherwise. Fragments call
 * back into it to change the custom ActionBar's title, action button and progress indicator. A
 * "migration" intent extra is read in onCreate and passed to the account fragment, and it makes
 * onResume show the migration login dialog on the first resume only. Static helpers show a
 * one-button notice dialog and swap a TextView's link spans for ones drawn without underlines.
 */
package com.belvebex.panorama.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.belvebex.panorama.R;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.fragment.AccountFragment;
import com.belvebex.panorama.fragment.AuthorizeFragment;
import com.belvebex.panorama.ui.view.ActionBar;

/**
 * Activity subclass that represents the view to allow a user an account, and all peripheral screens to facilitate this
 *
 */
public class AccountActivity extends FragmentActivity {
	
	public static final String KEY_TOKEN = "accessToken";
	public static final String KEY_SECRET = "accessSecret";
	public static final String TWITTER_FULL_NAME = "twitterFullName";
	
	/**
	 * Values accepted by loadRootFragment; any other value removes the current fragment and adds
	 * nothing in its place.
	 */
	public static final int FRAGMENT_ACCOUNT = 0x1;
	public static final int FRAGMENT_LOGIN = 0x2;
	
	public static final int REQ_TWITTER = 100;
	public static final int REQ_FACEBOOK = 101;
	public static final int REQ_CAMERA = 102;
	public static final int REQ_GALLERY = 103;
	public static final int REQ_CROP = 104;
	
	public static final String FB_APPKEY = "YOUR_FACEBOOK_APP_ID";
	public static final String FB_APPSECRET = "YOUR_FACEBOOK_APP_SECRET";
	public static final String FB_APPID = "YOUR_FACEBOOK_APP_ID";
	
	public static final String TWITTER_APPKEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_APPSECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	
	private ActionBar mActionBar;
	/**
	 * Read from the intent on every creation, while migrationShown keeps the dialog to one showing
	 * per activity instance.
	 */
	private boolean migration;
	private boolean migrationShown = false;
	
	/**
	 * Called when the activity is created
	 * 
	 * Creates the view for this activity and loads the root fragment depending on the user
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        
        // mActionBar is set only here, so the action bar and title methods below depend on
        // onCreate having run after setContentView.
        mActionBar = (ActionBar)findViewById(R.id.actionbar);
       	migration = getIntent().getBooleanExtra("migration", false);
        if(UserManager.getInstance(this).isLoggedIn()){
        	loadRootFragment(FRAGMENT_ACCOUNT);
        }else{
        	loadRootFragment(FRAGMENT_LOGIN);
        }
        
        migrationShown = false;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// onResume runs after onCreate and again on every return to the foreground, so the flag
    	// stops the dialog reappearing; a recreated activity resets it in onCreate and shows it
    	// again.
    	if (migration && !migrationShown) {
    		MigrationDialogs.showLoginDialog(this);
    		migrationShown = true;
    	}
    }
    
    /**
     * Show the specified fragment view
     * 
     * @param fragment the fragment to show
     */
    public void loadRootFragment(int fragment){
    	FragmentManager manager = getSupportFragmentManager();
    	
		FragmentTransaction ft = manager.beginTransaction();
		// Removing whatever the container holds before adding keeps a single root fragment, so
		// calling this again, for example after login, replaces the screen instead of stacking it.
		Fragment current = manager.findFragmentById(R.id.fragment_container);
		if(current != null){
			ft.remove(current);
		}
    	
    	switch(fragment){
    	case FRAGMENT_ACCOUNT:
    		// migration is read before the first call in onCreate, so the account fragment always
    		// receives the intent's value.
    		ft.add(R.id.fragment_container, AccountFragment.newInstance(this, migration));
    		break;
    	case FRAGMENT_LOGIN:
    		ft.add(R.id.fragment_container, AuthorizeFragment.newInstance());
    		break;
    	}
    	// The transaction is not added to the back stack, so Back leaves the activity instead of
    	// restoring the removed fragment.
    	ft.commit();
    }
    
    /**
     * Set the action for the action bar in the view for this activity
     */
    public void setActionBarAction(int res, int drawable, CharSequence description, View.OnClickListener listener) {
    	mActionBar.setAction(res, drawable, description, listener);
    }
    
    /**
     * Clear the action for the action bar in the view of this activity
     */
    public void clearActionBarAction() {
    	mActionBar.clearAction();
    }
    
    /**
     * Sets the state of the progress indicator in the action bar in the view of the parent activity.  It is hidden
     * otherwise
     */
    public void setBannerActivity(boolean progress){
		mActionBar.setProgressActivity(progress);
	}
    
    /**
     * Overrides the base activity setTitle method with a custom title for the action bar
     * 
     * @param title the title to set the action bar title to
     */
    @Override
    public void setTitle(CharSequence title){
    	super.setTitle(title);
    	// Both the window title and the custom action bar are updated so the two stay the same.
    	mActionBar.setTitle(title);
    }
    
    /**
     * Overrides the base activity setTitle method with a custom title for the action bar
     * 
     * @param titleRes the resource id of the string to display in the title
     */
    @Override
    public void setTitle(int titleRes){
    	super.setTitle(titleRes);
    	mActionBar.setTitle(titleRes);
    }
    
   	/**
   	 * Display a simple dialog with an OK button and the specified 'message' 
   	 * 
   	 * @param c the context in which the dialog will be displayed
   	 */
   	public static void displayNoticeDialog(Context c, int titleRes, int messageRes) {

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(titleRes);
		builder.setMessage(messageRes);
		// A null listener makes OK just dismiss the dialog.
		builder.setPositiveButton(R.string.okButton, null);

		AlertDialog alert = builder.create();
		alert.show();

   	}
   	
   	/**
   	 * Link span that keeps URLSpan's drawing and click handling but turns underlining off after
   	 * the parent has applied it.
   	 */
   	public static class URLSpanNoUnderline extends URLSpan {
      	public URLSpanNoUnderline(String url) {
      		super(url);
      	}

      	@Override public void updateDrawState(TextPaint ds) {
      		super.updateDrawState(ds);
      		ds.setUnderlineText(false);
      	}
   	}

   	public static void stripUnderlines(TextView textView) {
      	// The cast throws ClassCastException unless the TextView's text is Spannable.
      	Spannable s = (Spannable) textView.getText();
      	URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
      	for (URLSpan span: spans) {
         	// Start and end are read before removal because a removed span no longer has a
         	// position; the replacement goes on the same range with flags 0.
         	int start = s.getSpanStart(span);
         	int end = s.getSpanEnd(span);
         	s.removeSpan(span);
         	
         	span = new URLSpanNoUnderline(span.getURL());
         	s.setSpan(span, start, end, 0);
      	}
      	// Setting the changed text back on the view makes it draw with the replacement spans.
      	textView.setText(s);
   	}
}
