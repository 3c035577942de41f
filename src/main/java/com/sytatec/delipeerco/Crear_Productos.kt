/*
 * Creates, edits and deletes one product of a store by sending the form to server scripts whose
 * base address is read from shared preferences. onCreate loads the store data first. It then
 * either leaves a blank form, when id_producto is "Nuevo", or fetches the product record and fills
 * the form. The save button picks one of three multipart uploads: a new product with its photo, an
 * edit with a newly picked photo, or an edit without a photo. A photo is sent by inserting the
 * bitmap shown in _imagenProducto into the media store and resolving a file path for it. Each
 * upload's delegate reports progress and opens the product list when the upload completes; loading
 * and deleting use plain GET requests in lifecycleScope coroutines.
 */
package com.sytatec.delipeerco

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.squareup.picasso.Picasso

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Objects
import java.util.UUID

import kotlinx.android.synthetic.main.activity_crear_productos.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadStatusDelegate

import org.json.JSONException
import org.json.JSONObject

/**
 * Fields are filled in this order: datosEmpresa sets URL and the store fields in onCreate, the
 * launching Intent sets id_producto, and onActivityResult sets ruta_foto and edicion_confoto after
 * a gallery pick.
 */
class Crear_Productos : AppCompatActivity() {

    /**
     * This request code only has to match the check in onRequestPermissionsResult.
     */
    val REQUEST_PERMISSION: Int = 1
    /**
     * Picasso.get() returns the shared Picasso instance.
     */
    val picasso: Picasso = Picasso.get()
    /**
     * Script names are appended straight to this value, so it must end with a separator: a base of
     * "host/api/" gives "host/api/guardar_productos.php". It stays empty until datosEmpresa runs.
     */
    var URL = ""
    /**
     * Becomes true after a gallery pick and is not reset anywhere here; it decides between
     * editarProductoConFoto and edicionSinFoto when an existing product is saved.
     */
    var edicion_confoto = false
    /**
     * Holds the picked content Uri as text; the uploads read the photo from the ImageView instead.
     */
    var ruta_foto = ""
    /**
     * "Nuevo" means a product not yet created; any other value is sent as the product id.
     */
    var id_producto = ""
    var TAG : String = "Delipeer"
    // UploadService keeps the delegate only by a weak reference: the screen holds it until the upload ends.
    var delegado: UploadStatusDelegate? = null

    //datos tiendas preferencias
    lateinit var id_aliado: String
    /**
     * Each of these is assigned in datosEmpresa, which runs first in onCreate; a missing
     * preference leaves the empty string.
     */
    lateinit var nombre_local: String
    lateinit var direccion: String
    lateinit var telefono: String
    lateinit var latitud: String
    lateinit var longitud: String
    lateinit var logo: String
    lateinit var zona: String
    lateinit var simbolo_moneda: String

    /**
     * datosEmpresa must run before cargarFichaProducto and the listeners, because every request
     * URL is built from URL and id_aliado.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crear_productos)

        datosEmpresa()

        // The write permission is requested once; the screen goes on whether or not it is granted,
        // and the answer is only logged.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_PERMISSION
            )
        } else {
            Log.d("", "Se tienen permisos WRITE_EXTERNAL_STORAGE!")
        }

        // Objects.toString turns a missing extra into the text "null", which is not "Nuevo" and so
        // takes the edit branch.
        id_producto = Objects.toString(intent.getStringExtra("id_producto"))


        if (id_producto == "Nuevo") {

            _btnBorrarProducto.isEnabled = false

        } else {

            // cargarFichaProducto only starts a coroutine, so the fields are filled later, after
            // this line has returned.
            cargarFichaProducto()
            _btnGuardarProducto.text = "Guardar Cambios"

            _btnBorrarProducto.isEnabled = true

        }


        _btnBorrarProducto.setOnClickListener {


            try {

                // The button is already disabled for a new product, so this branch is a second
                // guard.
                if (id_producto == "Nuevo") {


                    Toast.makeText(
                        applicationContext,
                        "No puede borrar el producto no creado",
                        Toast.LENGTH_SHORT
                    ).show()


                } else {


                    // Deletion needs confirmation; only the positive button sends the request.
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Atencion")
                    builder.setMessage("Estas seguro de Eliminar este producto?")


                    builder.setPositiveButton(android.R.string.yes) { dialog, which ->
                        Toast.makeText(applicationContext, "Borrando...", Toast.LENGTH_SHORT).show()

                        // borrarProducto runs in a coroutine and returns at once, so this
                        // navigation starts before the delete request has finished; borrarProducto
                        // also navigates to the list when the request succeeds.
                        borrarProducto()

                        // With FLAG_ACTIVITY_CLEAR_TOP, a Listado_Productos already in the task
                        // has the activities above it finished, this screen among them.
                        val intent = Intent(this, Listado_Productos::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)

                    }

                    // The negative button does nothing beyond closing the dialog.
                    builder.setNegativeButton(android.R.string.no) { dialog, which ->


                    }

                    builder.show()

                }


            } catch (e: Error) {

                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT)


            }


        }






        // The button and the image both open the same picker.
        _btnFoto.setOnClickListener {

            showFileDialog()

        }

        _imagenProducto.setOnClickListener {

            showFileDialog()

        }







        _btnGuardarProducto.setOnClickListener {


            // Only name and price are required; description may be empty and a new product's
            // photo is checked when it is sent.
            var datoscompletos = true

            // The check is on the untrimmed text, so "  " passes here and is sent as an empty
            // value after trim().
            if (_txt_NombreProducto.text.toString().length < 1) {
                datoscompletos = false
            }

            if (_txtPrecio.text.toString().length < 1) {
                datoscompletos = false
            }




            // With a field missing, nothing happens and no message is shown.
            if (datoscompletos) {

                _txtInfo.text = "Procesando..."
                // The button stays disabled until a failed upload re-enables it, which
                // prevents double submission; on success the screen navigates away instead.
                _btnGuardarProducto.isEnabled = false

                // New products always need a photo; edits send one only when a new photo was
                // picked.
                if (id_producto == "Nuevo") {

                    uploadMultipart()

                } else {

                    if (edicion_confoto) {

                        editarProductoConFoto()

                    } else {

                        edicionSinFoto()

                    }


                }


            }


        }



    }


    fun showFileDialog() {
        val intent = Intent().setType("image/*").setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(intent, "Seleccione el archivo"), 111)
    }


    /**
     * Only the storage request is checked, and the result is only logged.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION
            && grantResults.size > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            Log.d("", "Se aceptaron permisos!")
        }
    }

    //carga las imagenes de la galeria
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick is ignored, so the earlier image and edicion_confoto stay as they were.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {

            val selectedImage = data?.data
            // Picasso scales the picked image to exactly 400x400. The save paths later read their
            // bitmap back from _imagenProducto, so they get this 400x400 result.
            picasso
                .load(selectedImage)
                .resize(400, 400)
                .into(_imagenProducto)



            ruta_foto = selectedImage.toString()
            // Marks the form as having a new photo, so a later save of an existing product uploads
            // a file.
            edicion_confoto = true

        }
    }













    // No photo to send: the form asks for one and can be saved again.
    private fun sinFoto() {
        // Re-enables the save button, which the click listener disabled before calling the upload.
        _txtInfo.text = "Seleccione la foto del producto"
        _btnGuardarProducto.isEnabled = true
    }

    /**
     * Posts a new product as multipart data to guardar_productos.php: the photo as the file part
     * "image" plus the form fields and the store's id_aliado and simbolo_moneda.
     */
    fun uploadMultipart() {
        // Without a loaded photo the ImageView holds no BitmapDrawable: nothing is sent, and the
        // form asks for the photo and can be saved again.
        val bmp = (_imagenProducto.drawable as? BitmapDrawable)?.bitmap ?: return sinFoto()
        // Makes an 800x800 copy for display.
        val image = resizeBitmap(bmp,800,800)

        // The 800x800 copy is only displayed; the file that is uploaded is made from the full-size
        // bmp inside guardarEnGaleria.
        _imagenProducto.setImageBitmap(image)

        // guarda la imagen original en la galeria para obtener una ruta de archivo
        fun guardarEnGaleria():String? {
            // Both branches insert bmp into the media store. On Android 10 and later the Uri is
            // resolved through its DATA column; before that, getPath looks the image up again by
            // id.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getImageUriSdk10(applicationContext,bmp).let { getRealPathFromURI(it) }
            } else{
                getPath(getImageUri(applicationContext,bmp))
            }
        }


        // Availability is sent as "Si"/"No" and the promotion as "1"/"0", the same encodings
        // cargarFichaProducto reads back.
        val disponibilidad = if (checkBox.isChecked) "Si" else "No"
        // The right-hand promoDia is still the checkbox, because the local val only comes into
        // scope after this line; from here on, promoDia in this function is the string.
        val promoDia = if (promoDia.isChecked) "1" else "0"


        val URl_completa = "${URL}guardar_productos.php"

        try {
            // toString turns a null path into the text "null", which is then given to
            // addFileToUpload as the file name. A copy that the media store refuses fails here too.
            val Ruta_original = guardarEnGaleria().toString()

            // A random id gives each upload its own identity in UploadService.
            val uploadId = UUID.randomUUID().toString()
            // The request is retried up to 2 times. Fixed-length streaming needs the total body
            // size in advance, which the file part and parameters give.
            MultipartUploadRequest(this, uploadId, URl_completa)
                .addFileToUpload(Ruta_original, "image")
                .addParameter("name", "fotoproducto")
                .addParameter("nombre", _txt_NombreProducto.text.toString().trim())
                .addParameter("descripcion", _TxtDescripcion.text.toString().trim())
                .addParameter("precio", _txtPrecio.text.toString().trim())
                .addParameter("disponible", disponibilidad)
                .addParameter("promocion", promoDia)
                .addParameter("simbolo_moneda", simbolo_moneda)
                .addParameter("id_aliado", id_aliado)
                .setUtf8Charset()
                .setMaxRetries(2)
                .setUsesFixedLengthStreamingMode(true)
                .setDelegate(object : UploadStatusDelegate {
                    // progressPercent runs from 0 to 100 and feeds both the bar and the status
                    // text.
                    override fun onProgress(context: Context?, uploadInfo: UploadInfo) {
                        Log.i(TAG, "onProgress eltstr=" + uploadInfo.elapsedTimeString + " elt=" + uploadInfo.elapsedTime + " ratestr=" + uploadInfo.uploadRateString + " prc=" + uploadInfo.progressPercent + " tb=" + uploadInfo.totalBytes + " ub=" + uploadInfo.uploadedBytes)
                        val progreso = uploadInfo.progressPercent
                        progressBar.progress = progreso
                        _txtInfo.text = "Subiendo por favor espere... $progreso%"
                    }

                    // Resets the bar and re-enables save so the user can try again.
                    override fun onError(
                        context: Context?,
                        uploadInfo: UploadInfo?,
                        serverResponse: ServerResponse?,
                        exception: Exception?
                    ) {
                        Log.e(TAG, "onError " + exception?.message + exception?.stackTrace)
                        _txtInfo.text = "Error Red lenta"
                        progressBar.progress = 0
                        _btnGuardarProducto.isEnabled = true
                    }

                    // Any completed response opens the list, whatever its HTTP code; the body is
                    // only logged.
                    override fun onCompleted(
                        context: Context?,
                        uploadInfo: UploadInfo?,
                        serverResponse: ServerResponse?
                    ) {
                        Log.i(TAG, "onCompleted " + serverResponse?.httpCode + " " + serverResponse?.bodyAsString)

                        try {

                            val intent = Intent(this@Crear_Productos, Listado_Productos::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)

                        } catch (ex: Exception) {
                            Log.e(TAG, "Error: parseJSON " + ex.message)
                        }
                    }

                    // A cancelled upload is only logged; the save button stays disabled.
                    override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) {
                        Log.d(TAG, "onCancelled $uploadInfo")
                    }
                }.also { delegado = it })

                .startUpload()
        } catch (exc: Exception) {
            // Errors raised while building or starting the request end here, for example a
            // media-store insert that fails. The user can then save again.
            Toast.makeText(this, "Error While uploading...", Toast.LENGTH_SHORT).show()
            _btnGuardarProducto.isEnabled = true
        }

    }

















    //obtiene los datos de la tienda de las preferencias
    private fun datosEmpresa(){

        // Reads the private "Preferencias" file; each missing key falls back to "".
        val preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        id_aliado = preferencias.getString("id_aliado","").toString()
        nombre_local = preferencias.getString("nombre_local","").toString()
        direccion =  preferencias.getString("direccion","").toString()
        telefono =  preferencias.getString("telefono","").toString()
        latitud = preferencias.getString("latitud","").toString()
        longitud = preferencias.getString("longitud","").toString()
        logo = preferencias.getString("logo","").toString()
        zona = preferencias.getString("zona","").toString()
        simbolo_moneda = preferencias.getString("simbolo_moneda","").toString()
        URL = preferencias.getString("url","").toString()


    }

    /**
     * Counts a network that is still connecting as connected; with no active network,
     * activeNetworkInfo is null and the result is false.
     */
    private fun estaConectadoInternet(): Boolean {


        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = connectivityManager.activeNetworkInfo

        return net != null && net.isConnectedOrConnecting
    }


    /**
     * Runs the GET on the IO dispatcher and returns the body as one string. On failure it returns
     * the text "Did not work!" or "Error", which is not JSON, so callers catch the failure when
     * parsing it as JSON.
     */
    suspend fun httpGet(myURL: String?): String =
        withContext(Dispatchers.IO) {
            try{

                // Only spaces and newlines are escaped, each as %20; a null myURL throws at !!,
                // and the generic catch turns that into "Error".
                val url = URL(myURL!!.replace(" ", "%20").replace("\n","%20"))
                val conn = url.openConnection() as HttpURLConnection
                // Reads time out after 10 s and connects after 15 s; a timeout lands in the
                // generic catch.
                conn.readTimeout = 10000 /* milliseconds */
                conn.connectTimeout = 15000 /* milliseconds */
                conn.requestMethod = "GET"
                conn.doInput = true
                conn.connect()
                // For HTTP error statuses, inputStream throws an IOException, which also gives
                // "Error".
                val stream = conn.inputStream




                if (stream != null)
                    convertInputStreamToString(stream)
                else
                    "Did not work!"

            } catch (ex: ConnectException) {
                "Did not work!"

            }catch (ex: Exception) {
                "Error"


            }
        }



    /**
     * Fills the form with the stored product; the coroutine is tied to this activity's lifecycle
     * and is cancelled when the activity is destroyed.
     */
    private fun cargarFichaProducto() {

        // With no connection, nothing is loaded and no message is shown.
        if (estaConectadoInternet()) {


            lifecycleScope.launch {
                // After the suspend call, the coroutine resumes on the main dispatcher of
                // lifecycleScope, so the views below may be changed.
                val result = httpGet("${URL}ficha_producto.php?id_aliado=$id_aliado&id_producto=$id_producto")

                try {

                    // The failure strings from httpGet make this throw JSONException, which is
                    // caught below, so the form stays empty.
                    val jsonObject = JSONObject(result)

                    val array = jsonObject.getJSONArray("resultado")


                    // Each entry overwrites the form, so if "resultado" holds several entries the
                    // last one stays.
                    for (i in 0 until array.length()) {

                            val data = array.getJSONObject(i)


                            // getString throws if a key is missing, which stops the fill and
                            // leaves only the fields set so far.
                            val nombre = data.getString("nombre")
                            val descripcion = data.getString("descripcion")
                            val precio = data.getString("precio")
                            val simbolo_moneda = data.getString("simbolo_moneda")

                            val disponible = data.getString("disponible")
                            val promocion = data.getString("promocion")

                            val foto = data.getString("foto")

                            _txt_NombreProducto.setText(nombre)
                            _TxtDescripcion.setText(descripcion)
                            _txtPrecio.setText(precio)

                            // An empty path makes Picasso throw: the form then shows no photo.
                            try {
                                picasso
                                    .load(foto)
                                    .into(_imagenProducto)
                            } catch (e: Exception) {}


                            // Only the exact value "Si" checks availability, and below only "1"
                            // checks the promotion; any other value unchecks them.
                            if (disponible == "Si") {

                                checkBox.isChecked = true

                            } else {

                                checkBox.isChecked = false

                            }

                            if (promocion == "1") {

                                promoDia.isChecked = true

                            } else {

                                promoDia.isChecked = false

                            }


                        }



                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }

            }


        }

    }



    /**
     * readLine drops line breaks, so a multi-line body comes back joined: "{\"a\":" and "1}"
     * become "{\"a\":1}", which still parses as JSON.
     */
    private fun convertInputStreamToString(inputStream: InputStream): String {
        val bufferedReader: BufferedReader? =
            BufferedReader(InputStreamReader(inputStream))
        var line: String? = bufferedReader?.readLine()
        var result = ""
        while (line != null) {
            result += line
            line = bufferedReader?.readLine()
        }
        inputStream.close()
        return result
    }





































    /**
     * Updates an existing product without a file part, posting its id and the form fields to
     * editar_producto_sin_foto.php; this request does not set fixed-length streaming.
     */
    fun edicionSinFoto() {

        val disponibilidad = if (checkBox.isChecked) "Si" else "No"
        val promoDia = if (promoDia.isChecked) "1" else "0"

        val URl_completa = "${URL}editar_producto_sin_foto.php"

        try {

            val uploadId = UUID.randomUUID().toString()
            MultipartUploadRequest(this, uploadId, URl_completa)

                .addParameter("id", id_producto)

                .addParameter("nombre", _txt_NombreProducto.text.toString().trim())
                .addParameter("descripcion", _TxtDescripcion.text.toString().trim())
                .addParameter("precio", _txtPrecio.text.toString().trim())
                .addParameter("disponible", disponibilidad)
                .addParameter("promocion", promoDia)
                .addParameter("simbolo_moneda", simbolo_moneda)
                .addParameter("id_aliado", id_aliado)
                .setUtf8Charset()
                .setMaxRetries(2)

                .setDelegate(object : UploadStatusDelegate {
                    override fun onProgress(context: Context?, uploadInfo: UploadInfo) {
                        Log.i(TAG, "onProgress eltstr=" + uploadInfo.elapsedTimeString + " elt=" + uploadInfo.elapsedTime + " ratestr=" + uploadInfo.uploadRateString + " prc=" + uploadInfo.progressPercent + " tb=" + uploadInfo.totalBytes + " ub=" + uploadInfo.uploadedBytes)
                        val progreso = uploadInfo.progressPercent
                        progressBar.progress = progreso
                        _txtInfo.text = "Subiendo por favor espere... $progreso%"
                    }

                    // The status text shows the exception message, and save is re-enabled for
                    // another try.
                    override fun onError(
                        context: Context?,
                        uploadInfo: UploadInfo?,
                        serverResponse: ServerResponse?,
                        exception: Exception?
                    ) {
                        Log.e(TAG, "onError " + exception?.message + exception?.stackTrace)
                        _txtInfo.text = "Error " + exception?.message + exception?.stackTrace
                        progressBar.progress = 0
                        _btnGuardarProducto.isEnabled = true
                    }

                    // As in the other uploads, any completed response opens the product list.
                    override fun onCompleted(
                        context: Context?,
                        uploadInfo: UploadInfo?,
                        serverResponse: ServerResponse?
                    ) {
                        Log.i(TAG, "onCompleted " + serverResponse?.httpCode + " " + serverResponse?.bodyAsString)

                        try {

                            val intent = Intent(this@Crear_Productos, Listado_Productos::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)

                        } catch (ex: Exception) {
                            Log.e(TAG, "Error: parseJSON " + ex.message)
                        }
                    }

                    override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) {
                        Log.d(TAG, "onCancelled $uploadInfo")
                    }
                }.also { delegado = it })

                .startUpload()
        } catch (exc: Exception) {
            Toast.makeText(this, "Error Mientras Subiamos los datos...", Toast.LENGTH_SHORT).show()
        }

    }


























    /**
     * Same as uploadMultipart, but sends the product id to editar_producto_con_foto.php; here
     * simbolo_moneda is sent as an empty value, not the store's symbol.
     */
    fun editarProductoConFoto() {


            // Without a loaded bitmap, sinFoto runs and nothing is sent.
            val bmp = (_imagenProducto.drawable as? BitmapDrawable)?.bitmap ?: return sinFoto()
            val image = resizeBitmap(bmp,800,800)

            _imagenProducto.setImageBitmap(image)

            // guarda la imagen original en la galeria para obtener una ruta de archivo
            fun guardarEnGaleria():String? {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getImageUriSdk10(applicationContext,bmp).let { getRealPathFromURI(it) }
                } else{
                    getPath(getImageUri(applicationContext,bmp))
                }
            }

            val disponibilidad = if (checkBox.isChecked) "Si" else "No"
            val promoDia = if (promoDia.isChecked) "1" else "0"



        val URl_completa = "${URL}editar_producto_con_foto.php"

        try {
            // A null path becomes the text "null" here, just as in uploadMultipart.
            val Ruta_original = guardarEnGaleria().toString()

            val uploadId = UUID.randomUUID().toString()
            MultipartUploadRequest(this, uploadId, URl_completa)
                .addFileToUpload(Ruta_original, "image")
                .addParameter("name", "fotoproducto")
                .addParameter("id", id_producto)
                .addParameter("nombre", _txt_NombreProducto.text.toString().trim())
                .addParameter("descripcion", _TxtDescripcion.text.toString().trim())
                .addParameter("precio", _txtPrecio.text.toString().trim())
                .addParameter("disponible", disponibilidad)
                .addParameter("promocion", promoDia)
                .addParameter("simbolo_moneda", "")
                .addParameter("id_aliado", id_aliado)
                .setUsesFixedLengthStreamingMode(true)
                .setMaxRetries(2)

                .setUtf8Charset()
                .setDelegate(object : UploadStatusDelegate {
                    override fun onProgress(context: Context?, uploadInfo: UploadInfo) {
                        Log.i(TAG, "onProgress eltstr=" + uploadInfo.elapsedTimeString + " elt=" + uploadInfo.elapsedTime + " ratestr=" + uploadInfo.uploadRateString + " prc=" + uploadInfo.progressPercent + " tb=" + uploadInfo.totalBytes + " ub=" + uploadInfo.uploadedBytes)
                        val progreso = uploadInfo.progressPercent
                        progressBar.progress = progreso
                        _txtInfo.text = "Subiendo por favor espere... $progreso%"
                    }

                    // Resets the bar and re-enables save after a failed edit upload.
                    override fun onError(
                        context: Context?,
                        uploadInfo: UploadInfo?,
                        serverResponse: ServerResponse?,
                        exception: Exception?
                    ) {
                        Log.e(TAG, "onError " + exception?.message + exception?.stackTrace)
                        _txtInfo.text = "Error " + exception?.message + exception?.stackTrace
                        progressBar.progress = 0
                        _btnGuardarProducto.isEnabled = true
                    }

                    override fun onCompleted(
                        context: Context?,
                        uploadInfo: UploadInfo?,
                        serverResponse: ServerResponse?
                    ) {
                        Log.i(TAG, "onCompleted " + serverResponse?.httpCode + " " + serverResponse?.bodyAsString)

                        try {

                            val intent = Intent(this@Crear_Productos, Listado_Productos::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)

                        } catch (ex: Exception) {
                            Log.e(TAG, "Error: parseJSON " + ex.message)
                        }
                    }

                    override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) {
                        Log.d(TAG, "onCancelled $uploadInfo")
                    }
                }.also { delegado = it })

                .startUpload()
        } catch (exc: Exception) {
            // Failures while building or starting the request show this Toast and re-enable the
            // save button.
            Toast.makeText(this, "Error Mientras subia el producto...", Toast.LENGTH_SHORT).show()
            _btnGuardarProducto.isEnabled = true
        }


    }






























































    /**
     * Scales to exactly width x height, ignoring the aspect ratio; with filter false, a 400x400
     * input becomes 800x800 by repeating pixels.
     */
    private fun resizeBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        return Bitmap.createScaledBitmap(
            bitmap,
            width,
            height,
            false
        )
    }

    /**
     * insertImage stores inImage in the shared image collection and returns the new content Uri as
     * text. If it returns null, Uri.parse throws, and the caller's catch shows the error Toast.
     */
    fun getImageUri(inContext: Context?, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(
            contentResolver,
            inImage,
            UUID.randomUUID().toString() + ".png",
            "drawing"
        )
        return Uri.parse(path)
    }

    /**
     * Same insert as getImageUri; the title is only the random UUID, without the ".png" suffix.
     */
    fun getImageUriSdk10(inContext: Context?, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(
            contentResolver,
            inImage,
            UUID.randomUUID().toString(),
            "drawing"
        )
        return Uri.parse(path)
    }

    /**
     * With no cursor, it falls back to the Uri's own path; otherwise it reads the DATA column of
     * the first row.
     */
    private fun getRealPathFromURI(contentURI: Uri): String? {
        val result: String?
        val cursor = contentResolver.query(contentURI, null, null, null, null)
        if (cursor == null) {
            result = contentURI.path
        } else {
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            result = cursor.getString(idx)
            cursor.close()
        }
        return result
    }




    /**
     * Reads column 0 of the first row as an id and keeps the text after its last colon: "image:42"
     * gives "42". Without a colon, lastIndexOf returns -1, incial becomes 0, and the whole value
     * is kept.
     */
    fun getPath(uri: Uri?): String? {
        val cr = applicationContext.contentResolver
        val cursor = cr.query(uri!!, null, null, null, null)
        cursor!!.moveToFirst()
        val documentId = cursor.getString(0)
        var incial = documentId.lastIndexOf(":")
        incial++;
        val fid = documentId.substring(incial)
        cursor.close()

        // Looks up that _ID among the external images and returns the file path stored in its DATA
        // column.
        val cursor2 = applicationContext.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null, MediaStore.Images.Media._ID + " = ? ",
            arrayOf(fid),
            null
        )
        cursor2!!.moveToFirst()
        val path = cursor2.getString(cursor2.getColumnIndex(MediaStore.Images.Media.DATA))
        cursor2.close()
        return path
    }








    /**
     * Sends the delete as a GET request with the store and product ids; with no connection,
     * nothing is sent.
     */
    fun borrarProducto() {

        if (estaConectadoInternet()) {

            lifecycleScope.launch {


                // A failed request gives a sentinel that is not JSON: the error Toast shows
                // instead of the list.
                val result =
                    httpGet("${URL}borrar_producto.php?id_aliado=$id_aliado&id_producto=$id_producto")

                try {

                    // The parse only checks that the reply is a JSON object; its contents are not
                    // read, so any JSON object counts as success.
                    JSONObject(result)

                    val intent = Intent(this@Crear_Productos, Listado_Productos::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)

                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    Toast.makeText(applicationContext, "Error: Verifique su conexion ", Toast.LENGTH_LONG)
                        .show()
                }

            }


        }

    }



















}
