/*
 * Shows a list of builds in a RecyclerView. The fragment inflates its layout, then checks the
 * shared counter Utils.openBuilds. Depending on it, the fragment either hands its progress bar,
 * list and a local file path to Utils().readData, or calls loadData. The nested adapter binds each
 * Utils.builds_items entry to a card. Tapping a card opens mensaje_instalar, and the user label,
 * like icon and report icon each have their own handler. A like changes the item's count and icon
 * on the device first, then posts the new count to the URL built by Utils().returnURL.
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
import com.gardetec.kodiaddons.R
import com.gardetec.kodiaddons.Utils
import com.gardetec.kodiaddons.mensaje_instalar

class frag_builds : Fragment() {

    lateinit var mRecycler: RecyclerView
    lateinit var progressBar: ProgressBar

    @SuppressLint("SdCardPath")
    private val archivo = "/data/data/com.gardetec.kodiaddons/files/builds"

    private var items: ArrayList<Utils.builds_items> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {

        val view= inflater.inflate(R.layout.frag_builds, group, false)

        mRecycler = view.findViewById(R.id.recycler_view_builds)
        progressBar= view.findViewById(R.id.barraProgreso_bl)

        // The counter works as a small state machine. At 0, readData runs and the counter is not
        // changed here. At 1, loadData runs and the counter becomes 2. At any other value,
        // loadData runs and the counter resets to 0, so starting from 1 it goes 1, 2, 0.
        if(Utils.openBuilds == 0){
            Utils().readData(progressBar, activity, archivo, "lista_builds", mRecycler)
        }else if(Utils.openBuilds == 1){
            loadData()
            Utils.openBuilds+=1
        }else{
            loadData()
            Utils.openBuilds=0
        }

        return view
    }

    fun loadData(){
    }

    /**
     * Shows a fixed list, so getItemCount is just its size. The context is used both to start
     * activities and to show toasts.
     */
    class adapterBuilds(
            val mItems: List<Utils.builds_items>, val context: Context
    ): RecyclerView.Adapter<adapterBuilds.viewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
            val v= LayoutInflater.from(parent.context).inflate(R.layout.cv_builds,parent, false)
            return viewHolder(v)
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        override fun onBindViewHolder(holder: viewHolder, position: Int) {

            holder.bindItems(mItems[position])

            holder.itemView.setOnClickListener{
                // FLAG_ACTIVITY_NEW_TASK is added because the given context need not be an
                // Activity. Both instalacion_addon and url_addon carry the build's descarga value,
                // tipo is 2 and mensaje_variante is empty.
                context.startActivity(
                        Intent(context.applicationContext, mensaje_instalar::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("tipo", 2)
                                .putExtra("seleccion",context.getString(R.string.fuente_seleccion_msj_b))
                                .putExtra("nombre_addon",mItems[position].nombre)
                                .putExtra("instalacion_addon",mItems[position].descarga)
                                .putExtra("url_addon",mItems[position].descarga)
                                .putExtra("mensaje_variante","")
                )
            }

            // The user label has its own listener, so a tap on it shows the toast "<add_for text>:
            // <usuario>" instead of opening the install screen.
            holder.itemView.findViewById<TextView>(R.id.user_add_b).setOnClickListener {
                val dato= context.getString(R.string.add_for)
                val usuario= mItems[position].usuario
                Utils().mostrarToast("$dato: $usuario",context)
            }
        }

        class viewHolder(v: View): RecyclerView.ViewHolder(v){

            @SuppressLint("SetTextI18n")
            fun bindItems(builds: Utils.builds_items){

                // Glide loads the build's imagen value into the card's thumbnail.
                Glide.with(itemView.context).load(builds.imagen).into(itemView.findViewById<ImageView>(R.id.l_imgb))

                itemView.findViewById<TextView>(R.id.nombre_build_cv).text= builds.nombre
                itemView.findViewById<TextView>(R.id.descarga_build_cv).text= builds.descarga
                itemView.findViewById<TextView>(R.id.user_add_b).text= builds.usuario
                itemView.findViewById<TextView>(R.id.nombre_build_cv).isSelected=true
                itemView.findViewById<TextView>(R.id.descarga_build_cv).isSelected=true
                itemView.findViewById<TextView>(R.id.id_addon_b).text= "ID: ${builds.id}"

                itemView.findViewById<TextView>(R.id.count_like_b).text = builds.likes.toString()
                // Both checks run on every bind, so a recycled card always gets the icon that
                // matches this build's id and never keeps the previous item's state.
                if(Utils.comprobar_calificaciones().obtenerCalificados("${builds.id}")){
                    itemView.findViewById<ImageView>(R.id.icon_like_b).setImageResource(R.drawable.like_on_build)
                }
                if(!Utils.comprobar_calificaciones().obtenerCalificados("${builds.id}")) {
                    itemView.findViewById<ImageView>(R.id.icon_like_b).setImageResource(R.drawable.like)
                }

                itemView.findViewById<RelativeLayout>(R.id.layout_like_b).setOnClickListener{

                    // comprobar_rate must run before Utils.califico is read, because the branch
                    // follows the flag as it stands after that call. When the flag is set, the
                    // like is withdrawn and the count drops but never below 0, so 0 stays 0.
                    // Otherwise the count rises, so 4 becomes 5.
                    Utils.comprobar_calificaciones().comprobar_rate("${builds.id}")
                    if(Utils.califico){
                        itemView.findViewById<ImageView>(R.id.icon_like_b).setImageResource(R.drawable.like)
                        if(builds.likes>0) {
                            builds.likes = builds.likes - 1
                        }
                    }else{
                        itemView.findViewById<ImageView>(R.id.icon_like_b).setImageResource(R.drawable.like_on_build)
                        builds.likes = builds.likes+ 1
                    }
                    // Each tap builds a new queue, and the finished listener stops it once its
                    // request completes, whether it succeeded or failed.
                    val queue = Volley.newRequestQueue(itemView.context)
                    queue.addRequestFinishedListener<String> { queue.stop() }
                    var error: String?= null

                    // The URL carries the already-changed count and the id. On success the label
                    // shows the new count. On error only a log line is written, while builds.likes
                    // keeps its local change.
                    val putRequest = object: StringRequest(Request.Method.POST,Utils().returnURL("ul","lista_builds",builds.likes,builds.id),
                            Response.Listener<String>{ itemView.findViewById<TextView>(R.id.count_like_b).text= builds.likes.toString()
                            },
                            Response.ErrorListener{ _ ->
                                Log.d("ErrorResponse", "error like lista_builds: $error")
                            }

                    ) {

                    }
                    // Sets a 0 ms initial timeout and keeps Volley's default retry count and
                    // backoff multiplier.
                    putRequest.retryPolicy= DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    queue.add(putRequest)
                }

                itemView.findViewById<ImageView>(R.id.icon_report_b).setOnClickListener{
                    // Passes the build's id and current report count, tagged with "lista_builds".
                    Utils().clickReporte(itemView.context,builds.id, builds.reportes, "lista_builds")
                }

            }
        }
    }

}
