/*
 * Shows the driver's current order and lets them mark it as delivered. On creation it reads driver
 * data and the server base address from the "Preferencias" shared preferences, fills the screen
 * with cached order details, then asks delivery_activo.php for fresh ones. Both server calls go
 * through httpGet on the IO dispatcher, and their JSON is parsed back in the activity's lifecycle
 * coroutine. When an order is confirmed as delivered, or the load reply is not "Ok", the order
 * keys in preferences are reset and the app returns to Panel_Driver.
 */
package com.sytatec.delipeerco

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class Delivery_Activo : AppCompatActivity() {
    /**
     * Base server address from the "url" preference. Endpoint names are appended directly, so the
     * stored value must already end with the path separator.
     */
    var URL = ""
    var zona = ""
    var id_driver = ""
    var nombre = ""
    var activo = ""
    var disponible = ""
    var latitud = ""
    var longitud = ""
    var id_pedido = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_activo)
        // Must run before cargarDatos, because it sets URL and id_driver, which the request needs.
        // It also fills the views with cached text so the screen is not blank while the request
        // runs.
        datosDriver()
        // If the extra is missing, toString() on null yields the literal text "null", and that
        // text is sent as the order id.
        id_pedido = intent.getStringExtra("id_pedido").toString()
        cargarDatos()

        findViewById<Button>(R.id._btnPedidoEntregado).setOnClickListener {
            marcarPedidoEntregado()
        }
    }

    /**
     * Loads the active order for this driver, shows it, and caches it. If the server reports
     * anything other than "Ok", it treats the driver as free and leaves the screen.
     */
    private fun cargarDatos() {
        // With no connection nothing is requested, and the cached or "Cargando..." texts stay on
        // screen.
        if (checkNetworkConnection()) {
            lifecycleScope.launch {
                // Values are concatenated without encoding. For example, id_driver "7" and
                // id_pedido "15" give the base address followed by
                // delivery_activo.php?id_driver=7&id_pedido=15.
                val url = URL + "delivery_activo.php?" +
                        "id_driver=" + id_driver + "&" +
                        "id_pedido=" + id_pedido

                // On failure this is "Error" or "Did not work!". Neither parses as JSON, so the
                // catch below handles them.
                val resultadoString = httpGet(url)

                try {
                    val jsonObject = JSONObject(resultadoString)

                    val jsonArray = jsonObject.getJSONArray("respuesta_servidor") // Devuelve un array

                    // Each element is applied in turn, so a later "Ok" row overwrites the views
                    // written by an earlier one. A non-"Ok" row starts navigation away
                    // immediately.
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val respuesta_servidor = jsonObject.getString("respuesta")

                        if (respuesta_servidor == "Ok") {
                            val nombre_local = jsonObject.getString("nombre_local")
                            val direccion = jsonObject.getString("direccion")
                            val telefono = jsonObject.getString("telefono")
                            val nombre_cliente = jsonObject.getString("nombre_cliente")
                            val direccion_entrega = jsonObject.getString("direccion_entrega")
                            val telefono_cliente = jsonObject.getString("telefono_cliente")
                            val zona_entrega = jsonObject.getString("zona_entrega")
                            val observacion = jsonObject.getString("observacion")

                            findViewById<TextView>(R.id._txtNombre).text = nombre_local
                            findViewById<TextView>(R.id._txtDireccion).text = direccion
                            findViewById<TextView>(R.id._txtTelefono).text = telefono

                            findViewById<TextView>(R.id._TxtNombreCliente).text = nombre_cliente
                            findViewById<TextView>(R.id._TxtDireccionCliente).text = direccion_entrega
                            findViewById<TextView>(R.id._TxtTelefonoCliente).text = telefono_cliente
                            findViewById<TextView>(R.id._TxtObservacion).text = observacion


                            // Caches the details so that datosDriver can show them at once the
                            // next time this screen opens.
                            val misPreferencias = getSharedPreferences(
                                "Preferencias",
                                Context.MODE_PRIVATE
                            )
                            val editor = misPreferencias.edit()

                            editor.putString("nombre_local_activo", nombre_local)
                            editor.putString("direccion_activo", direccion)
                            editor.putString("telefono_activo", telefono)
                            editor.putString("nombre_cliente", nombre_cliente)
                            editor.putString("direccion_entrega", direccion_entrega)
                            editor.putString("telefono_cliente", telefono_cliente)
                            editor.putString("observacion", observacion)

                            // commit writes synchronously, here on the main thread, before the
                            // loop moves on.
                            editor.commit()


                        } else {
                            //Si no tiene pedidos activos sin entregar
                            val misPreferencias = getSharedPreferences(
                                "Preferencias",
                                Context.MODE_PRIVATE
                            )
                            val editor = misPreferencias.edit()
                            // Same reset as a confirmed delivery, except that the cached
                            // restaurant fields are not cleared here.
                            editor.putString("tiene_pedido_sin_entregar", "No")
                            editor.putString("disponible", "Si")
                            editor.putString("id_pedido", "")
                            editor.commit()

                            val intent = Intent(
                                this@Delivery_Activo,
                                Panel_Driver::class.java
                            )
                            // If Panel_Driver is already in the task, the activities above it are
                            // removed instead of a second copy being stacked on top.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                            finish()
                        }
                    }
                } catch (e: JSONException) {
                    // Parse failures are only logged, and the screen keeps its cached values
                    // without telling the user.
                    e.printStackTrace()
                }


            }
        }
    }

    /**
     * Performs a blocking GET on the IO dispatcher and returns the whole body as one string.
     * Instead of throwing, it returns "Error" on any exception and "Did not work!" if there is no
     * stream.
     */
    suspend fun httpGet(myURL: String?): String {
        try {
            val result = withContext(Dispatchers.IO) {
                try {
                    // Only spaces and newlines are turned into %20. Other characters that need
                    // escaping pass through unchanged.
                    var eURL = myURL?.replace(" ", "%20")
                    eURL = eURL?.replace("\n", "%20")
                    val uri = URL(eURL)
                    val conn: HttpURLConnection = uri.openConnection() as HttpURLConnection
                    conn.connect()
                    // For an error HTTP status this throws, so the inner catch returns "Error"
                    // rather than an error body.
                    val inputStream = conn.getInputStream()
                    return@withContext inputStream?.let { convertInputStreamToString(it) }
                        ?: "Did not work!"
                } catch (e: Exception) {
                    "Error"
                }
            }
            return result
        } catch (e: Throwable) {
            return "Error"
        }
    }

    /**
     * Returns true only when there is an active network that reports itself connected. A null
     * network info gives false.
     */
    private fun checkNetworkConnection(): Boolean {
        val connMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo?.isConnected == true
    }

    /**
     * Lines are joined with no separator, because readLine drops line breaks. This does not affect
     * JSON parsing. Only the underlying stream is closed.
     */
    private fun convertInputStreamToString(inputStream: InputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var line: String? = bufferedReader.readLine()
        var result = ""
        while (line != null) {
            result += line
            line = bufferedReader.readLine()
        }
        inputStream.close()
        return result
    }

    /**
     * Loads driver fields and the base URL into the properties, then shows the cached order
     * details, using "Cargando..." for any key never saved.
     */
    private fun datosDriver() {
        val misPreferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        id_driver = misPreferencias.getString("id_driver", "").toString()
        nombre = misPreferencias.getString("nombre", "").toString()
        activo = misPreferencias.getString("activo", "").toString()
        disponible = misPreferencias.getString("disponible", "").toString()
        latitud = misPreferencias.getString("latitud", "").toString()
        longitud = misPreferencias.getString("longitud", "").toString()
        zona = misPreferencias.getString("zona", "").toString()
        URL = misPreferencias.getString("url", "").toString()

        findViewById<TextView>(R.id._txtNombre).text = misPreferencias.getString("nombre_local_activo", "Cargando...").toString()
        findViewById<TextView>(R.id._txtDireccion).text = misPreferencias.getString("direccion_activo", "Cargando...").toString()
        findViewById<TextView>(R.id._txtTelefono).text = misPreferencias.getString("telefono_activo", "Cargando...").toString()

        findViewById<TextView>(R.id._TxtNombreCliente).text = misPreferencias.getString("nombre_cliente", "Cargando...").toString()
        findViewById<TextView>(R.id._TxtDireccionCliente).text = misPreferencias.getString("direccion_entrega", "Cargando...").toString()
        findViewById<TextView>(R.id._TxtTelefonoCliente).text = misPreferencias.getString("telefono_cliente", "Cargando...").toString()
        findViewById<TextView>(R.id._TxtObservacion).text = misPreferencias.getString("observacion", "Cargando...").toString()
    }

    /**
     * Asks the server to mark this order as delivered. On "Ok" it frees the driver locally and
     * returns to Panel_Driver.
     */
    private fun marcarPedidoEntregado() {
        if (checkNetworkConnection()) {

            lifecycleScope.launch {
                val url = URL + "marcar_entrega.php?" +
                        "id_driver=" + id_driver + "&" +
                        "id_pedido=" + id_pedido

                val resultadoString = httpGet(url)
                try {
                    val jsonObjeto = JSONObject(resultadoString)
                    // This endpoint replies with a "response" array whose rows carry
                    // "respuesta_servidor". The load endpoint uses "respuesta_servidor" as the
                    // array and "respuesta" as the field instead.
                    val jsonArray = jsonObjeto.getJSONArray("response")

                    for (i in 0 until jsonArray.length()) {
                        val json_row = jsonArray.getJSONObject(i)
                        val respuesta_servidor = json_row.getString("respuesta_servidor")

                        if (respuesta_servidor == "Ok") {
                            // Pedido entregado: se limpia el pedido activo y el driver queda disponible
                            val misPreferencias =
                                getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                            val editor = misPreferencias.edit()

                            // Clears the order and restaurant keys. The cached client name,
                            // address, phone and observation are left as they are.
                            editor.putString("tiene_pedido_sin_entregar", "No")
                            editor.putString("disponible", "Si")
                            editor.putString("id_pedido", "")
                            editor.putString("nombre_local_activo", "")
                            editor.putString("direccion_activo", "")
                            editor.putString("telefono_activo", "")

                            editor.commit()

                            val intent = Intent(
                                this@Delivery_Activo,
                                Panel_Driver::class.java
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                            finish()

                        } else {
                            // One toast is shown for each non-"Ok" row, and the user stays on this
                            // screen.
                            Toast.makeText(
                                applicationContext,
                                "Se ha generado un error.",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A malformed or failed reply, including httpGet's "Error", ends up here.
                    Toast.makeText(applicationContext, "Se ha generado un error.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
