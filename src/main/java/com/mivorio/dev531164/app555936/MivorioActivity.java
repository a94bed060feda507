package com.mivorio.dev531164.app555936;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content and title, offers navigation to every screen of
 * the app in the options menu, and reports the screen's start and stop to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /** Whether ads may be shown on this screen. */
    protected abstract boolean shouldShowAds();

    /** The analytics category of the screen, such as "Audio" or "HTML Archive". */
    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    /** Fully qualified class names of every screen of the app, in navigation order. */
    public abstract String[] getActivityClasses();

    /** Sets the screen's content view. */
    protected abstract void setContentLayout();

    /**
     * Called once the screen is created, with the action bar's background and title colours; -1
     * means the colour is not supplied.
     */
    protected void applyThemeColors(int backgroundColor, int foregroundColor)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.init(getApplicationContext());
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        applyThemeColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /** Sets the title shown in the action bar. */
    protected void setActivityTitle(int resId)
    {
        setTitle(resId);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AnalyticsHelper.onActivityStart(this, getActivityTitle());
        FlurryHelper.logPageView(getActivityType());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AnalyticsHelper.onActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /** Adds the items every screen shares: one per screen of the app, labelled as in the manifest. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
    {
        String[] classes = getActivityClasses();
        PackageManager packageManager = getPackageManager();
        // One lookup for the manifest's activities rather than one per screen.
        java.util.Map<String, ActivityInfo> activities = new java.util.HashMap<String, ActivityInfo>();
        try
        {
            for (ActivityInfo activity : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            {
                activities.put(activity.name, activity);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        for (int i = 0; i < classes.length; i++)
        {
            ActivityInfo activity = activities.get(classes[i]);
            CharSequence label = activity != null ? activity.loadLabel(packageManager) : classes[i];
            menu.add(R.id.navigation, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, label);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getGroupId() == R.id.navigation)
        {
            startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId() - Menu.FIRST]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Decides whether a screen may show ads from the given ad network. */
    public static class AdHelper
    {
        public boolean isEnabled(Context context, String adNetwork)
        {
            return adNetwork != null && !adNetwork.equals("none");
        }
    }
}
