/*
 * Runs the driver's home screen, where an available driver watches for delivery orders in their
 * zone and claims one. On creation it reads the driver's identity, zone and server base address
 * from the "Preferencias" shared preferences. It leaves for Delivery_Activo at once if an
 * unfinished order is stored locally or reported by the server. It also loads the driver's
 * activation state and starts a 10-second poll that runs only while the driver is active, in the
 * "Activo" state and available. When an order appears, the poll plays a sound and reloads the
 * zone's order list. Tapping an order opens a dialog that asks the server to assign it. On success
 * the order id is persisted and the screen switches to Delivery_Activo. Every request goes through
 * httpGet, which returns either the body text or "Error"; each caller then parses the text as
 * JSON.
 */
package com.sytatec.delipeerco

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_panel_driver.*
import kotlinx.android.synthetic.main.card_aceptar_pedido.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class Panel_Driver : AppCompatActivity(), Deliverys_Activos_Custom_Adapter.OnDetalleItemClickListner {

    var zona = ""
    var id_driver = ""
    var nombre = ""
    /**
     * activo, disponible and estadoDriver together gate the periodic poll in chequeoPeriodico,
     * which runs only while they hold "Si", "Si" and "Activo". They start permissive here, but
     * datosDriver, estadoDeDriver and activarDesactivarDriver overwrite them.
     */
    var activo = "Si"
    var disponible = "Si"
    var latitud = ""
    var longitud = ""
    /**
     * Base address that every request is built on: script names are appended directly, as in
     * "${URL}activar_driver.php", so the stored value must already end where a file name can
     * follow.
     */
    var URL = ""
    var estadoDriver = "Activo"
    // The 10 s check, stopped when the screen is destroyed.
    val chequeo = Executors.newSingleThreadScheduledExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panel_driver)

        // datosDriver must come first, because it fills id_driver, zona and URL, which every later
        // request puts into its query string.
        datosDriver()
        chequearSiTienePedidoActivo()
        estadoDeDriver()
        chequeoPeriodico()

        _btnActivar.setOnClickListener(View.OnClickListener {
            Toast.makeText(applicationContext,"Conectando...",Toast.LENGTH_SHORT).show()
            activarDesactivarDriver()
        })

        _btnTiendas.setOnClickListener(View.OnClickListener {
            val preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString("id_cliente", id_driver)
            editor.putString("nombre_cliente", nombre)
            editor.putString("direccion_cliente", "")
            editor.putString("telefono_cliente", "")
            editor.commit()
            val siguient = Intent(this, Panel_Cliente::class.java)
            siguient.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(siguient)
        })

    }

    private fun chequeoPeriodico() {
        // Waits 1 second, then fires every 10 seconds at a fixed rate. The task runs on the
        // executor's own thread; it only reads the three flags and hands the network work to
        // chequeoDeliveryInmediato.
        chequeo.scheduleAtFixedRate({
            if(activo == "Si" && estadoDriver == "Activo" && disponible == "Si"){
                chequeoDeliveryInmediato()
            }
        }, 1, 10, TimeUnit.SECONDS)
    }

    override fun onDestroy() {
        // shutdownNow cancels the repeating task; without it the executor would keep firing
        // requests against a screen that no longer exists.
        chequeo.shutdownNow()
        super.onDestroy()
    }

    private fun datosDriver() {
        val preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        // Missing keys fall back to the given defaults, which are empty strings except for activo,
        // which defaults to "Si"; toString() turns the nullable result into a plain String.
        id_driver = preferences.getString("id_driver", "").toString()
        nombre = preferences.getString("nombre", "").toString()
        _Txt_Driver.text = nombre
        activo = preferences.getString("activo", "Si").toString()
        // With an empty default, a driver who has no stored disponible value is not polled until a
        // server reply sets disponible to "Si".
        disponible = preferences.getString("disponible", "").toString()
        latitud = preferences.getString("latitud", "").toString()
        longitud = preferences.getString("longitud", "").toString()
        zona = preferences.getString("zona", "").toString()
        URL = preferences.getString("url", "").toString()
        // The token upload sends both URL and id_driver, so it has to run after both have been
        // read above.
        guardaTokenDriver()

        val tiene_pedido_sin_entregar = preferences.getString("tiene_pedido_sin_entregar", "").toString()
        // The local flag written by aceptarPedido and chequearSiTienePedidoActivo sends the driver
        // straight back to the order in progress, and finish() drops this screen from the stack.
        if (tiene_pedido_sin_entregar == "Si"){
            val id = preferences.getString("id_pedido", "").toString()
            val siguient = Intent(this, Delivery_Activo::class.java)
            siguient.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            siguient.putExtra("id_pedido", id)
            startActivity(siguient)
            finish()
        }
    }

    private fun chequeoDeliveryInmediato() {
        // Without a connected network nothing is sent, and that poll round is silently skipped.
        if (checkNetworkConnection()){
            lifecycleScope.launch {
                val mensaje = httpGet("${URL}json_pedidos_disponible_driver.php?id_driver=${id_driver}&zona=$zona")
                try {
                    val jsonObject = JSONObject(mensaje)
                    // A failed request gives "Error", which JSONObject rejects with a
                    // JSONException, so a network failure ends in the catch below and shows the
                    // connection message.
                    val jsonArray = jsonObject.getJSONArray("response")
                    var i = 0
                    while (i < jsonArray.length()) {
                        val pedidos = jsonArray.getJSONObject(i)
                        val mensaje_servidor = pedidos.getString("respuesta_servidor")

                        // Each array element is judged on its own. "Pedido Disponible" alerts the
                        // driver and refreshes the list. "Delivery aceptado" only updates the
                        // text. Any other reply updates the text and also refreshes the list.
                        if( mensaje_servidor == "Pedido Disponible"){
                            _txtEstadoPedidos.text = "Hay un pedido"
                            sonido()
                            listaDelivery()
                        }else if (mensaje_servidor == "Delivery aceptado"){
                            _txtEstadoPedidos.text = "No hay pedidos"
                        }else{
                            _txtEstadoPedidos.text = "No hay pedidos"
                            listaDelivery()
                        }

                        i++
                    }
                }catch (e: JSONException){
                    e.printStackTrace()
                    _TxtEstadoConexion.text = "Problemas de conexion."
                }
            }
        }
    }

    //***************************** PETICIONES HTTP Y CONEXION ******************************************
    internal suspend fun httpGet(myURL: String?): String {
        // Runs the blocking request on the IO dispatcher and returns the response body joined into
        // one string. Spaces and newlines become %20, so "a b\nc" is sent as "a%20b%20c"; no other
        // character is escaped. A null myURL, a malformed address, or an HTTP error status
        // (getInputStream throws on 4xx/5xx) all end in a caught throwable and return "Error".
        try {
            return withContext(Dispatchers.IO) {
                var myURLActualizado = myURL!!.replace(" ", "%20")
                myURLActualizado = myURLActualizado.replace("\n", "%20")
                val url = URL(myURLActualizado)
                val conn = url.openConnection() as HttpURLConnection
                conn.connect()
                val inputStream = conn.getInputStream()

                if (inputStream != null) {
                    convertInputStreamToString(inputStream)
                } else {
                    "Did not work!"
                }
            }
        }catch (e: Error){
            return "Error"
        }catch (e: Exception){
            return "Error"
        }
    }

    private fun checkNetworkConnection(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reports false when there is no active network at all, as well as when one exists but is
        // not connected.
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    private fun convertInputStreamToString(inputStream: InputStream): String {
        // Uses the platform default charset. readLine strips line terminators and the pieces are
        // joined without separators, so a body of "a\nb" comes back as "ab".
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var line = bufferedReader.readLine()
        var result = ""
        while (line != null) {
            result += line
            line = bufferedReader.readLine()
        }
        inputStream.close()
        return result
    }
    //************************************************************************************************

    private fun sonido() {
        // Each call creates a new player for the ring sound, and the completion listener releases
        // it once playback ends, so repeated alerts don't hold on to players.
        val mp = MediaPlayer.create(this, R.raw.ring)
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    /**
     * The server decides the new state; the app only sends the driver id and then mirrors whatever
     * the reply says.
     */
    private fun activarDesactivarDriver() {
        if (checkNetworkConnection()) {
            lifecycleScope.launch {
                val mensaje = httpGet("${URL}activar_driver.php?id_driver=${id_driver}")

                try {
                    val jsonObject = JSONObject(mensaje)
                    val jsonArray = jsonObject.getJSONArray("response")
                    var i = 0
                    while (i < jsonArray.length()) {
                        val activar = jsonArray.getJSONObject(i)
                        val estado_activo = activar.getString("activo")

                        // The stored "activo" value is the one datosDriver reads on the next
                        // launch. The toggle therefore persists across restarts, while
                        // estadoDriver only lasts for this screen's lifetime.
                        if (estado_activo == "Si") {
                            val preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                            val editor = preferences.edit()
                            editor.putString("activo", "Si")
                            editor.commit()

                            _btnActivar.text = "Activo"
                            _txtEstadoPedidos.text = "Buscando..."
                            estadoDriver = "Activo"
                            disponible = activar.getString("disponible")
                        } else if (estado_activo == "No") {
                            val preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                            val editor = preferences.edit()
                            editor.putString("activo", "No")
                            editor.commit()

                            _btnActivar.text = "Inactivo"
                            estadoDriver = "Inactivo"
                            _txtEstadoPedidos.text = "Debes estar activo para ver los pedidos"
                            disponible = activar.getString("disponible")
                        } else {
                            _btnActivar.text = "Inactivo"
                            estadoDriver = "Inactivo"
                        }
                        i++
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    _TxtEstadoConexion.text = "Problemas de conexion."
                }
            }
        }
    }

    private fun estadoDeDriver() {
        if (checkNetworkConnection()) {
            lifecycleScope.launch {
                val mensaje = httpGet("${URL}json_estado_driver.php?id_driver=${id_driver}")

                try {
                    val jsonObject = JSONObject(mensaje)
                    // This reply is read from the "respuesta_servidor" array, unlike the other
                    // requests, which read "response".
                    val jsonArray = jsonObject.getJSONArray("respuesta_servidor")
                    var i = 0
                    while (i < jsonArray.length()) {
                        val respuesta = jsonArray.getJSONObject(i)
                        val estado_driver = respuesta.getString("activo")

                        // Only the "Si" branch refreshes disponible. The other two branches are
                        // identical and both block the poll through estadoDriver.
                        if (estado_driver == "Si") {
                            _btnActivar.text = "Activo"
                            estadoDriver = "Activo"
                            _txtEstadoPedidos.text = "Buscando..."
                            disponible = respuesta.getString("disponible")
                        } else if (estado_driver == "No") {
                            _btnActivar.text = "Inactivo"
                            estadoDriver = "Inactivo"
                            _txtEstadoPedidos.text = "Debes estar activo para ver los pedidos"
                        } else {
                            _btnActivar.text = "Inactivo"
                            estadoDriver = "Inactivo"
                            _txtEstadoPedidos.text = "Debes estar activo para ver los pedidos"
                        }
                        i++
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    _TxtEstadoConexion.text = "Problemas de conexion."
                }
            }
        }
    }

    private fun listaDelivery() {

        if (checkNetworkConnection()) {
            lifecycleScope.launch {
                val mensaje = httpGet("${URL}lista_pedidos_pendiente_programado.php?zona=${zona}")
                try {
                    val jsonObject = JSONObject(mensaje)
                    val jsonArray = jsonObject.getJSONArray("response")

                    // A new layout manager and adapter are created on every refresh, so the
                    // visible list is always replaced completely by the latest reply.
                    val linlayout = LinearLayoutManager(this@Panel_Driver, RecyclerView.VERTICAL, false)
                    lista_recicle.setLayoutManager(linlayout)
                    val deliverys_ArryList: ArrayList<Deliverys_Activos_Data> = ArrayList()
                    var i = 0
                    while (i < jsonArray.length()) {
                        val pedidos = jsonArray.getJSONObject(i)
                        val mensaje_server = pedidos.getString("respuesta_servidor")
                        // Only elements marked "Ok" become rows. With no orders, the reply has no
                        // "Ok" elements and the list is shown empty.
                        if (mensaje_server == "Ok") {
                            val id = pedidos.getString("id")
                            val hora = pedidos.getString("hora")
                            val estado_pedido = pedidos.getString("estado_pedido")
                            // The second constructor argument is always the empty string here;
                            // this screen shows only id, hour and order state.
                            deliverys_ArryList.add(Deliverys_Activos_Data(id, "", hora, estado_pedido))
                        }
                        i++
                    }

                    // Passing this activity as the listener routes row taps to onItemClick below.
                    val deliverysAdapter = Deliverys_Activos_Custom_Adapter(deliverys_ArryList, this@Panel_Driver)
                    lista_recicle.setAdapter(deliverysAdapter)
                    deliverysAdapter.notifyDataSetChanged()

                } catch (e: JSONException) {
                    // On a parse failure the previously shown list stays on screen unchanged.
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onItemClick(item: Deliverys_Activos_Data, position: Int) {
        // Inactivity is checked first, so an inactive driver gets that message even for a
        // scheduled order. Only active drivers tapping non-"Programado" orders reach the dialog.
        if(estadoDriver == "Inactivo"){
            Toast.makeText(
                applicationContext,
                "Debes estar activo para aceptar pedidos.",
                Toast.LENGTH_SHORT
            ).show()
        } else if(item.estado_pedido == "Programado"){
            Toast.makeText(
                applicationContext,
                "No puedes tomar pedidos programados.",
                Toast.LENGTH_SHORT
            ).show()
        }else{
            cuadro_dialogo(item.id)
        }
    }

    fun cuadro_dialogo(id: String){
        // The card layout is inflated without a parent because AlertDialog attaches it itself
        // through setView.
        val dialog = LayoutInflater.from(this).inflate(R.layout.card_aceptar_pedido, null)
        val alerta = AlertDialog.Builder(this)
            .setView(dialog)
            .setTitle("Asignar pedido")
            .show()

        // The dialog is dismissed before the request starts, so a second tap cannot fire a second
        // assignment from the same dialog.
        dialog._btnAceptarPedido.setOnClickListener {
            alerta.dismiss()
            aceptarPedido(id)
        }
    }

    private fun aceptarPedido(id_pedido : String) {

        if (checkNetworkConnection()) {
            lifecycleScope.launch {
                // Several drivers may try for the same order. The reply names the driver who
                // actually got it, and comparing that with our own id tells us whether we won.
                val mensaje = httpGet("${URL}asignar_pedido.php?id_driver=${id_driver}&id_pedido=${id_pedido}")
                try {
                    val jsonObject = JSONObject(mensaje)
                    val jsonArray = jsonObject.getJSONArray("response")
                    var i = 0

                    while (i < jsonArray.length()) {
                        val pedidos = jsonArray.getJSONObject(i)
                        val mensaje_server = pedidos.getString("respuesta_servidor")
                        if (mensaje_server == "Ok") {
                            val id_driver2 = pedidos.getString("id_driver_asignado")
                            if( id_driver2 == id_driver ) {
                                Toast.makeText(
                                        applicationContext,
                                        "El pedido le fue asignado.",
                                        Toast.LENGTH_SHORT
                                ).show()

                                val preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                                val editor = preferences.edit()
                                // Persisting the flag and order id makes datosDriver redirect to
                                // this order even if the app restarts before delivery.
                                editor.putString("tiene_pedido_sin_entregar", "Si")
                                editor.putString("id_pedido", id_pedido)
                                editor.commit()

                                val siguient = Intent(this@Panel_Driver, Delivery_Activo::class.java)
                                siguient.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                siguient.putExtra("id_pedido", id_pedido)
                                startActivity(siguient)
                                // finish() stops this screen, and onDestroy then shuts down the
                                // poll, so no more order checks run once an order is taken.
                                finish()
                            }else{
                                Toast.makeText(
                                        applicationContext,
                                        "Ya este pedido lo tomo otro driver.",
                                        Toast.LENGTH_SHORT
                                ).show()
                            }

                        }
                        i++
                    }
                }catch (e: JSONException){
                    e.printStackTrace()
                }
            }
        }
    }

    private fun guardaTokenDriver() {
        // The instance ID is fetched asynchronously, and the listener runs later on completion.
        // Because of that, the token upload can finish after the other requests started in
        // onCreate.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
                    if (!task.isSuccessful) {
                        Log.w("TAG", "getInstanceId failed", task.exception)
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    guardarTokenServidor(task.result?.token.toString())
                })
    }

    private fun guardarTokenServidor(token: String) {
        if (checkNetworkConnection()) {
            lifecycleScope.launch {
                // The server's reply is ignored, so a failed upload leaves no trace on screen.
                httpGet("${URL}guardar_token_driver.php?id_driver=${id_driver}&token=${token}")
            }
        }
    }

    /**
     * This is the server-side counterpart of the local tiene_pedido_sin_entregar flag. It recovers
     * an order in progress even when the preferences were cleared or written on another device.
     */
    private fun chequearSiTienePedidoActivo() {
        if (checkNetworkConnection()) {
            lifecycleScope.launch {
                val mensaje = httpGet("${URL}verificar_delivery.php?id_driver=${id_driver}")
                try {
                    val jsonObject = JSONObject(mensaje)
                    val jsonArray = jsonObject.getJSONArray("response")
                    var i = 0
                    while (i < jsonArray.length()) {
                        val pedido = jsonArray.getJSONObject(i)
                        val mensaje_servidor = pedido.getString("respuesta_servidor")

                        // The response is written to preferences before the screen switches, so
                        // datosDriver takes the same path on the next start.
                        if (mensaje_servidor == "Pedido Activo") {
                            val id = pedido.getString("id")
                            val preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                            val editor = preferences.edit()
                            editor.putString("tiene_pedido_sin_entregar", "Si")
                            editor.putString("id_pedido", id)
                            editor.commit()
                            val siguient = Intent(this@Panel_Driver, Delivery_Activo::class.java)
                            siguient.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            siguient.putExtra("id_pedido", id)
                            startActivity(siguient)
                            finish()
                        }
                        i++
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    _TxtEstadoConexion.text = "Problemas de conexion."
                }
            }
        }
    }

    //********************* MENU **************************************
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated menu, with its logout item, visible.
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the logout item is handled here; every other item goes to the superclass.
        if (item.itemId == R.id._cerrar) {

            //esto es para que cierre sesion y borre el contenido
            val preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString("id_aliado", "")
            editor.putString("nombre_local", "")
            editor.putString("direccion", "")
            editor.putString("telefono", "")
            editor.putString("latitud", "")
            editor.putString("longitud", "")
            editor.putString("logo", "")
            editor.putString("zona", "")
            editor.putString("logeado", "No")
            editor.putString("simbolo_moneda", "")
            editor.putString("tipoUsuario", "")

            editor.putString("id_driver", "")
            editor.putString("nombre", "")
            editor.putString("activo", "")
            editor.putString("disponible", "")
            editor.putString("habilitado", "")
            editor.putString("telefono", "")
            editor.putString("calificacion_promedio", "")
            editor.putString("zona", "")
            editor.putString("id_cliente", "")
            editor.putString("nombre_cliente", "")
            editor.putString("direccion_cliente", "")
            editor.putString("telefono_cliente", "")
            // With SharedPreferences.Editor, clear() is applied first on commit, regardless of
            // where it is called. The put calls above therefore survive: those keys are left as
            // empty strings, logeado as "No", and every other key is removed.
            editor.clear()
            editor.commit()
            // MainActivity is started as a normal new screen, and finish() removes the driver
            // panel so Back does not return to it.
            val siguiente = Intent(this, MainActivity::class.java)
            startActivity(siguiente)
            finish()

            return true
        }

        return super.onOptionsItemSelected(item)

    }
    //**********************************************************************************************

}
