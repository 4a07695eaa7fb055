/*
 * Exit confirmation screen that closes itself and returns RESULT_OK to its caller with a "code"
 * extra. The code is "11" from the OK view or a second system Back press, and "12" from the Cancel
 * view or the back view. When online, it also shows a horizontal strip from Global.ourApps,
 * filling an empty list from Global.dataStore.getApps(). The strip's layout stays hidden when the
 * device is offline or no apps are available.
 */
package com.norvavik.rosedpphotoframes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ConnectivityChecker;

import java.util.ArrayList;

public class CloseActivity extends Activity {

    /**
     * Counts system Back presses. It is reset only in onCreate, so any press after the first toast
     * exits.
     */
    int backPressCount = 0;
    ConnectivityChecker networkChecker = null;

    private RecyclerView appListView;

    private RecyclerView.Adapter appListAdapter;

    /**
     * Width of each app tile, screen width / 2.5; 1080 px gives 432.
     */
    int itemSize;

    LinearLayout appListLayout;


    private void onOkClick(View view){

        Intent i = new Intent();
        i.putExtra("code", "11");
        // Set result and finish this Activity
        setResult(android.app.Activity.RESULT_OK, i );
        finish();
    }

    private void onCancelClick(View view){
        Intent i = new Intent();
        i.putExtra("code", "12");
        // Set result and finish this Activity
        setResult(android.app.Activity.RESULT_OK, i );
        finish();
    }

    private void onBackClick(View view){

        Intent i = new Intent();
        i.putExtra("code", "12");
        // Set result and finish this Activity
        setResult(android.app.Activity.RESULT_OK, i );
        finish();
    }

    /**
     * Makes the strip visible and sets up a one-span grid turned horizontal, so the items form a
     * single sideways-scrolling row over Global.ourApps. Exceptions are printed and leave whatever
     * was set up so far.
     */
    public void setupAppList() {

        try {
            appListLayout.setVisibility(View.VISIBLE);
            appListView = (RecyclerView) findViewById(R.id.recycler_view_our_apps);
            appListView.setHasFixedSize(true);

            appListView.setItemAnimator(new DefaultItemAnimator());

            RecyclerView.LayoutManager manager = new GridLayoutManager(getApplicationContext(), 1);

            int limit = AppConstants.screenWidth;
            double imageViewSize = limit / 2.5;
            int imgSize = (int) imageViewSize;
            itemSize = imgSize;

            try {
                ((GridLayoutManager) manager).setOrientation(GridLayoutManager.HORIZONTAL);
                appListView.setLayoutManager(manager);

                appListAdapter = new OurAppsAdapter(Global.ourApps, getApplicationContext(), itemSize);

                appListView.setAdapter(appListAdapter);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {

        backPressCount++;
        // The first press only shows the toast. The second returns code 11 with a fade transition.
        if (backPressCount > 1) {
            Intent i = new Intent();
            i.putExtra("code", "11");
            // Set result and finish this Activity
            setResult(android.app.Activity.RESULT_OK, i);
            finish();
            try {

                // Set animation when this CloseActivity is finished
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            // Show a tooltip Toast in the bottom of this Activity to notify the user that he must double tap the Back button to exit this Activity
            Toast toast =Toast.makeText(this, R.string.msg_exit, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close);

        try {
            backPressCount = 0;

            appListLayout = (LinearLayout) findViewById(R.id.llAppList);
            appListLayout.setVisibility(View.GONE);

            networkChecker = new ConnectivityChecker(getApplicationContext());

            if(networkChecker.isOnline()) {

                // A null list is replaced by an empty one so the store is consulted. If the store
                // returns null or nothing, no strip is shown.
                if (Global.ourApps == null)
                    Global.ourApps = new ArrayList<>();
                if (Global.ourApps != null && Global.ourApps.size() <= 0) {
                    Global.ourApps = Global.dataStore.getApps();
                }
                if (Global.ourApps != null && Global.ourApps.size() > 0) {
                    setupAppList();
                }
            }

            // OK returns "11". Cancel and the back view both return "12".
            findViewById(R.id.txtOk).setOnClickListener(v -> onOkClick(v));

            findViewById(R.id.txtCancel).setOnClickListener(v -> onCancelClick(v));

            findViewById(R.id.llBack).setOnClickListener(v -> onBackClick(v));
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }
}
