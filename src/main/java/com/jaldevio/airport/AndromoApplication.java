/*
 * Application subclass that enables multidex before anything else loads. At startup it turns leak
 * watching off, keeps static handles to the app's resources and context, and touches app-wide
 * singletons so they are created eagerly.
 */
package com.jaldevio.airport;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes stored in secondary dex files
        // can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        watcher = RefWatcher.DISABLED;

        resources = getResources();
        context = getApplicationContext();

        // Touch the singletons so that they are created at startup
        AppComponent component = AppComponent.Holder.INSTANCE;

        InterstitialAdHelper.initialize();

        AppModule module = AppModule.Holder.INSTANCE;
    }

    private RefWatcher watcher;

    static Resources resources;
    static Context context;
}
