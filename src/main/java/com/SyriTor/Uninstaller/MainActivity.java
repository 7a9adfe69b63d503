/*
 * Lists installed apps that pass a user-app filter and lets the user search, sort, select and
 * uninstall them, alongside a consent-gated adaptive banner ad. onCreate wires the views, then
 * reloadApps runs the adapter's loadApps behind a loading overlay. loadApps builds the rows from
 * PackageManager, sorts them by the saved "Sort" preference and copies them into the full list.
 * Per-app storage sizes arrive as messages to refreshHandler, which counts them and re-sorts once
 * all have arrived. Static fields let updateSelectionText reach the list without an instance, and
 * the banner loads only after both ad consent and the first layout pass.
 */
package com.SyriTor.Uninstaller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import history.DatabaseHelper;
import util.StorageFormatter;

import consent.FormError;

/**
 * Holds a mix of static view references, shared by the static helpers, and instance state.
 * onPause, onResume and onDestroy forward the lifecycle to the AdView and release the database.
 */
public class MainActivity extends Activity {

    private final static String TAG = "MainActivity";

    private Context appContext;
    /**
     * Static so updateSelectionText can update it; onCreate assigns it, so it refers to the views
     * of the most recently created activity.
     */
    private static TextView selectedCountText;
    private static TextView totalCountText;
    private static TextView storageSizeText;  // 스토리지 사용량 표시 (무료용량/전체용량)
    private static StorageFormatter storageFormatter;  // StorageFormatter 인스턴스
    private static Button uninstallButton;
    private static ListView appListView;
    private View loadingContainer;
    private PackageManager packageManager;
    private EditText searchInput;
    /**
     * Filled in onCreate from the uninstall string resource, so the static updateSelectionText can
     * build text such as "Uninstall (3)" without a Context.
     */
    private static String uninstallLabel = "";
    private BackPressHandler backPressHandler;
    private LinearLayout searchLayout;

    // 앱 목록 어댑터
    private static AppListAdapter appAdapter;

    // 삭제된 앱 기록용 DB
    private DatabaseHelper databaseHelper = null;

    /**
     * True while the loading overlay is up; onCreate checks it before starting a load.
     */
    private boolean isLoading;
    private int unusedCount = 0;
    /**
     * Number of size messages refreshHandler has handled since loadApps last reset it; compared
     * with the size of the full list to detect the last one.
     */
    private int completedCount = 0;

    /**
     * Makes initAds run its body at most once, although both onCreate and the consent callback may
     * call it.
     */
    private final AtomicBoolean adInitStarted = new AtomicBoolean(false);
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Set by the first global layout pass, so getAdSize can read a measured container width before
     * any banner is built.
     */
    private AtomicBoolean layoutDone = new AtomicBoolean(false); // 레이아웃 완료 전 배너 로딩 방지
    private Button privacyButton;
    private ConsentManager  adHelper;
    private int pendingCount = 0;

    private Boolean defaultFlag = false;

    /**
     * Formats epoch milliseconds as a year-month-day string with no time part, in the device's
     * default time zone; a new formatter is built on each call, so no formatter state is shared
     * between calls.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(long date) {
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDate.format(new Date(date));
    }

    /**
     * Runs when the consent request finishes. An error is only logged, and canRequestAds is still
     * checked, so consent stored earlier can still enable ads. The privacy button is shown here
     * when required, and this method never hides it.
     */
    private void onConsentResult(FormError error) {  // 동의 정보 수집 결과 처리

        if (error != null) {
            Log.w(TAG, String.format("%s: %s", error.getCode(),
                error.getDescription()));
        }
        
        // A second call after the one in onCreate is absorbed by the adInitStarted guard in
        // initAds.
        if (adHelper.canRequestAds()) {
            initAds();
        }

        if (adHelper.isPrivacyOptionsRequired()) {
            privacyButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs on every global layout, and getAndSet lets only the first call through. If ads cannot
     * be requested yet, the banner is loaded later by initAds, which checks layoutDone.
     */
    private void onLayoutReady() {
        if (!layoutDone.getAndSet(true)) {
            if (adHelper.canRequestAds())
                loadBanner();
        }
    }

    /**
     * The drawing path needs a positive intrinsic width and height, because createBitmap rejects
     * zero or negative sizes. A returned bitmap may be the drawable's own and not a new one.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {

        // A BitmapDrawable that is not a VectorDrawableCompat returns its own bitmap. Every other
        // drawable type is drawn into a new bitmap.
        if (!(drawable instanceof VectorDrawableCompat)
                && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof VectorDrawable)
                && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable instanceof AdaptiveIconDrawable)) {
            // 벡터/어댑티브 아이콘이 아니면 비트맵만 그대로 사용
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }

        // This branch runs below Lollipop only for VectorDrawableCompat, because the other two types
        // are gated on newer SDKs. mutate keeps setBounds below from changing state shared with
        // other users of the drawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        // The canvas is exactly the intrinsic size, so the bounds set below make the drawable fill
        // it completely.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Keeps two lists that hold the same AppItem objects. allApps is the full, sorted set, and
     * visibleApps is the subset the ListView shows. filterApps rebuilds visibleApps from allApps,
     * so any sort applied to allApps carries through to the screen. Because the objects are
     * shared, size and selection changes show in both lists.
     */
    class AppListAdapter extends BaseAdapter {

        private Context appActivityContext = null;
        /**
         * Rows the ListView draws; getView and getCount index this list, and it is rebuilt on
         * every filter.
         */
        private ArrayList<AppItem> visibleApps = new ArrayList<>();
        /**
         * Full sorted list, filled at the end of loadApps from visibleApps; sorts and the size
         * refresh operate on it.
         */
        private ArrayList<AppItem> allApps = new ArrayList<>();
        /**
         * Queried once per adapter and reused by every later loadApps call, so apps installed
         * after the first load are not picked up.
         */
        private List<ApplicationInfo> installedApps = null;

        public AppListAdapter(Context context) {
            appActivityContext = context;
        }

        /**
         * Removes every row with the given package name from both lists. A history row is written
         * only when the app is in visibleApps: an app hidden by the current search leaves allApps
         * with no record saved. The row stores the label, package name, icon as JPEG bytes and the
         * current time to the minute, with an empty string as the last argument.
         */
        public void removePackage(String packageName) {

            for (int i = 0; i < visibleApps.size(); i += 1) {
                if (visibleApps.get(i).packageName.equals(packageName)) {
                    // 삭제된 앱 정보를 기록으로 보관
                    byte[] iconBytes = bitmapToBytes(drawableToBitmap(visibleApps.get(i).icon));
                    // Minute precision, such as "yyyy-MM-dd HH:mm", unlike the date-only install
                    // date.
                    SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String deleteDate = minuteFormat.format(new Date());
                    databaseHelper.saveApp(visibleApps.get(i).label, visibleApps.get(i).packageName, iconBytes, deleteDate, "");
                    visibleApps.remove(i);
                }
            }

            for (int i = 0; i < allApps.size(); i += 1) {
                if (allApps.get(i).packageName.equals(packageName)) {
                    allApps.remove(i);
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Encodes at JPEG quality 100. JPEG carries no alpha channel, so transparent icon pixels
         * are not stored as transparent.
         */
        public byte[] bitmapToBytes (Bitmap bitmap) {
            // Bitmap -> byte[]
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            return baos.toByteArray();

        }

        /**
         * Matches case-insensitively on the label only, never on the package name; for example
         * "cam" keeps both "Camera" and "Webcam". An empty string restores every item in allApps
         * order.
         */
        public void filterApps(String searchString) {
            searchString = searchString.toLowerCase();
            visibleApps.clear();
            if (searchString.length() == 0) {
                visibleApps.addAll(allApps);
            } else {
                for (AppItem si : allApps) {
                    if (si.label.toLowerCase().contains(searchString)) {
                        visibleApps.add(si);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Counts only visible rows, so selected apps hidden by a search are left out of the count.
         */
        public int getSelectedCount() {
            int result = 0;
            int size = visibleApps.size();

            for (int i = 0; i < size; ++i) {
                AppItem si = visibleApps.get(i);
                if (si.selected) {
                    ++result;
                }
            }
            return result;
        }

        @Override
        public int getCount() {
            return visibleApps.size();
        }

        /**
         * Returns null; the list callbacks here read items through getVisibleApps().get(position)
         * instead.
         */
        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        /**
         * Runs on the main thread, posted by reloadApps. Each kept app starts with its APK file
         * length as size and sort key. A storage query then replaces that with code plus data plus
         * cache bytes. Size messages go to refreshHandler on this same thread, so they are handled
         * only after this method returns and allApps is filled. That ordering is what lets
         * completedCount be compared with the full list's size.
         */
        @SuppressLint({"NewApi", "WrongConstant"})
        public void loadApps() {
            // Restarts the size count for this load, so messages from an earlier load are not
            // counted toward this one.
            completedCount = 0;
            Log.d(TAG, "Is Empty Application List");
            packageManager = getPackageManager();
            if (installedApps == null) {
                installedApps = packageManager.getInstalledApplications(0);
            }
            // refresh is called before filtering, so accept sees current filter state.
            AppItem.AppFilter filter = AppItem.USER_APP_FILTER;
            if (filter != null) {
                filter.refresh();
            }
            if (visibleApps != null) {
                visibleApps.clear();
            }

            if (allApps != null) {
                allApps.clear();
            }

            for (ApplicationInfo ai : installedApps) {

                if (filter == null || filter.accept(ai)) {
                    AppItem appItem = new AppItem();
                    appItem.icon = ai.loadIcon(packageManager);
                    appItem.label = ai.loadLabel(packageManager).toString();
                    appItem.packageName = ai.packageName;
                    PackageInfo info = null;
                    try {
                        // If the package has vanished since the list was taken, the exception is
                        // printed and installDate keeps whatever AppItem starts with.
                        info = packageManager.getPackageInfo(appItem.packageName, 0);

                        // 설치 날짜 표시
                        appItem.installDate = formatDate(info.firstInstallTime);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // File length of the base APK only; it serves as the provisional size until
                    // the storage query below replaces it.
                    String apkDir = ai.sourceDir;
                    File file = new File(apkDir);
                    appItem.sizeText = storageFormatter.format(file.length()); // APK 파일 크기 표시
                    appItem.size  = file.length(); // 파일 크기 정렬을 위한

                    // The app's own package is left out of the list.
                    if (!getApplicationContext().getPackageName().equals(appItem.packageName)) {
                        visibleApps.add(appItem);

                        String packageName = ai.packageName;

                        // API 버전에 따라 다른 메서드 호출
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Android 8 이상일 경우
                            StorageStatsManager storageStatsManager = (StorageStatsManager) appActivityContext.getSystemService(Context.STORAGE_STATS_SERVICE);
                            StorageManager storageManager = (StorageManager) appActivityContext.getSystemService(Context.STORAGE_SERVICE);

                            try {
                                UserHandle userHandle = android.os.Process.myUserHandle();
                                ApplicationInfo applicationInfo = appActivityContext.getPackageManager().getApplicationInfo(packageName, 0);
                                // From Android 8 the stats query is synchronous, so sizes are
                                // already set when the sort below runs.
                                StorageStats storageStats = storageStatsManager.queryStatsForPackage(applicationInfo.storageUuid, packageName, userHandle);

                                long size = storageStats.getCacheBytes() + storageStats.getDataBytes() + storageStats.getAppBytes();

                                // A zero total or a thrown exception sends no message, so
                                // completedCount then cannot reach the list size and
                                // refreshHandler's final re-sort does not run for that load.
                                if (0 != size) {
                                    for (int i = 0; i < visibleApps.size(); i += 1) {
                                        if (visibleApps.get(i).packageName == packageName) {
                                            visibleApps.get(i).size = size;
                                            visibleApps.get(i).sizeText = storageFormatter.format(size);
                                            refreshHandler.sendMessage(Message.obtain(refreshHandler, 1));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Handle exceptions
                                e.printStackTrace();
                            }

                        } else {
                            // Android 8 미만일 경우의 처리
                            try {
                                // getPackageSizeInfo is looked up by reflection; if it is absent,
                                // the general catch below prints the exception and no size message
                                // is sent for that app.
                                Method getPackageSizeInfo = packageManager.getClass().getMethod(
                                        "getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                                getPackageSizeInfo.invoke(packageManager, packageName, new IPackageStatsObserver.Stub() {
                                    @Override
                                    public void onGetStatsCompleted(PackageStats packageStats, boolean succeeded) {
                                        // The callback comes on a binder thread, so the rows are
                                        // updated on the main thread, one message per app.
                                        refreshHandler.post(() -> {
                                            // 패키지 사이즈 정보 처리
                                            long size = packageStats.codeSize + packageStats.dataSize + packageStats.cacheSize;
                                            if (0 != size) {
                                                for (int i = 0; i < visibleApps.size(); i += 1) {
                                                    if (visibleApps.get(i).packageName == packageName) {
                                                        visibleApps.get(i).size = size;
                                                        visibleApps.get(i).sizeText = storageFormatter.format(size);
                                                    }
                                                }
                                            }
                                            // Unlike the Android 8 path, a message is sent here
                                            // even when the total is zero, so each callback counts
                                            // once.
                                            refreshHandler.sendMessage(Message.obtain(refreshHandler, 1));
                                        });
                                    }
                                });
                            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                                // Handle exceptions
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // The stored "Sort" value maps as 0 and 1 to label order, 2 and 3 to size, and 4 and 5
            // to install date, with odd values reversed; the default 5 is INSTALL_DATE_ORDER
            // reversed. Any other value leaves the rows in PackageManager order. The same mapping
            // is used by refreshHandler and SortDialog.
            SharedPreferences SP;
            SP = appActivityContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            int order = SP.getInt("Sort", 5); // 기본값 5
            // label
            if (order == 0) {
                Collections.sort(visibleApps, AppItem.LABEL_ORDER);
            }
            // Order by
            else if (order == 1) {
                Collections.sort(visibleApps, AppItem.LABEL_ORDER);
                Collections.reverse(visibleApps);
            }
            // Size
            else if (order == 2) {
                Collections.sort(visibleApps, AppItem.SIZE_ORDER);
            }
            // Size
            else if (order == 3) {
                Collections.sort(visibleApps, AppItem.SIZE_ORDER);
                Collections.reverse(visibleApps);
            }
            // 날짜
            else if (order == 4) {
                Collections.sort(visibleApps, AppItem.INSTALL_DATE_ORDER);
            }
            // Order by
            else if (order == 5) {
                Collections.sort(visibleApps, AppItem.INSTALL_DATE_ORDER);
                Collections.reverse(visibleApps);
            }

            // allApps is filled only after sorting, so both lists start in the same order and
            // share the same items.
            allApps.addAll(visibleApps);


        }

        /**
         * Returns the live list: changes made by callers, such as toggling selected, act on the
         * adapter's own data.
         */
        public ArrayList<AppItem> getVisibleApps() {
            return visibleApps;
        }

        /**
         * Returns the live list, so callers that sort it reorder the adapter's data directly; they
         * then call filterApps to show the new order.
         */
        public ArrayList<AppItem> getAllApps() {
            return allApps;
        }

        /**
         * Touches visible rows only and does not notify the view; the caller must call
         * notifyDataSetChanged.
         */
        public void setAllChecked(boolean checked) {
            int size = visibleApps.size();
            for (int i = 0; i < size; ++i) {
                AppItem si = visibleApps.get(i);
                si.selected = checked;
            }
        }

        /**
         * Inflates a row only when no recycled view is given, and caches the child views in a
         * ViewHolder tag so later binds skip findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) appActivityContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.listview_app,
                        parent,
                        false);

                holder.icon = convertView.findViewById(R.id.list_app_image);
                holder.nameText = convertView.findViewById(R.id.list_app_name);
                holder.packageNameText = convertView.findViewById(R.id.list_app_package_name);
                holder.dateText = convertView.findViewById(R.id.list_app_date);
                holder.sizeText = convertView.findViewById(R.id.list_app_size);
                holder.checkBox = convertView.findViewById(R.id.list_app_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            final AppItem appItem = visibleApps.get(position);

            Drawable icon = appItem.icon;

            // With a null icon, a recycled row keeps the image it was last bound with.
            if (icon != null) {
                holder.icon.setImageDrawable(icon);
            }
            holder.nameText.setText(appItem.label);
            holder.packageNameText.setText(appItem.packageName);
            holder.dateText.setText(appItem.installDate);
            holder.sizeText.setText(appItem.sizeText);
            // The checkbox only mirrors AppItem.selected; selection is toggled in the item click
            // listener, not through the checkbox.
            holder.checkBox.setChecked(appItem.selected);

            return convertView;
        }
    }

    /**
     * Shows the overlay first, then posts the load so the overlay gets drawn before the package
     * queries block the main thread.
     */
    private void reloadApps() {
        setLoading(true);
        // Loads after the overlay's layout pass, so the overlay is drawn before the queries run.
        loadingContainer.post(() -> {
            appAdapter.loadApps();
            appAdapter.notifyDataSetChanged();
            setLoading(false);
        });
    }

    /**
     * Created during activity construction, so it uses the main thread's looper; every size
     * message lands here. Each message counts once and refreshes the rows, so sizes appear as they
     * arrive. For example, with 40 apps in allApps, the 40th message triggers the final step.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 모든 앱의 크기 계산이 끝나면 크기 정렬을 다시 적용
            if (++completedCount == getAppAdapter().getAllApps().size()) {

                SharedPreferences SP;
                SP = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                int order = SP.getInt("Sort", 5);

                // 크기 순
                if (order == 2) {
                    Collections.sort(appAdapter.getAllApps(), AppItem.SIZE_ORDER);
                }
                // 크기 역순
                else if (order == 3) {
                    Collections.sort(appAdapter.getAllApps(), AppItem.SIZE_ORDER);
                    Collections.reverse(appAdapter.getAllApps());
                }
                appAdapter.filterApps(searchInput.getText().toString());
            }

            getAppAdapter().notifyDataSetChanged();
        }
    };


    /**
     * The rate check runs before any views are looked up, so every launch is counted. Adapter,
     * listeners and the first load come next, then consent and ads, then the background service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_main);
        appContext = getApplicationContext();
        
        // SQLite DB Open. 앱 삭제후에 데이터 별도 보관
        databaseHelper = new DatabaseHelper(this);

        // StorageFormatter 인스턴스 생성
        storageFormatter = new StorageFormatter();

        checkRateDialog();

        // 스토리지 사용량 표시 (무료용량/전체용량)
        storageSizeText = findViewById(R.id.storage_size);
        // Shows free and total bytes as formatted by StorageFormatter; updateSelectionText
        // refreshes the same text after an uninstall.
        storageSizeText.setText(storageFormatter.format(storageFormatter.getFreeBytes()) + " free / " + storageFormatter.format(storageFormatter.getTotalBytes()));
        selectedCountText = findViewById(R.id.app_selectedcount);
        totalCountText = findViewById(R.id.app_totalcount);
        uninstallButton = findViewById(R.id.main_uninstall);

        searchInput = findViewById(R.id.search_input);
        searchLayout = findViewById(R.id.linear_addressInput);
        loadingContainer = findViewById(R.id.loading_container);

        appListView = findViewById(R.id.main_applist);
        appAdapter = new AppListAdapter(this);
        appListView.setAdapter(appAdapter);
        uninstallLabel = (String) getText(R.string.uninstall);
        // A tap toggles the row's selection, then rebuilds the button label and the selected count
        // from the visible rows.
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                AppItem appItem = appAdapter.getVisibleApps().get(position);
                appItem.selected = !appItem.selected;
                appAdapter.notifyDataSetChanged();
                if (appAdapter.getSelectedCount() != 0) {
                    uninstallButton.setText(getText(R.string.uninstall) + " (" + appAdapter.getSelectedCount() + ")");
                    selectedCountText.setText("Selected : " + appAdapter.getSelectedCount());
                } else {
                    uninstallButton.setText(getText(R.string.uninstall));
                    selectedCountText.setText("Selected : 0");
                }
            }
        });

        // A long press opens the action dialog for that row and returns false, so the event is
        // reported as not consumed.
        appListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long arg3) {

                AppItem appItem = appAdapter.getVisibleApps().get(position);

                Dialog dialog = new AppPopupDialog(
                    MainActivity.this,
                    appItem);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return false;
            }
        });


        // Filters on every change, so clearing the field elsewhere with setText("") also restores
        // the full list through onTextChanged.
        searchInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                MainActivity.this.getAppAdapter().filterApps(s.toString());
            }
        });

        // On a fresh activity isLoading is false, so the first load always starts here.
        if (!isLoading) {
            reloadApps();
        }

        MainActivity.this.backPressHandler = new BackPressHandler(this);

        adContainer = findViewById(R.id.adView);  // 배너 광고를 표시할 FrameLayout

        // Consent 상태 확인하여 MobileAds 초기화
        adHelper = ConsentManager.getInstance(getApplicationContext());   // 동적 동의 대화상자 관리하는 ConsentManager 인스턴스
        // Asks for consent asynchronously; onConsentResult runs when the answer arrives.
        adHelper.requestConsentInfo(this, this::onConsentResult);    // Consent 상태 확인하여 MobileAds 초기화

        // Checks consent already stored on the device, so a returning user can start ads before
        // the async request finishes.
        if (adHelper.canRequestAds())  // Consent 획득하여 광고 요청 가능하면
             initAds();    // initAds() 호출

        // 레이아웃 완료 후 콜백 설정
        // Fires on every layout pass, and onLayoutReady acts only on the first.
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayoutReady);

        privacyButton = findViewById ( R.id.main_btn_privacy_settings );

        // Opens the privacy options form. On return, an error shows its description, granted
        // consent reloads the banner, and otherwise a notice is shown and the button stays
        // visible.
        privacyButton.setOnClickListener (new View.OnClickListener () { // AdMob 정책에 따른 Consent OK후 표시될 Setup 버튼 리스너 
            @Override
            public void onClick(View view) {

                // 개인정보 설정 버튼 클릭 시 동의 폼을 표시합니다.
                adHelper.showPrivacyOptionsForm ( MainActivity.this, this::showResult);
            }

            private void showResult (final FormError error) {
                if (error != null) {
                    Toast.makeText (
                            MainActivity.this, error.getDescription (), Toast.LENGTH_SHORT ).show ();
                } else if (adHelper.canRequestAds()) {
                    loadBanner();
                } else {
                    Toast.makeText (MainActivity.this, "사용자가 동의를 하지 않았습니다.", Toast.LENGTH_SHORT ).show ();
                    privacyButton.setVisibility (View.VISIBLE);
                }
            }
        } );   // 리스너 끝

        // An implicit action limited to this package with setPackage; onDestroy stops the service
        // using an identical intent.
        final Intent intent_service = new Intent("com.SyriTor.Uninstaller.ServiceClass");
        intent_service.setPackage("com.SyriTor.Uninstaller");
        startService(intent_service);
    }
    

    /**
     * Stops the service started in onCreate, then releases the banner and the database before
     * calling the superclass.
     */
    @Override
    public void onDestroy() {  // 서비스 중단을 위한 onDestroy() 

        // Stop the service when the  activity Is destroyed
        final Intent intent = new Intent("com.SyriTor.Uninstaller.ServiceClass");
        intent.setPackage("com.SyriTor.Uninstaller");
        stopService(intent);

         //AdView 인스턴스가 등록되어 있다면
        if (adView != null) {
            adView.destroy();
        }

         //Close DatabaseConnection
        if (databaseHelper != null) {
            databaseHelper.close();
            }

        super.onDestroy();
    }

    /**
     * Does nothing for a null or empty name. It needs onCreate to have run, because it uses the
     * static views and adapter. After the row is removed, the button label, selected count,
     * storage text and total are rebuilt; the total is the ListView count, that is, the visible
     * rows.
     */
    public static void updateSelectionText(String uninstallPackageName) {
        if ( !TextUtils.isEmpty (uninstallPackageName)) {
            appAdapter.removePackage ( uninstallPackageName);

            if (appAdapter.getSelectedCount () != 0) {
                uninstallButton.setText (
                        uninstallLabel + " (" + appAdapter.getSelectedCount ( ) + ")" );
                selectedCountText.setText ("Selected : " + appAdapter.getSelectedCount () );
            } else {
                uninstallButton.setText (uninstallLabel);
                selectedCountText.setText ("Selected : 0");
            }
            storageSizeText.setText(storageFormatter.format(storageFormatter.getFreeBytes()) + " free / " + storageFormatter.format(storageFormatter.getTotalBytes()));
            totalCountText.setText("Total : " + appListView.getCount());
        }
    }

    /**
     * The order of orderString must match the "Sort" values loadApps and refreshHandler read:
     * position 0 is name ascending, up to 5 for date descending. The stored value preselects the
     * matching row.
     */
    public class SortDialog extends Dialog implements android.view.View.OnClickListener {

        public Context dlgContext;
        public List<String> strArray;
        public ListView dlgListView;

        public SortDialog(Context context) {
            super(context);
            dlgContext = context;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup);

            // 정렬에 사용할 문자열 리소스
            String[] orderString = { getString(R.string.by_name_asc), getString(R.string.by_name_des),
                    getString(R.string.by_size_asc), getString(R.string.by_size_des),
                    getString(R.string.by_date_asc), getString(R.string.by_date_des) };

            strArray = new ArrayList<String>();
            SharedPreferences SP;
            SP = dlgContext.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            int nSort = SP.getInt("Sort", 5);                // 정렬 상태 (기본값 5)

            // 커스텀 레이아웃을 사용한 어댑터 생성
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, R.layout.custom_simple_list_item_single_choice, orderString);

            dlgListView = findViewById(R.id.list_popup);

            dlgListView.setAdapter(adapter);
            dlgListView.setDivider(new ColorDrawable(Color.WHITE)); // 구분선 설정 (하얀색)
            dlgListView.setDividerHeight(1); // 구분선 두께 설정
            dlgListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            dlgListView.setItemChecked(nSort, true);
            // Sorts the full list by the chosen position, reapplies the current search, then saves
            // the position. commit writes synchronously, so the next loadApps reads the new value.
            dlgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    // label
                    if (position == 0) {
                        Collections.sort(appAdapter.getAllApps(), AppItem.LABEL_ORDER);
                    }

                    // Order by
                    else if (position == 1) {
                        Collections.sort(appAdapter.getAllApps(), AppItem.LABEL_ORDER);
                        Collections.reverse(appAdapter.getAllApps());
                    }
                    // 크기 순
                    else if (position == 2) {
                        Collections.sort(appAdapter.getAllApps(), AppItem.SIZE_ORDER);
                    }
                    // 크기 역순
                    else if (position == 3) {
                        Collections.sort(appAdapter.getAllApps(), AppItem.SIZE_ORDER);
                        Collections.reverse(appAdapter.getAllApps());
                    }
                    // 날짜
                    else if (position == 4) {
                        Collections.sort(appAdapter.getAllApps(), AppItem.INSTALL_DATE_ORDER);
                    }
                    // Order by
                    else if (position == 5) {
                        Collections.sort(appAdapter.getAllApps(), AppItem.INSTALL_DATE_ORDER);
                        Collections.reverse(appAdapter.getAllApps());
                    }
                    // The full list is sorted, then the current search is applied to it again.
                    appAdapter.filterApps(searchInput.getText().toString());

                    // 환경 저장
                    SharedPreferences SP;
                    SP = dlgContext.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    SharedPreferences.Editor SPE = SP.edit();
                    SPE.putInt("Sort", position);
                    SPE.commit();

                    dismiss();
                }
            });
        }

        @Override
        public void onClick(View arg0) {

        }
    }



    /**
     * Offers five actions for one app, indexed by the order of titleList, and dismisses itself
     * after any of them.
     */
    public class AppPopupDialog extends Dialog implements android.view.View.OnClickListener {

        public Context dlgContext;
        public AppItem dlgAppItem;
        public List<String> strArray;
        private ListView dlgListView;
        private ImageView dlgTitleImage;
        private TextView dlgTitleName;

        public AppPopupDialog(Context context, AppItem appItem) {
            super(context);
            dlgContext = context;
            dlgAppItem = appItem;

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_click);

            dlgTitleImage = findViewById(R.id.popup_click_title_image);
            dlgTitleName = findViewById(R.id.popup_click_title_name);

            dlgTitleImage.setImageDrawable(appItem.icon);
            dlgTitleName.setText(appItem.label);
            String[] titleList = {getString(R.string.uninstall), getString(R.string.launch), getString(R.string.details), getString(R.string.share), getString(R.string.market)};

            strArray = new ArrayList<String>();

            // 커스텀 레이아웃을 사용한 어댑터 생성
            ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, R.layout.custom_simple_list_item, titleList);

            dlgListView = findViewById(R.id.list_popup);
            dlgListView.setAdapter(adapter);
            dlgListView.setDivider(new ColorDrawable(Color.GRAY)); // 구분선 설정.
            dlgListView.setDividerHeight(1); // 구분선 두께 설정

            dlgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    if (position == 0) {
                        // Starts the system uninstall screen; the list itself is not changed here.
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        Uri uri = Uri.parse("package:" + dlgAppItem.packageName);
                        intent.setData(uri);
                        startActivity(intent);
                    } else if (position == 1) {
                        // getLaunchIntentForPackage returns null for packages with no launcher
                        // activity, and a toast is shown in that case.
                        Intent intent = dlgContext.getPackageManager().getLaunchIntentForPackage(dlgAppItem.packageName);
                        if (intent != null)
                            startActivity(intent);
                        else
                            Toast.makeText(dlgContext, getString(R.string.no_display), Toast.LENGTH_SHORT).show();
                    } else if (position == 2) {
                        Uri uri = Uri.parse("package:" + dlgAppItem.packageName);
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                        startActivity(intent);
                    } else if (position == 3) {
                        // Shares a Play Store link to the app as plain text through the system
                        // chooser, titled with the app's label.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + dlgAppItem.packageName);
                        shareIntent.setType("text/plain");
                        startActivity(Intent.createChooser(shareIntent, dlgAppItem.label));
                    } else if (position == 4) {
                        // Opens the same Play Store link with ACTION_VIEW.
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + dlgAppItem.packageName);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }

                    dismiss();
                }
            });
        }

        @Override
        public void onClick(View arg0) {

        }
    }

    /**
     * Caches a row's child views in the row's tag so getView finds them once per inflated row.
     */
    public class ViewHolder {
        ImageView icon;
        TextView nameText;
        TextView packageNameText;
        TextView dateText;
        TextView sizeText;
        CheckBox checkBox;
    }

    /**
     * Each call starts its own system uninstall screen, so uninstalling several apps starts
     * several screens one after another.
     */
    public void uninstallPackage(String packageName) {
        Intent deleteIntent = new Intent(Intent.ACTION_DELETE);
        deleteIntent.setData(Uri.parse("package:" + packageName));
        startActivity(deleteIntent);
    }

    /**
     * While loading, FLAG_NOT_TOUCHABLE makes the window ignore touches. Clearing it also
     * refreshes the total count from the ListView and resets the uninstall button to its plain
     * label.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            isLoading = true;

            loadingContainer.setVisibility(View.VISIBLE);
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            loadingContainer.setVisibility(View.GONE);
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


            totalCountText.setText("Total : " + appListView.getCount());

            uninstallButton.setText(getText(R.string.uninstall));
            isLoading = false;
        }

    }

    /**
     * Exits on a second back press within 2000 ms of the first. lastBackTime starts at 0, so the
     * first press always takes the toast branch and sets toast before finish can use it. For
     * example, presses at t and t+1500 exit, while a press at t+2500 counts as a new first press.
     */
    private class BackPressHandler {
        private long lastBackTime = 0;
        private Toast toast;
        private Activity activity;

        public BackPressHandler(Activity context) {
            this.activity = context;
        }

        public void onBackPressed() {
            long currentTime = System.currentTimeMillis();
            long gapTime = currentTime - lastBackTime;
            if (gapTime <= 2000) {
                currentTime = System.currentTimeMillis();
                gapTime = currentTime - lastBackTime;
                if (gapTime <= 2000) {
                    activity.finish();
                    toast.cancel();
                }
            } else {
                lastBackTime = System.currentTimeMillis();
                showExitToast();
            }
        }

        private void showExitToast() {
            toast = Toast.makeText(activity, getString(R.string.finish_text), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Dispatches clicks by view id. Search open or close, clear, history screen, sort dialog,
     * uninstall and select-all are each handled here.
     */
    @SuppressLint("NewApi")
    public void mOnClick(View v) {

        switch (v.getId()) {
            case R.id.main_btn_dellist:
            case R.id.btn_close:
                // 검색 레이아웃 표시/숨기기
                if (searchLayout.getVisibility() == View.GONE) {
                    searchLayout.setVisibility(View.VISIBLE);
                    searchInput.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(searchInput, 0);
                } else {
                    searchLayout.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    searchInput.setText("");
                    if (appAdapter.getSelectedCount() != 0) {
                        uninstallButton.setText(getText(R.string.uninstall) + " (" + appAdapter.getSelectedCount() + ")");
                    } else {
                        uninstallButton.setText(getText(R.string.uninstall));
                    }
                }

                break;

            // Opens HistoryActivity.
            case R.id.main_btn_setting:

                Intent intentSetting = new Intent(MainActivity.this, HistoryActivity.class);
                startActivity(intentSetting);

                break;
            case R.id.btn_clear:
                searchInput.setText("");

                if (appAdapter.getSelectedCount() != 0) {
                    uninstallButton.setText(getText(R.string.uninstall) + " (" + appAdapter.getSelectedCount() + ")");
                } else {
                    uninstallButton.setText(getText(R.string.uninstall));
                }
                break;
            case R.id.btn_listview_orderby:

                SortDialog sortDialog = new SortDialog(MainActivity.this);
                sortDialog.setCanceledOnTouchOutside(false);
                sortDialog.show();

                break;
            case R.id.main_uninstall:
                if (appAdapter.getSelectedCount() > 0) {
                    // Walks the visible rows from last to first and starts an uninstall for each
                    // selected one; the rows stay until updateSelectionText removes them.
                    for (int i = appAdapter.getCount() - 1; i >= 0; --i) {
                        AppItem appItem = appAdapter.getVisibleApps().get(i);
                        if (appItem.selected) {
                            uninstallPackage(appItem.packageName);
                        }
                    }
                }
                break;

            // Select-all toggle: if any visible row is selected, all visible rows are cleared;
            // otherwise all visible rows are selected.
            case R.id.list_all_check:
                ImageButton listAllCheckButton = findViewById(R.id.list_all_check);

                if (appAdapter.getSelectedCount() != 0) {
                    listAllCheckButton.setImageResource(R.drawable.btn_custom_check_off);
                    appAdapter.setAllChecked(false);
                } else {
                    listAllCheckButton.setImageResource(R.drawable.btn_custom_check_on);
                    appAdapter.setAllChecked(true);
                }
                appAdapter.notifyDataSetChanged();
                if (appAdapter.getSelectedCount() != 0) {
                    uninstallButton.setText(getText(R.string.uninstall) + " (" + appAdapter.getSelectedCount() + ")");
                    selectedCountText.setText("Selected : " + appAdapter.getSelectedCount());
                } else {
                    uninstallButton.setText(getText(R.string.uninstall));
                    selectedCountText.setText("Selected : 0");
                }
                break;

        }
    }

    /**
     * An open search bar is closed first, with its text cleared; only when it is already hidden
     * does back reach the exit handler.
     */
    @Override
    public void onBackPressed() {
        // 검색 레이아웃이 열려 있으면 닫기
        if (searchLayout.getVisibility() == View.GONE) {
            backPressHandler.onBackPressed();
        } else {
            searchLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            searchInput.setText("");
            if (appAdapter.getSelectedCount() != 0) {
                uninstallButton.setText(getText(R.string.uninstall) + " (" + appAdapter.getSelectedCount() + ")");
            } else {
                uninstallButton.setText(getText(R.string.uninstall));
            }
        }
    }

    /**
     * Replaces any existing banner with a new one sized to the container. A failed load hides the
     * banner, and a successful load shows it and hides the privacy button.
     */
    private void loadBanner() {
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));  // 배너 ID 적용
        adView.setAdSize(getAdSize());
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
           @Override
           public void onAdFailedToLoad(LoadAdError adError) {
               // 배너 숨기기
               adView.setVisibility(View.GONE);
               super.onAdFailedToLoad(adError);
           }

           @Override
           public void onAdLoaded() {
               // 개인 정보 변경 버튼 숨기기 & 배너 보이기
               privacyButton.setVisibility(View.GONE);
               // 배너 보이기
               adView.setVisibility(View.VISIBLE);
               super.onAdLoaded();
           }
       });
    }

    /**
     * Converts the container width from pixels to dp for the adaptive size. For example, 1080 px
     * at density 2.75 gives 392 dp. An unmeasured container, with width 0, falls back to the
     * display width.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();
        // View의 너비가 아직 0이면 디스플레이 너비를 대신 사용합니다.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Initializes the Mobile Ads SDK once. If the first layout has already happened, the banner
     * loads now; otherwise onLayoutReady loads it.
     */
    private void initAds() {
        if (adInitStarted.getAndSet(true)) {
            return;
        }

        // Mobile Ads SDK 초기화
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(
                    InitializationStatus initializationStatus)
            {

            }
        });

        if (layoutDone.get()) {
            loadBanner();
        }
    }

    @Override
    protected void onPause() {
        // Pauses the banner while the activity is not in front; onResume resumes it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Counts launches in "nRateCount" and overwrites "installTime" with the current time on every
     * onCreate. The rating screen opens while "bRate" is false and the stored count is above 4,
     * that is, from the sixth launch on: runs one to five read 0 to 4, and the sixth reads 5.
     */
    private void checkRateDialog() {
        // DialogRate 로 처리
        Date curDate = new Date(System.currentTimeMillis()); // 현재 날짜 저장

        SharedPreferences SP = getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        boolean bRate = SP.getBoolean("bRate", false);
        int nRateCount = SP.getInt("nRateCount", 0);

        if ((bRate == false) && (nRateCount > 4)) {
            // 필요 시 판단 후 DialogRate 실행
            Intent intent_Rate = new Intent(MainActivity.this, DialogRate.class);
            startActivity(intent_Rate);
        }

        // 환경 저장
        SharedPreferences.Editor SPE = SP.edit();
        SPE.putLong("installTime", curDate.getTime());

        nRateCount ++;
        SPE.putInt("nRateCount", nRateCount);
        SPE.commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Static accessor used by the text watcher and refreshHandler; it returns the adapter created
     * by the latest onCreate.
     */
    public static AppListAdapter getAppAdapter() {
        return appAdapter;
    }
}
