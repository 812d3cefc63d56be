/*
 * Lists addons in a RecyclerView and gives each card install, submitter, like and report actions.
 * onCreateView inflates the layout, picks a loading path from the shared counter
 * Utils.openEnglish, then runs the Utils tutorial on the view. adapterAddons binds each
 * addons_items entry through viewHolder.bindItems, which also owns the like toggle. The toggle
 * asks comprobar_calificaciones for the stored rating, flips the icon and the in-memory count, and
 * posts the new count to the server, redrawing the number only when the server answers.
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
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.gardetec.kodiaddons.R
import com.gardetec.kodiaddons.Utils
import com.gardetec.kodiaddons.Utils.addons_items
import com.gardetec.kodiaddons.Utils.comprobar_calificaciones
import com.gardetec.kodiaddons.mensaje_instalar

class english_frag:Fragment() {

    @SuppressLint("SdCardPath")
    private val archivo = "/data/data/com.gardetec.kodiaddons/files/addons_english"
    lateinit var progressBar:ProgressBar
    var items: ArrayList<addons_items> = ArrayList()
    var reintentar = 0
    lateinit var mRecycler: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view=inflater.inflate(R.layout.frag_addons,container,false)

        progressBar=view.findViewById(R.id.progressBar2)
        mRecycler=view.findViewById(R.id.recycler_view_addons)

        // The counter cycles across view creations: at 0 the data is read through Utils with this
        // file path and the "addon_english" key; at 1 loadData runs and the counter becomes 2; at
        // 2 or more loadData runs and it resets to 0. The first branch leaves the counter
        // unchanged, so only code elsewhere can move it off 0.
        if(Utils.openEnglish==0){
            Utils().readData(progressBar,activity,archivo,"addon_english",mRecycler)
        }else if(Utils.openEnglish==1){
            loadData()
            Utils.openEnglish+=1
        }else{
            loadData()
            Utils.openEnglish=0
        }

        Utils().tutoAddons(view,activity)

        return  view
    }

    fun loadData(){

    }

    class adapterAddons(val mItems: List<addons_items>, val context: Context): RecyclerView.Adapter<adapterAddons.viewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.cv_addons, parent, false)
            return viewHolder(view)
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        /**
         * The click handlers capture the bind position i and read mItems at that index when
         * tapped. The card opens mensaje_instalar as a new task with the addon's name,
         * installation text and path, while the user label shows a toast naming the submitter.
         */
        override fun onBindViewHolder(holderAddon: viewHolder, i: Int) {
            holderAddon.bindItems(mItems[i])

            holderAddon.itemView.setOnClickListener{
                context.startActivity(Intent(context.applicationContext,mensaje_instalar::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("tipo",1)
                    .putExtra("seleccion",context.getString(R.string.fuente_seleccion_msj_a))
                    .putExtra("nombre_addon",mItems[i].nombre)
                    .putExtra("mensaje_variante",context.getString(R.string.mensaje_variante_addons))
                    .putExtra("instalacion_addon",mItems[i].instalacion)
                    .putExtra("url_addon",mItems[i].path)
                )
            }

            holderAddon.itemView.findViewById<TextView>(R.id.user_add).setOnClickListener{
                Utils().mostrarToast(context.getString(R.string.add_for)+": "+mItems[i].user,context)
            }
        }

        class viewHolder(view: View): RecyclerView.ViewHolder(view){

            @SuppressLint("SetTextI18n")
            fun bindItems(item: addons_items){
                val options= RequestOptions().placeholder(R.drawable.calendar)

                Glide.with(itemView.context)
                    .load(item.imagen)
                    .apply(options)
                    .into(itemView.findViewById<ImageView>(R.id.imagen_addons_cv))

                itemView.findViewById<TextView>(R.id.download_addons_cv).text=item.path
                itemView.findViewById<TextView>(R.id.nombre_addons_cv).text=item.nombre
                itemView.findViewById<TextView>(R.id.instalacion_addons_cv).text=item.instalacion
                itemView.findViewById<TextView>(R.id.contenido_addons_cv).text=item.contenido
                itemView.findViewById<TextView>(R.id.user_add).text=item.user
                itemView.findViewById<TextView>(R.id.id_addon).text="ID: "+item.id.toString()
                itemView.findViewById<TextView>(R.id.count_like).text=item.likes.toString()

                // The stored rating is looked up once per branch, so one icon is set as long as
                // both lookups agree. Handling both cases also replaces the icon a recycled view
                // kept from its previous item.
                if(comprobar_calificaciones().obtenerCalificados(item.id.toString())){
                    itemView.findViewById<ImageView>(R.id.icon_like).setImageResource(R.drawable.like_active)
                }
                if(!comprobar_calificaciones().obtenerCalificados(item.id.toString())){
                    itemView.findViewById<ImageView>(R.id.icon_like).setImageResource(R.drawable.like)
                }

                itemView.findViewById<RelativeLayout>(R.id.layout_like).setOnClickListener{
                    // comprobar_rate runs first because the branch below reads Utils.califico
                    // afterwards; true is handled as removing a like, false as adding one.
                    comprobar_calificaciones().comprobar_rate(item.id.toString())

                    if(Utils.califico){
                        itemView.findViewById<ImageView>(R.id.icon_like).setImageResource(R.drawable.like)

                        // Removing a like never takes the count below zero, so 0 stays 0 while 3
                        // becomes 2.
                        if(item.likes>0){
                            item.likes-=1
                        }
                    }else{
                        itemView.findViewById<ImageView>(R.id.icon_like).setImageResource(R.drawable.like_active)

                        item.likes+=1
                    }

                    // A new request queue is created on every tap of the like area and stops once
                    // answered.
                    val requestQueue=Volley.newRequestQueue(itemView.context)
                    requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
                    // The URL carries the already-updated count and the addon id, so the server
                    // receives the new total rather than a change. The number on screen is redrawn
                    // only on success; a failure is only logged and leaves item.likes changed in
                    // memory.
                    val request=object: StringRequest(Method.POST,Utils().returnURL("ul","addon_english",item.likes,item.id),Response.Listener<String>{
                        itemView.findViewById<TextView>(R.id.count_like).text=item.likes.toString()
                    },Response.ErrorListener {
                        Log.d("ErrorResponse","error like addon_english: ${it.message}")
                    }){}
                    // Initial timeout of 0 ms, with Volley's default retry count and backoff
                    // multiplier.
                    request.setRetryPolicy(DefaultRetryPolicy(0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
                    requestQueue.add(request)
                }

                // Passes the addon id, its current report count and the "addon_english" key to
                // Utils().clickReporte.
                itemView.findViewById<ImageView>(R.id.icon_report_a).setOnClickListener{
                    Utils().clickReporte(itemView.context,item.id,item.reportes,"addon_english")
                }
            }
        }
    }

}
