/*
 * Stand-in for the app's PHP server (read.php and check.json), which can't be had here. It serves on
 * 127.0.0.1 at a free port the tables and the check document of a data file, by default
 * stubs/servidor/datos.json, and keeps the like and report counts that the app sends it.
 */
package servidor

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class ServidorLocal(datos: String = File("stubs/servidor/datos.json").readText()) {
    private val tablas = JSONObject(datos)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    // What Utils.servidor takes to point the app here
    val url get() = "http://127.0.0.1:${http.address.port}/addonskd/"

    init {
        http.createContext("/addonskd/") { intercambio ->
            val respuesta = responder(intercambio.requestURI.path.substringAfterLast('/'), intercambio.requestURI.rawQuery ?: "")
            val cuerpo = (respuesta ?: "").toByteArray()
            intercambio.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            intercambio.sendResponseHeaders(if (respuesta == null) 404 else 200, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
            intercambio.responseBody.use { it.write(cuerpo) }
        }
        http.start()
    }

    fun detener() = http.stop(0)

    private fun responder(archivo: String, consulta: String): String? {
        if (archivo == "check.json") return tablas.getJSONObject("check").toString()
        if (archivo != "read.php") return null
        val p = consulta.split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val tabla = tablas.optJSONArray(p["tb"] ?: "") ?: return null
        val (campo, valor) = when (p["fun"]) {
            "r" -> return tabla.toString()
            "ul" -> "likes" to p["likes"]
            "ur" -> "report" to p["reporte"]
            else -> return null
        }
        val fila = (0 until tabla.length()).map { tabla.getJSONObject(it) }.firstOrNull { it.getString("id") == p["id"] } ?: return null
        fila.put(campo, valor?.toIntOrNull() ?: return null)
        return fila.toString()
    }
}
