/*
 * Loads a remote image into a Fresco drawee view and asks the pipeline to decode it at a target
 * pixel size. The poster variant defers the work with post(), so it runs after the view's queued
 * layout, and reads the view's measured size. When that size is still zero, it swaps in a
 * width/height pair of dimension resources, looked up from the height id, before handing off to
 * executeImageView.
 */
package com.facebook.internal.app.hd.utils;

import android.net.Uri;

import androidx.annotation.DimenRes;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.movieanytime.app.R;

import kmobile.library.utils.Log;

public class DownloadImageViewUtil {
    /**
     * ResizeOptions makes the pipeline decode at roughly width x height pixels, not the full source
     * resolution.
     */
    public static void executeImageView(SimpleDraweeView item, String url, int width, int height) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(width, height))
                .build();

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        // Passing the view's current controller lets Fresco reuse it when the same view is bound
        // again, instead of building a fresh one on each call.
        builder.setOldController(item.getController());
        builder.setImageRequest(request);
        item.setController(builder.build());
    }

    public static void executeImageViewPosterImages(SimpleDraweeView item, String url, @DimenRes int idHeight) {
        item.post(() -> {
            int width = item.getWidth();
            int height = item.getHeight();
            // view not laid out yet: fall back to the dimension resources
            if (width == 0 || height == 0) {
                int idWidth = getWidthDimenId(idHeight);
                // Only four height ids are paired with a width; any other id yields -1 here and
                // the image is not requested at all.
                if (idWidth == -1) return;
                width = item.getResources().getDimensionPixelSize(idWidth);
                height = item.getResources().getDimensionPixelSize(idHeight);
            }
            Log.i("Width : " + width + "   Height : " + height);
            executeImageView(item, url, width, height);
        });
    }

    private static @DimenRes
    int getWidthDimenId(@DimenRes int idHeight) {
        // -1 is the not-found marker, and the switch has no default, so it is returned whenever
        // idHeight matches none of the cases.
        int idWidth = -1;
        switch (idHeight) {
            case R.dimen.media_height_poster:
                idWidth = R.dimen.media_width_poster;
                break;
            case R.dimen.movix_height_big:
                idWidth = R.dimen.movix_width_big;
                break;
            case R.dimen.movix_height_small:
                idWidth = R.dimen.movix_width_small;
                break;
            case R.dimen.movix_downloaded_height:
                idWidth = R.dimen.movix_downloaded_width;
                break;
        }
        return idWidth;
    }

}
