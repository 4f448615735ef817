/*
 * Gives a titled fragment a main-thread coroutine scope that is cancelled in onDestroy, so
 * coroutines launched through it stop with the fragment. The cache map, when present, is emptied
 * each time the view is destroyed.
 */
package unnamed;

import java.util.HashMap;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public abstract class BaseScopedFragment extends BaseTitledFragment implements CoroutineScope {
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
