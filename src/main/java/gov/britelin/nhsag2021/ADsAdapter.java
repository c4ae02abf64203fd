/*
 * Feeds a list-style view with ad images taken from a list of DataObjects, and reports the list a
 * hundred times over so scrolling seems to wrap around. Each cell's image URL comes from the
 * object's "File" variable. The image is loaded through the shared Universal Image Loader, using
 * the placeholder, memory and disk caching set in the constructor. A static listener fades an
 * image in only the first time its URI finishes loading in the process.
 */
package gov.britelin.nhsag2021;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galrevan.android.framework.dataobject.DataObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ADsAdapter extends BaseAdapter {

    /**
     * Multiplier on the data size in getCount; positions past the real data fold back onto it with
     * a modulo.
     */
    private static final int LoopCounts = 100;
    private List<DataObject> arr_data = null;
    private ADsViewHolder holder;
    private Activity act = null;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener  = new AnimateFirstDisplayListener();

    public ADsAdapter(Activity act, List<DataObject> data)
    {
        this.act = act;
        this.arr_data = data;

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.exchange_p04) // resource or drawable
                .showImageForEmptyUri(R.mipmap.exchange_p04) // resource or drawable
                .showImageOnFail(R.mipmap.exchange_p04) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader = ImageLoader.getInstance();
        // Configures the process-wide loader singleton with these options as defaults; getView
        // also passes them explicitly on each call.
        imageLoader.init(new ImageLoaderConfiguration.Builder(this.act).defaultDisplayImageOptions(options).build());
    }

    @Override
    public int getCount() {
        // For example, 3 ads give 300 positions; an empty list gives 0, so no position is
        // requested and the modulo in getView never divides by zero.
        return arr_data.size() * LoopCounts;
    }

    @Override
    public Object getItem(int i) {
        return arr_data.get(i % arr_data.size());
    }

    @Override
    public long getItemId(int i) {
        // Returns the raw position rather than the data index, so repeated copies of one ad still
        // get distinct ids.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        // Holder pattern: a new cell is inflated once and its ImageView lookup is cached in the
        // tag, and recycled cells reuse that lookup instead of searching again.
        if(convertView == null)
        {
            convertView = act.getLayoutInflater().inflate(R.layout.cell_ads, null);
            holder = new ADsViewHolder();

            holder.imgAds = convertView.findViewById(R.id.img_ad);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ADsViewHolder) convertView.getTag();
        }

        // Position 7 with 3 ads maps to index 7 % 3 = 1.
        DataObject d = arr_data.get(i % arr_data.size());

        imageLoader.displayImage(d.getVariable("File").toString(), holder.imgAds, options, animateFirstListener);


        return convertView;
    }

    static class ADsViewHolder{

        ImageView imgAds;

    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it is shared by every adapter instance, and each distinct URI stays listed
         * for the life of the process.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
