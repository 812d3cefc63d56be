package com.gardetec.kodiaddons.Fragments

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

// Logs a failed like request of the M3U lists, as the other sections' like handlers do
class VolleyErrorLogger: Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Only logs at debug level; nothing here retries the like or tells the user.
        Log.d("ErrorResponse", "error like listas_m3u: ${error.message}")
    }
}
