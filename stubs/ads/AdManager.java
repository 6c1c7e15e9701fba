// Stand-in for the ad service (ads are off in this build): it holds nothing and shows no ad.
package ads;

import android.app.Activity;
import android.content.Context;

public class AdManager {
    private static AdManager instance;

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Activity activity) {
    }
}
