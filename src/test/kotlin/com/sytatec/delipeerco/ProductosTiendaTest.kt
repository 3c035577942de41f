/*
 * Checks creating, editing and deleting a store's products through the product list and form
 * opened from the store panel. The nested `Gallery` provider stands in the media store for both
 * the app and the system picker, backing each picture URI with a file in a temporary folder.
 * `pick` inserts a picture as the picker would, returns it through the activity result and waits
 * for Picasso to show it. The form then makes its own copy of the picture before uploading it.
 * `save` presses the save button, runs the upload and waits for the list to reopen.
 */
package com.sytatec.delipeerco

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.Images.Media
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import net.gotev.uploadservice.HttpUploadTaskParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.time.Duration

/**
 * The device's media store as the app and the picker use it: each picture a file, DATA its path.
 * Its streams go through Robolectric's registry (its file descriptors don't close on JDK 17).
 */
class Gallery : ContentProvider() {
    /**
     * The folder is created on first use and holds every picture this provider serves.
     */
    private val dir by lazy { Files.createTempDirectory("gallery").toFile() }
    /**
     * Numbers the inserted items: the first insert gets id 1, the next id 2, and so on.
     */
    private var count = 0L
    var refuse = false   // as with the storage permission denied
    /**
     * The same id always maps to the same file, so inserts, queries and the test's own reads agree
     * on it.
     */
    fun file(uri: Uri) = File(dir, "IMG_" + uri.lastPathSegment + ".jpg")
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // With `refuse` set, the insert returns null instead of a URI.
        if (refuse) return null
        val item = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, ++count)
        // Registers streams so that opening the new URI through the content resolver reads and
        // writes its file.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { FileOutputStream(file(item)) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(item) { FileInputStream(file(item)) }
        return item
    }
    /**
     * Ignores projection, selection and order, and answers every query with one row whose DATA
     * column is the file path.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Media.DATA)).apply { addRow(arrayOf(file(uri).path)) }
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * Update and delete report one affected row without changing anything.
     */
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 1
}

/** Listado_Productos and Crear_Productos, reached from the store panel. */
class ProductosTiendaTest : AppTest() {
    /**
     * Set in `device()` before each test, because `pick` and the refusal test need the same
     * instance the app reaches.
     */
    lateinit var gallery: Gallery

    @Before
    fun device() {
        // Registering under the media store authority sends the app's media store calls to this
        // provider.
        gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        // Grants the storage permission the form asks for before it writes the picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** The list [from] opened, once it shows the store's products. */
    private fun lista(from: Activity): RecyclerView {
        val lista = nextWhenStarted(from, Listado_Productos::class.java).findViewById<RecyclerView>(R.id.lista_productos)
        waitFor("products list") { lista.adapter!!.itemCount > 0 }
        return lista
    }

    /** Productos on the panel, a tap on product [id]; the form once it shows that product. */
    private fun producto(id: Int): Crear_Productos {
        val panel = panelAliado()
        panel.click(R.id._btnProductos)
        val lista = lista(panel)
        // The six products are listed in id order, so child `id - 1` is the row of product `id`.
        assertEquals(listOf("1", "2", "3", "4", "5", "6"), lista.column(R.id._Txt_id))
        lista.getChildAt(id - 1).performClick()
        val form = next(panel, Crear_Productos::class.java)
        // The form loads the product asynchronously; its name field is filled once the load is
        // done.
        waitFor("product $id in the form") { form.text(R.id._txt_NombreProducto) == server.productos[id]!!.nombre }
        return form
    }

    /** Foto, and a picture chosen in the system picker: the form shows it. */
    private fun pick(form: Crear_Productos): File {
        form.click(R.id._btnFoto)
        val chooser = shadowOf(form).nextStartedActivity
        // The picture button opens a chooser, which wraps an intent asking for any image type.
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // This insert is the first in the test, so the picked picture gets id 1.
        val picked = gallery.insert(Media.EXTERNAL_CONTENT_URI, null)!!
        gallery.file(picked).writeBytes(server.fotos["producto_9.png"]!!)
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        val image = form.findViewById<ImageView>(R.id._imagenProducto)
        // Picasso hands results over in 200 ms batches, timed by the clock Robolectric holds still.
        waitFor("picked picture shown") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); (image.drawable as? BitmapDrawable)?.bitmap?.width == 400 }
        // The picked picture took id 1 and the form's insert comes next, so the upload's copy is
        // id 2.
        return gallery.file(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 2))   // the copy the upload makes
    }

    private fun save(form: Crear_Productos): Intent {
        form.click(R.id._btnGuardarProducto)
        // Returns the intent that started the upload, so callers can read the parameters it sends.
        val upload = runUpload()
        nextWhenStarted(form, Listado_Productos::class.java)
        return upload
    }

    @Test
    fun newProductWithPickedPictureIsListed() {
        val panel = panelAliado()
        panel.click(R.id._btnCrearProducto)
        val form = next(panel, Crear_Productos::class.java)
        // A product that does not exist yet cannot be deleted, so the delete button starts
        // disabled.
        assertFalse(form.findViewById<android.view.View>(R.id._btnBorrarProducto).isEnabled)
        form.type(R.id._txt_NombreProducto, "Pizza Hawaiana")
        form.type(R.id._TxtDescripcion, "Jamon y pina")
        form.type(R.id._txtPrecio, "10.50")
        form.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        val uploaded = pick(form)
        form.click(R.id._btnGuardarProducto)
        runUpload()
        val lista = lista(form)
        val p = server.productos[11]!!
        // The new product belongs to store 1; the checked box is sent as "Si", and the unchecked
        // promotion box as "0".
        assertEquals(listOf(1, "Pizza Hawaiana", "Jamon y pina", "10.50", "Si", "0"),
            listOf(p.idAliado, p.nombre, p.descripcion, p.precio, p.disponible, p.promocion))
        // The bytes stored on the server must be the copy the form uploaded.
        assertArrayEquals(uploaded.readBytes(), server.fotos[p.foto])
        waitFor("new product listed") { "Pizza Hawaiana" in lista.column(R.id._Txt_Nombre_Producto) }
    }

    @Test
    fun tappedProductOpensInTheForm() {
        val form = producto(3)
        assertEquals("Mozzarella, gouda, parmesano y azul", form.text(R.id._TxtDescripcion))
        assertEquals("11.00", form.text(R.id._txtPrecio))
        assertTrue(form.findViewById<CheckBox>(R.id.checkBox).isChecked)
        assertTrue(form.findViewById<CheckBox>(R.id.promoDia).isChecked)
        assertEquals("Guardar Cambios", form.text(R.id._btnGuardarProducto))
    }

    @Test
    fun productWithoutPictureIsListedAndOpens() {
        // A product with an empty picture path must still be listed and open in the form.
        server.productos[3]!!.foto = ""
        assertEquals("11.00", producto(3).text(R.id._txtPrecio))
    }

    @Test
    fun saveWithoutAUsablePictureSendsNothing() {
        val panel = panelAliado()
        panel.click(R.id._btnCrearProducto)
        val form = next(panel, Crear_Productos::class.java)
        form.type(R.id._txt_NombreProducto, "Pizza Hawaiana")
        form.type(R.id._txtPrecio, "10.50")
        form.click(R.id._btnGuardarProducto)   // no picture picked
        // Without a picture the form only shows a message; the picture is then picked so that only
        // the refused copy can stop the save.
        assertEquals("Seleccione la foto del producto", form.text(R.id._txtInfo))
        pick(form)
        gallery.refuse = true
        form.click(R.id._btnGuardarProducto)
        assertEquals("Error While uploading...", ShadowToast.getTextOfLatestToast())
        // After the failed copy the save button is usable again and no upload service was started.
        assertTrue(form.findViewById<android.view.View>(R.id._btnGuardarProducto).isEnabled)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun editWithoutPictureSendsTheFieldsAndTheStoreCurrency() {
        val form = producto(2)
        form.type(R.id._txtPrecio, "9.95")
        form.findViewById<CheckBox>(R.id.checkBox).isChecked = false
        val sent = save(form).getParcelableExtra<HttpUploadTaskParameters>("httpTaskParameters")!!.requestParameters
        // Edits send the store's currency symbol along with the fields.
        assertEquals("$", sent.single { it.name == "simbolo_moneda" }.value)
        assertEquals(listOf("9.95", "No"), server.productos[2]!!.let { listOf(it.precio, it.disponible) })
        // Without a new picture the product keeps its current picture name.
        assertEquals("producto_2.png", server.productos[2]!!.foto)
    }

    @Test
    fun editWithNewPictureReplacesIt() {
        val form = producto(4)
        val uploaded = pick(form)
        form.type(R.id._txt_NombreProducto, "Calzone Especial")
        save(form)
        assertEquals("Calzone Especial", server.productos[4]!!.nombre)
        // The stored picture now matches the uploaded copy, whatever name the server gave it.
        assertArrayEquals(uploaded.readBytes(), server.fotos[server.productos[4]!!.foto])
    }

    @Test
    fun borrarDeletesOnlyOnceConfirmed() {
        val form = producto(5)
        form.click(R.id._btnBorrarProducto)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Idling after the click alone shows that the dialog deletes nothing before it is
        // confirmed.
        idle()
        assertTrue(5 in server.productos)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("product deleted") { 5 !in server.productos }
        // After the confirmed delete the form goes back to the product list.
        assertEquals(Listado_Productos::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyNameOrPriceSendsNothing() {
        val form = producto(1)
        form.type(R.id._txt_NombreProducto, "")
        form.click(R.id._btnGuardarProducto)
        form.type(R.id._txt_NombreProducto, "Pizza")
        form.type(R.id._txtPrecio, "")
        form.click(R.id._btnGuardarProducto)
        // Neither an empty name nor an empty price starts the upload service, and the stored name
        // stays unchanged.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        assertEquals("Pizza Margarita", server.productos[1]!!.nombre)
    }
}
