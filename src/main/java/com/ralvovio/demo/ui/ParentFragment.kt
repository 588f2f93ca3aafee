/*
 * Hooks that the pager activity calls on its pages; all of them do nothing by default.
 */
package com.ralvovio.demo.ui

import androidx.fragment.app.Fragment

/**
 * A page of the main pager; the activity tells it when it is shown or hidden.
 */
abstract class ParentFragment : Fragment() {
    open fun onPageShown() {}

    open fun onPageHidden() {}

    open fun clearViewCache() {}
}
