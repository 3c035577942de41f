/*
 * Shows and edits a business's address and phone number. On creation it fills the fields from the
 * "Preferencias" SharedPreferences. If a network is connected, it then fetches the current values
 * from the server in a coroutine and writes them into both the preferences and the fields. The
 * edit button sends a multipart request with id_aliado, address and phone. The stored copy changes
 * only when that request completes. The base URL and id_aliado come from the preferences, so
 * datosEmpresa must run before either request.
 */
package com.sytatec.delipeerco

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.android.synthetic.main.activity_ficha_empresa.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadStatusDelegate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class Ficha_Empresa : AppCompatActivity() {

    /**
     * Each lateinit field is set in datosEmpresa, with "" when its key is missing, so reading one
     * before that call throws UninitializedPropertyAccessException.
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
     * Script names are appended directly to this base, so it needs its own trailing separator:
     * "base/" gives "base/editar_aliado.php".
     */
    var URL: String = ""
    // UploadService keeps the delegate only by a weak reference: the screen holds it until the upload ends.
    var delegado: UploadStatusDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ficha_empresa)
        //Recuperamos los datos de la empresa guardados
        datosEmpresa()
        // This call runs second because it builds its request from URL and id_aliado, which
        // datosEmpresa has just loaded.
        cargarDatosServidor()

        _Editar.setOnClickListener {
            // Solo se guarda si ambos campos tienen contenido
            if (!_txt_Telefono.text.isNullOrEmpty() && !_txt_Direccion.text.isNullOrEmpty()) {
                editarAliado()
            }
        }
    }

    private fun datosEmpresa() {
        val settings = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        id_aliado = settings.getString("id_aliado", "").toString()
        nombre_local = settings.getString("nombre_local", "").toString()
        _txt_nombre_empresa.text = nombre_local
        direccion = settings.getString("direccion", "").toString()
        telefono = settings.getString("telefono", "").toString()
        latitud = settings.getString("latitud", "").toString()
        longitud = settings.getString("longitud", "").toString()
        logo = settings.getString("logo", "").toString()
        zona = settings.getString("zona", "").toString()
        simbolo_moneda = settings.getString("simbolo_moneda", "").toString()
        URL = settings.getString("url", "").toString()

        _txt_Direccion.setText(direccion)
        _txt_Telefono.setText(telefono)
    }

    fun editarAliado() {
        Toast.makeText(applicationContext, "Guardando...", Toast.LENGTH_SHORT).show()
        // A random id identifies this upload to the upload service, so every save counts as a
        // separate request.
        val uploadId = UUID.randomUUID().toString()

        val URLEdicion = URL + "editar_aliado.php"
        //Creating a multi part request
        MultipartUploadRequest(this, uploadId, URLEdicion)
                .addParameter("id_aliado", id_aliado)
                .addParameter("direccion", _txt_Direccion.text.toString())
                .addParameter("telefono", _txt_Telefono.text.toString())
                .setUtf8Charset()
                .setMaxRetries(2)
                .setDelegate(object : UploadStatusDelegate {
                    // Progress is ignored, so the only feedback before the result is the
                    // "Guardando..." toast.
                    override fun onProgress(context: Context?, uploadInfo: UploadInfo) {

                    }

                    // Every failure shows the same connection message, whatever the exception or
                    // server response.
                    override fun onError(context: Context?, uploadInfo: UploadInfo?, serverResponseEditar: ServerResponse?, exception: java.lang.Exception?) {
                        Toast.makeText(applicationContext, "Error: Verifique su conexion ", Toast.LENGTH_LONG).show()
                    }

                    // The preferences get the field text as it is when this callback runs, which
                    // can differ from what was sent if the user kept typing.
                    override fun onCompleted(context: Context?, uploadInfo: UploadInfo?, serverResponseEditar: ServerResponse?) {
                        val settings = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                        val editor = settings.edit()
                        editor.putString("direccion", _txt_Direccion.text.toString())
                        editor.putString("telefono", _txt_Telefono.text.toString())
                        // commit writes to disk synchronously before the confirmation toast
                        // appears.
                        editor.commit()
                        Toast.makeText(
                            applicationContext,
                            "Edicion completa",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // A cancelled upload leaves the fields and the preferences as they were.
                    override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) {

                    }

                }.also { delegado = it })
                .startUpload()


    }

    private fun cargarDatosServidor() {
        // Without a connection nothing is requested, and the fields keep the values loaded from
        // the preferences.
        if (checkNetworkConnection())
        {
            // lifecycleScope cancels this coroutine when the activity is destroyed. The coroutine
            // runs on the main thread, so the field updates below are allowed.
            lifecycleScope.launch {
                val URLFichaCargarDatos: String = URL+"ficha_empresa_editar.php?id_aliado=$id_aliado"
                // httpGet never throws. On failure it returns "Error", which makes the JSONObject
                // constructor throw JSONException, and that lands in the catch below.
                val jsonStr: String = httpGet(URLFichaCargarDatos)
                try {
                    val dataJsonObj: JSONObject = JSONObject(jsonStr)
                    // The expected shape is {"resultado":[{"telefono":..,"direccion":..}]}. An
                    // empty array changes nothing. With several entries, each overwrites the last,
                    // so the final entry wins. A missing key also throws JSONException.
                    val ficha_empresa_array: JSONArray = dataJsonObj.getJSONArray("resultado")
                    for (i in 0 until ficha_empresa_array.length()) {
                        val resultado = ficha_empresa_array.getJSONObject(i)
                        val telefono: String = resultado.getString("telefono")
                        val direccion: String = resultado.getString("direccion")

                        // Actualizar SharedPreferences
                        val settings = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                        val editor = settings.edit()
                        editor.putString("direccion", direccion)
                        editor.putString("telefono", telefono)
                        editor.commit()
                        //Actualizar txts
                        _txt_Direccion.setText(direccion)
                        _txt_Telefono.setText(telefono)
                    }
                }catch(jsonException: JSONException) {
                    jsonException.printStackTrace()
                    Toast.makeText(applicationContext,
                        "Error: Verifique su conexion ",
                        Toast.LENGTH_LONG).show()
                }//endTry
            }//endLaunch
        }
    }

    suspend fun httpGet(myURL: String?): String {
        // Any Throwable becomes "Error". This includes the IOException that HttpURLConnection
        // throws when reading the body of a 4xx or 5xx response.
        return try {
            withContext(Dispatchers.IO) {
                // Only spaces and newlines are encoded, so "a b" becomes "a%20b". A null URL
                // reaches URL(null) and ends as "Error".
                var URLnuevo = myURL?.replace(" ", "%20")
                URLnuevo = URLnuevo?.replace("\n", "%20")
                val mURL = URL(URLnuevo)
                val connection = mURL.openConnection() as HttpURLConnection
                connection.connect()
                val inputStream = connection.inputStream
                if (inputStream != null) convertInputStreamToString(inputStream) else "Did not work!"
            }
        } catch (e: Throwable) {
            "Error"
        }
    }

    // Verifica la conexión a Internet
    private fun checkNetworkConnection(): Boolean {
        val connMgr =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // activeNetworkInfo is null when no network is active, and that case counts as
        // disconnected.
        return networkInfo?.isConnected ?: false
    }//fun checkNetworkConnection

    @Throws(IOException::class)
    private fun convertInputStreamToString(inputStream: InputStream): String {
        val reader = BufferedReader(InputStreamReader(inputStream))
        var line: String? = ""
        var result: String = ""
        // readLine drops line terminators, so a body of "{" then "}" on two lines comes back as
        // "{}".
        while (reader.readLine().also { line = it } != null) {
            result += line
        }
        inputStream.close()
        return result
    }
}
