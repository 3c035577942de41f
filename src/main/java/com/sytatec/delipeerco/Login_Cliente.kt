/*
 * Signs a client in. On start it reads the shared "Preferencias" store and, if a user is already
 * signed in, jumps straight to that user's panel; otherwise it waits for the sign-in button.
 * logeoCliente checks connectivity, then in a lifecycle coroutine sends the encoded email and
 * clave through httpGet, which runs the request on the IO dispatcher and returns the body as one
 * string, or "Error". The reply is parsed as JSON. For a correct, active account the client's
 * details and the signed-in flags are written back to the same store, which MainActivity also
 * reads, and Panel_Cliente opens.
 */
package com.sytatec.delipeerco

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.textfield.TextInputEditText

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class Login_Cliente : AppCompatActivity() {

    /**
     * Base address read from the "url" preference that MainActivity writes; it is empty if that
     * key is absent, and logeoCliente appends the script name to it.
     */
    var URL = ""
    /**
     * Taken from the launching intent; string interpolation turns a missing extra into the text
     * "null".
     */
    var tipoUsuario = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_cliente)

        val sharePref = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        tipoUsuario = "${intent.getStringExtra("tipoUsuario")}"
        URL = "${sharePref.getString("url","")}"

        // Any stored value other than "Si", including the default "No", keeps the user on this
        // screen.
        val _logeado = "${sharePref.getString("logeado","No")}"
        if(_logeado == "Si"){
            // the panel of the kind of user that signed in
            val intent = Intent(this, when (sharePref.getString("tipoUsuario", "")) {
                "Cliente" -> Panel_Cliente::class.java
                "Driver" -> Panel_Driver::class.java
                else -> Panel_Aliado::class.java })
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            // finish removes this screen so Back does not return to the form; onCreate still runs
            // to its end, so the listeners below are set anyway.
            finish()
        }


        findViewById<Button>(R.id._btnIngresar).setOnClickListener{
            logeoCliente()
        }

        findViewById<Button>(R.id._btnRegistrar).setOnClickListener{
            val intent = Intent(this, Registro_Cliente::class.java)
            // Tells the register screen it is registering a client, with lower-case "cliente".
            intent.putExtra("tipoUsuario", "cliente")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

    }


    // With datos the request is a POST that carries them in its body, out of the URL and the logs.
    suspend fun httpGet(myURL: String?, datos: String? = null): String {

        // Any thrown Error or Exception, such as a malformed or null address or a failed
        // connection, yields the text "Error", which the caller's JSON parse then rejects.
        try {
            return withContext(Dispatchers.IO) {
                // Spaces and newlines in the address become %20 so URL can parse it.
                var url = myURL?.replace(" ", "%20")
                url = url?.replace("\n", "%20")
                val conn = URL(url).openConnection() as HttpURLConnection
                if (datos != null) {
                    // Writing the form body before connect turns the request into a POST.
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.use { it.write(datos.toByteArray()) }
                }
                conn.connect()
                // For an error status code, reading inputStream throws, which lands in the catch
                // below.
                val inputStream: InputStream = conn.inputStream
                if (inputStream != null) convertInputStreamToString(inputStream) else "Did not work!"
            }
        } catch (e: Error) {
            return "Error"
        } catch (e: Exception) {
            return "Error"
        }
    }

    /**
     * Reports whether the active network is connected; with no active network it returns false.
     */
    private fun checkNetworkConnection(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo?.isConnected ?: false
    }

    /**
     * Joins the lines with no separator, so lines "{"a":" and "1}" give "{"a":1}", which still
     * parses as JSON. The stream is closed when done.
     */
    @Throws(IOException::class)
    private fun convertInputStreamToString(inputStream: InputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var line: String?
        var result = ""

        line = bufferedReader.readLine()
        while (line != null) {
            result += line
            line = bufferedReader.readLine()
        }
        inputStream.close()
        return result
    }


    /**
     * Does nothing without a connection; otherwise the request runs in lifecycleScope, so it is
     * cancelled if the activity is destroyed.
     */
    private fun logeoCliente(){
        if(checkNetworkConnection() == true) {
            lifecycleScope.launch {
                // Both fields are URL-encoded as UTF-8 so an & or = typed in the password cannot
                // split the form body.
                var respuesta = httpGet(URL + "login_cliente.php", "email=" +
                        URLEncoder.encode(findViewById<TextInputEditText>(R.id._txtEmail).text.toString(), "UTF-8") +
                         "&clave=" + URLEncoder.encode(findViewById<TextInputEditText>(R.id._txtClave).text.toString(), "UTF-8"))


                try{
                    // Expects an object whose "resultado" array holds the entries; a non-JSON
                    // reply such as "Error" throws, and an empty array shows no message at all.
                    val obj = JSONObject(respuesta)
                    val select_response = obj.getJSONArray("resultado")
                    val size = select_response.length()
                    for (i in 0 until size) {
                        val cn = select_response.getJSONObject(i)

                        // Any value other than "Correcto" counts as a failed sign-in.
                        if (cn.getString("login") != "Correcto") {
                            Toast.makeText(this@Login_Cliente.applicationContext, "Email o Clave incorrecta", Toast.LENGTH_SHORT).show()
                        } else {
                            val id = cn.getString("id")
                            val nombre = cn.getString("nombre")
                            val activo = cn.getString("activo")
                            val direccion = cn.getString("direccion")
                            val telefono = cn.getString("telefono")
                            // Only an account marked "Si" is stored and let in; any other value
                            // gets the support message.
                            if(activo == "Si") {

                                val shareUser = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                                val editorUser = shareUser.edit()
                                editorUser.putString("id_cliente", id)
                                editorUser.putString("nombre_cliente", nombre)
                                editorUser.putString("direccion_cliente", direccion)
                                editorUser.putString("telefono_cliente", telefono)
                                editorUser.putString("logeado", "Si")
                                editorUser.putString("tipoUsuario", "Cliente")
                                // commit writes synchronously, so "logeado" and "tipoUsuario" are
                                // saved before Panel_Cliente starts, and the next launch skips
                                // sign-in.
                                editorUser.commit()


                                val intent = Intent(this@Login_Cliente, Panel_Cliente::class.java)
                                startActivity(intent)
                                finish()
                            }else{
                                Toast.makeText(this@Login_Cliente.applicationContext, "Su cuenta no se encuentra activa! llame a soporte", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }catch (e: JSONException){
                    e.printStackTrace()
                    // A reply without one of the keys read above also throws JSONException and
                    // ends here.
                    Toast.makeText(this@Login_Cliente.applicationContext, "Error: Verifique su conexion ", Toast.LENGTH_LONG).show()
                }

            }
            }

    }






}
