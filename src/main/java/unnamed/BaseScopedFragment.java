package unnamed;

import java.util.HashMap;

/**
 * Ties a coroutine scope to the fragment. The scope is cancelled in onDestroy, so work started in
 * it does not outlive the fragment.
 */
public abstract class BaseScopedFragment extends BaseTitledFragment implements kotlinx.coroutines.af {
    private HashMap cache;
    private final kotlinx.coroutines.af coroutineScope = kotlinx.coroutines.ag.a();

    @Override
    public void onDestroy() {
        super.onDestroy();
        kotlinx.coroutines.ag.a(this, null, 1, null);
    }

    @Override
    public azj a() {
        return coroutineScope.a();
    }

    public void clearCache() {
        HashMap cache = this.cache;
        if (cache != null) {
            cache.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }
}
