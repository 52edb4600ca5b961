/*
 * Serializable movie record that holds a title, a year and a poster URL, carried inside
 * FilePlayer. getTitleWithYearInHtml HTML-escapes the title, makes it bold and puts the year in
 * brackets after it, so Heat and 1995 render as Heat (1995). getPosterImageDataSource starts a
 * Fresco fetch of the decoded poster.
 */
package com.facebook.internal.app.hd.network.model;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.Serializable;

public class Movix implements Serializable {
    private final String title;
    private final String year;
    private final String poster;

    public Movix(String title, String year, String poster) {
        this.title = title;
        this.year = year;
        this.poster = poster;
    }

    public Spanned getTitleWithYearInHtml() {
        return Html.fromHtml("<b>" + TextUtils.htmlEncode(title) + "</b> (" + year + ")");
    }

    /** The decoded poster from Fresco's pipeline, or null when the movie has no poster. */
    public DataSource<CloseableReference<CloseableImage>> getPosterImageDataSource() {
        if (TextUtils.isEmpty(poster)) return null;
        return Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(Uri.parse(poster)), null);
    }
}
