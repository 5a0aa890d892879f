package unnamed;

import android.content.Context;

/** Opens each named preferences file, so its first read on the main thread finds it loaded. */
public final class PrefsPreloadTask implements Runnable {
    private final String[] names;
    private final Context context;

    public PrefsPreloadTask(String[] names, Context context) {
        this.names = names;
        this.context = context;
    }

    @Override
    public void run() {
        for (String name : names) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
        }
    }
}
