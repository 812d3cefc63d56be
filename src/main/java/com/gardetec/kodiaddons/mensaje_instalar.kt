/*
 * Shows the details of one add-on source passed in the launching Intent, with a banner ad, and
 * lets the user copy the source URL to the clipboard or add it to sources.xml in the org.xbmc.kodi
 * data folder on external storage. Adding runs through leerXmlDom, which checks read permission
 * first, then whether that app or its folder exists, then whether sources.xml exists. Each missing
 * step hands off elsewhere. The permission answer comes back through onRequestPermissionsResult, a
 * missing file goes to fileCopy, and a missing app opens instalarKodi's dialog. fileCopy writes a
 * default file and calls leerXmlDom again. urlAddon is shared by both buttons and is the value
 * written into the XML.
 */
package com.gardetec.kodiaddons

import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

class mensaje_instalar : AppCompatActivity() {
    lateinit var mAdView : AdView
    lateinit var mensaje_fuente : TextView
    lateinit var bt_copiarFNT : TextView
    lateinit var bt_agregarFNT : TextView
    /**
     * Set only when the tipo extra is 1 or 2, and both buttons and leerXmlDom read it, so it must
     * be set before they run.
     */
    lateinit var urlAddon : String
    private var clipboard: ClipboardManager? = null
    /**
     * Built by the copy button just before copiar hands it to the clipboard.
     */
    private var copy: ClipData? = null

    private val idBanner = "ca-app-pub-0000000000000000/0000000000"

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mensaje_instalar)

        mensaje_fuente = findViewById(R.id.fuente_msj)
        bt_copiarFNT = findViewById(R.id.copiar_fnt)
        bt_agregarFNT = findViewById(R.id.agregar_fnt)

        // Gives -1 when the extra is absent, which matches neither branch, so no texts are filled
        // in and urlAddon stays unset.
        val tipoInstalacion = intent.getIntExtra("tipo", -1)

        if (tipoInstalacion == 1){
            findViewById<TextView>(R.id.seleccion_msj).text = intent.getStringExtra("seleccion")
            findViewById<TextView>(R.id.nombre_msj).text = intent.getStringExtra("nombre_addon")
            findViewById<TextView>(R.id.msj_variante).text = intent.getStringExtra("mensaje_variante")
            findViewById<TextView>(R.id.instalacion_msj).text = intent.getStringExtra("instalacion_addon")
            urlAddon = intent.getStringExtra("url_addon")

            mensaje_fuente.text = urlAddon

        } else if(tipoInstalacion == 2){
            findViewById<TextView>(R.id.seleccion_msj).text = intent.getStringExtra("seleccion")
            findViewById<TextView>(R.id.nombre_msj).text = intent.getStringExtra("nombre_addon")
            findViewById<TextView>(R.id.msj_variante).text = intent.getStringExtra("mensaje_variante")
            findViewById<TextView>(R.id.instalacion_msj).text = intent.getStringExtra("instalacion_addon")
            urlAddon = intent.getStringExtra("url_addon")
            mensaje_fuente.text = urlAddon
            // Type 2 fills the same texts as type 1 but then hides the variant and install lines.
            findViewById<TextView>(R.id.msj_variante).visibility = View.GONE
            findViewById<TextView>(R.id.instalacion_msj).visibility = View.GONE
        }

        // banner
        val adSize = AdSize(250, 200)
        // The ad view is built in code with a fixed 250 by 200 size and added to the layout's
        // container before the request is loaded.
        mAdView = AdView(this)
        mAdView.adSize = adSize
        mAdView.adUnitId = idBanner
        findViewById<RelativeLayout>(R.id.adview_banner_i).addView(mAdView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // copiar codigo portapapeles
        bt_copiarFNT.setOnClickListener {
            // copiar only passes on whatever copy holds, so the clip must be built first.
            copy = ClipData.newPlainText("text", urlAddon)
            Toast.makeText(applicationContext, R.string.copy_enlace, Toast.LENGTH_SHORT).show()
            copiar()
            // The screen closes right after copying.
            onBackPressed()
        }

        // agregar fuente
        bt_agregarFNT.setOnClickListener {
            // Starts the chain of permission, app and file checks, so the source may be written
            // now or only after a later callback.
            leerXmlDom()
        }

        findViewById<TextView>(R.id.cancelar_install).setOnClickListener {
            onBackPressed()
        }

    }

    /**
     * Puts the clip held in copy on the system clipboard, so callers must set copy first.
     */
    fun copiar() {
        clipboard = applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard!!.primaryClip = copy

    }



    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    fun fileCopy(){

        // The target is sources.xml in the userdata folder under the org.xbmc.kodi data path, the
        // same file leerXmlDom reads.
        val newFile = File("${Environment.getExternalStorageDirectory()}" + "/android/data/org.xbmc.kodi/files/.kodi/userdata/", "sources.xml")

        // The default content has an empty default entry for each media kind and one files source
        // named miservidor with an empty path; leerXmlDom later appends its own source beside it.
        val contenido =
                "<sources>\n" +
                "    <programs>\n" +
                "        <default pathversion=\"1\"></default>\n" +
                "    </programs>\n" +
                "    <video>\n" +
                "        <default pathversion=\"1\"></default>\n" +
                "    </video>\n" +
                "    <music>\n" +
                "        <default pathversion=\"1\"></default>\n" +
                "    </music>\n" +
                "    <pictures>\n" +
                "        <default pathversion=\"1\"></default>\n" +
                "    </pictures>\n" +
                "    <files>\n" +
                "        <default pathversion=\"1\"></default>\n" +
                "        <source>\n" +
                "            <name>miservidor</name>\n" +
                "            <path pathversion=\"1\"></path>\n" +
                "            <allowsharing>true</allowsharing>\n" +
                "        </source>\n" +
                "    </files>\n" +
                "</sources>"

        // Writing throws IOException while the folders do not exist yet, and the catch then builds
        // the chain of folders one level at a time.
        try {
            val outputStreamWriter = OutputStreamWriter(FileOutputStream(newFile))
            outputStreamWriter.write(contenido)
            outputStreamWriter.close()
        } catch (e: IOException) {
            e.printStackTrace()
            File(Environment.getExternalStorageDirectory().toString() + "/android/data/", "org.xbmc.kodi").mkdirs()
            File(Environment.getExternalStorageDirectory().toString() + "/android/data/org.xbmc.kodi/", "files").mkdirs()
            File(Environment.getExternalStorageDirectory().toString() + "/android/data/org.xbmc.kodi/files/", ".kodi").mkdirs()
            // reintentar solo si se pudo crear la carpeta
            if (File(Environment.getExternalStorageDirectory().toString() + "/android/data/org.xbmc.kodi/files/.kodi", "userdata").mkdirs()) {
                // The retry runs only when userdata was created in this call; if it already
                // existed or could not be made, mkdirs returns false and the recursion stops.
                fileCopy()
            }
        }

        // Once the file exists, control goes back to leerXmlDom to add the source.
        if (newFile.exists()){
            leerXmlDom()
        }

    }



    @RequiresApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    fun leerXmlDom() {
        // Without the permission it asks; the answer comes back to onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            solicitarnuevamentePermiso()
            return
        }
        // The folder is checked as well because kodiEstaInstalado returns false on API 23 and up.
        val carpetaKodi = File("${Environment.getExternalStorageDirectory()}" + "/android/data/org.xbmc.kodi")
        // The install dialog is offered only when both the package check and the folder check
        // fail.
        if (!kodiEstaInstalado("org.xbmc.kodi", this) && !carpetaKodi.exists()) {
            instalarKodi()
            return
        }
        val sources = File(carpetaKodi, "files/.kodi/userdata/sources.xml")
        // fileCopy writes the default sources.xml and calls back.
        if (!sources.exists()) {
            fileCopy()
            return
        }

        // Parses the whole file into a DOM, edits it in memory and writes it back over the same
        // file.
        val documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(sources)
        // Takes the first files element, so the file must contain one for the cast to succeed.
        val files = documento.getElementsByTagName("files").item(0) as Element
        val paths = files.getElementsByTagName("path")
        // The source is added once, shaped as in fileCopy's text.
        if ((0 until paths.length).none { paths.item(it).textContent == urlAddon }) {
            val source = documento.createElement("source")
            val name = documento.createElement("name")
            // The new source is named after the add-on name shown on screen.
            name.textContent = findViewById<TextView>(R.id.nombre_msj).text.toString()
            val path = documento.createElement("path")
            path.setAttribute("pathversion", "1")
            path.textContent = urlAddon
            val allowsharing = documento.createElement("allowsharing")
            allowsharing.textContent = "true"
            source.appendChild(name)
            source.appendChild(path)
            source.appendChild(allowsharing)
            files.appendChild(source)
            // Serializes the edited document back to sources.xml, and this happens only when a
            // source was appended.
            TransformerFactory.newInstance().newTransformer().transform(DOMSource(documento), StreamResult(sources))
        }
        // For example, if a files path already holds urlAddon, nothing is written, yet this
        // message still shows.
        Toast.makeText(applicationContext, getString(R.string.fuente_agregada), Toast.LENGTH_LONG).show()
    }

    /**
     * Shows an untitled dialog that cannot be cancelled. Install opens the store page for the
     * org.xbmc.kodi package and cancel shows a toast. Neither button calls leerXmlDom again.
     */
    fun instalarKodi(){
        val instalar = Dialog(this)
        instalar.requestWindowFeature(Window.FEATURE_NO_TITLE)
        instalar.setContentView(LayoutInflater.from(this).inflate(R.layout.alert_insta_kodi, null))
        instalar.setCancelable(false)
        instalar.show()

        instalar.findViewById<TextView>(R.id.bt_instal_instalar).setOnClickListener {
            instalar.dismiss()

            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=org.xbmc.kodi&hl=es")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        instalar.findViewById<TextView>(R.id.bt_instal_cancelar).setOnClickListener {
            instalar.dismiss()
            Toast.makeText(applicationContext, getString(R.string.debes_tener_kodi), Toast.LENGTH_LONG).show()
        }

    }


    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun solicitarnuevamentePermiso() {
        // The request code solicitarPermiso lets onRequestPermissionsResult recognize this answer.
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), solicitarPermiso)
    }

    @RequiresApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when {
            requestCode == solicitarPermiso -> {
                when{
                    // A grant reruns leerXmlDom from the start. A denial, or an empty result from
                    // a cancelled request, shows a message instead.
                    grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED -> leerXmlDom()
                    else -> mensajeSnackBar(getString(R.string.permisos_no_actualizados))
                }
            }
        }
    }

    /**
     * Shows the text as a long Toast.
     */
    private fun mensajeSnackBar(texto: String){
        Toast.makeText(applicationContext, texto, Toast.LENGTH_LONG).show()
    }

    /**
     * Request code for the storage permission, compared in onRequestPermissionsResult.
     */
    val solicitarPermiso = 1

    private fun kodiEstaInstalado(packageName: String, context: Context): Boolean {
        val pm = context.packageManager
        // From API 23 on this returns false without looking, so leerXmlDom then depends on the
        // folder check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            false

        } else {
            // Below API 23 it scans the installed applications for an exact package name match.
            val applications = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            for (packageInfo in applications) {
                if (packageInfo.packageName == packageName) return true
            }
            false
        }
    }

}
