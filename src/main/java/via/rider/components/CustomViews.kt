/*
 * A plain TextView and Button with the two-argument constructor that inflating them from a layout
 * needs.
 */
package via.rider.components

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView

class CustomTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)

class CustomButton(context: Context, attrs: AttributeSet?) : Button(context, attrs)
