package com.gardetec.kodiaddons.Fragments

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

// A plain StringRequest: the reply's body goes to the listener, a failure to the error listener
class BasicStringRequest(method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener):
    StringRequest(method, url, listener, errorListener)
