package com.gardetec.kodiaddons.Fragments

import android.widget.TextView
import com.android.volley.Response
import com.gardetec.kodiaddons.R

// Shows the current like count on the card once the server has answered
class LikeCountListener(private val holder: frag_listasM3U.adapterListasM3U.viewHolder, private val likes: () -> Int):
    Response.Listener<String>{

    /**
     * The response body is ignored; the count is read through the supplier when the reply arrives,
     * so it reflects the latest local value.
     */
    override fun onResponse(response: String) {
        val countLike=holder.itemView.findViewById<TextView>(R.id.count_like_1)
        countLike.text=likes().toString()
    }
}
