package app.screenloader;

/**
 * Called once the settings are loaded, with the loader that holds them.
 */
public interface LoadListener {
    void onScreenLoaded(ScreenLoader loader);
}
