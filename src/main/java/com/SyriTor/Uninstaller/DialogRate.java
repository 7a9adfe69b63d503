/*
 * Shows a rating prompt as an activity with two buttons, recording the choice in the private
 * "MyPrefsFile" preferences. "Later" resets the "nRateCount" counter to 0, and "rate" sets the
 * "bRate" flag and opens the store listing for this package. Either button then finishes the
 * activity. The back key is swallowed, so one of the buttons is the only way out. onCreate must
 * run first because it sets the context field that openMarket reads.
 */
package com.SyriTor.Uninstaller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class DialogRate extends Activity implements View.OnClickListener
{

    public Context context ;

    public TextView messageText;
    public Button laterButton;
    public Button rateButton;

    public final void openMarket()
    {

        // Uses the market: scheme with this app's package name; if no installed app handles it, a
        // toast appears instead of a crash.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }

    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {

            case R.id.dlg_okbutton:

                // commit writes synchronously, so the reset count is stored before finish runs.
                SharedPreferences mysp = this.getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = mysp.edit();
                editor.putInt("nRateCount", 0);
                editor.commit();

                break;
            case R.id.dlg_anybutton:


                SharedPreferences mysp2 = this.getApplicationContext().getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor2 = mysp2.edit();


                // The flag is written before the store opens, so it is recorded even if no market
                // app is found.
                editor2.putBoolean("bRate", true);
                editor2.commit();

                openMarket();

                break;
            default:
                // Any other view returns here without calling finish, so the dialog stays open.
                return;
        }

        finish();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)  {
        // Returning false leaves every touch on this activity unhandled by it.
        return false ;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:

                // Consuming the back key stops the activity from closing without a button choice;
                // other keys go to the default handling.
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dlg_message);
        // Stored as the application context; openMarket reads its package name.
        context = this.getApplicationContext();

        messageText = findViewById(R.id.dlg_text);

        laterButton = findViewById(R.id.dlg_okbutton);

        rateButton = findViewById(R.id.dlg_anybutton);

        laterButton.setText(R.string.later_text);
        messageText.setText(R.string.ratestar_text);
        rateButton.setText(R.string.rateok_text);

        laterButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);

    }
}
