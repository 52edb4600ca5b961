/*
 * Checks the Fresco requests that DownloadImageViewUtil sets on a SimpleDraweeView by comparing
 * the view's controller with one built here for the same file URI and resize size. The poster test
 * covers three cases. A zero laid-out size with a height dimen that has no width pair requests
 * nothing. A zero size with a known height falls back to its width and height dimens. A laid-out
 * size is used as it stands.
 */
package com.facebook.internal.app.hd.utils;

import static com.facebook.internal.app.hd.utils.DownloadNotificationTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.internal.app.hd.ui.activities.SplashScreenActivity;
import com.movieanytime.app.R;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageViewUtilTest {
    /**
     * Any activity can host the view; SplashScreenActivity has no members to set up.
     */
    private final Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    private final SimpleDraweeView view = new SimpleDraweeView(activity);
    private String url;

    @Before
    public void writeImage() throws IOException {
        // A 40x60 PNG in a temp file, loaded through its file: URI.
        url = DownloadNotificationTest.png(40, 60);
    }

    @Test
    public void executeImageViewLoadsTheUrlAtTheGivenSize() {
        activity.setContentView(view);
        DownloadImageViewUtil.executeImageView(view, url, 100, 150);
        assertRequested(100, 150);
        // A request at another size must differ, so the match above depends on the size.
        assertFalse(view.getController().isSameImageRequest(controller(200, 300)));
        // Then waits until Fresco has decoded and set the image.
        waitFor(() -> view.getHierarchy().hasImage());
    }

    @Test
    public void posterImagesUseTheLaidOutSizeElseTheDimenPair() {
        activity.setContentView(view, new ViewGroup.LayoutParams(0, 0));
        DownloadImageViewUtil.executeImageViewPosterImages(view, url, R.dimen.space_04dp);
        // Runs the work posted to the main looper before the controller is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a height with no pair requests nothing", view.getController());

        DownloadImageViewUtil.executeImageViewPosterImages(view, url, R.dimen.movix_height_small);
        shadowOf(Looper.getMainLooper()).idle();
        assertRequested(activity.getResources().getDimensionPixelSize(R.dimen.movix_width_small),
                activity.getResources().getDimensionPixelSize(R.dimen.movix_height_small));

        activity.setContentView(view, new ViewGroup.LayoutParams(60, 90));
        DownloadImageViewUtil.executeImageViewPosterImages(view, url, R.dimen.movix_height_big);
        shadowOf(Looper.getMainLooper()).idle();
        assertRequested(60, 90);
    }

    private void assertRequested(int width, int height) {
        assertTrue(view.getController().isSameImageRequest(controller(width, height)));
    }

    private DraweeController controller(int width, int height) {
        // Source and resize options only, the two things the helpers set on a request.
        return Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url)).setResizeOptions(new ResizeOptions(width, height)).build()).build();
    }
}
