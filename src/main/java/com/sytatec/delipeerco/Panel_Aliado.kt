/*
 * Shows a partner's dashboard. It reads the stored business profile and server base address from
 * the "Preferencias" shared preferences, lists the partner's orders fetched from that server, and
 * opens other screens from its buttons. onCreate must call datosEmpresa before listadoPedidos,
 * because the order request reads id_aliado and URL, which only datosEmpresa fills in.
 * datosEmpresa also starts a Firebase instance-ID lookup, and the resulting token is sent to the
 * server through guardarTokenServidor. All network reads go through httpGet, which runs on the IO
 * dispatcher and returns either the response text or a fixed error string, never an exception.
 */
package com.sytatec.delipeerco

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class Panel_Aliado : AppCompatActivity(), Pedidos_Aliado_Custom_Adapter.OnDetalleItemClickListner {

    /**
     * These lateinit fields are assigned only in datosEmpresa, so reading any of them before it
     * runs throws UninitializedPropertyAccessException. A missing preference key leaves the field
     * as "".
     */
    lateinit var id_aliado: String
    lateinit var nombre_local: String
    lateinit var direccion: String
    lateinit var telefono: String
    lateinit var latitud: String
    lateinit var longitud: String
    lateinit var logo: String
    lateinit var zona: String
    lateinit var simbolo_moneda: String
    /**
     * Requests are built by appending a script name directly to this value, so the stored address
     * must already include any trailing separator.
     */
    var URL = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panel_aliado)

        // This must run first: listadoPedidos and the token upload both build their URLs from
        // id_aliado and URL.
        datosEmpresa()
        // Solicitar_Delivery comes back with CLEAR_TOP, which recreates this screen, so a new
        // delivery is listed by this same call.
        listadoPedidos()

        val btnEditar = findViewById<Button>(R.id._Btn_Editar_Empresa)
        btnEditar.setOnClickListener {
            val i = Intent(this@Panel_Aliado, Ficha_Empresa::class.java)
            // With CLEAR_TOP, if Ficha_Empresa is already in the task, the activities above it are
            // finished and that instance is brought forward instead of a second one being stacked.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }

        val btnDifundir = findViewById<Button>(R.id._btnDifundir)
        btnDifundir.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Pide nuestros productos en mi tienda online DELIPEER https://play.google.com/store/apps/details?id=com.sytatec.delipeerco"
            )
            startActivity(Intent.createChooser(sendIntent, "Escoje una app para compartir"))
        }

        val btnListaProductos = findViewById<Button>(R.id._btnProductos)
        btnListaProductos.setOnClickListener {

            val i = Intent(this@Panel_Aliado, Listado_Productos::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)

        }

        val btnCrearProducto = findViewById<Button>(R.id._btnCrearProducto)
        btnCrearProducto.setOnClickListener {

            val i = Intent(this@Panel_Aliado, Crear_Productos::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Passes the literal "Nuevo" in place of a real product id.
            i.putExtra("id_producto", "Nuevo")
            startActivity(i)
        }

        val btnComprarenotros = findViewById<Button>(R.id._btnCompras)
        btnComprarenotros.setOnClickListener {
            // Writes the partner's id, name, address and phone under the client keys of the same
            // preferences file. commit() writes synchronously, so the values are stored before
            // Panel_Cliente starts.
            val prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("id_cliente", id_aliado)
            editor.putString("nombre_cliente", nombre_local)
            editor.putString("direccion_cliente", direccion)
            editor.putString("telefono_cliente", telefono)
            editor.commit()

            val i = Intent(this@Panel_Aliado, Panel_Cliente::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }

        val btnSolicitarDelivery = findViewById<Button>(R.id._btnSolicitarDelivery)
        btnSolicitarDelivery.setOnClickListener {
            val i = Intent(this@Panel_Aliado, Solicitar_Delivery::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }

    }

    private fun listadoPedidos() {
        lifecycleScope.launch {
            // The coroutine starts on the main thread and httpGet moves the request to IO. For
            // id_aliado "7" the request is URL + "pedidos_aliado.php?id_aliado=7". A failed
            // request returns "Did not work!" or "Error", which JSONObject cannot parse, so the
            // catch below handles it.
            val result = httpGet(URL + "pedidos_aliado.php?id_aliado=" + id_aliado)
            try {
                // A missing "resultado" array, or any element lacking one of the six string keys,
                // throws JSONException and discards the whole list, not just that row.
                val array = JSONObject(result).getJSONArray("resultado")
                val pedidos = ArrayList<Pedidos_Aliado_Data>()
                for (i in 0 until array.length()) {
                    val p = array.getJSONObject(i)
                    pedidos.add(Pedidos_Aliado_Data(p.getString("id"), p.getString("fecha"), p.getString("hora"),
                        p.getString("estado"), p.getString("costo"), p.getString("driver")))
                }
                // The RecyclerView is set up only after a full parse, so on failure it keeps no
                // adapter. An empty array gives an empty list.
                val lista = findViewById<RecyclerView>(R.id.lista_pedidos_aliado)
                lista.layoutManager = LinearLayoutManager(this@Panel_Aliado)
                lista.adapter = Pedidos_Aliado_Custom_Adapter(pedidos, this@Panel_Aliado)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun datosEmpresa() {
        val prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        // Because a default of "" is given, a missing key yields "" rather than null.
        id_aliado = prefs.getString("id_aliado", "").toString()
        nombre_local = prefs.getString("nombre_local", "").toString()
        val txtAliado = findViewById<TextView>(R.id._TxtAliado)
        txtAliado.text = nombre_local
        direccion = prefs.getString("direccion", "").toString()
        telefono = prefs.getString("telefono", "").toString()
        latitud = prefs.getString("latitud", "").toString()
        longitud = prefs.getString("longitud", "").toString()
        logo = prefs.getString("logo", "").toString()
        zona = prefs.getString("zona", "").toString()
        simbolo_moneda = prefs.getString("simbolo_moneda", "").toString()
        URL = prefs.getString("url", "").toString()
        // Called last so that id_aliado and URL are already set when the token upload builds its
        // request.
        guardaTokenAliado()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id._cerrar -> {
                val prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                val preferences = prefs.edit()
                // Clears every key in the file, including url and any client keys copied by the
                // purchases button. finish() then removes this screen from the back stack.
                preferences.clear()
                preferences.commit()
                val i = Intent(this@Panel_Aliado, MainActivity::class.java)
                startActivity(i)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * The response body comes back as one string. Every exception is caught, so callers must
     * detect failure by comparing against "Did not work!" or "Error".
     */
    suspend fun httpGet(myURL: String?): String {

        return try {
            withContext(Dispatchers.IO) {

                // spaces and line breaks are encoded so the URL stays valid
                val cadena = myURL?.replace(" ", "%20")?.replace("\n", "%20")

                //create the new connection
                val urlConnection = URL(cadena).openConnection() as HttpURLConnection

                //set up some things on the connection
                urlConnection.readTimeout = 10000 //milliseconds
                // A connect or read timeout raises SocketTimeoutException, which is not a
                // ConnectException, so it falls to the general catch and returns "Error". A
                // non-2xx status makes inputStream throw and likewise yields "Error".
                urlConnection.connectTimeout = 15000
                urlConnection.requestMethod = "GET"
                urlConnection.doInput = true

                //and connect!
                urlConnection.connect()

                //this will be used in reading the data from the internet
                val inputStream = urlConnection.inputStream

                if (inputStream != null) convertInputStreamToString(inputStream) else "Did not work!"
            }
        } catch (e: ConnectException) {
            "Did not work!"
        } catch (e: Exception) {
            "Error"
        }

    }

    private fun checkNetworkConnection(): Boolean {
        val connectivityManager =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Counts only a network that is fully connected. estaConectadoInternet below also accepts
        // one that is still connecting.
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo?.isConnected == true
    }

    @Throws(IOException::class)
    private fun convertInputStreamToString(inputStream: InputStream): String {
        var result: String
        // readLine strips line terminators and the lines are joined with no separator, so a body
        // of "a\nb" becomes "ab".
        val br = BufferedReader(InputStreamReader(inputStream))
        var line = br.readLine()
        result = ""
        while (line != null) {
            result += line
            line = br.readLine()
        }
        // Closing the raw stream also ends the reader built on it.
        inputStream.close()
        return result

    }

    private fun estaConectadoInternet(): Boolean {
        val connectivityManager =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo

        return networkInfo?.isConnectedOrConnecting == true
    }

    override fun onItemClick(item: Pedidos_Aliado_Data, position: Int) {
    }

    private fun guardaTokenAliado() {
        val instanceId = FirebaseInstanceId.getInstance()
        // The lookup is asynchronous. The listener is registered without an executor, so it runs
        // on the main thread when the task finishes.
        instanceId.instanceId
            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // On failure the warning is logged and no token is sent. Nothing in this class
                    // retries the lookup.
                    if (!task.isSuccessful) {
                        Log.w(
                            "TAG",
                            "getInstanceId failed",
                            task.exception
                        )
                        return
                    }
                    // If result is null, the safe call yields null and toString() turns it into
                    // the text "null", which is then sent as the token.
                    guardarTokenServidor(task.result?.token.toString())
                }
            })
    }

    private fun guardarTokenServidor(token: String) {
        // With no connected network the upload is skipped silently.
        if (checkNetworkConnection()) {
            lifecycleScope.launch {
                // The token and id are appended without URL encoding; httpGet only replaces spaces
                // and line breaks. The server's response is ignored.
                val url =
                    URL + "guardar_token_aliado.php?id_aliado=" + id_aliado + "&token=" + token
                httpGet(url)

            }
        }
    }

}
