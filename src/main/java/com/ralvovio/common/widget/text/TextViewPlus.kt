/*
 * An AppCompatTextView subclass with no added behaviour, usable from layout XML.
 */
package com.ralvovio.common.widget.text

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class TextViewPlus(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
