/*
 * Fills the layout from the album given by setData: the title and content text, then one inflated
 * row per photo in the order of the photos list. Each row's image is loaded asynchronously by the
 * shared ImageLoader. When it appears, it hides the framework bar and makes the back button pop
 * back to the previous fragment.
 */
package gov.britelin.nhsag2021.Moments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.ui.FMFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import gov.britelin.nhsag2021.R;

import java.util.ArrayList;

/**
 * One album: its title, its text and every photo with its caption.
 */
public class MomentsDetailFragment extends FMFragment {

    /**
     * Replaced by setData, which must run before the view loads, since viewDidLoad reads title,
     * content and photos.
     */
    private DataObject data = new DataObject();

    /**
     * The album as MomentsFragment parsed it, with "photos" a list of photo_content and url.
     */
    public void setData(DataObject data) {
        this.data = data;
    }

    @Override
    protected void viewDidLoad(ViewGroup rootView, ViewGroup container, Bundle savedInstanceState) {
        // Lets the base fragment finish its own setup before the layout is filled.
        super.viewDidLoad(rootView, container, savedInstanceState);
        ((TextView) rootView.findViewById(R.id.text_moments_title)).setText(data.getVariable("title").toString());
        ((TextView) rootView.findViewById(R.id.text_moments_content)).setText(data.getVariable("content").toString());

        // The same placeholder and cache as the album list; the loader was set up there.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_img)
                .showImageForEmptyUri(R.mipmap.default_img)
                .showImageOnFail(R.mipmap.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Rows are appended here, so the container's order is the photos list order.
        LinearLayout layoutPhotos = rootView.findViewById(R.id.layout_moments_photos);
        // photos must hold an ArrayList of DataObject, each with photo_content and url.
        for (DataObject photo : (ArrayList<DataObject>) data.getVariable("photos")) {
            // Inflating against the container gives the row its layout params; attachToRoot is
            // false because the row is added explicitly below.
            View row = getActivity().getLayoutInflater().inflate(R.layout.cell_moments_photo, layoutPhotos, false);
            ((TextView) row.findViewById(R.id.text_moments_photo)).setText(photo.getVariable("photo_content").toString());
            // Loads asynchronously into the row's image view, showing default_img while loading,
            // for an empty url and on failure.
            ImageLoader.getInstance().displayImage(photo.getVariable("url").toString(),
                    (ImageView) row.findViewById(R.id.img_moments_photo), options);
            layoutPhotos.addView(row);
        }
    }

    @Override
    protected void viewDidAppear(ViewGroup rootView) {
        super.viewDidAppear(rootView);
        // The layout has its own back button, so the framework bar is hidden.
        fragmentBar.setVisibility(View.GONE);
        rootView.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops back to the album list inside the same activity instead of finishing it.
                getFragmentActivity().popFragment();
            }
        });
    }
}
