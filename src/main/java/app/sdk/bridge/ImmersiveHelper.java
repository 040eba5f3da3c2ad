/*
 * Hides the status and navigation bars of an activity by setting system UI flags on its window's
 * decor view.
 */
package app.sdk.bridge;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

public class ImmersiveHelper {

    /**
     * set full screen mode
     */
    public static void setImmersiveMode(Activity activity){
        Window window = activity.getWindow();
        int mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN;
        // From KitKat on, the sticky immersive flag lets bars swiped into view hide again by
        // themselves; older versions fall back to the low-profile flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            mode |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }else{
            mode |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        window.getDecorView().setSystemUiVisibility(mode);
    }

}
