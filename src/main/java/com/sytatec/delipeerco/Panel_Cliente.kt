/*
 * Shows a signed-in customer two lists fetched page by page from a server: stores in a vertical
 * list and promotions in a horizontal one, above a banner ad. onCreate reads the customer and the
 * server base address from shared preferences, wires each RecyclerView to its adapter and list,
 * fetches page 1 of both lists, sends the push token, and then attaches the scroll listeners. Each
 * list fetch runs httpGet on the IO dispatcher inside lifecycleScope, parses the "resultado" array
 * back on the main thread, appends rows to the list and notifies the adapter. Per list, a page
 * counter, a maximum page count read from the response rows and a loading flag decide when
 * reaching the last item asks for the next page. Tapping a store or a promotion opens
 * Productos_Aliado with the store's details, and the menu's close item clears the preferences and
 * returns to MainActivity.
 */
package com.sytatec.delipeerco

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale

/**
 * Implements both adapters' click interfaces, so passing this to each adapter routes store taps to
 * onItemClick and promotion taps to onItemClickPromo.
 */
class Panel_Cliente : AppCompatActivity(), Empresas_Custom_Adapter.OnDetalleItemClickListner, Promociones_Custom_Adapter.OnDetalleItemClickListner {
    lateinit var adapter: Empresas_Custom_Adapter
    lateinit var adapterPromo: Promociones_Custom_Adapter
    var posicion=0
    var posicionPromo=0
    /**
     * While true, the store scroll listener ignores further bottom reaches; it is cleared when a
     * store page is appended or a later page fails.
     */
    private var isLoading=false
    private var isLoadingPromo=false
    lateinit var layoutManager: LinearLayoutManager
    lateinit var layoutManagerPromo: LinearLayoutManager
    /**
     * Filled by datosCliente; of these, only id_cliente is used here, as a query parameter when
     * the push token is sent.
     */
    var id_cliente: String=""
    var nombre_cliente: String=""
    var direccion_cliente: String=""
    var telefono_cliente: String= ""
    /**
     * Base address read from preferences; every request appends a script name and query to it.
     */
    var URL:String=""
    /**
     * Used only for the first store request; later store pages take their number from contador.
     */
    var pagina: String= "1"
    /**
     * Number of the last store page requested; it starts at 1 to match the page loaded in
     * onCreate.
     */
    var contador: Int=1
    var contadorPromo: Int=1
    /**
     * Store page total reported by the server; it stays 0 until page 1 is parsed and is never
     * updated by later pages.
     */
    var Contador_Paginas_Maximas=0
    var Contador_Paginas_MaximasPromo=0


    lateinit var mAdView : AdView

    /**
     * Rows only ever get appended to these lists, and each append is followed by
     * notifyDataSetChanged on the matching adapter.
     */
    var list:ArrayList<Empresas_Data> = ArrayList()
    var listPromo:ArrayList<Promociones_Data> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panel_cliente)


        // The completion callback is empty, and the banner request below is made right away
        // without waiting for it.
        MobileAds.initialize(this) {}

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // The adapter is built with the same list object that the loaders append to.
        list = ArrayList()

        adapter = Empresas_Custom_Adapter(list, this)

        // Declares that the RecyclerView's own size does not change with its contents, so adding
        // rows does not relayout the parent.
        findViewById<RecyclerView>(R.id.Recicle_panel_cliente).setHasFixedSize(true)

        layoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.Recicle_panel_cliente).layoutManager = layoutManager

        findViewById<RecyclerView>(R.id.Recicle_panel_cliente).adapter = adapter

        listPromo = ArrayList()

        adapterPromo = Promociones_Custom_Adapter(listPromo, this)

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)

        // Horizontal, so promotions scroll sideways and the promo listener pages on horizontal
        // scrolling.
        layoutManagerPromo = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManagerPromo

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapterPromo

        // Must run before the loaders and the token upload, because they build their addresses
        // from URL and id_cliente.
        datosCliente()

        listadoEmpresas()

        listadoPromociones()

        // Runs asynchronously; the token reaches the server only after Firebase answers.
        guardaTokenCliente()

        addScrollerListener()
        addScrollerListenerPromo()


    }

    /**
     * Pages the store list when its last item becomes fully visible. With a limit of 3, successive
     * bottom reaches move contador from 1 to 2 and 3, loading those pages; at 4 it is clamped back
     * to 3.
     */
    private fun addScrollerListener() {
        findViewById<RecyclerView>(R.id.Recicle_panel_cliente).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (!isLoading) {
                    // An empty list, before the first page and its limit arrive, asks for nothing.
                    if (list.size > 0 && layoutManager.findLastCompletelyVisibleItemPosition() == list.size - 1) {
                        // call more data(new page)
                        posicion = list.size - 1
                        contador += 1
                        if(contador<=Contador_Paginas_Maximas) {
                            listadoEmpresasMore()
                        }
                        else if(contador> Contador_Paginas_Maximas){
                            contador = Contador_Paginas_Maximas
                        }
                        // The flag is set even when no request was started. It is cleared only
                        // after a page finishes loading, so a skipped load leaves paging stopped
                        // for this list.
                        isLoading = true
                    }
                }
            }
        })
    }

    /**
     * Same scheme as the store list, except that the next page is loaded by listadoPromociones
     * itself, which reads contadorPromo for the page number.
     */
    private fun addScrollerListenerPromo() {
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (!isLoadingPromo) {
                    if (listPromo.size > 0 && layoutManagerPromo.findLastCompletelyVisibleItemPosition() == listPromo.size - 1) {
                        // call more data(new page)
                        posicionPromo = listPromo.size - 1
                        contadorPromo += 1
                        if(contadorPromo<=Contador_Paginas_MaximasPromo) {
                            listadoPromociones()
                        }
                        else if(contadorPromo> Contador_Paginas_MaximasPromo){
                            contadorPromo = Contador_Paginas_MaximasPromo
                        }
                        // Blocks repeated requests while one is in flight.
                        isLoadingPromo = true
                    }
                }
            }
        })
    }

    /**
     * Absent keys yield "". The values are read once in onCreate, so later changes to the
     * preferences are not seen while this screen lives.
     */
    private fun datosCliente(){
        val sharedPreferences: SharedPreferences = getSharedPreferences("Preferencias", MODE_PRIVATE)
        id_cliente=sharedPreferences.getString("id_cliente", "").toString()
        nombre_cliente=sharedPreferences.getString("nombre_cliente", "").toString()
        direccion_cliente=sharedPreferences.getString("direccion_cliente", "").toString()
        telefono_cliente=sharedPreferences.getString("telefono_cliente", "").toString()
        // Script names are appended directly to this value, so the stored value must already end
        // with the path separator.
        URL = sharedPreferences.getString("url", "").toString()
    }

    /**
     * Returns the response body. It returns "Did not work!" when the connection is refused and
     * "Error" on any other exception, including a non-success HTTP status, because reading
     * inputStream then throws. Neither text is JSON, so the JSONObject call in each loader throws
     * JSONException and sends it to its error branch.
     */
    suspend fun httpGet(myURL: String?): String {
            try {
                return withContext(Dispatchers.IO) {
                    // Only spaces and newlines are escaped, so "a b" becomes "a%20b"; every other
                    // character is passed through as given.
                    val url = URL(myURL?.replace(" ", "%20")?.replace("\n", "%20"))
                    val conn = url.openConnection() as HttpURLConnection
                    // Both values are in milliseconds: up to 15 s to connect and up to 10 s of
                    // waiting between reads.
                    conn.readTimeout = 10000
                    conn.connectTimeout = 15000
                    conn.requestMethod = "GET"
                    conn.doInput = true
                    conn.connect()
                    val responseStream: InputStream = conn.inputStream
                    if (responseStream != null) convertInputStreamToString(responseStream) else "Did not work!"
                }
            } catch (e: ConnectException) {
                return "Did not work!"
            } catch (e: Exception) {
                return "Error"
            }

    }

    /**
     * Requires a fully connected network; only the token upload uses this check.
     */
    private fun checkNetworkConnection(): Boolean {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo?.isConnected ?: false
    }

    /**
     * Joins lines with no separator, so a body of "{"a":" followed by "1}" on the next line
     * becomes "{"a":1}". An empty body gives "", which JSONObject rejects.
     */
    private fun convertInputStreamToString(inputStream: InputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var line:String? = bufferedReader.readLine()
        var result = ""
        while (line != null) {
            result += line
            line = bufferedReader.readLine()
        }
        inputStream.close()
        return result
    }

    /**
     * Also accepts a connection still being set up. When it returns false, the caller skips the
     * request with no message.
     */
    private fun estaConectadoInternet(): Boolean {
        val connectivityManager=getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo=connectivityManager.activeNetworkInfo
        return networkInfo!=null && networkInfo.isConnectedOrConnecting
    }

    /**
     * Loads page 1 of the stores, sets the store page limit, and hides the main progress bar.
     */
    private fun listadoEmpresas() {
        if(estaConectadoInternet()) {

            lifecycleScope.launch {
                //halalo de la pagina 1 por defecto
                var result=httpGet(URL + "json_lista_tiendas_test.php?pagina=" + pagina)

                try {
                    val obj = JSONObject(result)
                    val array = obj.getJSONArray("resultado")
                    for (i in 0 until array.length()) {
                        val empresa = array.getJSONObject(i)
                        val id = empresa.getString("id")
                        val nombre = empresa.getString("nombre_local")
                        val descripcion = empresa.getString("descripcion")
                        val telefono = empresa.getString("telefono")
                        val direccion = empresa.getString("direccion")
                        val logo = empresa.getString("logo")
                        val foto = empresa.getString("foto_producto")
                        val simbolo_moneda = empresa.getString("simbolo_moneda")
                        val page_limit = empresa.getString("page_limit")

                        // Every row carries page_limit, and the value of the last row parsed is
                        // the one kept.
                        Contador_Paginas_Maximas = Integer.parseInt(page_limit);
                        list.add(
                            Empresas_Data(
                                id,
                                nombre,
                                telefono,
                                direccion,
                                descripcion,
                                logo,
                                foto,
                                page_limit,
                                simbolo_moneda
                            )
                        )
                    }
                    findViewById<ProgressBar>(R.id.progressBar5).setVisibility(View.GONE)
                    adapter.notifyDataSetChanged()
                    // Re-enables the scroll listener, which can now request page 2.
                    isLoading = false
                } catch (e: JSONException) {
                    e.printStackTrace()
                    findViewById<ProgressBar>(R.id.progressBar5).setVisibility(View.GONE)
                    // On failure the list stays empty and nothing retries page 1 automatically.
                    Toast.makeText(this@Panel_Cliente, "Internet inestable", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * Opens the store's products, passing its fields under these extra keys.
     */
    override fun onItemClick(item: Empresas_Data, position: Int) {
        val intent = Intent(this, Productos_Aliado::class.java)
        // If Productos_Aliado is already in the task, the activities above it are cleared and that
        // instance receives this intent.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("id_aliado", item.id)
        intent.putExtra("nombre_local", item.nombre_local)
        intent.putExtra("direccion", item.direccion)
        intent.putExtra("telefono", item.telefono)
        intent.putExtra("logo", item.logo)
        intent.putExtra("simbolo_moneda", item.simbolo_moneda)
        startActivity(intent)
    }

    /**
     * Like onItemClick, but it passes the promotion's id_aliado as the store id and adds the
     * product name under "promocion".
     */
    override fun onItemClickPromo(item: Promociones_Data, position: Int) {
        val intent = Intent(this, Productos_Aliado::class.java)
        intent.putExtra("promocion", item.nombre_producto)
        intent.putExtra("id_aliado", item.id_aliado)
        intent.putExtra("nombre_local", item.nombre_local)
        intent.putExtra("direccion", item.direccion)
        intent.putExtra("telefono", item.telefono)
        intent.putExtra("logo", item.logo)
        intent.putExtra("simbolo_moneda", item.simbolo_moneda)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Asks Firebase for the instance ID asynchronously; a failed task is logged and no token is
     * sent.
     */
    private fun guardaTokenCliente(){
        val instanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance()
        instanceId.getInstanceId().addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful()) {
                    Log.w("TAG", "getInstanceId failed", task.getException())
                    return
                }

                // Get new Instance ID token
                val instanceIdResult = task.result
                // A null result turns into the text "null" through toString, and that text is what
                // gets sent.
                guardarTokenServidor(instanceIdResult?.token.toString())
            }

         })

    }

    /**
     * Sends the token without waiting for or reading the reply. With no connected network it is
     * skipped, and nothing retries it.
     */
    private fun guardarTokenServidor(token:String?){
        if(checkNetworkConnection()) {

            lifecycleScope.launch {
                httpGet(URL + "guardar_token_cliente.php" +
                        "?id_cliente=" + id_cliente +
                        "&token=" + token)
            }
        }

    }


    /**
     * Appends store page contador below the existing rows and shows the thin progress bar while it
     * loads.
     */
    private fun listadoEmpresasMore() {
        if (estaConectadoInternet()){
            findViewById<ProgressBar>(R.id.progressBarLinea).visibility = View.VISIBLE
            lifecycleScope.launch {
                val result = httpGet(URL + "json_lista_tiendas_test.php?pagina=" + contador)
                try {
                    val obj = JSONObject(result)
                    val array = obj.getJSONArray("resultado")
                    for (i in 0 until array.length()) {
                        val empresa = array.getJSONObject(i)
                        val id = empresa.getString("id")
                        val nombre = empresa.getString("nombre_local")
                        val descripcion = empresa.getString("descripcion")
                        val telefono = empresa.getString("telefono")
                        val direccion = empresa.getString("direccion")
                        val logo = empresa.getString("logo")
                        val foto = empresa.getString("foto_producto")
                        val simbolo_moneda = empresa.getString("simbolo_moneda")
                        val page_limit = empresa.getString("page_limit")
                        list.add(
                            Empresas_Data(
                                id,
                                nombre,
                                telefono,
                                direccion,
                                descripcion,
                                logo,
                                foto,
                                page_limit,
                                simbolo_moneda
                            )
                        )
                    }
                    findViewById<ProgressBar>(R.id.progressBar5).setVisibility(View.GONE)
                    adapter.notifyDataSetChanged()
                    // Clearing the flag here re-enables scroll paging.
                    isLoading = false
                    // The thin bar is hidden on both the success and the error path.
                    findViewById<ProgressBar>(R.id.progressBarLinea).setVisibility(View.GONE)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    findViewById<ProgressBar>(R.id.progressBar5).setVisibility(View.GONE)
                    // The failed page is asked for again on the next scroll.
                    contador -= 1
                    isLoading = false
                    findViewById<ProgressBar>(R.id.progressBarLinea).setVisibility(View.GONE)
                    Toast.makeText(
                        applicationContext,
                        "Su conexion esta lenta intente de nuevo",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Returning true makes the menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id._cerrar) {
            // Logs out by removing every stored key, including the server address and the customer
            // id.
            val sharedPreferences: SharedPreferences = getSharedPreferences("Preferencias", MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.clear()
            // commit writes synchronously, so the keys are already gone when MainActivity starts.
            editor.commit()
            startActivity(Intent(this, MainActivity::class.java))
            // Removes this screen, so Back from MainActivity does not return to it.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Loads promotion page contadorPromo. onCreate uses it for page 1 and the promo scroll
     * listener for later pages, and each page updates the promo page limit.
     */
    private fun listadoPromociones() {
        // US format with exactly two decimals and grouping, so "1234.5" becomes "1,234.50" and "3"
        // becomes "3.00".
        val formatter = NumberFormat.getNumberInstance(Locale.US)
        formatter.setMaximumFractionDigits(2)
        formatter.setMinimumFractionDigits(2);
        if (estaConectadoInternet()) {
            lifecycleScope.launch {
                val result=httpGet(URL + "listado_promocion.php?pagina=" + contadorPromo)
                try {
                    val obj = JSONObject(result)
                    val array = obj.getJSONArray("resultado")
                    for (i in 0 until array.length()) {
                        val promocion = array.getJSONObject(i)
                        val id = promocion.getString("id")
                        val id_aliado = promocion.getString("id_aliado")
                        val nombre_producto = promocion.getString("nombre")
                        var precio_producto: String? = "0.00"
                        try {
                            precio_producto = promocion.getString("precio")
                            precio_producto = formatter.format(precio_producto.toDouble())
                        } catch (e: NumberFormatException) {
                            // A price that is not a number shows as "0.00", and the promotion is
                            // still listed.
                            precio_producto = "0.00"
                        }
                        val foto_promo = promocion.getString("foto")
                        val logo_aliado_promo = promocion.getString("logo")
                        val nombre_aliado_promo = promocion.getString("nombre_local")
                        val direccion_aliado_promo = promocion.getString("direccion")
                        val telefono_aliado_promo = promocion.getString("telefono")
                        val simbolo_moneda_promo = promocion.getString("simbolo_moneda")
                        // The page limit comes under "limite_pagina" here, not under "page_limit"
                        // as in the store responses.
                        val limite_pagina_promo = promocion.getString("limite_pagina")

                        Contador_Paginas_MaximasPromo = Integer.parseInt(limite_pagina_promo);
                        listPromo.add(
                            Promociones_Data(
                                id,
                                id_aliado,
                                foto_promo,
                                nombre_producto,
                                "" + precio_producto + " " + simbolo_moneda_promo,
                                nombre_aliado_promo,
                                direccion_aliado_promo,
                                telefono_aliado_promo,
                                logo_aliado_promo,
                                simbolo_moneda_promo
                            )
                        )
                    }
                    adapterPromo.notifyDataSetChanged()
                    // Clearing the flag here re-enables promo paging after each successful page.
                    isLoadingPromo = false
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // The failed page is asked for again on the next scroll.
                    if (contadorPromo > 1) contadorPromo--
                    isLoadingPromo = false
                    // The first promo page stays at page 1 on failure and is requested again only
                    // after a later scroll to the last item.
                    Toast.makeText(this@Panel_Cliente, "Internet inestable", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
