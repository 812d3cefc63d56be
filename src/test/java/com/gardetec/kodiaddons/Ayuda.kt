package com.gardetec.kodiaddons

import android.app.Dialog
import android.graphics.Rect
import android.os.Looper
import android.support.design.widget.NavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import servidor.ServidorLocal
import java.io.File
import java.time.Duration

const val DATOS = "/data/data/com.gardetec.kodiaddons/files"

// Makes the app's data folder, as Android does, and empties it
fun limpiarDatos() {
    File(DATOS).mkdirs()
    // The !! fails if the folder can't be listed; only its top-level files go, and a subfolder
    // with content stays.
    File(DATOS).listFiles()!!.forEach { it.delete() }
    // This static state outlives a single test, so it is reset along with the files.
    Utils.reporteContentList.clear()
    Home.ultimaVersion = 0
}

// A server stand-in whose check.json gives this version, with the app pointed at it
fun servidor(version: Int = 33): ServidorLocal {
    // Only the exact text "version": "33" is replaced; if the data file spells it any other way,
    // the version stays 33.
    val servidor = ServidorLocal(File("stubs/servidor/datos.json").readText().replace("\"version\": \"33\"", "\"version\": \"$version\""))
    Utils.servidor = servidor.url
    return servidor
}

// Runs the main looper, its clock going on, until hecho() holds, for ten seconds at most
fun esperar(hecho: () -> Boolean): Boolean {
    repeat(200) {
        // Advancing the looper clock lets posted delays fire; the real sleep gives Volley's worker
        // threads time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (hecho()) return true
        Thread.sleep(50)
    }
    return false
}

// Tests against the server stand-in, the app's data folder emptied first
abstract class ConServidor {
    lateinit var servidor: ServidorLocal

    @Before
    fun preparar() {
        limpiarDatos()
        servidor = servidor(32)
    }

    @After
    fun detener() = servidor.detener()
}

fun iniciarHome(): Home = Robolectric.buildActivity(Home::class.java).setup().get()

fun abrir(home: Home, item: Int) {
    home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
    // The check always holds, so this only runs one 50 ms step for the menu action's work to land.
    esperar { true }
}

// The shown dialog that holds the view id
fun dialogo(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

// Taps the button of that id in the shown dialog that holds it
fun pulsar(id: Int) = dialogo(id)!!.findViewById<View>(id).performClick()

// Live threads of Volley's request queues
fun hilosDeVolley() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

// The view has a height and shows whole on the screen
fun seVe(vista: View) = Rect().let { vista.getGlobalVisibleRect(it) && it.height() == vista.height && it.height() > 0 }

fun textos(vista: View): List<String> = when (vista) {
    is TextView -> listOf(vista.text.toString())
    is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
    else -> emptyList()
}
