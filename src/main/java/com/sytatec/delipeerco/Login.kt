/*
 * Runs the sign-in screen for two kinds of account against a remote backend, keeping session data
 * in the private "Preferencias" store. If a saved "logeado" flag is set, onCreate sends the user
 * straight to the panel for the saved user type. Otherwise the button posts the typed user and
 * password to one of two endpoints, chosen by the tipoUsuario extra. Requests run in
 * lifecycleScope coroutines, with httpGet doing the network work on the IO dispatcher. An
 * accepted, enabled account is saved by Datos_Aliado or Datos_Driver, which also write the flag
 * and type read at startup, and then the matching panel opens.
 */
package com.sytatec.delipeerco

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class Login : AppCompatActivity() {
    /**
     * Comes from the launching intent and is compared with the lowercase "aliado"; any other value
     * goes to the driver login.
     */
    var tipoUsuario: String = ""
    /**
     * Base address for the backend, read from the "url" preference with "" as the default.
     * Endpoints are appended by plain concatenation, so the stored value must end with a slash for
     * URL + "login.php" to form a path.
     */
    var URL: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val settings: SharedPreferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        // If the extra is absent, toString() on the null result gives the text "null", which then
        // selects the driver login.
        tipoUsuario = intent.getStringExtra("tipoUsuario").toString()
        URL = settings.getString("url", "").toString()
        // "logeado" is set to "Si" only by Datos_Aliado and Datos_Driver, so a stored session
        // skips the form. A saved "Aliado" type falls into the else branch below.
        if (settings.getString("logeado", "No").equals("Si")) {
            // the panel of the kind of user that signed in
            val resultIntent = Intent(this, when (settings.getString("tipoUsuario", "")) {
                "Driver" -> Panel_Driver::class.java
                "Cliente" -> Panel_Cliente::class.java
                else -> Panel_Aliado::class.java })
            // finish() does not leave onCreate, so the click listener below is still attached to
            // this closing screen.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(resultIntent)
            finish()
        }
        // The toast appears on every tap, even when there is no network and no request is made.
        _btnIngresar.setOnClickListener(View.OnClickListener {
            Toast.makeText(applicationContext, "Conectando...", Toast.LENGTH_SHORT).show()
            if (tipoUsuario.equals("aliado")) {
                if (checkNetworkConnection()) {
                    // lifecycleScope runs this block on the main thread, so the text fields and
                    // toasts can be used here, and it is cancelled when the activity is destroyed.
                    lifecycleScope.launch {
                        // Each field is form-encoded, so spaces and separators cannot split the
                        // body. For example, a password "a b&c" is sent as "a+b%26c".
                        val datos = "usuario=" + URLEncoder.encode(_txtEmail.text.toString(), "UTF-8") + "&clave=" + URLEncoder.encode(_txtClave.text.toString(), "UTF-8")
                        val json = httpGet(URL + "login.php", datos)
                        try {
                            // httpGet returns "Error" when the request fails. Parsing that text
                            // throws JSONException, so a network failure ends in the catch block's
                            // toast.
                            val jsonObj = JSONObject(json)
                            val resultado = jsonObj.getJSONArray("resultado")
                            // Each element of "resultado" is handled in turn, so an empty array
                            // shows nothing. A missing key makes getString throw, which also
                            // reaches the catch block.
                            for (i in 0 until resultado.length()) {
                                val c: JSONObject = resultado.getJSONObject(i)
                                val estado: String = c.getString("login")
                                if (estado.equals("Correcto")) {
                                    val id: String = c.getString("id")
                                    val nombre_local: String = c.getString("nombre_local")
                                    val direccion: String = c.getString("direccion")
                                    val telefono: String = c.getString("telefono")
                                    val latitud: String = c.getString("latitud")
                                    val longitud: String = c.getString("longitud")
                                    val logo: String = c.getString("logo")
                                    val zona: String = c.getString("zona")
                                    val activo: String = c.getString("activo")
                                    val simbolo_moneda: String = c.getString("simbolo_moneda")
                                    // The account is let in only when the server's "activo" field
                                    // is exactly "Si"; any other value shows the support message.
                                    if (activo.equals("Si")) {
                                        Datos_Aliado(
                                            id,
                                            nombre_local,
                                            direccion,
                                            telefono,
                                            latitud,
                                            longitud,
                                            logo,
                                            zona,
                                            simbolo_moneda
                                        )
                                        val resultIntent = Intent(this@Login, Panel_Aliado::class.java)
                                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back
                                        // from the panel does not return to this screen.
                                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        startActivity(resultIntent)
                                        finish()
                                    } else {
                                        Toast.makeText(
                                            applicationContext,
                                            "Su cuenta no se encuentra activa! llame a soporte",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                } else {
                                    Toast.makeText(
                                        applicationContext,
                                        "Usuario o Clave incorrecta",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        } catch (e: JSONException) {
                            // Reached for malformed or incomplete replies as well as failed
                            // connections, because both arrive here as parse errors.
                            e.printStackTrace()
                            Toast.makeText(
                                applicationContext,
                                "Error: Verifique su conexion",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            } else {

                // Every tipoUsuario other than "aliado" is handled by this path.
                logeo_driver()
            }
        })
    }

    // With datos the request is a POST that carries them in its body, out of the URL and the logs.
    suspend fun httpGet(myURL: String?, datos: String? = null): String? {
        // Stays "Error" unless the IO block finishes, and that text is what the parsers above
        // treat as a failure.
        var result: String? = "Error"

        try {
            withContext(Dispatchers.IO) {
                // Only spaces and newlines are escaped. A null myURL makes the URL constructor
                // throw, and the catch below turns that into "Error".
                var url = URL(myURL?.replace(" ", "%20")?.replace("\n", "%20"))
                var urlConnection = (url.openConnection() as HttpURLConnection)
                if (datos != null) {
                    urlConnection.doOutput = true
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    urlConnection.outputStream.use { it.write(datos.toByteArray()) }
                }
                urlConnection.connect()
                // getInputStream throws an IOException for HTTP error statuses, so a 4xx or 5xx
                // reply also becomes "Error" rather than a body.
                val inputStream: InputStream? = urlConnection.getInputStream()

                // convert inputstream to string
                if (inputStream != null) result = convertInputStreamToString(inputStream)
                else result = "Did not work!"
            }
            return result
        } catch (ex: Throwable) {
            // Catches every Throwable from the block, so callers get a string in all cases and
            // never an exception.
            return "Error"
        }
    }

    fun checkNetworkConnection(): Boolean {
        val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active, and that case yields false.
        val networkInfo: NetworkInfo? = connManager.activeNetworkInfo
        return networkInfo?.isConnected ?: false
    }

    private fun convertInputStreamToString(inputStream: InputStream): String? {
        val bufferedReader =
            BufferedReader(InputStreamReader(inputStream))
        var line: String? = ""
        var result = ""
        // readLine drops line breaks, so a multi-line body is joined into one line. For example,
        // "{" followed by "}" becomes "{}", which leaves JSON parsing unaffected.
        while (bufferedReader.readLine().also { line = it } != null) result += line
        inputStream.close()
        return result
    }

    /**
     * Saves the business fields under fixed keys that other screens can read.
     */
    fun Datos_Aliado(
        id: String?,
        nombre_local: String?,
        direccion: String?,
        telefono: String?,
        latitud: String?,
        longitud: String?,
        logo: String?,
        zona: String?,
        simbolo_moneda: String?
    ) {
        val sharedPreferences =
            getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
        sharedPreferences.putString("id_aliado", id)
        sharedPreferences.putString("nombre_local", nombre_local)
        sharedPreferences.putString("direccion", direccion)
        sharedPreferences.putString("telefono", telefono)
        sharedPreferences.putString("latitud", latitud)
        sharedPreferences.putString("longitud", longitud)
        sharedPreferences.putString("logo", logo)
        sharedPreferences.putString("zona", zona)
        // This flag and the type written below are what onCreate checks on the next launch to skip
        // the login.
        sharedPreferences.putString("logeado", "Si")
        sharedPreferences.putString("simbolo_moneda", simbolo_moneda)
        sharedPreferences.putString("tipoUsuario", "Aliado")
        // commit() writes synchronously, so the values are already stored when the caller starts
        // the panel on its next lines.
        sharedPreferences.commit()
    }

    /**
     * Saves the driver session. Driver and Aliado share the "latitud", "longitud", "telefono" and
     * "zona" keys, so each login overwrites the other's values.
     */
    private fun Datos_Driver(
        id: String?,
        nombre: String?,
        activo: String?,
        disponible: String?,
        habilitado: String?,
        longitud: String?,
        latitud: String?,
        calificacion_promedio: String?,
        telefono: String?,
        zona: String?
    ) {
        val sharedPreferences =
            getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
        sharedPreferences.putString("id_driver", id)
        sharedPreferences.putString("nombre", nombre)
        sharedPreferences.putString("activo", activo)
        sharedPreferences.putString("disponible", disponible)
        sharedPreferences.putString("habilitado", habilitado)
        sharedPreferences.putString("longitud", longitud)
        sharedPreferences.putString("latitud", latitud)
        sharedPreferences.putString("telefono", telefono)
        sharedPreferences.putString("calificacion_promedio", calificacion_promedio)
        sharedPreferences.putString("zona", zona)
        sharedPreferences.putString("logeado", "Si")
        // "Driver" matches the first branch of the when in onCreate, which opens Panel_Driver.
        sharedPreferences.putString("tipoUsuario", "Driver")
        sharedPreferences.commit()
    }

    /**
     * Follows the same request and parse steps as the aliado handler, but calls a different
     * endpoint and reads the driver fields.
     */
    fun logeo_driver() {
        if (checkNetworkConnection()) {
            lifecycleScope.launch {
                val datos = "usuario=" + URLEncoder.encode(_txtEmail.text.toString(), "UTF-8") + "&clave=" + URLEncoder.encode(_txtClave.text.toString(), "UTF-8")
                val json = httpGet(URL + "login_driver.php", datos)
                try {
                    val jsonObj = JSONObject(json)
                    val resultado = jsonObj.getJSONArray("resultado")
                    for (i in 0 until resultado.length()) {
                        val c = resultado.getJSONObject(i)
                        val estado = c.getString("login")
                        if (estado.equals("Correcto")) {
                            val id = c.getString("id")
                            val nombre = c.getString("nombre")
                            val activo = c.getString("activo")
                            val disponible = c.getString("disponible")
                            val habilitado = c.getString("habilitado")
                            val longitud = c.getString("longitud")
                            val latitud = c.getString("latitud")
                            val zona = c.getString("zona")
                            val telefono = c.getString("telefono")
                            val calificacion_promedio = c.getString("calificacion_promedio")
                            // Drivers are let in based on "habilitado", not "activo"; the "activo"
                            // value is only stored.
                            if (habilitado.equals("Si")) {
                                Datos_Driver(
                                    id,
                                    nombre,
                                    activo,
                                    disponible,
                                    habilitado,
                                    longitud,
                                    latitud,
                                    calificacion_promedio,
                                    telefono,
                                    zona
                                )
                                // finish() removes this screen after the panel starts. No flags
                                // are set on this intent.
                                val resultIntent = Intent(this@Login, Panel_Driver::class.java)
                                startActivity(resultIntent)
                                finish()
                            } else {
                                Toast.makeText(
                                    applicationContext,
                                    "Su cuenta no se encuentra activa! llame a soporte",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            Toast.makeText(
                                applicationContext,
                                "Usuario o Clave incorrecta",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(
                        applicationContext,
                        "Error: Verifique su conexion ",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

}
