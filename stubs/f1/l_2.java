// Stand-in for the support library's vector drawable type, which drawableToBitmap tests for.
package f1;

import android.graphics.drawable.Drawable;

public abstract class l_2 extends Drawable {
}
