/*
 * Adds to the recycler base a main-thread coroutine scope that is cancelled in onDestroy, so
 * launched coroutines end with the fragment. The cache map, when present, is emptied each time the
 * view is destroyed.
 */
package unnamed;

import java.util.HashMap;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public abstract class BaseScopedListFragment extends BaseRecyclerFragment implements CoroutineScope {
    private HashMap cache;
    private final CoroutineScope coroutineScope = CoroutineScopeKt.MainScope();

    @Override
    public void onDestroy() {
        super.onDestroy();
        CoroutineScopeKt.cancel(this, null);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return coroutineScope.getCoroutineContext();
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
