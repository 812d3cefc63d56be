/*
 * Fetches lists of Kodi addons, builds, M3U lists and notices from a PHP endpoint with Volley,
 * parses each JSON array into data-class items and binds them to RecyclerView grids through
 * fragment adapters. readData is the entry point: it posts a read URL from returnURL, caches the
 * reply in a file, then routes by table name to one of the loadData methods. Reports and likes are
 * kept as small JSON files in app storage, and the companion object holds the shared reported-ID
 * list. functions_report runs in the background to compare a server check value with the stored
 * one, then either clears saved reports or loads them into that list.
 */
package com.gardetec.kodiaddons

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Build
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.gardetec.kodiaddons.Fragments.english_frag
import com.gardetec.kodiaddons.Fragments.frag_builds
import com.gardetec.kodiaddons.Fragments.frag_listasM3U
import com.gardetec.kodiaddons.Fragments.music_frag

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.Scanner
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The four lists belong to each instance and are never cleared here, so calling a loader twice on
 * one instance appends the same items again.
 */
class Utils {
    var items = ArrayList<addons_items>()
    var itemsNotice = ArrayList<itemsNoticias>()
    var itemListas = ArrayList<listasM3U_items>()
    var itemBuilds = ArrayList<builds_items>()

    /**
     * Picks the query by funcion. "r" sends only tb and fun, "ur" adds reporte and id, and any
     * other code adds likes and id. Example: returnURL("ur", "listas_m3u", 3, 12) ends in
     * "tb=listas_m3u&fun=ur&reporte=3&id=12". A null integer is written into the URL as the text
     * "null".
     */
    fun returnURL(funcion: String, table: String, integer: Int? = null, integer1: Int? = null) = when (funcion) {
        "r" -> "${servidor}read.php?tb=$table&fun=$funcion" // read from table.
        "ur" -> "${servidor}read.php?tb=$table&fun=$funcion&reporte=$integer&id=$integer1" //update table.
        else -> "${servidor}read.php?tb=$table&fun=$funcion&likes=$integer&id=$integer1"
    }

    /**
     * Shows the progress bar, posts one read request on a new queue, stores a non-empty reply in
     * archivo, and then hands the reply to the loader for table. Table names that match no branch
     * still hide the bar and show the toast, but nothing is bound.
     */
    fun readData(progressBar: ProgressBar, activity: Context, archivo: String, table: String, recyclerview: RecyclerView) {
        progressBar.visibility = View.VISIBLE
        val queue = Volley.newRequestQueue(activity)
        // Stops this single-use queue once its one request finishes, whether it succeeded or
        // failed.
        queue.addRequestFinishedListener<String> { queue.stop() }
        val url = returnURL("r", table)
        // Posts with an anonymous StringRequest subclass that overrides nothing.
        val getRequest = object : StringRequest(Request.Method.POST, url,
                Response.Listener { response ->
                    if (response.isNotEmpty()){
                        try {
                            // createNewFile returns false without an error when the file already
                            // exists, and writeText then overwrites the old content.
                            File(archivo).createNewFile()
                            File(archivo).setWritable(true)
                            File(archivo).setReadable(true)
                            File(archivo).writeText(response)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // Runs before any parsing, so the toast also appears when the reply turns out
                    // not to be valid JSON.
                    Toast.makeText(activity, activity.getString(R.string.carga_server), Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                    // The notices branch reads the cached file rather than response, so an empty
                    // reply leaves it parsing whatever an earlier call wrote there.
                    when (table) {
                        "lista_builds" -> loadDataBuilds(activity, response, recyclerview)
                        "listas_m3u" -> loadDataListas(activity, response, recyclerview)
                        "addon_music" -> loadDataAddons(activity, response, recyclerview, table)
                        "addon_spanish" -> loadDataAddons(activity, response, recyclerview, table)
                        "addon_english" -> loadDataAddons(activity, response, recyclerview, table)
                        "notices" -> loadDataNotice(activity, archivo, recyclerview)
                    }
                },
                Response.ErrorListener { error ->
                    if (error.networkResponse == null) Log.i("prueba", "error listener ")
                    // Hides the bar on any Volley error; only a missing networkResponse is logged.
                    progressBar.visibility = View.GONE
                    Toast.makeText(activity, activity.getString(R.string.conectarte), Toast.LENGTH_LONG).show()
                }) {}
        // A zero timeout is passed to DefaultRetryPolicy instead of Volley's default; the retries
        // and backoff keep Volley's defaults.
        getRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Queues the request asynchronously; Volley delivers both listeners on the main thread.
        queue.add(getRequest)
    }

    /**
     * Each element must have all nine keys. id, likes and report must hold integer text, because
     * getString returns the text of a number too, and toInt then parses it. The catch surrounds
     * the loop only, so a bad element k keeps items 0 to k-1, skips the rest, and the grid is
     * still set up below.
     */
    fun loadDataAddons(context: Context, json: String, mRecycler: RecyclerView, table: String) {
        try {
            // JSONArray throws for text that is not a JSON array, including an empty reply; the
            // catch handles that.
            val cantidadObject = JSONArray(json).length()
            for (i in 0 until cantidadObject) {
                val id = JSONArray(json).getJSONObject(i).getString("id").toInt()
                val title = JSONArray(json).getJSONObject(i).getString("logo")
                val name = JSONArray(json).getJSONObject(i).getString("name")
                val content = JSONArray(json).getJSONObject(i).getString("content")
                val instalation = JSONArray(json).getJSONObject(i).getString("instalation")
                val patch = JSONArray(json).getJSONObject(i).getString("patch")
                val user = JSONArray(json).getJSONObject(i).getString("user")
                val likes = JSONArray(json).getJSONObject(i).getString("likes").toInt()
                val report = JSONArray(json).getJSONObject(i).getString("report").toInt()
                items.add(addons_items(id, title, name, content, instalation, patch, user, likes, report))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The span count comes from a resource, while the decoration always computes columns for 2
        // with a spacing of 1.
        mRecycler.layoutManager = GridLayoutManager(context, context.resources.getInteger(R.integer.addons))
        mRecycler.addItemDecoration(GridSpacingItemDecoration(2, 1))

        // Only the music and English tables get an adapter, built on the shared items list and the
        // application context.
        when (table) {
            "addon_music" -> {
                val appContext = context.applicationContext
                val adapterAddons = music_frag.adapterAddons(items, appContext)
                mRecycler.adapter = adapterAddons
                Toast.makeText(appContext, appContext.getString(R.string.conectarte), Toast.LENGTH_LONG).show()
            }
            "addon_spanish" -> {
            }
            "addon_english" -> {
                val appContext = context.applicationContext
                val adapterAddons = english_frag.adapterAddons(items, appContext)
                mRecycler.adapter = adapterAddons
            }
        }
    }

    /**
     * Reads the cached reply from archivo instead of a string argument. Any failure is swallowed,
     * so notices parsed before the bad element stay in itemsNotice.
     */
    fun loadDataNotice(context: Context, archivo: String, mRecycler: RecyclerView){
        var json: String? = null
        try {
            val inputStream = File(archivo).inputStream()
            // Only the first line is read, so the cached JSON must sit on one line; use closes the
            // reader.
            json = inputStream.bufferedReader().use { reader->  reader.readLine() }
            val jsonArray = JSONArray(json)

            for (i in 0 until jsonArray.length()) {
                val url_img = JSONArray(json).getJSONObject(i).getString("url_img")
                val title_news = JSONArray(json).getJSONObject(i).getString("title")
                val fecha = JSONArray(json).getJSONObject(i).getString("fecha")
                val url_destino = JSONArray(json).getJSONObject(i).getString("url_destino")
                itemsNotice.add(itemsNoticias(url_img, title_news, fecha, url_destino))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Unlike loadDataAddons, the layout and adapter are set inside the try. Any parse error
     * therefore leaves the grid unbound and shows the connection toast instead.
     */
    fun loadDataListas(context: Context, json: String, mRecycler: RecyclerView) {
        try {
            val jsonObjectLength = JSONArray(json).length()
            for (i in 0 until jsonObjectLength) {
                // Keys follow the server columns: name becomes contenido, path becomes url, and
                // report becomes reportes.
                val id = JSONArray(json).getJSONObject(i).getString("id").toInt()
                val name = JSONArray(json).getJSONObject(i).getString("name")
                val path = JSONArray(json).getJSONObject(i).getString("path")
                val likes = JSONArray(json).getJSONObject(i).getString("likes").toInt()
                val user = JSONArray(json).getJSONObject(i).getString("user")
                val reportes = JSONArray(json).getJSONObject(i).getString("report").toInt()
                itemListas.add(listasM3U_items(id, name, path, likes, user, reportes))
            }

            mRecycler.layoutManager = GridLayoutManager(context, context.resources.getInteger(R.integer.listas))
            mRecycler.addItemDecoration(GridSpacingItemDecoration(2, 1))
            // The adapter receives itemListas itself, so it sees every item added to that list.
            val adapterListasM3U = frag_listasM3U.adapterListasM3U(itemListas, context.applicationContext)
            mRecycler.adapter = adapterListasM3U
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context.applicationContext, context.getString(R.string.conectarte), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same pattern as loadDataListas, with path stored as descarga. A parse error skips binding
     * and shows the connection toast.
     */
    fun loadDataBuilds(context: Context, json: String, mRecycler: RecyclerView) {
        try {
            val jsonObjectLength = JSONArray(json).length()
            for (i in 0 until jsonObjectLength) {
                val id = JSONArray(json).getJSONObject(i).getString("id").toInt()
                val urlImage = JSONArray(json).getJSONObject(i).getString("url_img")
                val name = JSONArray(json).getJSONObject(i).getString("name")
                val descarga = JSONArray(json).getJSONObject(i).getString("path")
                val likes = JSONArray(json).getJSONObject(i).getString("likes").toInt()
                val user = JSONArray(json).getJSONObject(i).getString("user")
                val report = JSONArray(json).getJSONObject(i).getString("report").toInt()

                itemBuilds.add(builds_items(id, urlImage, name, descarga, likes, user, report))
            }

            // Spacing 7 across 2 columns gives column 0 left 7 and right 3, and column 1 left 4
            // and right 7, as traced in GridSpacingItemDecoration.
            mRecycler.addItemDecoration(GridSpacingItemDecoration(2, 7))
            mRecycler.layoutManager = GridLayoutManager(context, context.resources.getInteger(R.integer.builds))
            val adapterBuilds = frag_builds.adapterBuilds(itemBuilds, context.applicationContext)
            mRecycler.adapter = adapterBuilds
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context.applicationContext, context.getString(R.string.conectarte), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns true when id was already reported and changes nothing. Otherwise it records id in
     * memory and on disk and returns false. Example: with the list holding [4] and a file holding
     * 6, comprobarReporteID(9) returns false and the file ends with 4, 9 and 6.
     */
    fun comprobarReporteID(id: Int) : Boolean {
        var reportado = false
        when(reporteContentList.contains(id)){
            true -> reportado = true
            false ->{
                reporteContentList.add(id)
                // When the file exists, the IDs it holds join the in-memory list, which is then
                // written back whole.
                if (fileReport.exists()){
                    try {
                        // The file shape is {"report":[{"id":n}]}. getInt also accepts a numeric
                        // string, so the quoted id written by the else branch reads back as an
                        // Int.
                        val guardados = JSONObject(fileReport.readText()).getJSONArray("report")
                        // addIfAbsent keeps the merged list free of duplicates.
                        for (i in 0 until guardados.length()) reporteContentList.addIfAbsent(guardados.getJSONObject(i).getInt("id"))
                        // The file is deleted and recreated so the rewrite below holds exactly the
                        // merged set.
                        fileReport.delete()
                        fileReport.createNewFile()
                        fileReport.setWritable(true)
                        val jsonArray = JSONArray()
                        // Iterating a CopyOnWriteArrayList walks a snapshot, so adds from
                        // functions_report on another thread cannot disturb this loop.
                        for (idReporte in reporteContentList){
                            val jsonObject: JSONObject = JSONObject().put("id", idReporte)
                            jsonArray.put(jsonObject)
                        }

                        val parent = JSONObject().put("report", jsonArray)
                        fileReport.writeText(""+parent)
                    } catch (ex: JSONException){
                        ex.printStackTrace()
                    } catch (ex: IOException){
                        ex.printStackTrace()
                    }
                } else {
                    try {
                        fileReport.createNewFile()
                        fileReport.setWritable(true)
                        // The first write holds only the current id, stored as a JSON string.
                        fileReport.writeText("{\"report\":[{\"id\":\""+id+"\"}]}")
                    }catch (ex: IOException){
                        ex.printStackTrace()
                    }

                }
            }
        }
        return reportado
    }
    /**
     * Shows a non-cancelable report dialog. Reporting an item already in the list only shows a
     * toast and leaves the dialog open. Otherwise the dialog closes and the server is sent the
     * report count plus one.
     */
    fun clickReporte(context: Context, itemID: Int, count_reportes: Int, table: String) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.alert_report, null)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.show()
        val btReportar = dialog.findViewById<TextView>(R.id.bt_reportar)
        btReportar.setOnClickListener {
            // A fresh Utils works here because the reported-ID list and the report file live in
            // the companion object.
            if (Utils().comprobarReporteID(itemID)){
                Toast.makeText(context, context.getString(R.string.no_reporte), Toast.LENGTH_LONG).show()
            } else {
                dialog.dismiss()
                val queue = Volley.newRequestQueue(context)
                queue.addRequestFinishedListener<String> { queue.stop() }
                val response: String? = null
                // Example: count_reportes 2 and itemID 15 build "fun=ur&reporte=3&id=15".
                val url = returnURL("ur", table, count_reportes + 1, itemID)

                val getRequest = object : StringRequest(Method.POST, url,
                        Response.Listener {
                            Toast.makeText(context, context.getString(R.string.si_reporte), Toast.LENGTH_LONG).show()
                        },
                        Response.ErrorListener {
                            Log.d("ErrorResponse", "error like utils "+ table +": $response")
                        }) {}
                getRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                // The success toast appears on the server's reply; the failure path only logs,
                // and the ID stays recorded as reported.
                queue.add(getRequest)
            }
        }
        // Cancelling records nothing, so the item can still be reported later.
        val btCancelar = dialog.findViewById<TextView>(R.id.bt_cancelar)
        btCancelar.setOnClickListener {
            dialog.dismiss()
        }
    }
    fun mostrarToast(mensaje: String, context: Context){
        Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show()
    }

    /**
     * Shows a two-step overlay only while the preference is true, and it reads as true when the
     * key is absent. The second tap on the button hides the overlay and stores false, so the
     * overlay never shows again.
     */
    fun tutoAddons(view: View, context: Context) {
        if (Home.sharedPreferences.getBoolean("FIRS_OPEN_ADDONS2", true)) {
            val tuto = view.findViewById<View>(R.id.l_tuto)
            val txt1 = view.findViewById<TextView>(R.id.txt_tuto1)
            val txt2 = view.findViewById<TextView>(R.id.txt_tuto2)
            val l_tuto1 = view.findViewById<View>(R.id.l_tuto1)
            val l_tuto2 = view.findViewById<View>(R.id.l_tuto2)
            val l_bt = view.findViewById<CardView>(R.id.l_bt_entendido)

            tuto.visibility = View.VISIBLE
            // The empty listener consumes taps on the overlay so they do not reach the views
            // beneath it.
            tuto.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {}
            })
            l_tuto1.visibility = View.VISIBLE
            // API 24 and later use the flags overload; older versions use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txt1.text = Html.fromHtml(context.getString(R.string.tuto1), Html.FROM_HTML_MODE_LEGACY)
            } else {
                txt1.text = Html.fromHtml(context.getString(R.string.tuto1))
            }
            val img1 = view.findViewById<ImageView>(R.id.touch1)
            img1.animation = AnimationUtils.loadAnimation(context, R.anim.zoom)
            // repeatCount counts repeats after the first play, so the zoom plays 101 times.
            img1.animation.repeatCount = 100
            l_bt.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // The visible step decides what a tap does: step 1 moves to step 2, and step 2
                    // closes the tutorial.
                    if (l_tuto1.visibility == View.VISIBLE){
                        l_tuto1.visibility = View.GONE
                        l_tuto2.visibility = View.VISIBLE
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            txt2.text = Html.fromHtml(context.getString(R.string.tuto2), Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            txt2.text = Html.fromHtml(context.getString(R.string.tuto2))
                        }

                    } else if (l_tuto2.visibility == View.VISIBLE){
                        l_tuto2.visibility = View.GONE
                        tuto.visibility = View.GONE
                        // apply saves the flag asynchronously.
                        Home.sharedPreferences.edit().putBoolean("FIRS_OPEN_ADDONS2", false).apply()
                    }
                }
            })
        }
    }
    /**
     * Splits spacing between neighbouring columns with integer division. Only items in the first
     * row get a top inset, and no item gets a bottom inset.
     */
    class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
            val column = parent.getChildAdapterPosition(view) % spanCount // item column

            // Example: spanCount 2 and spacing 7 give column 0 left 7 and right 3, and column 1
            // left 7-3=4 and right 7. With spacing 1, column 0 gets left 1 and right 0.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount

            // Adapter positions below spanCount make up the first row, so only those items get the
            // top spacing.
            if (parent.getChildAdapterPosition(view) < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = 0 // item bottom
        }
    }

    /**
     * In each item class, likes and reportes are the only mutable fields.
     */
    data class builds_items(val id: Int, val imagen: String, val nombre: String, val descarga: String, var likes: Int, val usuario: String, var reportes: Int)
    data class listasM3U_items(val id: Int, val contenido: String, val url: String, var likes: Int, val usuario: String, var reportes: Int)
    data class addons_items(val id: Int, val imagen: String, val nombre: String, val contenido: String, val instalacion: String, val path: String, val user: String, var likes: Int, var reportes: Int)
    data class itemsNoticias(val imagen_noticia: String, val title_news: String, val fecha: String, val url_destino: String)

    /**
     * Shared by every Utils instance and by the nested classes.
     */
    companion object{
        // The app's server, from which returnURL and functions_report build their URLs
        var servidor = "https://addons-host.example/addonskd/"
        @SuppressLint("SdCardPath")
        private val fileReport = File("/data/data/com.gardetec.kodiaddons/files/.report")
        /**
         * Written by comprobar_rate to tell whether the last toggled ID had been liked before.
         */
        var califico = false
        /**
         * A CopyOnWriteArrayList because functions_report adds to it from a background thread
         * while the UI reads and appends.
         */
        var reporteContentList = CopyOnWriteArrayList<Int>()
        var openListas = 0
        var openBuilds = 0
        var openMusic = 0
        var openEnglish = 0
        var openSpanish  = 0
        var openNotice = 0
    }

    /**
     * Keeps liked IDs as strings in a file shaped {"likes":[{"id":"..."}]}.
     */
    class comprobar_calificaciones{
        @SuppressLint("SdCardPath")
        private val archivo = File("/data/data/com.gardetec.kodiaddons/files/.rate.json")

        fun obtenerCalificados(id_consulta: String) : Boolean {
            val calificaciones = mutableListOf<String>()
            if (archivo.exists()){
                try {
                    // Only the first line is read; comprobar_rate writes the file as a single
                    // line, so the two match.
                    var jsonReader = File(archivo.path).bufferedReader().use { it.readLine() }
                    val jsonLikes = JSONObject(jsonReader).optJSONArray("likes")
                    for (i in 0 until jsonLikes.length()){
                        val id = jsonLikes.getJSONObject(i).getString("id")
                        calificaciones.add(id)
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }catch (e: JSONException){
                    e.printStackTrace()
                }catch (e: IOException){
                    e.printStackTrace()
                }
            }
           // A missing or unreadable file leaves the list empty, so the result is false.
           return calificaciones.contains(id_consulta)
        }
        /**
         * Sets califico to whether value was liked before this tap, then adds it to the rate file
         * or removes it from there.
         */
        fun comprobar_rate(value: String){
            // Reads the file once to set califico, then reads it again below to rebuild it.
            califico = obtenerCalificados(value)
            val likes = JSONArray()
            if (archivo.exists()){
                try {
                    val guardados = JSONObject(archivo.readText()).getJSONArray("likes")
                    for (i in 0 until guardados.length()){
                        // Copies every entry except value, so the ID ends up either removed or
                        // added exactly once. Example: with "3" and "7" saved, toggling "7" leaves
                        // "3", while toggling "9" leaves "3", "7", "9".
                        if (guardados.getJSONObject(i).getString("id") != value) likes.put(guardados.getJSONObject(i))
                    }
                } catch (e: JSONException){
                    e.printStackTrace()
                }
            }
            if (!califico) likes.put(JSONObject().put("id", value))
            // writeText creates the file when it is missing. Only JSONException is caught here, so
            // an IOException reaches the caller.
            archivo.writeText("" + JSONObject().put("likes", likes))
        }
    }

    /**
     * onPreExecute builds the URL on the main thread, doInBackground fetches the check file and
     * syncs the local files, and onPostExecute asks Home to update.
     */
    @SuppressLint("SdCardPath")
    class functions_report : AsyncTask<Void, Void, Void>() {
        val fileDateCheck = File("/data/data/com.gardetec.kodiaddons/files/check")
        lateinit var url_server: URL
            private set
        var jsonArrayServer = JSONArray()
        var valorServer = ""
        override fun onPreExecute() {

            super.onPreExecute()
            try {
                // If the URL is malformed, url_server stays uninitialized and the access in
                // doInBackground throws; the generic catch there handles it.
                url_server = URL(servidor + "check.json")
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
        }

        override fun doInBackground(vararg p0: Void?) : Void? {
            try {
                // Only the first line of the server reply is parsed.
                val jsonObjectServer = JSONObject(Scanner(url_server.openStream()).use { it.nextLine() })
                jsonArrayServer = jsonObjectServer.optJSONArray("report")
                // The server array has a fixed order: index 0 holds data_check, 1 holds version
                // and 2 holds url.
                valorServer = jsonArrayServer.getJSONObject(0).getString("data_check")
                Home.ultimaVersion = jsonArrayServer.getJSONObject(1).getString("version").toInt()
                Home.url_descarga = jsonArrayServer.getJSONObject(2).getString("url")

                if (fileDateCheck.exists()){
                    val doReaderJson = File(fileDateCheck.path).bufferedReader().use { it.readLine() }
                    val jsonArrayFile = JSONObject(doReaderJson).optJSONArray("report")
                    val valor_file = jsonArrayFile.getJSONObject(0).getString("data_check")

                    // The values are compared as numbers. Example: a stored 3 against a server 4
                    // deletes the report file and saves the new check, so every item can be
                    // reported again.
                    if (valor_file.toInt() < valorServer.toInt()){
                        fileDateCheck.delete()
                        if (fileReport.exists()){
                            fileReport.delete()
                        }
                        fileDateCheck.createNewFile()
                        fileDateCheck.setWritable(true)
                        fileDateCheck.writeText(""+jsonObjectServer)
                    } else if (valor_file == valorServer) {
                        if (fileReport.exists()) {
                            val jsonReader = File(fileReport.path).bufferedReader().use { it.readLine() }
                            val jsonReport = JSONObject(jsonReader).getJSONArray("report")
                            for (i in 0 until jsonReport.length()){
                                val id = jsonReport.getJSONObject(i).getInt("id")
                                // Uses add rather than addIfAbsent, so an ID already in memory
                                // appears twice; contains still finds it.
                                reporteContentList.add(id)
                            }
                        }
                    }
                }else {
                    // On first run the server check is stored without touching any existing report
                    // file.
                    fileDateCheck.createNewFile()
                    fileDateCheck.setReadable(true)
                    fileDateCheck.setWritable(true)
                    fileDateCheck.writeText(""+jsonObjectServer)
                }
            } catch (e: Exception) {
                // Any failure, network or parse, is only logged, and onPostExecute still runs.
                Log.i("prueba", "error try-catch de funtions reporte "+e.message)
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // Called after every background run, whether or not the check succeeded.
            Home().actualizarApp()
        }
    }
}
