/*
 * Adapter that backs a gallery list with an in-memory list of panorama items. It inflates or
 * reuses a row per item and hands each item's flat image path to an ImageLoader for the thumbnail.
 * Items are appended with update and removed with deletePanoramaItem, and both notify the list so
 * it redraws.
 */
package com.belvebex.panorama.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvebex.panorama.R;
import com.belvebex.panorama.lazylist.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PanoramaGalleryViewAdapter extends BaseAdapter {

	/**
	 * Public so outside code can reach the loader created for this adapter's context.
	 */
	public ImageLoader imageLoader; 
	
    private Context context;
    private List<PanoramaGalleryViewItem> panoramaGalleryItemList;
    private LayoutInflater inflater;   
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    
	public PanoramaGalleryViewAdapter(Context context) {
        this.context = context;
        this.panoramaGalleryItemList = new ArrayList<PanoramaGalleryViewItem>();
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(context);
    }

	@Override
	public int getCount() {
		return panoramaGalleryItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return panoramaGalleryItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it changes when earlier items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
	    // Reuses the recycled row when one is passed, so each field must be set every time, as the
	    // label's visibility is below.
	    View vi = convertView;
        if(convertView == null)
            vi = inflater.inflate(R.layout.pano_row, null);
        
        TextView textView = (TextView) vi.findViewById(R.id.panorama_gallery_datetime);
        
        // set pano (flat) thumbnail
        ImageView imageView = (ImageView) vi.findViewById(R.id.panorama_gallery_panothumb);
        
        // A missing path shows a text label naming the guid; otherwise the label is hidden.
        if (panoramaGalleryItemList.get(position).getPath()==null) {
        	textView.setVisibility(View.VISIBLE);
        	textView.setText("Missing panorama thumbnail " + panoramaGalleryItemList.get(position).getGuid());
        } else {
        	textView.setVisibility(View.GONE);
        }
        imageLoader.DisplayImage(panoramaGalleryItemList.get(position).getPath(), imageView);

        return vi;
	}

	public void deletePanoramaItem(PanoramaGalleryViewItem panoramaGalleryViewItem) {
		// The item must be in the list. indexOf matches with equals, which the item type does not
		// override, so only the same object is found.
		panoramaGalleryItemList.remove(panoramaGalleryItemList.indexOf(panoramaGalleryViewItem));
		notifyDataSetChanged();
	}	

	public void update(PanoramaGalleryViewItem panoramaGalleryViewItem) {			
		panoramaGalleryItemList.add(panoramaGalleryViewItem);
		notifyDataSetChanged();
	}	

}
