/*
 * Shows a list of music addons in a RecyclerView and lets the user open an addon's install screen,
 * like it or report it. onCreateView inflates the layout and picks a load path from the shared
 * counter Utils.openMusic. adapterAddons makes one card per Utils.addons_items entry, and
 * viewHolder fills the card and wires the like and report taps. A like tap toggles the icon and
 * the local count based on Utils.califico, then posts the new count to the server with Volley.
 * Reports go through Utils.clickReporte under the "addon_music" table name.
 */
package com.gardetec.kodiaddons.Fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.gardetec.kodiaddons.R
import com.gardetec.kodiaddons.Utils
import com.gardetec.kodiaddons.mensaje_instalar

class music_frag : Fragment() {
    var items: ArrayList<Utils.addons_items> = ArrayList()

    lateinit var progressBar: ProgressBar
    lateinit var mRecycler: RecyclerView
    /**
     * Fixed path in the app's private storage, passed only to readData as its file argument.
     */
    @SuppressLint("SdCardPath")
    private val archivo: String = "/data/data/com.gardetec.kodiaddons/files/addons_music"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.frag_addons, container, false)

        progressBar = rootView.findViewById(R.id.progressBar2)

        mRecycler = rootView.findViewById(R.id.recycler_view_addons)

        // Utils.openMusic cycles the tab's load path: 0 reads from the server, 1 calls
        // loadData and moves on to 2, and any other value calls loadData and resets to 0.
        if (Utils.openMusic == 0) {
            // readData fills mRecycler and drives progressBar itself, caching the "addon_music"
            // table in archivo.
            Utils().readData(progressBar, activity, archivo, "addon_music", mRecycler)
        } else if (Utils.openMusic == 1) {
            loadData()
            Utils.openMusic++  //Incrementar el conteo de pestaña abierta
        } else {
            loadData()
            Utils.openMusic = 0
        }
        // Runs on every view creation, whichever load branch was taken above.
        Utils().tutoAddons(rootView, activity)

        return rootView
    }

    /**
     * Holds the list and context it is given, and reads items by adapter position, so mItems must
     * stay in step with the positions the RecyclerView binds.
     */
    class adapterAddons(val mItems: List<Utils.addons_items>, val context: Context) : RecyclerView.Adapter<adapterAddons.viewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cv_addons, parent, false)
            return viewHolder(view)
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        override fun onBindViewHolder(holder: viewHolder, position: Int) {
            holder.bindItems(mItems[position])
            holder.itemView.setOnClickListener(View.OnClickListener {
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the adapter's context is not
                // an Activity. The "tipo" 1 extra and the selection and message strings come with
                // the row's name, install text and path to mensaje_instalar.
                context.startActivity(Intent(context.applicationContext, mensaje_instalar::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("tipo", 1)
                        .putExtra("seleccion", context.getString(R.string.fuente_seleccion_msj_a))
                        .putExtra("nombre_addon", mItems[position].nombre)
                        .putExtra("mensaje_variante", context.getString(R.string.mensaje_variante_addons))
                        .putExtra("instalacion_addon", mItems[position].instalacion)
                        .putExtra("url_addon", mItems[position].path)
                )
            })


            // The user label has its own click listener, so a tap on it shows the toast and does
            // not open the install screen.
            holder.itemView.findViewById<TextView>(R.id.user_add)
                    .setOnClickListener(View.OnClickListener {
                        Utils().mostrarToast(context.getString(R.string.add_for) + ": " + mItems[position].user, context)
                    })

        }

        class viewHolder(v: View) : RecyclerView.ViewHolder(v) {

            @SuppressLint("SetTextI18n")
            fun bindItems(item: Utils.addons_items) {

                // Glide shows the calendar drawable until the addon image loads, or if it fails.
                val options = RequestOptions()
                        .placeholder(R.drawable.calendar)
                Glide.with(itemView.context)
                        .load(item.imagen)
                        .apply(options)
                        .into(itemView.findViewById<ImageView>(R.id.imagen_addons_cv))

                itemView.findViewById<TextView>(R.id.download_addons_cv).text = item.path
                itemView.findViewById<TextView>(R.id.nombre_addons_cv).text = item.nombre
                itemView.findViewById<TextView>(R.id.instalacion_addons_cv).text = item.instalacion
                itemView.findViewById<TextView>(R.id.contenido_addons_cv).text = item.contenido
                itemView.findViewById<TextView>(R.id.user_add).text = item.user
                itemView.findViewById<TextView>(R.id.id_addon).text = "ID: " + item.id


                itemView.findViewById<TextView>(R.id.count_like).text = item.likes.toString()
                // Both branches set the icon on every bind, because recycled card views would
                // otherwise keep the previous item's like state.
                if (Utils.comprobar_calificaciones().obtenerCalificados(item.id.toString())) {
                    itemView.findViewById<ImageView>(R.id.icon_like).setImageResource(R.drawable.like_active)
                }
                if (!Utils.comprobar_calificaciones().obtenerCalificados(item.id.toString())) {
                    itemView.findViewById<ImageView>(R.id.icon_like).setImageResource(R.drawable.like)
                }

                // Alternar el me gusta y enviar el nuevo conteo al servidor
                itemView.findViewById<RelativeLayout>(R.id.layout_like)
                        .setOnClickListener(View.OnClickListener {
                            // comprobar_rate runs before Utils.califico is read, so the branch
                            // below depends on whatever state that call leaves.
                            Utils.comprobar_calificaciones().comprobar_rate(item.id.toString())

                            // When califico is true the card goes back to unliked and the count
                            // drops by one, floored at zero: 0 stays 0, 3 becomes 2. Otherwise the
                            // count rises, so 3 becomes 4.
                            if (Utils.califico) {
                                itemView.findViewById<ImageView>(R.id.icon_like).setImageResource(R.drawable.like)
                                if (item.likes > 0)
                                    item.likes = item.likes - 1
                            } else {
                                itemView.findViewById<ImageView>(R.id.icon_like).setImageResource(R.drawable.like_active)
                                item.likes = item.likes + 1
                            }

                            // Each tap builds its own queue, and the finished-listener stops it
                            // once its single request is done.
                            var queue = Volley.newRequestQueue(itemView.context)
                            queue.addRequestFinishedListener<String> { queue.stop() }
                            var datos: String? = null
                            // The URL carries the already updated item.likes and item.id, so the
                            // server receives the new total rather than a change.
                            val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, Utils().returnURL("ul", "addon_music", item.likes, item.id),
                                    Response.Listener<String> {
                                        // Reads item.likes when the response arrives, so it shows
                                        // the latest local value even if the user tapped again in
                                        // between.
                                        itemView.findViewById<TextView>(R.id.count_like).text = item.likes.toString()
                                    },
                                    Response.ErrorListener { error ->
                                        Log.d("ErrorResponse", "error like addon_music: $datos")
                                    }) {}

                            // The first argument sets an initial timeout of zero milliseconds, and
                            // the retry count and backoff keep Volley's defaults.
                            stringRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                            queue.add(stringRequest)

                            // Updates the label right away, without waiting for the server to
                            // answer.
                            itemView.findViewById<TextView>(R.id.count_like).text = item.likes.toString()
                        })

                itemView.findViewById<ImageView>(R.id.icon_report_a)
                        .setOnClickListener(View.OnClickListener {
                            // Hands the item's id and report count to the shared report flow,
                            // along with the same table name used for likes.
                            Utils().clickReporte(itemView.context, item.id, item.reportes, "addon_music")
                        })

            }
        }
    }

    fun loadData() {
    }

}
