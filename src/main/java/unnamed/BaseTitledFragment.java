/*
 * Sets the action bar title from getTitle2 when the fragment is created. It inflates the
 * subclass's layout and passes it to onViewInflated before the view is returned, so subclasses
 * wire their views there.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseTitledFragment extends BaseFragment {

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            // A null title leaves the action bar title unchanged; hosts that are not
            // AppCompatActivity are skipped.
            if (supportActionBar != null && getTitle2() != null) {
                supportActionBar.setTitle(getTitle2());
            }
        }
    }

    protected String getTitle2() {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        onViewInflated(view);
        return view;
    }

    protected abstract void onViewInflated(View view);

    protected abstract int getLayoutResId();

}
