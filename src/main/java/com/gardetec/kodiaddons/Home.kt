/*
 * Runs the main screen. onCreate sets up stored config and launch counting, loads an interstitial
 * ad, and builds a navigation drawer with a version header and a connection switch. It then starts
 * a server report task. Drawer selections swap fragments inside contenedor, some after trying to
 * show the ad, or open a share dialog. Companion fields hold the context, switch, preferences and
 * version numbers so that callbacks and actualizarApp can reach them, which requires onCreate to
 * assign them before anything reads them.
 */
package com.gardetec.kodiaddons

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.design.widget.NavigationView
import android.support.v4.app.FragmentManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Switch
import android.widget.TextView
import com.gardetec.kodiaddons.Fragments.english_frag
import com.gardetec.kodiaddons.Fragments.frag_add_content
import com.gardetec.kodiaddons.Fragments.frag_builds
import com.gardetec.kodiaddons.Fragments.frag_disclaimer
import com.gardetec.kodiaddons.Fragments.frag_listasM3U
import com.gardetec.kodiaddons.Fragments.music_frag
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class Home: AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Captured when the activity is constructed; every section swap in onNavigationItemSelected
     * goes through this one manager.
     */
    private var fragmentManager: FragmentManager = supportFragmentManager
    private val id_interstitial = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    /**
     * One ad object is reused throughout: onCreate sets its unit id and starts a load, and
     * showAdsInterstitial either shows it or requests another load.
     */
    var interstitialAd = InterstitialAd(this)

    /**
     * Assigned in onCreate before the header text reads it; reading it any earlier throws because
     * it is lateinit.
     */
    lateinit var versionName: String

    @SuppressLint("SetTextI18n")
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        //SharedPreferences to get values to save
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE)

        //Set data version
        versionApp = 32
        // versionApp must hold the installed version code before actualizarApp compares
        // ultimaVersion against it. The header shows both values, for example "app name v1.2 ( 32
        // )".
        versionName = "1.2"

        // leerConfig reads the companion sharedPreferences, so it must run after that assignment
        // or the lateinit access throws.
        leerConfig()

        /**Ads Interstitial**/
        //Set the id in the ads interstitial object
        interstitialAd.adUnitId = id_interstitial
        //Load the interstitial ads
        interstitialAd.loadAd(AdRequest.Builder().build())

        /**Add the click method to Navigation view**/
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
       toggle.syncState()
        // The drawer opens on every launch so the user starts by choosing a section; contenedor
        // stays empty until a choice is made.
        drawer.openDrawer(Gravity.START)

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        //Write the version of application
        val v: TextView = navigationView.getHeaderView(0).findViewById(R.id.navheader_texto)

        v.text = "" + getString(R.string.app_name) + " v" + versionName + " ( " + versionApp + " )"

        //The connection switch of the header
        switch = navigationView.getHeaderView(0).findViewById(R.id.switch_conexion)
        // The listener keeps this activity and calls dialog_no_conection whenever the switch turns
        // on.
        switch.setOnCheckedChangeListener(CheckedChangeListener(this))

        //Check the server for reports and a new version
        context = this
        // context is assigned just before the task starts because the share handler and
        // actualizarApp read the companion context rather than this.
        Utils.functions_report().execute()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the fragment held in contenedor, if a section was chosen, under the key
        // "fragment" in the bundle being saved.
        supportFragmentManager.findFragmentById(R.id.contenedor)?.let { supportFragmentManager.putFragment(outState, "fragment", it) }
    }

    /**
     * Back first closes an open drawer. Otherwise default handling runs, and because no
     * transaction is added to a back stack, that finishes the activity instead of undoing a
     * section change.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The four content sections call showAdsInterstitial and then replace contenedor with a new
     * fragment instance. add_content and disclaimer replace it without an ad, and compartir only
     * opens a dialog. In every case the drawer is closed and true is returned, so the item is
     * shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.builds_fr -> {
                showAdsInterstitial()
                fragmentManager.beginTransaction()
                        .replace(R.id.contenedor, frag_builds()).commit()
            }
            R.id.addons_musica_fr -> {
                showAdsInterstitial()
                fragmentManager.beginTransaction()
                        .replace(R.id.contenedor, music_frag()).commit()
            }
            R.id.addons_english_fr -> {
                showAdsInterstitial()
                fragmentManager.beginTransaction()
                        .replace(R.id.contenedor, english_frag()).commit()
            }
            R.id.listas_fr -> {
                showAdsInterstitial()
                fragmentManager.beginTransaction()
                        .replace(R.id.contenedor, frag_listasM3U()).commit()
            }
            R.id.add_content -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.contenedor, frag_add_content()).commit()
            }
            R.id.disclaimer -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.contenedor, frag_disclaimer()).commit()
            }
            R.id.compartir -> {
                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_compartir, null)
                // The dialog is not cancelable, so only the two buttons below can close it.
                dialog.setCancelable(false)
                dialog.setContentView(view)
                dialog.show()

                //Instance the object to accept action of buttons
                val compartirBt = dialog.findViewById<TextView>(R.id.bt_compartir)
                compartirBt.setOnClickListener (object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        // Uses the companion context, which onCreate sets to this activity.
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share) + " -> " + "https://play.google.com/store/apps/details?id=" + context.packageName)
                        // The chooser lets the user pick the target app, and the dialog is
                        // dismissed once the chooser has been started.
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.compartir_con)))
                        dialog.dismiss()
                    }
                })

                val cancelarCompartir: TextView = dialog.findViewById(R.id.bt_cancelar_compartir)
                cancelarCompartir.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()

                    }
                })
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Reached through CheckedChangeListener when the switch becomes checked; the dialog is not
     * cancelable, so one of the two buttons must be pressed.
     */
    fun dialog_no_conection() {
        val dialog = Dialog(this)
        val view:View = LayoutInflater.from(this).inflate(R.layout.alert_conection, null)
        val activarBt: TextView
        val cancelarBt: TextView
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.show()

        activarBt = dialog.findViewById(R.id.bt_activar_conection)
        activarBt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // The switch is already on at this point, so setting true changes nothing and does
                // not call the listener again.
                switch.isChecked = true
            }
        })

        cancelarBt = dialog.findViewById(R.id.bt_cancelar_conection)
        cancelarBt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // Setting false changes the state, so CheckedChangeListener runs with isChecked
                // false and shows the conection_desactivada toast.
                switch.isChecked = false
            }
        })
    }

    /**
     * If no ad has loaded yet, the current selection shows nothing and only requests a new load,
     * so a later selection may show one.
     */
    fun showAdsInterstitial () {
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        } else {
            interstitialAd.loadAd(AdRequest.Builder().build())
        }
    }

     /**
      * Reads the companion fields context, ultimaVersion and url_descarga; onCreate assigns context.
      * Nothing happens unless ultimaVersion is greater than versionApp (32).
      */
     fun actualizarApp() {
        if (ultimaVersion > versionApp) {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val view = LayoutInflater.from(context).inflate(R.layout.mensaje_actualiza, null)
            dialog.setContentView(view)
            dialog.setCancelable(false)
            dialog.show()

            // This button only opens url_descarga and does not dismiss the dialog. Since the
            // dialog is not cancelable, it stays on screen.
            val actualizarBt: TextView = dialog.findViewById(R.id.bt_actualizar)
            actualizarBt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url_descarga)))
                }
            })
        }
    }

    /**
     * Counts launches in COUNT_ENTRIES and shows the rating dialog when the stored count is
     * exactly 3 and CALIFICO is false. From a fresh install the count goes 0, 1, 2, 3 over three
     * launches, and the fourth launch shows the dialog without incrementing. Otherwise the count
     * goes up by one and CALIFICO is written as false.
     */
    private fun leerConfig(){
        val countEntries: Int
        if (sharedPreferences.getInt("COUNT_ENTRIES" , 0) == 3 && !sharedPreferences.getBoolean("CALIFICO", false)) {
            calificarApp()
        } else {
            //Get the value of entries and add +1
            countEntries = sharedPreferences.getInt("COUNT_ENTRIES", 0) + 1
            sharedPreferences.edit().putBoolean("CALIFICO", false).apply()
            //Save in the config the new value
            sharedPreferences.edit().putInt("COUNT_ENTRIES", countEntries).apply()
        }
    }
    @SuppressLint("InflateParams")
    private fun calificarApp() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view: View = LayoutInflater.from(this).inflate(R.layout.stars, null)
        dialog.setContentView(view)
        dialog.setCancelable(false)
        dialog.show()

        val aceptarCalificacionBt: TextView = dialog.findViewById(R.id.bt_calificar_stars)
        aceptarCalificacionBt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // Rating leaves COUNT_ENTRIES at 3. The next launch fails the check because
                // CALIFICO is true, takes the else branch and moves the count to 4, so it no
                // longer equals 3.
                sharedPreferences.edit().putBoolean("CALIFICO", true).apply()
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.gardetec.kodiaddons")))
            }
        })

        val cancelarCalificacionBt: TextView = dialog.findViewById(R.id.bt_cancelar_stars)
        cancelarCalificacionBt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Resetting to 0 means the count climbs back through 1, 2 and 3, and the dialog
                // appears again on the fourth launch after this one.
                sharedPreferences.edit().putInt("COUNT_ENTRIES", 0).apply()
                dialog.dismiss()
            }
        })
    }

    /**
     * Static state read by callbacks and actualizarApp. context and switch point at the activity
     * and its header view, and the lateinit fields throw if read before onCreate assigns them.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
        @SuppressLint("StaticFieldLeak")
        lateinit var switch: Switch
        var versionApp: Int = 0
        /**
         * With the default of 0, actualizarApp shows nothing, since 0 is not greater than 32.
         */
        var ultimaVersion: Int = 0
        var url_descarga: String? = null
        lateinit var sharedPreferences: SharedPreferences
    }
}
