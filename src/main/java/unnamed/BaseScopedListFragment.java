package unnamed;

import java.util.HashMap;

/**
 * A recycler fragment whose coroutine scope is cancelled in onDestroy, so work started in it does
 * not outlive the fragment.
 */
public abstract class BaseScopedListFragment extends BaseRecyclerFragment implements kotlinx.coroutines.af {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    public void clearCache() {
        HashMap cache = this.cache;
        if (cache != null) {
            cache.clear();
        }

    }
}
