/*
 * Checks mensaje_instalar, the screen that lets a source be added to Kodi's sources.xml, copied,
 * or skipped. Every test starts it through instalar() with the extras an addon card passes. Kodi
 * counts as present only when its folder under external storage exists, and preparar deletes that
 * folder before each test. Adding a source depends on the READ_EXTERNAL_STORAGE grant and on that
 * folder: with both, sources.xml is written or extended; without the folder a dialog offers Kodi
 * from the store; without the grant the permission is requested. fuentes() reads the written file
 * back as name and path pairs.
 */
package com.gardetec.kodiaddons

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class InstalarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://repo-alpha.example/"
    private val kodi = File("${Environment.getExternalStorageDirectory()}/android/data/org.xbmc.kodi")
    /**
     * sources.xml sits under the Kodi folder, so deleting that folder in preparar also removes any
     * file an earlier test wrote.
     */
    private val sources = File(kodi, "files/.kodi/userdata/sources.xml")

    @Before
    fun preparar() {
        kodi.deleteRecursively()
    }

    // The install screen as an addon card's tap starts it
    private fun instalar(tipo: Int = 1) = Robolectric.buildActivity(mensaje_instalar::class.java, Intent(app, mensaje_instalar::class.java)
            .putExtra("tipo", tipo).putExtra("seleccion", app.getString(R.string.fuente_seleccion_msj_a)).putExtra("nombre_addon", "Alpha Movies")
            .putExtra("mensaje_variante", app.getString(R.string.mensaje_variante_addons)).putExtra("instalacion_addon", "zip").putExtra("url_addon", url))
            .setup().get()

    // The name and path of each source under <files>
    private fun fuentes(): List<Pair<String, String>> {
        // Only the first files element is read, and the cast throws if the file has none. Sections
        // such as video are ignored here.
        val files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(sources).getElementsByTagName("files").item(0) as Element
        val lista = files.getElementsByTagName("source")
        return (0 until lista.length).map { lista.item(it) as Element }
                .map { it.getElementsByTagName("name").item(0).textContent to it.getElementsByTagName("path").item(0).textContent }
    }

    @Test
    fun agregarFuenteLaSumaASourcesXml() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        kodi.mkdirs()
        // With no sources.xml yet, the app writes a new file whose source list starts with a
        // miservidor entry with an empty path, followed by the addon's name and url.
        instalar().findViewById<View>(R.id.agregar_fnt).performClick()
        assertEquals(listOf("miservidor" to "", "Alpha Movies" to url), fuentes())
        assertEquals(app.getString(R.string.fuente_agregada), ShadowToast.getTextOfLatestToast())

        // A file that already has its own source and a video section shows that adding appends
        // after existing sources and keeps the rest of the document.
        sources.writeText("<sources><video><default pathversion=\"1\"></default></video><files><source><name>Otra</name>" +
                "<path pathversion=\"1\">https://otra.example/</path><allowsharing>true</allowsharing></source></files></sources>")
        instalar().findViewById<View>(R.id.agregar_fnt).performClick()
        assertEquals(listOf("Otra" to "https://otra.example/", "Alpha Movies" to url), fuentes())
        assertTrue(sources.readText().contains("<video>"))
    }

    @Test
    fun sinKodiOfreceInstalarlo() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val pantalla = instalar()
        // With the permission granted but no Kodi folder, the tap opens a dialog whose install
        // button opens Kodi's store page.
        pantalla.findViewById<View>(R.id.agregar_fnt).performClick()
        pulsar(R.id.bt_instal_instalar)
        assertEquals("https://play.google.com/store/apps/details?id=org.xbmc.kodi&hl=es", shadowOf(app).nextStartedActivity.dataString)

        pantalla.findViewById<View>(R.id.agregar_fnt).performClick()
        // Cancelling instead shows debes_tener_kodi, and in neither branch is sources.xml created.
        pulsar(R.id.bt_instal_cancelar)
        assertEquals(app.getString(R.string.debes_tener_kodi), ShadowToast.getTextOfLatestToast())
        assertFalse(sources.exists())
    }

    @Test
    fun sinPermisoLoPideYSiSeNiegaAvisa() {
        kodi.mkdirs()
        val pantalla = instalar()
        pantalla.findViewById<View>(R.id.agregar_fnt).performClick()
        // Without the grant, the tap requests READ_EXTERNAL_STORAGE alone and writes nothing
        // before an answer comes.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), shadowOf(pantalla).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(sources.exists())
        // The denial is passed in with the activity's own solicitarPermiso code, so it reads as
        // the answer to that request, and it must end in the permisos_no_actualizados toast.
        pantalla.onRequestPermissionsResult(pantalla.solicitarPermiso, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.permisos_no_actualizados), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copiarPoneLaFuenteEnElPortapapelesYCierra() {
        val pantalla = instalar()
        // seVe needs each button to have a height and to lie fully inside the visible screen, so
        // none may be clipped or laid out empty.
        listOf(R.id.cancelar_install, R.id.copiar_fnt, R.id.agregar_fnt).forEach { assertTrue(seVe(pantalla.findViewById(it))) }
        pantalla.findViewById<View>(R.id.copiar_fnt).performClick()
        val portapapeles = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, portapapeles.primaryClip!!.getItemAt(0).text.toString())
        // Copying puts url_addon on the clipboard as the first clip item and finishes the screen.
        assertTrue(pantalla.isFinishing)

        // With tipo 2 the variant message and the install note are both GONE.
        val build = instalar(2)
        assertEquals(View.GONE, build.findViewById<View>(R.id.msj_variante).visibility)
        assertEquals(View.GONE, build.findViewById<View>(R.id.instalacion_msj).visibility)
    }
}
