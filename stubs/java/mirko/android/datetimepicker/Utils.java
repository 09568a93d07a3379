// Stand-in for mirko.android.datetimepicker.Utils (date/time picker library), written from this project's callers.
package mirko.android.datetimepicker;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class Utils {
    /** A scale pulse on the view: down to decreaseRatio, up to increaseRatio, back to 1. */
    public static ObjectAnimator getPulseAnimator(View view, float decreaseRatio, float increaseRatio) {
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, decreaseRatio, increaseRatio, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, decreaseRatio, increaseRatio, 1f));
        pulse.setDuration(500);
        return pulse;
    }
}
