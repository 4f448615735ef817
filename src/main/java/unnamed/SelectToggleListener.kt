/*
 * Toggles the CheckBox stored under the checkbox tag key of each row dragged over during drag
 * selection.
 */
package unnamed

import android.view.View
import android.widget.CheckBox
import com.obrobex.rate.R
import filemanger.manager.iostudio.manager.view.DragSelectView

class SelectToggleListener : DragSelectView.OnDragSelectListener {
    override fun onSelectionActivated(i: Boolean) {
    }

    override fun onItemDragged(view: View, position: Int) {
        val tag = view.getTag(R.id.checkbox)
        if (tag is CheckBox) {
            tag.toggle()
        }
    }
}
