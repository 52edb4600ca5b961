package kmobile.library.base;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric's stand-in for the device: it creates this in place of MyApplication. SoLoader finds
 * no native library folder off a device, so it is put in test mode before Fresco starts.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
