package com.quaridor.ccmd.ui

import android.view.View
import app.util.StateValue

class ElementLayoutHolder
{
    companion object ElementLayout
    {
        // Applies the element's visibility to the view and records the measured size;
        // a collapsed element gets its size reset to -1.
        fun applyVisibility(element: UiElement, view: View)
        {
            view.visibility = element.visibility.toViewVisibility()

            // Any other state leaves the recorded size as it was.
            if (element.visibility.state() == StateValue.Visibility.VISIBLE)
            {
                element.setMeasuredWidth(view.measuredWidth)
                element.setMeasuredHeight(view.measuredHeight)
            }
            else if (element.visibility.state() == StateValue.Visibility.COLLAPSED)
            {
                element.setMeasuredWidth(-1)
                element.setMeasuredHeight(-1)
            }
        }
    }
}
