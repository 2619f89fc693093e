package imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import app.common.AppUtils;

import imagetarget.GifImageTarget;

/** A small fluent front on the Universal Image Loader: with(ctx).load(url).placeholder(id).intoView(v). */
public class ImageLoader
{
    /**
     * Each load needs a new instance from with(); a reused one keeps the last url and placeholder.
     */
    private String url;
    private int placeholder;

    public static ImageLoader with(Context context)
    {
        AppUtils.init(context);
        return new ImageLoader();
    }

    public ImageLoader load(String url)
    {
        this.url = url;
        return this;
    }

    public ImageLoader placeholder(int drawableId)
    {
        this.placeholder = drawableId;
        return this;
    }

    public void intoView(ImageView view)
    {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, options());
    }

    public void intoTarget(GifImageTarget target)
    {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, target, options());
    }

    private DisplayImageOptions options()
    {
        // The shared options plus one placeholder for loading, for a null or empty url and for a
        // failed load.
        return new DisplayImageOptions.Builder().cloneFrom(AppUtils.imageOptions()).showImageOnLoading(placeholder).showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder).build();
    }
}
