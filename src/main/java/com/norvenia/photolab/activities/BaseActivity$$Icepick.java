/*
 * Saves photoChooserLaunched into the instance-state Bundle under a key prefixed with this class's
 * name, and restores it from there. It then hands off to Injector.Object, so state handled further
 * up the chain goes along.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import icepick.Bundler;
import icepick.Injector;

/** Icepick's injector of BaseActivity's @State fields; the screens' injectors extend it. */
public class BaseActivity$$Icepick<T extends BaseActivity> extends Injector.Object<T> {

    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper H =
            new Injector.Helper("com.norvenia.photolab.activities.BaseActivity$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // A null Bundle means a fresh start. The field keeps its default, and the parent restore
        // is skipped as well.
        if (state == null) return;
        target.photoChooserLaunched = H.getBoolean(state, "photoChooserLaunched");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putBoolean(state, "photoChooserLaunched", target.photoChooserLaunched);
    }
}
