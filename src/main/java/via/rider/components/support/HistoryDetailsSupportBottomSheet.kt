/*
 * The buttons are rebuilt from the action list on each show, and a click hands that button's own
 * action to the caller.
 */
package via.rider.components.support

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import java.util.function.Consumer
import via.rider.frontend.entity.support.SupportAction

/** A ride's support actions as buttons in a sheet at the bottom of the screen, hidden until shown. */
class HistoryDetailsSupportBottomSheet(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
        visibility = GONE
    }

    /**
     * INVISIBLE also counts as not expanded.
     */
    fun isExpanded() = visibility == VISIBLE

    fun collapse() {
        visibility = GONE
    }

    fun showActions(actions: List<SupportAction>, onClick: Consumer<SupportAction>) {
        // Drops the previous list's buttons, so repeated calls never stack them.
        removeAllViews()
        for (action in actions) {
            addView(Button(context).apply {
                text = action.title
                setOnClickListener { onClick.accept(action) }
            })
        }
        // An empty list still makes the sheet visible, with no buttons.
        visibility = VISIBLE
    }
}
