// Stand-in for the support library's drawable wrap, called below API 21 only.
package w;

import android.graphics.drawable.Drawable;

public class a_2 {
    public static Drawable p(Drawable drawable) {
        return drawable;
    }
}
