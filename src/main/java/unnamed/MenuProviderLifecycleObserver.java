/*
 * Ties a menu provider's presence in the host to a lifecycle. When the lifecycle reaches the
 * target state, the provider is added to the host's b. On ON_DESTROY it is passed to e. When the
 * lifecycle drops below the target state, it is removed from b. After each add or remove, the
 * host's a is run.
 */
package unnamed;

import androidx.core.view.MenuHostHelper;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Objects;

public final class MenuProviderLifecycleObserver implements LifecycleEventObserver {
    public final /* synthetic */ MenuHostHelper menuHost;
    public final /* synthetic */ MenuProvider menuProvider;
    public final /* synthetic */ Lifecycle.State state;

    public MenuProviderLifecycleObserver(MenuHostHelper menuHostHelper, Lifecycle.State state, MenuProvider menuProvider) {
        this.menuHost = menuHostHelper;
        this.state = state;
        this.menuProvider = menuProvider;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        MenuHostHelper menuHostHelper = this.menuHost;
        Lifecycle.State state = this.state;
        MenuProvider menuProvider = this.menuProvider;
        Objects.requireNonNull(menuHostHelper);
        // upTo(state) is the event that enters the state; for example, ON_RESUME for RESUMED. A
        // state with no such event yields null, which matches nothing here.
        if (event == Lifecycle.Event.upTo(state)) {
            menuHostHelper.b.add(menuProvider);
            menuHostHelper.a.run();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            menuHostHelper.e(menuProvider);
        } else if (event == Lifecycle.Event.downFrom(state)) {
            menuHostHelper.b.remove(menuProvider);
            menuHostHelper.a.run();
        }
    }
}
