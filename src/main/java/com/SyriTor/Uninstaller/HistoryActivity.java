package com.SyriTor.Uninstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import history.DatabaseHelper;
import history.HistoryAdapter;
import history.HistoryItem;

import consent.FormError;

/**
 * Lists the uninstall history from the History table, newest first. A selection mode lets the user
 * delete entries. A consent-gated adaptive banner is shown at the bottom.
 */
public class HistoryActivity extends Activity {
	public static final String TAG = MainActivity.class.getSimpleName();
	public ListView historyList ;
	public DatabaseHelper dbHelper ;
	public ArrayList<HistoryItem> items = new ArrayList<>();
	public HistoryItem currentItem ;
	public SQLiteDatabase database ;
	public String query ;
	public Cursor cursor ;
	public HistoryAdapter adapter ;
	public Boolean flag = false ;
	public LinearLayout downMenu ;
	public ImageButton deleteButton ;
	public AdView adView;
	public FrameLayout adContainer;
	public ConsentManager adManager;
	public final AtomicBoolean adStarted = new AtomicBoolean(false);
	public AtomicBoolean layoutDone = new AtomicBoolean(false);
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history);

		historyList = findViewById(R.id.list_history);
		downMenu = findViewById(R.id.history_downmenu1) ;
		deleteButton = findViewById(R.id.history_delete);
		dbHelper = new DatabaseHelper(this);
		database = dbHelper.getWritableDatabase();
		query = "SELECT * FROM History ORDER BY id DESC;";
		// Rows are read only once, here. Deletions later update items and the table separately,
		// without querying again.
		cursor = database.rawQuery(query, null);
		// With no rows, no adapter is created and adapter stays null. Later handlers check for
		// that, and an empty list has nothing to click.
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			for (int i = 0 ; i < cursor.getCount();i++)
			{
				currentItem = new HistoryItem() ;

				currentItem.setValues(cursor.getInt(cursor.getColumnIndexOrThrow("id")),
						cursor.getString(cursor.getColumnIndexOrThrow("AppName")),
						cursor.getString(cursor.getColumnIndexOrThrow("PackageName")),
						cursor.getString(cursor.getColumnIndexOrThrow("DeleteDate")),
						"",
						cursor.getBlob(cursor.getColumnIndexOrThrow("Icon")),false);
				items.add(currentItem) ;
				cursor.moveToNext();
			}

			adapter = new HistoryAdapter(this, items) ;
			historyList.setAdapter(adapter);

		}
		cursor.close();
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,View v, int position, long id)
				{
					// Outside selection mode a tap opens the store page for the removed package.
					// In selection mode it toggles that entry's check mark.
					if (downMenu.getVisibility() != View.VISIBLE) {
						if (adapter.getItem(position).getPackageName() != null) {

							Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + adapter.getItem(position).getPackageName());
							Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

							startActivity(myAppLinkToMarket);

						}
					}
					else
					{
						if (adapter.getItem(position).isChecked() == true) items.get(position).setChecked(false);
						else items.get(position).setChecked(true) ;
						adapter.notifyDataSetInvalidated();
					}
				}

		});

		adContainer = findViewById(R.id.adView);

		adManager = ConsentManager.getInstance(getApplicationContext());
		// The consent callback may come later. initAds is guarded by adStarted, so this path and
		// the direct call start the SDK only once.
		adManager.requestConsentInfo(this, this::onAdStatusChanged);

		// Consent from an earlier session may already allow ads, so ads start without waiting for
		// the callback.
		if (adManager.canRequestAds()) {
			initAds();
		}

		// Provide a callback to adContainer to check if the layout is ready
		// and load the ad.
		adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayoutReady);

	}

	/**
	 * Callback when the ad consent status has changed.
	 *
	 * @param error The error returned in an unsuccessful request.
	 */
	private void onAdStatusChanged(FormError error) {
		// Consent gathering failed.
		if (error != null) {
			Log.w(TAG, String.format("%s: %s", error.getCode(), error.getDescription()));
		}

		// Kick off ads once they can be requested.
		if (adManager.canRequestAds()) {
			initAds();
		}

		if (adManager.isPrivacyOptionsRequired()) {
			// Adjust the options menu depending on the privacy options status.
			invalidateOptionsMenu();
		}
	}

	/**
	 * Callback when layout of the ad container is ready.
	 */
	private void onLayoutReady() {
		// Make sure the ad is only loaded once when the layout is ready.
		if (layoutDone.getAndSet(true)) {
			// The global layout listener fires on every layout pass. Only the first pass gets past
			// this point, and layoutDone stays true afterwards.
			return;
		}

		if (adManager.canRequestAds()) {
			// If consent is not yet given, initAds loads the banner later because layoutDone is
			// already set.
			loadBanner();
		}
	}

	public final AdSize buildAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;
		// A width of zero means the container has not been measured yet.
		float widthPixels = adContainer.getWidth();
		// If the ad hasn't been laid out, default to the full screen width.
		if (widthPixels == 0) {
			widthPixels = outMetrics.widthPixels;
		}
		// Pixels are converted to dp and truncated, e.g. 1080 px at density 2.75 gives 392.
		int adWidth = (int) (widthPixels / density);

		// Get Adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
				HistoryActivity.this, adWidth);
	}
	/**
	 * Initialize the Google Mobile Ads SDK and load banner ads.
	 */
	public final void initAds() {
		// Only initialize the ads SDK once.
		if (adStarted.getAndSet(true)) {
			return;
		}

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {

			}
		});

		// Load the banner now if the layout was already ready.
		if (layoutDone.get()) {
			// If layout has not happened yet, onLayoutReady loads the banner instead. So the
			// banner loads after whichever of consent or layout comes last.
			loadBanner();
		}
	}
	/**
	 * Load a banner ad.
	 */
	public final void loadBanner() {
		// Create the banner view.
		adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		adView.setAdSize(buildAdSize());

		// Any earlier banner is removed, so the container never holds more than one.
		adContainer.removeAllViews();
		adContainer.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		// Load a banner ad.

		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// Code to be executed when an ad request fails.
				getAdView(HistoryActivity.this).setVisibility(View.GONE);
				super.onAdFailedToLoad(loadAdError);
			}

			@Override
			public void onAdLoaded() {
				getAdView(HistoryActivity.this).setVisibility(View.VISIBLE);
				super.onAdLoaded();

			}
		});

	}

	public void confirmDelete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.delete_txt));

		alert.setNegativeButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (adapter.getItemCount() != 0) {


					// Walks backwards so removing index i does not shift the positions still to be
					// checked. Each checked entry is deleted from the table by id and from items.
					for (int i = adapter.getCount() - 1; i>=0 ; i--) {
						if (adapter.getItem(i).isChecked()) {
							dbHelper.deleteHistory(adapter.getItem(i).getId());
							items.remove(i);
						}
					}
				}
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});

		alert.setPositiveButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.dismiss();
			}
		});

		alert.show();
	}

	public void mOnClick(View view) {
		switch (view.getId()) {
			case R.id.history_delete:
				// Toggles selection mode. The icon changes to close while the delete menu is
				// shown.
				if (downMenu.getVisibility() != View.VISIBLE)
				{
					deleteButton.setImageResource(R.drawable.ic_menu_close);
					downMenu.setVisibility(android.view.View.VISIBLE);
					// No adapter exists while the history is empty
					if (adapter != null) adapter.setSelectionMode(true);
				} else {
					deleteButton.setImageResource(R.drawable.ic_menu_delete);
					downMenu.setVisibility(View.GONE);
					if (adapter != null) adapter.setSelectionMode(false);
				}
				break;
			case R.id.history_remove:
				if (adapter != null && adapter.getItemCount() != 0) {
					confirmDelete();
				}
				else
					Toast.makeText(getApplicationContext(), "No history", Toast.LENGTH_SHORT).show();
				break;
			case R.id.history_btn_back:
				// In selection mode, back leaves the mode instead of closing the screen, the same
				// as the system back key.
				if (downMenu.getVisibility() != View.VISIBLE)
				{
					finish();
				} else {
					deleteButton.setImageResource(R.drawable.ic_menu_delete);
					downMenu.setVisibility(View.GONE);
					if (adapter != null) adapter.setSelectionMode(false);
				}
				break;
		}
	}

	/**
	 * The system back key follows the same rule as the on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		if (downMenu.getVisibility() != View.VISIBLE)
		{
			finish();
		} else {
			deleteButton.setImageResource(R.drawable.ic_menu_delete);
			downMenu.setVisibility(View.GONE);
			if (adapter != null) adapter.setSelectionMode(false);
		}

	}

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		// If an ad is active, destroy it.
		if (adView != null) {
			// The banner is released before super.onDestroy.
			adView.destroy();
		}
		if (dbHelper != null) {
			// Closes the helper that opened the database used by this screen.
			dbHelper.close();
		}
		super.onDestroy();
	}

	/** Called when returning to the activity. */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	/** Called when leaving the activity. */
	@Override
	public void onPause() {
		if (adView != null) {
			// The banner is paused before super.onPause.
			adView.pause();
		}
		super.onPause();
	}

	public static LinearLayout getDownMenu(HistoryActivity myUI) {
		return myUI.downMenu;
	}

	/**
	 * The ad listener reads the banner through here, so it always gets the adView currently in the
	 * field.
	 */
	public static AdView getAdView(HistoryActivity myUI) {
		return myUI.adView;
	}

}
