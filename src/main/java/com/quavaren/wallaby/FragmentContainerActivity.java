/*
 * Builds the fragment named in its intent through the fragment factory, gives it the bundled
 * arguments and adds it to the container once, on first creation. Before that, onCreate styles the
 * toolbar through ActionBarConfigurator, passing the config's settings when the application
 * already holds a config and a null SharedPreferences otherwise. createIntent is the only way the
 * two extras are set.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.util.ActionBarConfigurator;

/**
 * Shows one fragment, named by its class, under the app's toolbar with up navigation. The toolbar
 * is styled from the app config in memory, or else from the toolbar settings the main screen
 * saved.
 */
public class FragmentContainerActivity extends AppCompatActivity {

    /**
     * Fully qualified class name of the fragment to show; read in onCreate.
     */
    private static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGS = "com.quavaren.wallaby.FRAGMENT_ARGS";

    /**
     * fragmentArgs may be null, and the fragment then gets null arguments.
     */
    public static Intent createIntent(Context context, String fragmentClassName, Bundle fragmentArgs) {
        return new Intent(context, FragmentContainerActivity.class)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClassName)
                .putExtra(EXTRA_FRAGMENT_ARGS, fragmentArgs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The application must implement VolleyProvider and be a WallabyCommonApplication, or
        // these casts throw ClassCastException.
        ImageLoader imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        // Null until MainCommonActivity.onResponse has stored a config in the application.
        AppConfig appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();
        if (appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, toolbar, imageLoader, appConfig.getSettings());
        } else {
            // The cast picks the SharedPreferences overload of configureToolbar.
            ActionBarConfigurator.configureToolbar(this, toolbar, imageLoader, (SharedPreferences) null);
        }

        // On a re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            // The default fragment factory needs a public no-argument constructor on the named
            // class.
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS));
            // Arguments are set before the fragment is added, as a fragment's arguments cannot be
            // changed once it is attached.
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        }
    }
}
