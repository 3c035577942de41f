/*
 * Shows one ally's products, picked by id_aliado, in a list that loads page by page, and keeps a
 * local SQLite "pedido" table and an on-screen total in step with the quantities the customer
 * picks. onCreate reads the ally's details from the Intent and the client data and base URL
 * through datosCliente, sets up the RecyclerView and loads the first page. Scrolling to the bottom
 * moves contador forward until it reaches Contador_Paginas_Maximas. A search box queries a
 * separate endpoint and fills a second RecyclerView. A tap in either list goes to onItemClick and
 * then cuadro_dialogo, whose Aceptar writes the row through addProducto and runs totalizarCarrito
 * again. The shared field list, contador and isLoading tie the scroll listener, the page loader
 * and the reset dialog together.
 */
package com.sytatec.delipeerco

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Picasso

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.NumberFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_productos_aliado.*
import kotlinx.android.synthetic.main.card_pedir_producto.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the adapter's click listener, so the adapter is built with this activity and row taps
 * call onItemClick.
 */
class Productos_Aliado : AppCompatActivity(), Productos_Aliado_Custom_Adapter.OnDetalleItemClickListner {

    val context = this@Productos_Aliado
    /**
     * Built at construction from this activity. The insert, update and delete helpers go through
     * this handler, while every read opens its own writableDatabase and closes it right after.
     */
    val db = DataBaseHandler(context)
    lateinit var mAdView: AdView
    lateinit var layoutManager:LinearLayoutManager

    lateinit var adapter: Productos_Aliado_Custom_Adapter
    /**
     * Guard for the scroll listener. It is set when the bottom is reached and cleared when a page
     * load finishes or fails with a JSONException.
     */
    private var isLoading = false
    var posicion=0
    var id_cliente =""
    var nombre_cliente =""
    var direccion_cliente =""
    var telefono_cliente =""
    var id_aliado =""
    var URL =""
    var pagina="1"
    /**
     * 1-based page number sent as the pagina parameter. The reset dialog and clearing the search
     * box both set it back to 1 before reloading.
     */
    var contador=1
    /**
     * Overwritten from every parsed product's "limitepagina", so it holds the value from the last
     * product read. It stays 0 until the first page has been parsed.
     */
    var Contador_Paginas_Maximas=0
    /**
     * The same instance is handed to the adapter in onCreate, and later code only mutates it, so
     * changes show once notifyDataSetChanged is called.
     */
    var list = ArrayList<Productos_Aliado_Data>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_productos_aliado)
        mAdView = findViewById(R.id.adView)
        var adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        list = ArrayList<Productos_Aliado_Data>()
        // The adapter is created after list is reassigned, so the adapter and the field share one
        // ArrayList.
        adapter= Productos_Aliado_Custom_Adapter(list, this)
        _lista.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(this)
        _lista.layoutManager = layoutManager
        _lista.adapter = adapter
        datosCliente()
        // getStringExtra gives null when the extra is absent, and toString() on that null yields
        // the text "null", not an empty string.
        id_aliado=intent.getStringExtra("id_aliado").toString()
        var nombre_local=intent.getStringExtra("nombre_local").toString()
        var direccion=intent.getStringExtra("direccion").toString()
        var telefono=intent.getStringExtra("telefono").toString()
        var logo=intent.getStringExtra("logo").toString()
        var simbolo_moneda=intent.getStringExtra("simbolo_moneda").toString()
        _txt_empresa.text=nombre_local
        _txt_direccion.text = direccion
        _Txt_Telefono.text = telefono
        _txtSimboloMoneda.text =simbolo_moneda


        // An empty path makes Picasso throw: the page is then shown without the logo.
        try {
            Picasso.get().load(logo).resize(400, 400).into(findViewById<ImageView>(R.id._logo))
        } catch (e: Exception) {}

        var promocion=intent.getStringExtra("promocion").toString()

        // Compares against the text "null" because a missing extra reaches this point as that
        // string after toString().
        if (promocion != "null") {
            if (promocion.length > 0) {
                _txtBuscar.setText(promocion)
                // The promotion search is launched here, and the full first page is also loaded
                // just below, so both coroutines run and fill the two lists separately.
                listadoProductosAliadoBuscar()
            }
        }

        listadoProductosAliado()
        // Shows the total of cart rows already stored for this ally, for example from an earlier
        // visit.
        totalizarCarrito()

        _btnSiguiente.setOnClickListener{
            val db = DataBaseHandler(this).writableDatabase
            // Only checks whether at least one cart row exists for this ally before moving on to
            // the order screen.
            val cursor = db.rawQuery("select cantidad from pedido where id_aliado=?", arrayOf(id_aliado))
            if (cursor.moveToFirst()){
                var ir_a=Intent(this,Procesar_Pedido_Cliente::class.java)
                ir_a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                ir_a.putExtra("id_aliado",id_aliado)
                ir_a.putExtra("nombre_local",nombre_local)
                ir_a.putExtra("direccion",direccion)
                ir_a.putExtra("telefono",telefono)
                ir_a.putExtra("simbolo_moneda",simbolo_moneda)
                // Passes the displayed text, which is already formatted by totalizarCarrito with
                // grouping, for example "1,207.50", not a raw number.
                ir_a.putExtra("total_pedido",_txtTotalPedido.text.toString())
                startActivity(ir_a)
            } else {
                Toast.makeText(applicationContext, "Debes escojer productos para solicitar un pedido", Toast.LENGTH_SHORT).show()
            }
            cursor.close()
            db.close()

        }

        _btnReset.setOnClickListener{
            borrarPedido()
        }
        // Returns true for every editor action, so all of them count as handled. A search is sent
        // only for IME_ACTION_SEARCH with non-empty text.
        _txtBuscar.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (_txtBuscar.text.toString().length > 0){
                    progressBar2.visibility = View.VISIBLE
                    listadoProductosAliadoBuscar()
                }
            }
            true
        }



            _txtBuscar.addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }
                override fun afterTextChanged(s: Editable) {
                    try {
                        // Clearing the search box reloads the list from its first page.
                        if (s.length <= 0) {
                            list.clear()
                            adapter.notifyDataSetChanged()
                            contador = 1
                            listadoProductosAliado()
                        }
                    } catch (e: Error) {
                    }
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

            })

        addScrollerListener()
    }

    private fun addScrollerListener() {

        _lista.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!isLoading) {
                    // The bottom counts as reached when the last fully visible position equals the
                    // last index, for example position 19 in a 20-item list.
                    if (layoutManager.findLastCompletelyVisibleItemPosition() == list.size - 1) {
                        // Bottom of list!
                        contador++
                        if(contador<=Contador_Paginas_Maximas){
                            listadoProductosAliado()
                        } else if (contador>Contador_Paginas_Maximas){
                            // Keeps contador from running past the last page, so later scrolls do
                            // not keep raising it.
                            contador=Contador_Paginas_Maximas
                        }
                        // This is set even when no request was made. Only a finished load in
                        // listadoProductosAliado sets it back to false, so after the last page
                        // scrolling stops requesting.
                        isLoading = true
                    }
                }
            }
        })
    }



    //obtenemos los datos del cliente para hacer peticiones al servidor
    private fun datosCliente() {
        // Missing keys fall back to an empty string, so an unset base URL yields an address made
        // only of the endpoint name.
        val preferences: SharedPreferences =
            getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        this.id_cliente = preferences.getString("id_cliente", "").toString()
        this.nombre_cliente = preferences.getString("nombre_cliente", "").toString()
        this.direccion_cliente = preferences.getString("direccion_cliente", "").toString()
        this.telefono_cliente = preferences.getString("telefono_cliente", "").toString()
        // Used as a prefix, and the PHP endpoint names are appended to it directly with no
        // separator added.
        URL = preferences.getString("url", "").toString()
    }

    //Realizar Peticion de Informacion al servidor
    suspend fun httpGet(myURL: String?): String {
        // Neither fallback string is JSON. The callers' JSONObject(result) then throws a
        // JSONException, which they show as a toast.
        val result = "Did not work!"
        try {
            return withContext(Dispatchers.IO) {
                // Only spaces and newlines are escaped here; the search text comes encoded.
                var myURLb = myURL?.replace(" ", "%20")
                myURLb = myURLb?.replace("\n", "%20")
                val url = URL(myURLb)
                val conn: HttpURLConnection =
                    url.openConnection() as HttpURLConnection
                // Read timeout of 10 s and connect timeout of 15 s. A timeout exception falls into
                // the generic catch and returns "Error".
                conn.setReadTimeout(10000 /*milliseconds*/)
                conn.setConnectTimeout(15000 /*milliseconds*/)
                conn.setRequestMethod("GET")
                conn.setDoInput(true)
                // Starts the query
                conn.connect()
                // HttpURLConnection throws an IOException here for HTTP error status codes, so
                // such responses also come back as "Error".
                val inputStream: InputStream? = conn.getInputStream()
                if (inputStream != null) {
                    convertInputStreamToString(inputStream)
                } else {
                    result
                }
            }
        } catch (e: ConnectException) {
            return result
        } catch (e: Exception) {
            return "Error"
        }
    }

    /**
     * True only when an active network exists and is fully connected.
     */
    private fun checkNetworkConnection(): Boolean {
        //Funcion para comprobar si hay red
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return if (networkInfo != null) {
            networkInfo.isConnected
        } else false
    }

    //Convertir el Stream en String para retornar el json
    @Throws(IOException::class)
    private fun convertInputStreamToString(inputStream: InputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var line: String? = ""
        var result: String = ""
        // Lines are joined without separators. JSON text parses the same either way.
        while (bufferedReader.readLine().also({ line = it }) != null) result += line
        inputStream.close()
        return result
    }

    private fun estaConectadoInternet(): Boolean {
        //Funcion para comprobar el estado de la conexion de red y datos
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo =
            connectivityManager.activeNetworkInfo
        // Unlike the strict check above, this also accepts a network that is still connecting.
        // When it returns false the loaders do nothing and show no message.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    private fun listadoProductosAliado() {
        if (estaConectadoInternet()) {
            // The progress bar and message are hidden or cleared only on a parsed page or a
            // JSONException.
            progressBar2.setVisibility(View.VISIBLE)
            txtinfo.text = "Cargando mas productos..."
            lifecycleScope.launch {
                val result =
                    httpGet("${URL}productos_aliados_cliente_paginado.php?id=${id_aliado}&pagina=${contador}")
                try {
                    val JsonResultado = JSONObject(result)
                    val JsonArrayResultado = JsonResultado.getJSONArray("resultado")
                    // Local loop index. The field contador, the page number, is not changed by
                    // this loop.
                    var contador = 0
                    //Obtenemos los valores de cada objeto en el jsonarray
                    val JsonArrayLength = JsonArrayResultado.length()

                    while (contador < JsonArrayLength) {
                        val jsonObject = JsonArrayResultado.getJSONObject(contador)
                        val id = jsonObject.getString("id")
                        val nombre = jsonObject.getString("nombre")
                        val descripcion = jsonObject.getString("descripcion")
                        val precio = jsonObject.getString("precio")
                        val simbolo_moneda = jsonObject.getString("simbolo_moneda")
                        val foto = jsonObject.getString("foto")
                        var cantidad="0"
                        // Every product carries the page limit. Each one overwrites the field, so
                        // the last product parsed decides the value.
                        Contador_Paginas_Maximas=jsonObject.getString("limitepagina").toInt()

                        // Reads the stored cart quantity for each product so rows show what is
                        // already in the order. If a product has no row it keeps "0".
                        val db = DataBaseHandler(this@Productos_Aliado).writableDatabase
                        val cursor = db.rawQuery("select cantidad from pedido where id_aliado=? and id_producto=?", arrayOf(id_aliado, id))
                        if (cursor.moveToFirst()){
                            cantidad=cursor.getString(0).toString()
                        }
                        cursor.close()
                        db.close()

                        // Appends to the shared list, so pages add up in order. total_item starts
                        // empty here.
                        list.add(
                            Productos_Aliado_Data(
                                id, id_aliado,
                                nombre,
                                descripcion,
                                precio,
                                simbolo_moneda,
                                foto,
                                cantidad,
                                ""
                            )
                        )
                        contador++
                    }
                    progressBar2.setVisibility(View.GONE)

                    txtinfo.text = ""
                    // Refreshes the list once after the whole page has been appended.
                    adapter.notifyDataSetChanged()
                    isLoading = false
                } catch (e: JSONException) {
                    progressBar2.setVisibility(View.GONE)
                    // The failed page is asked for again on the next scroll.
                    if (contador > 1) contador--
                    isLoading = false
                    Toast.makeText(
                        applicationContext,
                        "Su conexion esta lenta intente de nuevo", Toast.LENGTH_SHORT
                    ).show()
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The dialog opens with quantity 1 for a product not yet in the cart, or with the stored
     * quantity if it is.
     */
    override fun onItemClick(item: Productos_Aliado_Data, position: Int) {

        val dbr = DataBaseHandler(this).writableDatabase
        var cantidad:String="1"
        val cursor = dbr.rawQuery("select cantidad from pedido where id_aliado=? and id_producto=?", arrayOf(id_aliado, item.id))
        if (cursor.moveToFirst()){
            cantidad=cursor.getString(0).toString()
        }
        cursor.close()
        dbr.close()
        cuadro_dialogo(
            item.nombre,
            item.id,
            item.descripcion,
            item.precio,
            cantidad,
            item.foto,
            position,
            item.simbolo_moneda
        )
    }

    fun cuadro_dialogo(
        nombre_producto: String,
        id: String,
        descripcion: String,
        precio: String,
        cantidad_defecto:String,
        foto: String,
        position: Int,
        simbolo_moneda: String
    ) {
        // The quantity string comes from the pedido table or the default "1" and is parsed as an
        // Int here.
        var cantidad = cantidad_defecto.toInt()
        val mDialogView =
            LayoutInflater.from(this).inflate(R.layout.card_pedir_producto, null)
        //AlertDialogBuilder
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDialogView)
            .setTitle("Producto: " + nombre_producto)
        //show dialog
        val mAlertDialog = mBuilder.show()
        mDialogView._txtCantidad.text = cantidad.toString()


        try {
            Picasso.get().load(foto).resize(400, 400).into(mDialogView.foto_detalle)
        } catch (e: Exception) {}


        mDialogView._txtMas.setOnClickListener {
            // No upper limit is applied to the quantity.
            cantidad++
            mDialogView._txtCantidad.text = cantidad.toString()
        }
        mDialogView._txtMenos.setOnClickListener {
            // Stops at zero. Accepting a quantity of 0 removes the product from the cart through
            // addProducto.
            if (cantidad > 0) cantidad--
            mDialogView._txtCantidad.text = cantidad.toString()
        }

        mDialogView._btnAceptar.setOnClickListener {
            // Example: quantity 3 and precio "2.50" give 7.5, stored as the string "7.5".
            val total_item: Double = cantidad.toDouble() * precio.toDouble()
            addProducto(
                id,
                id_aliado,
                nombre_producto,
                descripcion,
                cantidad.toString(),
                precio,
                total_item.toString()
            )
            // Recomputes the displayed total from the table after the write above.
            totalizarCarrito()

            // The paged list's row of this product, found by id (the tap may come from the search
            // results), gets the updated quantity and total so the list matches the cart.
            val fila = list.indexOfFirst { it.id == id }
            if (fila >= 0) list.set(fila,
                Productos_Aliado_Data(
                    id,
                    id_aliado,
                    nombre_producto,
                    descripcion,
                    precio,
                    simbolo_moneda,
                    foto,
                    cantidad.toString(),
                    total_item.toString()
                ))

            // Refreshes the paged list. The search adapter in recycler_bucar is not notified here.
            adapter.notifyDataSetChanged()
            // Closes the dialog only on Aceptar. Dismissing it any other way writes nothing.
            mAlertDialog.dismiss()


        }

    }

    private fun addProducto(
        id_producto: String,
        id_aliado: String,
        nombre_producto: String,
        descripcion: String,
        cantidad: String,
        precio_unitario: String,
        total_item: String
    ){
        // The lookup decides the case. An existing row is updated, or deleted when the quantity is
        // 0. A new row is inserted only when the quantity is not 0.
        var db = DataBaseHandler(this).writableDatabase
        val cursor = db.rawQuery("select cantidad from pedido where id_aliado=? and id_producto=?", arrayOf(id_aliado, id_producto))
        if (cursor.moveToFirst()){
            // A quantity of "0" deletes the existing row instead of storing zero. A new product
            // with quantity 0 is not inserted.
            if (cantidad=="0"){
                this.db.BorrarProductoEnCeroAliado(id_aliado, id_producto)
            } else {
                this.db.updateCantidad(id_producto,id_aliado,cantidad,precio_unitario,total_item)
            }

        } else if (cantidad != "0") {
            this.db.insertData(id_producto,id_aliado,nombre_producto,descripcion,cantidad,precio_unitario,total_item)
        }
        cursor.close()
        db.close()

    }
    private fun totalizarCarrito() {
        val db = DataBaseHandler(this).writableDatabase
        // Adds only the total_item column, read as a string and parsed as a Double. The cantidad
        // column is selected but not summed.
        val cursor = db.rawQuery("select cantidad,total_item from pedido where id_aliado=?", arrayOf(id_aliado))
        var suma_total = 0.00
        if (cursor.moveToFirst()) {
            do {
                suma_total = suma_total+(cursor.getString(1).toDouble())
            } while (cursor.moveToNext())

        }
        cursor.close()
        db.close()
        // Always two decimals with US grouping. Example: rows "7.5" and "1200" sum to 1207.5,
        // shown as "1,207.50".
        var format_moneda = NumberFormat.getNumberInstance(Locale.US)
        format_moneda.setMaximumFractionDigits(2)
        format_moneda.setMinimumFractionDigits(2)
        _txtTotalPedido.text=format_moneda.format(suma_total)

    }
    private fun borrarPedido() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Atencion")
        builder.setMessage("Estas seguro de Resetear el pedido?")
        // The cart rows for this ally are deleted only after the user confirms.
        builder.setPositiveButton(android.R.string.yes) { dialog, which ->
            val db = DataBaseHandler(this).writableDatabase
            val cursor = db.rawQuery("select cantidad from pedido where id_aliado=?", arrayOf(id_aliado))
            // The delete helper is called only when at least one row exists for this ally.
            if (cursor.moveToFirst()){
                this@Productos_Aliado.db.BorrarPedidoAliado(id_aliado)
            }
            cursor.close()
            db.close()
            // The field list is cleared before reloading so the appended page starts from an empty
            // list. The reload starts again from the first page.
            list.clear()
            adapter.notifyDataSetChanged()
            contador = 1
            listadoProductosAliado()
            totalizarCarrito()
        }

        // Choosing No closes the dialog and changes nothing.
        builder.setNegativeButton(android.R.string.no) { dialog, which ->
        }

        builder.show()
    }

    private fun listadoProductosAliadoBuscar() {

        // When there is no connection the search does nothing, and the progress bar shown by the
        // caller stays visible.
        if (estaConectadoInternet()) {
            lifecycleScope.launch {
                val result =
                    httpGet("${URL}productos_aliados_cliente_buscar.php?id=${id_aliado}&busqueda=${URLEncoder.encode(_txtBuscar.text.toString(), "UTF-8")}")
                try {
                    // A new layout manager is set on every search, before the response is parsed.
                    recycler_bucar.setLayoutManager(
                        LinearLayoutManager(
                            this@Productos_Aliado,
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                    )

                    // This local list shadows the field, so search results never change the paged
                    // list. Each search gets a fresh list and adapter.
                    var list = ArrayList<Productos_Aliado_Data>()
                    val JsonResultado = JSONObject(result)
                    val JsonArrayResultado = JsonResultado.getJSONArray("resultado")
                    var contador = 0
                    //Obtenemos los valores de cada objeto en el jsonarray
                    val JsonArrayLength = JsonArrayResultado.length()
                    while (contador < JsonArrayLength) {
                        val jsonObject = JsonArrayResultado.getJSONObject(contador)
                        val id = jsonObject.getString("id")
                        val nombre = jsonObject.getString("nombre")
                        val descripcion = jsonObject.getString("descripcion")
                        val precio = jsonObject.getString("precio")
                        val simbolo_moneda = jsonObject.getString("simbolo_moneda")
                        val foto = jsonObject.getString("foto")
                        var cantidad="0"
                        // The same per-product cart lookup as the paged loader, so search rows
                        // show the stored quantities.
                        val db = DataBaseHandler(this@Productos_Aliado).writableDatabase
                        val cursor = db.rawQuery("select cantidad from pedido where id_aliado=? and id_producto=?", arrayOf(id_aliado, id))
                        if (cursor.moveToFirst()){
                            cantidad=cursor.getString(0).toString()
                        }
                        cursor.close()
                        db.close()

                        list.add(
                            Productos_Aliado_Data(
                                id, id_aliado,
                                nombre,
                                descripcion,
                                precio,
                                simbolo_moneda,
                                foto,
                                cantidad,
                                ""
                            )
                        )
                        contador++
                    }
                    progressBar2.setVisibility(View.GONE)
                    // Clicks in the search results reach the same onItemClick; Aceptar updates the
                    // paged list's row of that product by id, whatever the position.
                    var customAdapter = Productos_Aliado_Custom_Adapter(list, this@Productos_Aliado)
                    recycler_bucar.setAdapter(customAdapter);
                    customAdapter.notifyDataSetChanged();
                } catch (e: JSONException) {
                    progressBar2.setVisibility(View.GONE)
                    // Any failure, including the non-JSON fallback strings from httpGet on network
                    // errors, is shown as "no result" for the searched word.
                    Toast.makeText(
                        applicationContext,
                        "No encontre resultado con esa palabra", Toast.LENGTH_SHORT
                    ).show()
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Member extension on View. It hides the soft keyboard for the window that holds the view,
     * using the view's window token.
     */
    fun View.hideKeyboard() {
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
}
