/*
 * Holds the running application as a static context so the other static helpers can reach assets,
 * preferences, resources and the package manager without a Context argument. getProperty loads the
 * bundled properties once and caches them. getPreference asks the default shared preferences first
 * and falls back to that cached value.
 */
package br.com.obvirex.sdk;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * Application base: keeps the application context for static callers and reads the settings
 * packaged in assets/config.properties, which preferences of the same name may override.
 */
public class ApplicationSDK extends Application {

    public static final String PROPERTIES_FILE = "config.properties";

    private static Context context;
    private static Properties properties;
    private static boolean isAppOpen = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every static helper reads this field, so they work only after onCreate has run.
        context = this;
    }

    public static Context getAppContext() {
        return context;
    }

    public static String getProperty(String name) {
        // The properties are loaded on first use and kept even when empty, so a missing or
        // unreadable file is not read again.
        if (properties == null) {
            Properties p = new Properties();
            try {
                InputStream is = context.getAssets().open(PROPERTIES_FILE);
                p.load(is);
                is.close();
            } catch (Exception e) {
                // Sem arquivo de configuração todas as propriedades ficam nulas
            }
            properties = p;
        }
        return properties.getProperty(name);
    }

    public static String getPreference(String name) {
        // The fallback is computed before the lookup, so this call loads the properties file even
        // when a preference is present.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name, getProperty(name));
    }

    public static int getDeviceScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void setIsAppOpen(boolean isAppOpen) {
        ApplicationSDK.isAppOpen = isAppOpen;
    }

    public static boolean hasFacebookApp() {
        try {
            // getPackageInfo throws when the package is not installed, and any exception is
            // reported as false.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
