/*
 * Shows a static disclaimer screen: the fragment only inflates its layout and attaches no data or
 * listeners.
 */
package com.gardetec.kodiaddons.Fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gardetec.kodiaddons.R

class frag_disclaimer : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.frag_disclaimer, group, false)
    }
}
