/*
 * A Fragment base class that logs its main lifecycle callbacks at verbose level and tags each
 * entry with the runtime subclass name. All other overrides go straight to Fragment. Subclasses
 * get the logging by extending it and calling super in their own overrides.
 */
package com.syrovia.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrovia.common.DzLog;

public class DzFragment extends Fragment {
    /**
     * One logger shared by every subclass; entries carry the subclass name, so they can be told
     * apart.
     */
    public static final DzLog Log = DzLog.getLog("DzFragment");
    public static final boolean DEBUG = false;

    /**
     * 首次被创建的时候调用
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The vEnabled check skips building the message when verbose logging is off. For a
        // subclass named MyFragment this logs "MyFragment.onCreate(..)" before the base class
        // runs.
        if (Log.vEnabled()) Log.v("", "%s.onCreate(..)", getClass().getSimpleName());
        super.onCreate(savedInstanceState);
    }

    /**
     * Fragment和Activity相关联的时候调用
     */
    @Override
    public void onAttach(Activity activity) {
        // Logged the same way, before the base class attaches to the activity.
        if (Log.vEnabled()) Log.v("", "%s.onAttach(..)", getClass().getSimpleName());
        super.onAttach(activity);
    }

    /**
     * 创建Fragment中的View
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns whatever the base Fragment produces; a subclass that needs a view overrides
        // this.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Not logged; only callbacks with a vEnabled check write entries.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Restore and save are logged too, so state round-trips show up in verbose logs.
        if (Log.vEnabled()) Log.v("", "%s.onViewStateRestored(..)", getClass().getSimpleName());
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (Log.vEnabled()) Log.v("", "%s.onSaveInstanceState(..)", getClass().getSimpleName());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Start, resume, pause, stop, destroy-view, destroy and detach all log before calling
        // super, so each entry comes before the base class's work for that step.
        if(Log.vEnabled()) Log.v("", "%s.onStart()", getClass().getSimpleName());
        super.onStart();
    }

    @Override
    public void onDetach() {
        if(Log.vEnabled()) Log.v("", "%s.onDetach()", getClass().getSimpleName());
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if(Log.vEnabled()) Log.v("", "%s.onDestroy()", getClass().getSimpleName());
        // In the log, destruction reads onDestroyView, onDestroy, onDetach, the order in which
        // Fragment calls them.
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if(Log.vEnabled()) Log.v("", "%s.onDestroyView()", getClass().getSimpleName());
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if(Log.vEnabled()) Log.v("", "%s.onPause()", getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onResume() {
        if(Log.vEnabled()) Log.v("", "%s.onResume()", getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        if(Log.vEnabled()) Log.v("", "%s.onStop()", getClass().getSimpleName());
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // From here on the overrides only delegate to Fragment and add no logging or behavior.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
}
