/*
 * Sets up process-wide state when the application starts: a crash handler that logs the crash,
 * flags it in the preferences and exits, plus a widget host and the AppWidgetManager kept in
 * static fields. The Companion getters and the static wrappers read those fields and throw
 * Kotlin's UninitializedPropertyAccessException until onCreate has assigned them, so widget code
 * must run only after the Application is created. Widget listening starts at the end of onCreate,
 * once the host exists.
 */
package app.dragdrop;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AUGApplication extends Application {

    public static WidgetHost mAppWidgetHost;
    public static AppWidgetManager mAppWidgetManager;
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final WidgetHost getWidgetHost() {
            WidgetHost widgetHost = AUGApplication.mAppWidgetHost;
            if (widgetHost != null) {
                return widgetHost;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mAppWidgetHost");
            throw null;
        }

        public final AppWidgetManager getWidgetManager() {
            AppWidgetManager appWidgetManager = AUGApplication.mAppWidgetManager;
            if (appWidgetManager != null) {
                return appWidgetManager;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mAppWidgetManager");
            throw null;
        }
    }

    /**
     * Starts the host listening for widget updates; any exception, including the
     * uninitialized-host one, goes to ErrorLogger instead of aborting onCreate.
     */
    private final void startWidgetListening() {
        try {
            WidgetHost widgetHost = mAppWidgetHost;
            if (widgetHost != null) {
                widgetHost.startListening();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAppWidgetHost");
                throw null;
            }
        } catch (Exception exception) {
            ErrorLogger.INSTANCE.logException(exception);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the crash handler is installed, so ErrorLogger already has a context for
        // anything that fails later in startup.
        ErrorLogger.appContext = this;
        // Record the crash, flag it in the preferences and terminate the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable throwable) {
                ErrorLogger errorLogger = ErrorLogger.INSTANCE;
                AUGApplication application = AUGApplication.this;
                Intrinsics.checkNotNullExpressionValue(throwable, "e");
                errorLogger.logCrash(application, throwable);
                // initPrefs only builds the preferences when none exist yet, so this covers a
                // crash that happens before anything else initialized them.
                AppSettings.INSTANCE.initPrefs(AUGApplication.this);
                // commit writes synchronously, unlike apply, so the flag reaches storage before
                // System.exit ends the process.
                AppSettings.INSTANCE.getPrefs().edit().putBoolean("AUGCRASHED", true).commit();
                System.exit(0);
            }
        });
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        // The host has to be assigned before startWidgetListening, which would otherwise only log
        // an uninitialized-property exception.
        mAppWidgetHost = new WidgetHost(applicationContext, R.id.APPWIDGET_HOST_ID);
        AppWidgetManager instance = AppWidgetManager.getInstance(getApplicationContext());
        Intrinsics.checkNotNullExpressionValue(instance, "AppWidgetManager.getInstance(applicationContext)");
        mAppWidgetManager = instance;
        startWidgetListening();
    }

    /** The Companion's host and manager as statics, for Kotlin callers. */
    public static WidgetHost getWidgetHost() {
        return Companion.getWidgetHost();
    }

    public static AppWidgetManager getWidgetManager() {
        return Companion.getWidgetManager();
    }
}
