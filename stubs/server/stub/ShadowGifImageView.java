package stub;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import pl.droidsonroids.gif.GifImageView;

/**
 * The host's part (robolectric.properties): the GIF library's decoder is native code built for
 * Android devices and cannot load in the JVM, so under Robolectric a GifImageView shows the
 * image's first frame through the plain ImageView path.
 */
@Implements(GifImageView.class)
public class ShadowGifImageView extends ShadowView {

    @RealObject
    private ImageView realView;

    @Implementation
    protected void setImageResource(int resId) {
        realView.setImageDrawable(realView.getContext().getDrawable(resId));
    }
}
