/*
 * Shows a list of M3U entries in a RecyclerView and lets the user like, report, open or copy each
 * one. On creation the fragment reads a shared counter in Utils to decide whether to fill the list
 * through Utils().readData or through loadData. The first time the list is opened, which a stored
 * preference tracks, it also shows a tutorial overlay. The nested adapter binds each item's text
 * and like state, sends like changes to a server with Volley, and opens a dialog with an ad banner
 * and a copy button for the entry's URL.
 */
package com.gardetec.kodiaddons.Fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.gardetec.kodiaddons.Home
import com.gardetec.kodiaddons.R
import com.gardetec.kodiaddons.Utils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class frag_listasM3U : Fragment() {
    /**
     * The lint suppression covers the hard-coded absolute path under the app's data directory,
     * which readData is given as its file argument.
     */
    @SuppressLint("SdCardPath")
    private val archivo = "/data/data/com.gardetec.kodiaddons/files/listas"
    lateinit var mRecycler: RecyclerView
    lateinit var progressBar: ProgressBar
    var items = ArrayList<Utils.listasM3U_items>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_listasm3u, container, false)
        progressBar = view.findViewById(R.id.progressBar2)
        mRecycler = view.findViewById(R.id.recycler_view_listas)

        // Utils.openListas selects the load path: 0 calls readData with the progress bar and
        // recycler; 1 calls loadData and sets the counter to 2; any other value calls loadData and
        // resets it to 0. For example, starting from 1, three creations in a row run loadData,
        // then loadData, then readData.
        if(Utils.openListas == 0) {
            Utils().readData(progressBar, activity, archivo, "listas_m3u", mRecycler)
        }else if(Utils.openListas == 1){
            loadData()
            Utils.openListas++
        }else{
            loadData()
            Utils.openListas = 0
        }

        // The preference defaults to true when it is absent, so the tutorial appears until the
        // button below stores false.
        if(Home.sharedPreferences.getBoolean("FIRS_OPEN_LIST2", true)) {
            val tuto: View = view.findViewById(R.id.l_tuto_listas)
            val txt_tuto: TextView = tuto.findViewById(R.id.txt_tuto_list)
            val bt_entendido: CardView = tuto.findViewById(R.id.l_bt_entendido_listas)

            // The two-argument fromHtml exists only from API 24 (N), so older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txt_tuto.text = Html.fromHtml(getString(R.string.tuto_list), Html.FROM_HTML_MODE_LEGACY)
            } else {
                txt_tuto.text = Html.fromHtml(getString(R.string.tuto_list))
            }

            tuto.visibility = View.VISIBLE
            // This empty listener makes the overlay consume taps, so views underneath it do not
            // react while the tutorial is showing.
            tuto.setOnClickListener { }
            bt_entendido.setOnClickListener {
                tuto.visibility = View.GONE
                Home.sharedPreferences.edit().putBoolean("FIRS_OPEN_LIST2", false).apply()
            }
        }
        return view
    }

    fun loadData(){
    }

    class adapterListasM3U(val mItems: List<Utils.listasM3U_items> , val context: Context):RecyclerView.Adapter<adapterListasM3U.viewHolder>()  {

        private var mAdView: AdView? = null
        private var idBanner = "ca-app-pub-0000000000000000/0000000000"
        private lateinit var clipboard: ClipboardManager

        inner class viewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

            @SuppressLint("SetTextI18n")
            fun bindItems(item: Utils.listasM3U_items){

                itemView.findViewById<TextView>(R.id.content).text = item.contenido
                itemView.findViewById<TextView>(R.id.download).text = item.url
                itemView.findViewById<TextView>(R.id.user_add_l).text = item.usuario
                itemView.findViewById<TextView>(R.id.id_addon_1).text = "ID: " + item.id.toString()
                itemView.findViewById<TextView>(R.id.count_like_1).text = item.likes.toString()

                // The icon shows the active drawable when obtenerCalificados reports the id as
                // rated, and the plain drawable otherwise.
                if (Utils.comprobar_calificaciones().obtenerCalificados(item.id.toString())){
                    val iconLike: ImageView = itemView.findViewById(R.id.icon_like_1)
                    iconLike.setImageResource(R.drawable.like_active)
                }

                if (!Utils.comprobar_calificaciones().obtenerCalificados(item.id.toString())) {
                    val iconLike: ImageView = itemView.findViewById(R.id.icon_like_1)
                    iconLike.setImageResource(R.drawable.like)
                }

                val layoutlike: RelativeLayout = itemView.findViewById(R.id.layout_like_1)
                layoutlike.setOnClickListener {
                    // comprobar_rate runs before Utils.califico is read, and the branch below
                    // depends on the flag's value after that call. When califico is true, the like
                    // is removed and the count drops, but never below 0. When it is false, the
                    // count rises by one.
                    Utils.comprobar_calificaciones().comprobar_rate(item.id.toString())

                    if (Utils.califico){
                        val iconLike: ImageView = itemView.findViewById(R.id.icon_like_1)
                        iconLike.setImageResource(R.drawable.like)

                        if (item.likes > 0){
                            item.likes--
                        }

                    }else{
                        val iconLike: ImageView = itemView.findViewById(R.id.icon_like_1)
                        iconLike.setImageResource(R.drawable.like_active)

                        item.likes++

                    }

                    val queue = Volley.newRequestQueue(itemView.context)
                    queue.addRequestFinishedListener<String> { queue.stop() }
                    // The request carries the new total computed on this device rather than a +1
                    // or -1, so two users liking at once can each send the same total. A new
                    // request queue is built on every tap and stops once answered.
                    val stringRequest = StringRequest(Request.Method.POST, Utils().returnURL("ul", "listas_m3u", item.likes, item.id), LikeCountListener(this) { item.likes }, VolleyErrorLogger())

                    // The policy sets an initial timeout of 0 ms and keeps Volley's default retry
                    // count and backoff multiplier.
                    stringRequest.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    queue.add(stringRequest)

                }
                val icon_report: ImageView = itemView.findViewById(R.id.icon_report_1)
                icon_report.setOnClickListener {
                    Utils().clickReporte(itemView.context, item.id, item.reportes, "listas_m3u")
                }
            }
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
            val view = LayoutInflater.from(parent.context).inflate (R.layout.cv_listas, parent, false)
            return viewHolder(view)
        }

        @SuppressLint("InflateParams")
        override fun onBindViewHolder(holder: viewHolder, i: Int) {
            // The click handlers below capture the bind-time position i and read mItems[i] when
            // they are clicked.
            holder.bindItems(mItems[i])
            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {

                    val content_list = mItems[i].contenido
                    val url_list = mItems[i].url
                    crearDialog(content_list, url_list, holder.itemView.context)
                }
            })

            holder.itemView.findViewById<TextView>(R.id.user_add_l).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    // This uses the adapter's context, whereas the row click passes the holder
                    // view's context to crearDialog.
                    Utils().mostrarToast(context.getString(R.string.add_for) +": "+ mItems[i].usuario, context)
                }

            })
        }

        @SuppressLint("InflateParams")
        fun crearDialog(content_list:String, url_list:String, context:Context){

            val dialog = Dialog(context)
            val inflater: LayoutInflater = LayoutInflater.from(context)
            val viewInflated: View = inflater.inflate(R.layout.alert_instalar_m3u, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(viewInflated)
            // The dialog is shown before its views are looked up, which works because
            // setContentView has already attached the layout.
            dialog.show()

            val layoutAd: RelativeLayout = dialog.findViewById(R.id.adview_banner)
            // Each dialog creates a new AdView and overwrites the field. The dismiss listener then
            // destroys whatever AdView the field holds when the dialog closes.
            mAdView = AdView(context)
            mAdView!!.adSize = AdSize(250, 200)
            mAdView!!.adUnitId = idBanner
            layoutAd.addView(mAdView)
            val adRequest = AdRequest.Builder().build()
            mAdView!!.loadAd(adRequest)
            dialog.setOnDismissListener { mAdView?.destroy() }

            val contenUrl: TextView = dialog.findViewById(R.id.content_url)
            contenUrl.text = url_list

            val contenMsj: TextView = dialog.findViewById(R.id.content_msj)
            contenMsj.text = content_list

            val btCopy: TextView = dialog.findViewById(R.id.copiar_fnt)
            btCopy.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The dialog closes first, and then only the URL, not the message, is placed
                    // on the clipboard as plain text labelled "text". The lateinit clipboard field
                    // is assigned here, on the first copy.
                    dialog.dismiss()
                    clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", url_list)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(context, R.string.copy_enlace, Toast.LENGTH_SHORT).show()
                }

            })

            val btCancelar: TextView = dialog.findViewById(R.id.cancelar_l)
            btCancelar.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    dialog.dismiss()
                }
            })
        }
    }
}
