/*
 * Shows the client sign-up form, checks it on the device and sends it as a multipart POST to the
 * server's crear_cliente.php script through UploadService. The server base URL is read from the
 * Preferencias store in onCreate. A click on the register button runs every check and then
 * disables the button and calls registrarCliente. Upload callbacks move the progress bar and set
 * the info text. A reply whose login is "Creado" saves the new client's session keys to the same
 * store and opens Panel_Cliente, while other login values, upload errors or a cancellation
 * re-enable the button.
 */
package com.sytatec.delipeerco

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID
import kotlinx.android.synthetic.main.activity_registro_cliente.*
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadStatusDelegate
import org.json.JSONException
import org.json.JSONObject

class Registro_Cliente : AppCompatActivity() {

    /**
     * Base server URL, filled from the stored "url" key in onCreate and read by registrarCliente.
     */
    var URL = ""
    var TAG = ""
    // UploadService keeps the delegate only by a weak reference: the screen holds it until the upload ends.
    var delegado: UploadStatusDelegate? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registro_cliente)


        // The same "Preferencias" store is written in onCompleted, so the sign-up and the session
        // data share one file.
        val ObjectoPreferencia =getSharedPreferences("Preferencias", Context.MODE_PRIVATE)

        URL = ObjectoPreferencia.getString("url","").toString()


        val btnRegistrar = findViewById<Button>(R.id._btnRegistrarme)
        btnRegistrar.setOnClickListener {


            // Starts true and is only ever cleared. No check returns early, so all checks run on
            // every click.
            var   _blnTodoOk = true

            // Validar campos
            if(_txtNombreCliente.text.isNullOrEmpty()){
                _blnTodoOk = false

            }
            if(_txtDireccion.text.isNullOrEmpty()) {
                _blnTodoOk = false

            }
            if(_txtTelefono.text.isNullOrEmpty()) {
                _blnTodoOk = false

            }
            if(_txtEmail.text.isNullOrEmpty()) {
                _blnTodoOk = false

            }
            if(_txtEmail2.text.isNullOrEmpty()) {
                _blnTodoOk = false

            }
            if(_txtClave.text.isNullOrEmpty()) {
                _blnTodoOk = false

            }
            if(_txtClave2.text.isNullOrEmpty()) {
                _blnTodoOk = false

            }

            //comprobar que esten bien escritos los email
            if(_txtEmail.text.toString() != _txtEmail2.text.toString()){
                // Two empty email fields compare equal, so this message is set only when the typed
                // addresses really differ.
                _blnTodoOk = false
                _txtInfo.text = "Email no coinciden"
            }
            //comprobar que esten bien escritos las contraseñas
            if(_txtClave.text.toString() != _txtClave2.text.toString()){
                // Written after the email message, so when both pairs differ the password message
                // is the one left showing.
                _blnTodoOk = false
                _txtInfo.text = "Claves no coinciden"
            }

            if (_blnTodoOk){
                // Blocks a second submission while the upload runs. The onError and onCancelled
                // callbacks, the not-created reply and the JSON failure path turn the button back
                // on.
                btnRegistrar.isEnabled = false
                _txtInfo.text = "Conectando..."

                // Registrar el cliente en el server
                registrarCliente()

            } else {
                Toast.makeText(this@Registro_Cliente, "Datos incompletos", Toast.LENGTH_SHORT).show()
                btnRegistrar.isEnabled = true
            }

        }

    }

    fun registrarCliente(){
        // The script name is appended directly, so the stored url must already end with a path
        // separator.
        val serverURL = URL + "crear_cliente.php"
        // A fresh random id is made on each call, so every attempt is a separate upload to the
        // service.
        val uploadId = UUID.randomUUID().toString()


        // Values are trimmed before sending. The library retries up to two more times before it
        // reports an error.
        MultipartUploadRequest(this, uploadId, serverURL)
            .addParameter("nombre", _txtNombreCliente.text.toString().trim())
            .addParameter("direccion", _txtDireccion.text.toString().trim())
            .addParameter("telefono", _txtTelefono.text.toString().trim())
            .addParameter("email", _txtEmail.text.toString().trim())
            .addParameter("clave", _txtClave.text.toString().trim())
            .setUtf8Charset()
            .setMaxRetries(2)
            .setDelegate(object : UploadStatusDelegate {
                override fun onProgress(context: Context?, uploadInfo: UploadInfo) {

                    Log.i(TAG, "onProgress eltstr=" + uploadInfo.elapsedTimeString
                            + " elt=" + uploadInfo.elapsedTime + " ratestr=" + uploadInfo.uploadRateString
                            + " prc=" + uploadInfo.progressPercent
                            + " tb=" + uploadInfo.totalBytes + " ub=" + uploadInfo.uploadedBytes
                    )
                    // progressPercent runs from 0 to 100 and drives the bar directly.
                    progressBar3.progress = uploadInfo.progressPercent
                    _txtInfo.text = "Subiendo por favor espere... " + uploadInfo.progressPercent + "%"

                }

                // Every failure the library reports shows the same text, whatever its cause, and
                // re-enables the form.
                override fun onError(
                    context: Context?,
                    uploadInfo: UploadInfo?,
                    serverResponse: ServerResponse?,
                    exception: Exception?
                ) {
                    Log.e(
                        TAG,
                        "onError " + exception?.message + exception?.stackTrace
                    )
                    progressBar3.progress = 0
                    _txtInfo.text = "Error Red lenta"
                    _btnRegistrarme.isEnabled = true

                }
                override fun onCompleted(
                    context: Context?,
                    uploadInfo: UploadInfo?,
                    serverResponse: ServerResponse?
                ) {

                    try {
                        // Expects a body such as {"resultado":[{"login":"Creado","id":"42"}]}. A
                        // body that is not JSON, or that lacks these keys, raises JSONException.
                        val resultadoJSON = JSONObject(serverResponse!!.bodyAsString)
                        val jsonArray = resultadoJSON.getJSONArray("resultado")
                        val size = jsonArray.length()


                        // Each element of the array is handled on its own. An empty array skips
                        // the loop, and only the log line below runs.
                        for (i in 0..size - 1) {
                            val respuesta = jsonArray.getJSONObject(i)

                            // Any login value other than exactly "Creado" is treated as an email
                            // that is already registered.
                            if (respuesta.getString("login") == "Creado") {



                                val id = respuesta.getString("id")

                                // The session keys that Panel_Cliente and later screens read are
                                // stored here, together with logeado "Si" and tipoUsuario
                                // "Cliente".
                                val editor = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
                                editor.putString("id_cliente", id)
                                editor.putString("nombre_cliente", _txtNombreCliente.text.toString())
                                editor.putString("direccion_cliente", _txtDireccion.text.toString())
                                editor.putString("telefono_cliente", _txtTelefono.text.toString())
                                editor.putString("email", _txtEmail.text.toString())
                                editor.putString("logeado", "Si")
                                editor.putString("tipoUsuario","Cliente")
                                // commit writes synchronously, so the values are saved before the
                                // next activity starts.
                                editor.commit()

                                val startMain = Intent(this@Registro_Cliente, Panel_Cliente::class.java)
                                // If Panel_Cliente is already in the task, the activities above it
                                // are cleared instead of a second copy being stacked.
                                startMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(startMain)

                            } else {
                                Toast.makeText(
                                    this@Registro_Cliente,
                                    "Error Ese email ya esta registrado",
                                    Toast.LENGTH_SHORT
                                ).show()

                                progressBar3.progress = 0
                                _txtInfo.text = "Error Ese email ya esta registrado"
                                _btnRegistrarme.isEnabled = true


                            }

                        }

                        Log.i(
                            TAG,
                            "onCompleted " + serverResponse.httpCode + " " + serverResponse.bodyAsString
                        )
                    } catch (e: JSONException) {
                        // The response was not in the expected JSON shape, so the button is
                        // re-enabled and a generic message is shown.
                        e.printStackTrace()
                        _btnRegistrarme.isEnabled = true
                        Toast.makeText(
                            this@Registro_Cliente.getApplicationContext(),
                            "Oops, Ha ocurrido un error.",
                            Toast.LENGTH_LONG
                        ).show()

                        progressBar3.progress = 0


                    } catch (e: Exception) {
                        // Any other exception, such as the one thrown when serverResponse is null,
                        // is only logged.
                        Log.e(TAG,"Error: parseJSON " + e.message)

                    }

                }

                // A cancelled upload leaves the form as it was, ready to send again.
                override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) {
                    Log.d(TAG, "onCancelled " + uploadInfo)
                    progressBar3.progress = 0
                    _txtInfo.text = ""
                    _btnRegistrarme.isEnabled = true
                }



            }.also { delegado = it })
            .startUpload()

    }
}
