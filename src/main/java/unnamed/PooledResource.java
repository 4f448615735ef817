/*
 * Wraps another resource in a reusable holder whose recycling waits until the holder has been
 * unlocked. obtain takes a holder from POOL and locks it around the given resource, and c, d and e
 * pass straight through to that resource. Recycling needs both f and unlock, in either order. Only
 * when both have run is the inner resource recycled and the holder cleared and returned to POOL.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

final class PooledResource<Z> implements ax<Z>, ig.c {
    /**
     * The factory passed here only builds empty holders; obtain fills one through init.
     */
    private static final Pools.Pool<PooledResource<?>> POOL = ig
            .a(20, new ig.a() {
                @Override
                public Object b() {
                    return create();
                }

                public PooledResource<?> create() {
                    return new PooledResource<Object>();
                }
            });
    private final ii stateVerifier = ii.a();
    private ax<Z> resource;
    private boolean isLocked;
    private boolean isRecycled;

    @NonNull
    static <Z> PooledResource<Z> obtain(ax<Z> resource) {
        @SuppressWarnings("unchecked")
        PooledResource<Z> result = (PooledResource<Z>) ie.a(PooledResource.POOL.acquire());
        result.init(resource);
        return result;
    }

    private void init(ax<Z> resource) {
        isRecycled = false;
        isLocked = true;
        this.resource = resource;
    }

    private void release() {
        this.resource = null;
        POOL.release(this);
    }

    synchronized void unlock() {
        stateVerifier.b();
        // A second unlock without a new obtain throws.
        if (!isLocked) {
            throw new IllegalStateException("Already unlocked");
        }
        isLocked = false;
        if (isRecycled) {
            f();
        }
    }

    @NonNull
    @Override
    public Class<Z> c() {
        return resource.c();
    }

    @NonNull
    @Override
    public Z d() {
        return resource.d();
    }

    @Override
    public int e() {
        return resource.e();
    }

    @Override
    public synchronized void f() {
        this.stateVerifier.b();
        isRecycled = true;
        if (!isLocked) {
            resource.f();
            release();
        }
    }

    @NonNull
    @Override
    public ii a_() {
        return stateVerifier;
    }
}
