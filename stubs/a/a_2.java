// Stand-in for the package-stats observer that getPackageSizeInfo takes below API 26.
package a;

import android.content.pm.PackageStats;

public interface a_2 {
    void f(PackageStats packageStats, boolean succeeded);

    abstract class a_3 implements a_2 {
    }
}
