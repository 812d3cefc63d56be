/*
 * Exercises the four list sections (builds, music addons, English addons and M3U lists) against a
 * ServidorLocal that keeps the counts the app sends. Seccion bundles, for each section, the drawer
 * item, the RecyclerView, the server table and the like views, and mostrar opens a section and
 * returns its first card. Results are checked both on the card and through leer and fila, which
 * read the table straight from the same server over HTTP. Further tests cover reports, the update
 * dialog, sharing, card taps that start mensaje_instalar or copy a list's path, and the first-time
 * tutorials.
 */
package com.gardetec.kodiaddons

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import servidor.ServidorLocal
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SeccionesTest : ConServidor() {
    /**
     * megusta is the tappable like area, icono and cuenta show its state, and activo is the
     * drawable the icon must come from while liked. Music and English share every view id and
     * differ only in drawer item and table.
     */
    class Seccion(val item: Int, val lista: Int, val tabla: String, val megusta: Int, val icono: Int, val cuenta: Int, val activo: Int)

    private val builds = Seccion(R.id.builds_fr, R.id.recycler_view_builds, "lista_builds", R.id.layout_like_b, R.id.icon_like_b, R.id.count_like_b, R.drawable.like_on_build)
    private val ingles = Seccion(R.id.addons_english_fr, R.id.recycler_view_addons, "addon_english", R.id.layout_like, R.id.icon_like, R.id.count_like, R.drawable.like_active)
    private val listas = Seccion(R.id.listas_fr, R.id.recycler_view_listas, "listas_m3u", R.id.layout_like_1, R.id.icon_like_1, R.id.count_like_1, R.drawable.like_active)
    private val secciones = listOf(builds, Seccion(R.id.addons_musica_fr, R.id.recycler_view_addons, "addon_music", R.id.layout_like, R.id.icon_like, R.id.count_like, R.drawable.like_active), ingles, listas)
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Calls read.php directly. The default fun=r returns the whole table as a JSON array, while
     * fun=ur with reporte and id sets one row's report count.
     */
    private fun leer(tabla: String, consulta: String = "fun=r") = URL(servidor.url + "read.php?tb=$tabla&$consulta").readText()

    /**
     * The first row as the server holds it now, which the tests compare against the first card.
     */
    private fun fila(tabla: String): JSONObject = JSONArray(leer(tabla)).getJSONObject(0)

    // Opens the section from the drawer and waits for its two cards; gives the first
    private fun mostrar(home: Home, seccion: Seccion): View {
        abrir(home, seccion.item)
        esperar { home.findViewById<RecyclerView>(seccion.lista)?.childCount == 2 }
        return home.findViewById<RecyclerView>(seccion.lista).getChildAt(0)
    }

    /**
     * createdFromResId is the drawable resource the icon was loaded from, so it can be compared
     * with activo or R.drawable.like.
     */
    private fun icono(tarjeta: View, seccion: Seccion) = shadowOf(tarjeta.findViewById<ImageView>(seccion.icono).drawable).createdFromResId

    @Test
    fun cadaSeccionMuestraLasFilasDelServidor() {
        val home = iniciarHome()
        for (seccion in secciones) {
            // The parent of the first card is the RecyclerView, so textos gathers the text of
            // every shown card; each row's name and like count must appear among those texts.
            val tarjetas = textos(mostrar(home, seccion).parent as View)
            val filas = JSONArray(leer(seccion.tabla))
            for (i in 0 until filas.length()) {
                assertTrue(tarjetas.contains(filas.getJSONObject(i).getString("name")))
                assertTrue(tarjetas.contains(filas.getJSONObject(i).getString("likes")))
            }
        }
    }

    @Test
    fun meGustaSubeYBajaLaCuentaEnLaTarjetaYElServidor() {
        val home = iniciarHome()
        // Volley threads alive before any tap: the baseline that the last assertion must return
        // to.
        val hilos = hilosDeVolley()
        for (seccion in secciones) {
            val tarjeta = mostrar(home, seccion)
            val antes = fila(seccion.tabla).getInt("likes")
            // Two taps per section. With 5 likes on the server, the first tap must give 6 and the
            // activo icon, and the second must give 5 again and the plain like icon.
            for ((cuenta, icono) in listOf(antes + 1 to seccion.activo, antes to R.drawable.like)) {
                tarjeta.findViewById<View>(seccion.megusta).performClick()
                // Waits until the server row and the card both show the expected count, since the
                // server is updated by a request that runs off the main looper.
                esperar { fila(seccion.tabla).getInt("likes") == cuenta && tarjeta.findViewById<TextView>(seccion.cuenta).text == "$cuenta" }
                assertEquals(cuenta, fila(seccion.tabla).getInt("likes"))
                assertEquals("$cuenta", tarjeta.findViewById<TextView>(seccion.cuenta).text.toString())
                assertEquals(icono, icono(tarjeta, seccion))
            }
        }
        // Each request's queue stops once it is answered
        assertTrue(esperar { hilosDeVolley() <= hilos })
    }

    @Test
    fun laTablaEnEspanolSeLeeDelServidor() {
        // The default server is replaced by one that also has addon_spanish, filled with the
        // English rows. Reassigning servidor lets ConServidor stop this new server after the test.
        servidor.detener()
        val datos = JSONObject(File("stubs/servidor/datos.json").readText())
        servidor = ServidorLocal(datos.put("addon_spanish", datos.getJSONArray("addon_english")).toString())
        Utils.servidor = servidor.url
        val utils = Utils()
        // readData fetches the table by name and fills utils.items; the names must match the
        // server's rows in the same order.
        utils.readData(ProgressBar(app), app, "$DATOS/addons_spanish", "addon_spanish", RecyclerView(app))
        esperar { utils.items.isNotEmpty() }
        val filas = JSONArray(leer("addon_spanish"))
        assertEquals((0 until filas.length()).map { filas.getJSONObject(it).getString("name") }, utils.items.map { it.nombre })
    }

    @Test
    fun reportarEnviaLaCuentaMasUnoUnaSolaVez() {
        val hilos = hilosDeVolley()
        val tarjeta = mostrar(iniciarHome(), ingles)
        // antes is the server's report count before the tap; a confirmed report must raise it by
        // one.
        val antes = fila("addon_english").getInt("report")
        tarjeta.findViewById<View>(R.id.icon_report_a).performClick()
        pulsar(R.id.bt_reportar)
        esperar { fila("addon_english").getInt("report") == antes + 1 }
        assertEquals(antes + 1, fila("addon_english").getInt("report"))
        assertTrue(esperar { ShadowToast.getTextOfLatestToast() == app.getString(R.string.si_reporte) })
        assertTrue(esperar { hilosDeVolley() <= hilos })

        // The server's count is set to 9 directly. A second confirmed report must then show
        // no_reporte and leave the count at 9.
        leer("addon_english", "fun=ur&reporte=9&id=" + fila("addon_english").getString("id"))
        tarjeta.findViewById<View>(R.id.icon_report_a).performClick()
        pulsar(R.id.bt_reportar)
        // Nothing on the server changes to wait for, so a fixed pause lets the request answer
        // before one looper pass runs its callback.
        Thread.sleep(300)
        esperar { true }
        assertEquals(app.getString(R.string.no_reporte), ShadowToast.getTextOfLatestToast())
        assertEquals(9, fila("addon_english").getInt("report"))
    }

    @Test
    fun elDialogoDeActualizarSaleSoloConUnaVersionMayor() {
        servidor.detener()
        // check.json now gives 33, which makes Home show the update dialog; its button opens the
        // download link.
        servidor = servidor(33)
        iniciarHome()
        esperar { dialogo(R.id.bt_actualizar) != null }
        pulsar(R.id.bt_actualizar)
        assertEquals("https://descargas.example/addons.apk", shadowOf(app).nextStartedActivity.dataString)

        // dialogo() searches every dialog still showing, so the earlier one must be dismissed
        // before the final null check.
        dialogo(R.id.bt_actualizar)!!.dismiss()
        servidor.detener()
        servidor = servidor(32)
        // Deleting the check file first lets its reappearance mark that the new launch has done
        // its check against 32. The pause and the looper pass then give a dialog time to appear
        // before the test asserts none did.
        File("$DATOS/check").delete()
        iniciarHome()
        esperar { File("$DATOS/check").exists() }
        Thread.sleep(300)
        esperar { true }
        assertNull(dialogo(R.id.bt_actualizar))
    }

    @Test
    fun compartirAbreElSelectorConElEnlaceDeLaTienda() {
        val home = iniciarHome()
        // The share item opens a dialog whose share button starts a chooser; the wrapped intent's
        // text must end with the app's store link.
        abrir(home, R.id.compartir)
        pulsar(R.id.bt_compartir)
        val selector = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        val texto = selector.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(texto.endsWith("https://play.google.com/store/apps/details?id=com.gardetec.kodiaddons"))

        abrir(home, R.id.compartir)
        // Opening share again and cancelling must leave no dialog showing with that button.
        pulsar(R.id.bt_cancelar_compartir)
        assertNull(dialogo(R.id.bt_cancelar_compartir))
    }

    @Test
    fun tocarUnaTarjetaAbreSuInstalacionOSuLista() {
        val home = iniciarHome()
        // English cards must start mensaje_instalar with tipo 1 and the row's patch field as
        // url_addon; builds cards with tipo 2 and the row's path field.
        for ((seccion, tipo, campo) in listOf(Triple(ingles, 1, "patch"), Triple(builds, 2, "path"))) {
            val tarjeta = mostrar(home, seccion)
            // A build card's image counts as set if it has either a drawable or a background.
            if (tipo == 2) tarjeta.findViewById<ImageView>(R.id.l_imgb).let { assertNotNull(it.drawable ?: it.background) }
            tarjeta.performClick()
            val pantalla = shadowOf(app).nextStartedActivity
            assertEquals(mensaje_instalar::class.java.name, pantalla.component!!.className)
            assertEquals(tipo, pantalla.getIntExtra("tipo", 0))
            assertEquals(fila(seccion.tabla).getString(campo), pantalla.getStringExtra("url_addon"))
        }
        // An M3U card starts no screen but opens a dialog, whose copy button puts the row's path
        // on the clipboard.
        mostrar(home, listas).performClick()
        assertTrue(esperar { seVe(dialogo(R.id.copiar_fnt)!!.findViewById(R.id.copiar_fnt)) })
        pulsar(R.id.copiar_fnt)
        val portapapeles = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(fila("listas_m3u").getString("path"), portapapeles.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun losTutorialesSalenLaPrimeraVezYSeRecorren() {
        val home = iniciarHome()
        mostrar(home, ingles)
        val tutorial = home.findViewById<View>(R.id.l_tuto)
        // On a first visit the English tutorial shows step one. Each entendido tap moves on, and
        // after step two the whole l_tuto is hidden and stays hidden on the next visit.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.l_tuto1).visibility)
        home.findViewById<CardView>(R.id.l_bt_entendido).performClick()
        assertEquals(View.GONE, home.findViewById<View>(R.id.l_tuto1).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.l_tuto2).visibility)
        home.findViewById<CardView>(R.id.l_bt_entendido).performClick()
        assertEquals(View.GONE, tutorial.visibility)
        mostrar(home, ingles)
        assertEquals(View.GONE, home.findViewById<View>(R.id.l_tuto).visibility)

        // The M3U tutorial has a single step. The later check accepts GONE or INVISIBLE; only
        // VISIBLE fails.
        mostrar(home, listas)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.l_tuto_listas).visibility)
        home.findViewById<CardView>(R.id.l_bt_entendido_listas).performClick()
        assertEquals(View.GONE, home.findViewById<View>(R.id.l_tuto_listas).visibility)
        mostrar(home, listas)
        assertFalse(home.findViewById<View>(R.id.l_tuto_listas).visibility == View.VISIBLE)
    }
}
