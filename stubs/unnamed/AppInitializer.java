package unnamed;

import android.content.Context;

/**
 * Stand-in for a third-party start-up library that can't be had: with(context).init() as
 * PreferenceManager calls it, doing nothing.
 */
public class AppInitializer {

    public static AppInitializer with(Context context) {
        return new AppInitializer();
    }

    public void init() {
    }
}
