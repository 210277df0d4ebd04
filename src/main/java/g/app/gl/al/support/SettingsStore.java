package g.app.gl.al.support;

/** Settings handed to AppSettings.setSettingsHolder, which keeps none of them. */
public final class SettingsStore {
    private SettingsStore() {
    }

    public static final class SettingsHolder {
    }
}
