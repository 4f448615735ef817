/*
 * Shows a gradient view while a RecyclerView is scrolled away from its top and hides it at the
 * top, unless setEnabled(false) has paused the updates.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollGradientListener extends RecyclerView.OnScrollListener {

    private boolean enabled = true;
    private View gradientView;

    public ScrollGradientListener(View gradientView) {
        this.gradientView = gradientView;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGradientVisible(boolean visible) {
        gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (!enabled) {
            return;
        }
        // canScrollVertically(-1) is true while content lies above the viewport; INVISIBLE keeps
        // the gradient's layout space.
        boolean flag = recyclerView.canScrollVertically(-1);
        gradientView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

}
