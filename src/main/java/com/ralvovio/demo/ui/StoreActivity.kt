/*
 * Hosts the store screen; it only inflates activity_store on top of ParentActivity.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import com.ralvovio.demo.R

class StoreActivity : ParentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
    }
}
