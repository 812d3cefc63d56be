package com.gardetec.kodiaddons

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: Home under Robolectric against the server stand-in, as `mvn -B test -Dtest=Arranque`.
 * It waits for the update check, saves the screen as target/screens/home.png and prints the header.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test
    fun arrancar() {
        limpiarDatos()
        val servidor = servidor()
        val home = iniciarHome()
        // esperar gives up after ten seconds without failing, so a slow check still saves a
        // screenshot, just without the dialog.
        esperar { dialogo(R.id.bt_actualizar) != null }
        val pantalla = home.window.decorView
        val imagen = Bitmap.createBitmap(pantalla.width, pantalla.height, Bitmap.Config.ARGB_8888)
        val lienzo = Canvas(imagen)
        pantalla.draw(lienzo)
        // A dialog has its own window outside the activity's decor view, so it is drawn onto the
        // same canvas, centred on the screen.
        dialogo(R.id.bt_actualizar)?.window?.decorView?.let {
            lienzo.translate((pantalla.width - it.width) / 2f, (pantalla.height - it.height) / 2f)
            it.draw(lienzo)
        }
        File("target/screens").mkdirs()
        File("target/screens/home.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(home.findViewById<TextView>(R.id.navheader_texto).text)
        servidor.detener()
    }
}
