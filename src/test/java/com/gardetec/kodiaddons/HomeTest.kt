/*
 * Drives Home under Robolectric through its drawer, its saved state across recreation, its rating
 * prompt, the add-content mail form, the disclaimer and the connection switch. Each test inherits
 * ConServidor, so the data folder is emptied and the app points at a ServidorLocal whose
 * check.json says 32 before Home starts. Taps go through views and dialogs found by id. Results
 * are read from fragments, toasts, shared preferences and the intents Robolectric records as
 * started. esperar runs the main looper in 50 ms steps, so a wait that never comes true ends after
 * ten seconds and leaves the next assertion to fail.
 */
package com.gardetec.kodiaddons

import android.content.Intent
import android.graphics.Canvas
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.gardetec.kodiaddons.Fragments.english_frag
import com.gardetec.kodiaddons.Fragments.frag_add_content
import com.gardetec.kodiaddons.Fragments.frag_builds
import com.gardetec.kodiaddons.Fragments.frag_disclaimer
import com.gardetec.kodiaddons.Fragments.frag_listasM3U
import com.gardetec.kodiaddons.Fragments.music_frag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest : ConServidor() {
    @Test
    fun iniciaConElCajonAbiertoYLaVersion() {
        val home = iniciarHome()
        // The drawer may open only after work queued on the main looper, so the test polls first;
        // if it never opens within ten seconds, the assertion below fails.
        esperar { home.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START) }
        assertTrue(home.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START))
        // The header must match exactly, including the spaces around 32.
        assertEquals("Addons v1.2 ( 32 )", home.findViewById<TextView>(R.id.navheader_texto).text.toString())
    }

    @Test
    fun cadaSeccionDelCajonAbreSuFragmentoYLoCierra() {
        val home = iniciarHome()
        val cajon = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Each drawer item id is paired with the fragment class it must place in R.id.contenedor.
        // The drawer is opened afresh for every item, since choosing an item is expected to close
        // it.
        for ((item, clase) in listOf(R.id.builds_fr to frag_builds::class.java, R.id.addons_musica_fr to music_frag::class.java,
                R.id.addons_english_fr to english_frag::class.java, R.id.listas_fr to frag_listasM3U::class.java,
                R.id.add_content to frag_add_content::class.java, R.id.disclaimer to frag_disclaimer::class.java)) {
            // The drawer slides as the screen draws it
            cajon.openDrawer(Gravity.START)
            // Waiting until the drawer is open before tapping gives the later wait for a closed
            // drawer its meaning; otherwise isDrawerOpen could already be false before the tap.
            esperar { cajon.rootView.draw(Canvas()); cajon.isDrawerOpen(Gravity.START) }
            abrir(home, item)
            esperar { cajon.rootView.draw(Canvas()); !cajon.isDrawerOpen(Gravity.START) }
            // findFragmentById gives the fragment now in the container, so the class matches only
            // if this tap replaced the previous section.
            assertEquals(clase, home.supportFragmentManager.findFragmentById(R.id.contenedor)!!.javaClass)
            assertFalse(cajon.isDrawerOpen(Gravity.START))
        }
    }

    @Test
    fun alRecrearseConservaLaSeccionAunSinNinguna() {
        val controlador = Robolectric.buildActivity(Home::class.java).setup()
        // This first recreate happens before any section is chosen, so the activity has no
        // fragment to restore.
        controlador.recreate()
        abrir(controlador.get(), R.id.builds_fr)
        // Once builds has been opened, recreating must bring frag_builds back into contenedor.
        controlador.recreate()
        assertEquals(frag_builds::class.java, controlador.get().supportFragmentManager.findFragmentById(R.id.contenedor)!!.javaClass)
    }

    @Test
    fun laCuartaEntradaPideCalificarLaApp() {
        val preferencias = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0)
        // Each of the first three launches raises COUNT_ENTRIES by one, so after launch n the
        // count is n and no rating dialog shows.
        for (entrada in 1..3) {
            iniciarHome()
            assertEquals(entrada, preferencias.getInt("COUNT_ENTRIES", 0))
            assertNull(dialogo(R.id.bt_calificar_stars))
        }
        // The fourth launch shows the dialog. Cancelling resets the count to 0, and the -1 default
        // makes the assertion fail if the key were missing instead.
        iniciarHome()
        pulsar(R.id.bt_cancelar_stars)
        assertEquals(0, preferencias.getInt("COUNT_ENTRIES", -1))
        assertNull(dialogo(R.id.bt_calificar_stars))

        // Setting the count back to 3 makes the next launch the fourth again, so the dialog
        // returns for the rating path.
        preferencias.edit().putInt("COUNT_ENTRIES", 3).apply()
        iniciarHome()
        pulsar(R.id.bt_calificar_stars)
        assertTrue(preferencias.getBoolean("CALIFICO", false))
        // Rating stores CALIFICO and starts an ACTION_VIEW intent for the app's store page, which
        // Robolectric records rather than opens.
        val tienda = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tienda.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.gardetec.kodiaddons", tienda.dataString)
    }

    @Test
    fun elFormularioPideTodoYEnviaElCorreo() {
        val home = iniciarHome()
        abrir(home, R.id.add_content)
        val app = RuntimeEnvironment.getApplication()
        val campos = listOf(R.id.user, R.id.content, R.id.content_path).map { home.findViewById<EditText>(it) }
        val categoria = home.findViewById<Spinner>(R.id.spinner)
        // With every field empty, sending only shows debes_completar.
        home.findViewById<View>(R.id.bt_enviar).performClick()
        assertEquals(app.getString(R.string.debes_completar), ShadowToast.getTextOfLatestToast())
        campos.zip(listOf("marta", "Radio Ritmo", "https://repo-ritmo.example/")).forEach { (campo, texto) -> campo.setText(texto) }
        home.findViewById<View>(R.id.bt_enviar).performClick()
        // Filled fields with the spinner still at position 0 give the deseas_agregar toast and no
        // mail.
        assertEquals(app.getString(R.string.deseas_agregar), ShadowToast.getTextOfLatestToast())

        // Choosing position 2 lets the send go through: a chooser wraps the mail intent, whose
        // subject is the addonIngles string and whose body holds all three typed values.
        categoria.setSelection(2)
        home.findViewById<View>(R.id.bt_enviar).performClick()
        val selector = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        val correo = selector.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.addonIngles), correo.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(listOf("marta", "Radio Ritmo", "https://repo-ritmo.example/").all { correo.getStringExtra(Intent.EXTRA_TEXT)!!.contains(it) })

        // img_clean empties all three fields and puts the spinner back at 0.
        home.findViewById<View>(R.id.img_clean).performClick()
        assertTrue(campos.all { it.text.isEmpty() })
        assertEquals(0, categoria.selectedItemPosition)
        home.findViewById<View>(R.id.terminos).performClick()
        assertEquals("https://legal.example/terms", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun elAvisoLegalMuestraSuTexto() {
        val home = iniciarHome()
        abrir(home, R.id.disclaimer)
        // single() throws unless the container holds exactly one TextView, and that text must
        // start with Aviso legal.
        assertTrue(textos(home.findViewById(R.id.contenedor)).single().startsWith("Aviso legal"))
    }

    @Test
    fun elInterruptorDeConexionPreguntaAlActivarse() {
        val home = iniciarHome()
        val interruptor = home.findViewById<Switch>(R.id.switch_conexion)
        // Turning the switch on opens a confirmation dialog. Cancelling leaves the switch off and
        // shows conection_desactivada.
        interruptor.performClick()
        pulsar(R.id.bt_cancelar_conection)
        assertFalse(interruptor.isChecked)
        assertEquals(home.getString(R.string.conection_desactivada), ShadowToast.getTextOfLatestToast())

        interruptor.performClick()
        // Confirming keeps the switch on and closes the dialog, so no dialog still showing holds
        // bt_activar_conection.
        pulsar(R.id.bt_activar_conection)
        assertTrue(interruptor.isChecked)
        assertNull(dialogo(R.id.bt_activar_conection))
    }
}
