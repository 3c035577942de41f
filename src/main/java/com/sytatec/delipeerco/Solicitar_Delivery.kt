/*
 * Lets the aliado request an immediate delivery. onCreate puts the current time in the delivery
 * time field, loads the stored aliado data from shared preferences, and wires up the time picker,
 * cancel and accept buttons. Accept first checks that the name, address and phone fields are
 * filled. solicitarDeliveryInmediato then builds a GET query from those fields and the stored
 * data, fetches it through httpGet on the IO dispatcher, and reads the JSON reply. The lateinit
 * fields and the base URL are set only in datosEmpresa, so it must run before any request is
 * built.
 */
package com.sytatec.delipeerco

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class Solicitar_Delivery : AppCompatActivity() {
    private val CERO: String = "0"
    private val DOS_PUNTOS: String = ":"
    lateinit var id_aliado: String
    lateinit var nombre_local: String
    lateinit var direccion: String
    lateinit var telefono: String
    lateinit var latitud: String
    lateinit var longitud: String
    lateinit var logo: String
    lateinit var zona: String
    /**
     * Base address taken from the "url" preference. The script name is appended right after it
     * with nothing in between, so the stored value must already end where a path can follow.
     */
    var URL: String=""

    /**
     * Read once when the activity object is created, so hora and minuto are the time at creation,
     * not when the picker opens; they are only used as the picker's starting time.
     */
    val c: Calendar = Calendar.getInstance()
    val hora = c[Calendar.HOUR_OF_DAY]
    val minuto = c[Calendar.MINUTE]
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solicitar_delivery)

        // "HH" is the 24-hour form, as the picker below writes into the same field; this text is
        // sent as the hora parameter.
        val fechaActual: String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(System.currentTimeMillis())
        val hora_actual = findViewById<TextView>(R.id._TxtHoraEntrega)
        hora_actual.text=fechaActual

        //cargamos los datos del aliado
        datosEmpresa()

        findViewById<ImageView>(R.id.icono_hora).setOnClickListener(View.OnClickListener { obtenerHora() })

        findViewById<Button>(R.id._btnCancelar).setOnClickListener(View.OnClickListener {
            val intent= Intent(
                this@Solicitar_Delivery, Panel_Aliado::class.java)

            // CLEAR_TOP removes the activities above an existing Panel_Aliado instead of stacking
            // a new one, and finish() drops this screen as well.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        })

        findViewById<Button>(R.id._Btn_Aceptar_Delivery_aliado).setOnClickListener(View.OnClickListener {

            val nombre_cliente = findViewById<TextInputEditText>(R.id._TxtCliente)
            var nombre_cliente_T=false
            // Only emptiness is checked, so a field holding just spaces counts as filled.
            if (nombre_cliente.text.toString().isNotEmpty())
            {
                nombre_cliente_T=true
            }

            val direccion_entega = findViewById<TextInputEditText>(R.id._TxtDireccion)
            var direccion_entega_T=false
            if (direccion_entega.text.toString().isNotEmpty()){
                direccion_entega_T=true
            }

            val telefono_cliente = findViewById<TextInputEditText>(R.id._Txt_Telefono_Cliente)
            var telefono_cliente_T=false

            if (telefono_cliente.text.toString().isNotEmpty())
            {
                telefono_cliente_T=true
            }

            if (nombre_cliente_T && direccion_entega_T && telefono_cliente_T){

                // The fields are read again here, and the zona_entrega parameter always receives
                // the fixed text "zona_entrega".
                solicitarDeliveryInmediato(
                    findViewById<TextInputEditText>(R.id._TxtCliente).text.toString(),
                    findViewById<TextInputEditText>(R.id._TxtDireccion).text.toString(),
                    findViewById<TextInputEditText>(R.id._Txt_Telefono_Cliente).text.toString(),
                    "zona_entrega",
                    findViewById<TextInputEditText>(R.id._Txt_Observacion).text.toString()
                )
            }else{
                Toast.makeText(applicationContext, "Datos incompletos", Toast.LENGTH_SHORT).show()
            }
        })
    }


    private fun solicitarDeliveryInmediato(nombre_cliente: String, direccion_entrega: String,
                                           telefono_cliente: String, zona_entrega: String, observacion: String)
    {

        // Connectivity is checked once, before launching; a failure after this point comes back as
        // httpGet's fallback text instead.
        if (estaConectadoInternet()){

            // lifecycleScope cancels this coroutine when the activity is destroyed. The body runs
            // on the main thread, so the toasts and views are safe to touch, and only httpGet
            // moves to IO.
            lifecycleScope.launch {

                // Eight digits, year then month then day, with no separators.
                val fechaActual:String = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(System.currentTimeMillis())

                val hora_actual = findViewById<TextView>(R.id._TxtHoraEntrega)

                // los datos escritos por el usuario se codifican para que '&', '#' o '+' no rompan la consulta
                var url_pedido = URL + "pedir_delivery_inmediato.php?id_aliado=" + id_aliado+"&tipo_pedido=Inmediato"+ "&hora=${hora_actual.text}"+
                        "&fecha=$fechaActual&zona="+zona+"&nombre_cliente="+URLEncoder.encode(nombre_cliente, "UTF-8")+"&direccion_entrega="+URLEncoder.encode(direccion_entrega, "UTF-8")+"&telefono_cliente="+URLEncoder.encode(telefono_cliente, "UTF-8")+
                        "&zona_entrega=${zona_entrega}&observacion=${URLEncoder.encode(observacion, "UTF-8")}"
                // id_aliado, zona and hora are inserted without encoding. A time chosen in the
                // picker ends with a space, which httpGet turns into %20.
                var resp = httpGet(url_pedido)

                try {

                    // If httpGet returned "Did not work!" or "Error", this constructor throws
                    // JSONException. The catch below then turns the failure into a toast.
                    val jsonObject = JSONObject(resp)

                    val jsonArray = jsonObject.getJSONArray("response")

                    var i = 0
                    // Every entry in "response" is checked. Texts other than the two known replies
                    // are ignored silently, and the loop keeps running even after finish() has
                    // been called.
                    while (i < jsonArray.length()) {
                        val jo_inside = jsonArray.getJSONObject(i)

                        val respuesta_servidor = jo_inside.getString("respuesta_servidor")

                        if (respuesta_servidor.equals("Delivery solicitado"))
                        {
                            Toast.makeText(applicationContext, "Delivery solicitado, esperando confirmacion", Toast.LENGTH_SHORT).show()

                            val intent= Intent(
                                this@Solicitar_Delivery, Panel_Aliado::class.java)

                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                            finish()
                        }else if (respuesta_servidor.equals("Ya tiene un pedido solicitado")){
                            Toast.makeText(applicationContext, "Ya tiene un pedido solicitado, esperando confirmacion", Toast.LENGTH_SHORT).show()
                        }
                        i++
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(applicationContext, "No tiene conexion " + e.toString(), Toast.LENGTH_SHORT).show()
                }
            }

        }else{

            Toast.makeText(applicationContext, "No tiene conexion", Toast.LENGTH_SHORT).show()
        }
    }

    private fun estaConectadoInternet(): Boolean {
        val con_manager = this@Solicitar_Delivery.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network_info = con_manager.activeNetworkInfo
        // A network that is still connecting also counts as connected here.
        return network_info != null && network_info.isConnectedOrConnecting
    }


    /**
     * Network failures never escape as exceptions. The caller gets the body text, or "Did not
     * work!" on refused connections and "Error" on any other exception.
     */
    internal suspend fun httpGet(myURL: String?): String {
        try {
            return withContext(Dispatchers.IO) {

                // Only spaces and line breaks are escaped, and every other character is left as
                // is. That is why the caller encodes the user's text beforehand.
                val url = URL(myURL?.replace(" ", "%20")?.replace("\n", "%20"))

                val httpConn = url.openConnection() as HttpURLConnection

                // Values are milliseconds, so reads wait 10 s and connecting waits 15 s. A timeout
                // throws and ends in the generic catch as "Error".
                httpConn.setReadTimeout(10000)
                httpConn.setConnectTimeout(15000)
                httpConn.setRequestMethod("GET")
                httpConn.setDoInput(true)

                httpConn.connect()


                // For HTTP error status codes getInputStream throws instead of returning. Those
                // replies therefore come back as "Error", not as a body.
                val inputStream: InputStream? = httpConn.getInputStream()

                if (inputStream != null) {

                    convertInputStreamToString(inputStream)
                } else {
                    "Did not work!"
                }
            }
        } catch (e: ConnectException) {

            return "Did not work!"
        } catch (e: Exception) {
            return "Error"
        }
    }

    /**
     * Stricter than estaConectadoInternet: a network that is only connecting returns false, and so
     * does a null NetworkInfo.
     */
    private fun checkNetworkConnection(): Boolean {
        val connMgr = this@Solicitar_Delivery.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connMgr.activeNetworkInfo
        return networkInfo?.isConnected ?: false
    }

    @Throws(IOException::class)
    private fun convertInputStreamToString(inputStream: InputStream): String {
        // InputStreamReader uses the platform default charset here.
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var line: String? = bufferedReader.readLine()
        var result = ""
        while (line != null) {
            // Lines are joined with no separator, so the reply's line breaks are dropped.
            result += line
            line = bufferedReader.readLine()
        }
        inputStream.close()
        return result
    }

    private fun datosEmpresa() {

        val preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)

        id_aliado = preferences.getString("id_aliado", "").toString()
        nombre_local = preferences.getString("nombre_local", "").toString()
        direccion = preferences.getString("direccion", "").toString()
        telefono = preferences.getString("telefono", "").toString()
        latitud = preferences.getString("latitud", "").toString()
        longitud = preferences.getString("longitud", "").toString()
        logo = preferences.getString("logo", "").toString()
        zona = preferences.getString("zona", "").toString()
        URL = preferences.getString("url", "").toString()

    }

    private fun obtenerHora() {
        // The final false asks for a 12-hour dial. The callback still receives the hour as 0 to
        // 23, so the field keeps the 24-hour form used in onCreate.
        val timePickerDialog = TimePickerDialog(
            this,
            { timePicker, horaDelDia, minutos ->
                val horaFormateada =
                    if (horaDelDia < 10) CERO + horaDelDia else horaDelDia.toString()
                // Pads single digits: hour 9 and minute 5 become "09" and "05", shown as "09:05 "
                // with a trailing space.
                val minutosFormateados = if (minutos < 10) CERO + minutos else minutos.toString()

                //Muestro la hora con el formato deseado
                findViewById<TextView>(R.id._TxtHoraEntrega).text =
                    horaFormateada + DOS_PUNTOS + minutosFormateados + " "
            },
            hora,
            minuto,
            false
        )

        timePickerDialog.show()

    }
}
