package com.facebook.internal.app.hd.ui.activities;

import android.app.Activity;

/** The launcher; the pages that EXTRA_GO_TO_PAGE names are not part of these files. */
public class SplashScreenActivity extends Activity {
}
