/*
 * Lets the user choose a new avatar from a dialog and sends it to the server. The choices are the
 * camera, an existing image from another app, and, when UserManager reports a third-party account,
 * that account's photo, which is requested directly. Camera and gallery images both go into one
 * private temp file that is handed to CropImage with a 480 by 480 output size. When the crop
 * returns OK the file is decoded, stored in UserManager and uploaded in a signed SetAvatarRequest.
 * Cancelling, any result other than OK, or a failed copy finishes the activity.
 */
package com.belvebex.panorama.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.droid4you.util.cropimage.CropImage;
import com.belvebex.panorama.R;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.SetAvatarRequest;
import com.belvebex.panorama.api.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Activity that shows a dialog with different choices to set a new avatar image for a user.
 * 
 * Essentially a menu activity with a list of different action options.
 *
 */
public class AvatarUpdateActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener{
	
	/**
	 * Request codes for this activity's own results; onActivityResult uses them to tell which step
	 * has finished.
	 */
	private static final int REQ_CAMERA = 200;
    private static final int REQ_GALLERY = 201;
    private static final int REQ_CROP = 202;
    
    /**
     * Single file in the app's files directory that holds the image through capture or copy, crop
     * and decode.
     */
    private static final String TEMP_IMAGE = "temp_image.jpg";
    
    private UserManager mManager;
	
	@Override
	protected void onCreate(Bundle b){
		super.onCreate(b);
		
		mManager = UserManager.getInstance(this);
		
		String thirdPartyAccount = mManager.thirdPartyAuthAccount();
		
		String[] options;
		if(thirdPartyAccount != null){
			// Capitalizes the first letter for display, e.g. "twitter" becomes "Twitter"; an empty
			// account name throws on substring.
			String displayName = new StringBuilder(thirdPartyAccount.substring(0,1).toUpperCase()).append(thirdPartyAccount.substring(1)).toString();
			
			// Item order must match the indexes in onClick: 0 is the camera, 1 the gallery, 2 the
			// account photo, and the third item exists only when there is an account.
			options = new String[]{"Take Photo", "Choose Existing Photo", "Use " + displayName + " Photo"};
		}else{
			options = new String[]{"Take Photo", "Choose Existing Photo"};
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("New Avatar Image");
		// The same listener handles list items and the Cancel button; the button arrives with a
		// negative index, which falls to onClick's default case.
		builder.setItems(options, this);
		builder.setNegativeButton(R.string.cancelButton, this);
		builder.setOnCancelListener(this);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera app has returned, so only this app may write the photo again
		if(requestCode == REQ_CAMERA){
			// Clearing write access for everyone and then granting it to the owner only undoes the
			// world-writable setting given before the camera started.
			new File(getTempFileUri().getPath()).setWritable(false, false);
			new File(getTempFileUri().getPath()).setWritable(true);
		}
		
		// A cancelled camera, gallery or crop step ends the activity with the avatar unchanged.
		if(resultCode != Activity.RESULT_OK){
			finish();
		}else{
			Intent intent;
			String fullPath;
			switch(requestCode){
			case REQ_CAMERA:
				intent = new Intent(this, CropImage.class);
                intent.putExtra("image-path", getTempFileUri().getPath());
                intent.putExtra("scale", true);
                // The gallery case passes the same extras, so both sources are cropped to the same
                // size.
                intent.putExtra("outputX", 480);
                intent.putExtra("outputY", 480);
                startActivityForResult(intent, REQ_CROP);
				break;
			case REQ_GALLERY:
                // data is used without a check, so an OK gallery result must carry an Intent
                // holding the chosen URI.
                Uri selectedImageUri = data.getData();
                fullPath = getUriPath(selectedImageUri);
                try{
                	// An image that the provider gives no file path for is read through its URI
                	copyFile(fullPath != null ? new FileInputStream(fullPath)
                			: getContentResolver().openAssetFileDescriptor(selectedImageUri, "r").createInputStream(),
                			new FileOutputStream(getTempFileUri().getPath()));
                }catch(Exception e){
                	// Any failure to open or copy the chosen image ends the activity before
                	// cropping.
                	e.printStackTrace();
                	finish();
                	return;
                }
                intent = new Intent(this, CropImage.class);
                intent.putExtra("image-path", getTempFileUri().getPath());
                intent.putExtra("scale", true);
                intent.putExtra("outputX", 480);
                intent.putExtra("outputY", 480);
                startActivityForResult(intent, REQ_CROP);
                break;
			case REQ_CROP:
				// doUpdateAvatarAction decodes the same temp file path that was passed to
				// CropImage as image-path.
				doUpdateAvatarAction();
				break;
			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
		case 0:
			doTakePhotoAction();
			break;
		case 1:
			doSelectPhotoAction();
			break;
		case 2:
			doSetFromAuthAction();
			break;
		default:
			// Reached for the Cancel button; cancelling triggers onCancel, which finishes the
			// activity.
			dialog.cancel();
			break;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	/*
     * Take a photo from camera
     */
    private void doTakePhotoAction(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app save the full photo to the temp file instead of
        // returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempFileUri());
        // The camera app writes the photo into this file, so others may write it until it returns
        new File(getTempFileUri().getPath()).setWritable(true, false);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /*
     * Select photo from gallery
     */

    private void doSelectPhotoAction() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_GALLERY);
    }

    /*
     * Set photo from the third-party auth account
     */
    private void doSetFromAuthAction(){
    	// Only the account name is sent, and the activity finishes at once instead of waiting for
    	// the request.
    	ApiTask.executeSignedRequest(new SetAvatarRequest(mManager.thirdPartyAuthAccount()), this, "com.belvebex.panorama.ACTION_SETAVATAR");
    	finish();
    }
    
    private void doUpdateAvatarAction(){
    	// BitmapFactory.decodeFile returns null when the file cannot be decoded; the same bitmap
    	// is both stored in UserManager and uploaded.
    	Bitmap bitmap = BitmapFactory.decodeFile(getTempFileUri().getPath());
    	mManager.setAvatarImage(bitmap);
    	ApiTask.executeSignedRequest(new SetAvatarRequest(bitmap), this, "com.belvebex.panorama.ACTION_SETAVATAR");
    	finish();
    }
    
    /*
     * Resolves a content URI to the file path it points to, or null when the provider has none.
     */
    private String getUriPath(Uri uri){
        // Asks the content provider for the DATA column, which holds a file path for media-store
        // images.
        String [] projection={MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        // Providers that lack the column or return no rows give null, and the caller then reads
        // the image through the URI instead.
        if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0 || cursor.getCount() == 0) {
        	return null;
        }
        int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    private Uri getTempFileUri() {
    	// The file is created empty on first use so it exists before its permissions are changed
    	// or it is written to; a failure here is only logged.
    	File tempFile = new File(this.getFilesDir(),TEMP_IMAGE);
    	if (!tempFile.exists()) {
    		try {
    			FileOutputStream os = this.openFileOutput(TEMP_IMAGE, Context.MODE_PRIVATE);
    			os.close();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return Uri.fromFile(tempFile);
    }
    
    private void copyFile(FileInputStream src, FileOutputStream dst) throws IOException {
    	FileChannel inChannel = src.getChannel();
    	FileChannel outChannel = dst.getChannel();
    	try {
    		// Copies everything in a single transferTo call, starting at position 0 and covering
    		// the source's full size.
    		inChannel.transferTo(0, inChannel.size(), outChannel);
    	} finally {
    		if (inChannel != null) {
    			inChannel.close();
    		}
    		if (outChannel != null) {
    			outChannel.close();
    		}
    	}
    }
}
