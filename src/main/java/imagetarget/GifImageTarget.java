package imagetarget;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/** The image view a GIF thumbnail is shown in (Universal Image Loader shows its first frame). */
public class GifImageTarget extends ImageViewAware
{
    /**
     * Adds nothing to ImageViewAware; the type marks the targets intoTarget takes.
     */
    public GifImageTarget(ImageView imageView)
    {
        super(imageView);
    }
}
