package com.torbevio;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentActivityFixed extends AppsBuilderFragmentActivity implements AdapterView.OnItemClickListener, AppsBuilderApplication.OnJobCompleteListener {
    private static final String TAG = "AppsBuilderFragmentActivityFixed";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private JSONArray categories;
    private JSONObject layoutOptions;
    private ListView mDrawerList;
    private View mDrawerSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityCallback = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setAppLayoutFixedMenu(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        mDrawerList.setTag(position);
        mDrawerLayout.closeDrawer(mDrawerSlider);
    }

    public void categoryClick(final int position) {
        categoryClicked = position;

        ArrayList<Integer> cat = new ArrayList<Integer>();
        cat.add(position);

        try {
            JSONObject elem = categories.getJSONObject(position);
            getSupportFragmentManager().popBackStack();
            Fragment fragment = Utilities.getFragment(getActivity(), elem, cat);
            fragment.getArguments().putBoolean("home", false);

            if (fragment.getArguments().getBoolean("tabletContent")) {
                final Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
                intent.putExtra("isSecondaryActivity", true);
                intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
                intent.putExtras(fragment.getArguments());
                Utilities.startActivity(getActivity(), intent, false, false);

                // reopen the drawer once the secondary activity has been started
                Runnable reopenDrawer = new Runnable() {
                    public void run() {
                        mDrawerLayout.openDrawer(mDrawerSlider);
                    }
                };

                Handler handler = new Handler();
                handler.postDelayed(reopenDrawer, 2500);
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callback(AppsBuilderApplication.ABResult result) {
        setContentView(R.layout.fixedview);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerSlider = findViewById(R.id.left_drawer);
        mDrawerList = (ListView) findViewById(R.id.left_drawer_list);

        mDrawerLayout.setDrawerShadow(getResources().getDrawable(android.R.color.transparent), Gravity.START);

        AppsBuilderApplication application=(AppsBuilderApplication)getActivity().getApplication();
        JSONObject json=application.getJsonApp(getActivity());
        try {
            categories = json.getJSONArray("categories");
            layoutOptions = json.getJSONObject("layoutoption");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Utilities.setBackgrounds(getActivity(), getActivity().findViewById(R.id.drawer_layout), R.id.left_drawer, true,
                layoutOptions, null, true, null);

        String sLayout = json.optString("layout");

        if (Utilities.isTablet(getActivity())) {
            sLayout = "fixedmenu-grid";  // tablets use grid forced
        }

        AppsBuilderAdapter adapter = null;

        if (Utilities.isTablet(getActivity())) {
            adapter = new AppsBuilderAdapter(getActivity(), R.layout.tablet_griditem, categories, null, false, sLayout.equalsIgnoreCase("fixedmenu"), true);
        } else {
            if (sLayout.equalsIgnoreCase("fixedmenu")) {
                adapter = new AppsBuilderAdapter(getActivity(), R.layout.griditem, categories, layoutOptions, false, true, true);
            } else {
                adapter = new AppsBuilderAdapter(getActivity(), R.layout.griditem, categories, layoutOptions, false, mDrawerList, "grid1");
            }
        }

        mDrawerList.setOnItemClickListener(((AdapterView.OnItemClickListener) getActivity()));
        mDrawerList.setAdapter(adapter);

        Drawable colorSelector = Utilities.getDrawableSelector(getActivity());
        mDrawerList.setSelector(colorSelector);

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                android.R.color.transparent,  /* nav drawer icon to replace 'Up' caret */
                R.string.fixedmenu_open, R.string.fixedmenu_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                supportInvalidateOptionsMenu();

                if (mDrawerList.getTag() != null) {
                    categoryClick((Integer) mDrawerList.getTag());
                    getActivity().findViewById(R.id.content_frame).setPadding(0, getSupportActionBar().getHeight(), 0, 0);
                }

                mDrawerList.setTag(null);
            }

            public void onDrawerOpened(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        DrawerLayout.LayoutParams drawerParams = (android.support.v4.widget.DrawerLayout.LayoutParams) mDrawerSlider.getLayoutParams();
        drawerParams.width = Utilities.getPixelsFromDips(getActivity(), layoutOptions.optInt("fixedmenu_width", 169));  // set navigation drawer width
        mDrawerSlider.setLayoutParams(drawerParams);


        int position = categoryClicked != null ? categoryClicked : layoutOptions.optInt("autoopen", 0);
        categoryClick(position);

        Utilities.setIconTitleActionBar(getActivity(), true, json);
    }
}
