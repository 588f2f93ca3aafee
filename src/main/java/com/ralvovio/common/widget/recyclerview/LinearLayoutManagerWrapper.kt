/*
 * A LinearLayoutManager subclass adding nothing, so it keeps the default vertical orientation.
 */
package com.ralvovio.common.widget.recyclerview

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class LinearLayoutManagerWrapper(context: Context?) : LinearLayoutManager(context)
