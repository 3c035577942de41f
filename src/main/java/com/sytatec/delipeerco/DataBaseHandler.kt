/*
 * Keeps a local SQLite cart table, pedido, that holds the products ordered from each store
 * (id_aliado). The table is created the first time the database is opened. The insert, update and
 * delete methods each open the writable database and show a short Toast when nothing is written or
 * matched. leerPedidoAliado returns one store's rows as Productos_Aliado_Data in insertion order.
 * Quantities, prices and totals are stored as text, so any arithmetic on them happens in the
 * callers.
 */
package com.sytatec.delipeerco

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast

/**
 * Database file name given to SQLiteOpenHelper; with the version fixed at 1, onCreate runs only
 * when this file does not yet exist.
 */
val DATABASENAME = "MY DATABASE"


class DataBaseHandler(var context: Context) : SQLiteOpenHelper(context, DATABASENAME, null, 1) {
    override fun onCreate(db: SQLiteDatabase?) {
        // id_aliado has no declared type, so SQLite stores its values as given; the autoincrement
        // id provides the read order.
        val createTable = "CREATE TABLE pedido (id INTEGER PRIMARY KEY AUTOINCREMENT,id_producto VARCHAR(5),id_aliado,nombre_producto text,descripcion text,cantidad text,precio text, total_item text)"
        db?.execSQL(createTable)
    }

    fun insertData(
        id_producto: String,
        id_aliado: String,
        nombre_producto: String,
        descripcion: String,
        cantidad: String,
        precio: String,
        total_item: String,
    ) {
        var database = this.writableDatabase
        var cv = ContentValues()
        cv.put("id_producto", id_producto)
        cv.put("id_aliado", id_aliado)
        cv.put("nombre_producto", nombre_producto)
        cv.put("descripcion", descripcion)
        cv.put("cantidad", cantidad)
        cv.put("precio", precio)
        cv.put("total_item", total_item)
        var result = database.insert("pedido", null, cv)
        // insert() returns -1 when the row could not be written
        if (result == -1L)
            Toast.makeText(context, "Error intenta de nuevo", Toast.LENGTH_SHORT).show()

    }

    /**
     * A row is changed only when both ids match; update returns the number of rows changed.
     */
    fun updateCantidad(
        id_producto: String,
        id_aliado: String,
        cantidad: String,
        precio: String,
        total_item: String,
    ) {
        var database = this.writableDatabase
        var cv = ContentValues()
        cv.put("cantidad", cantidad)
        cv.put("precio", precio)
        cv.put("total_item", total_item)
        var result =
            database.update(
                "pedido",
                cv,
                "id_producto=? and id_aliado=?",
                arrayOf(id_producto, id_aliado)
            )
        // Zero means no row for this product and store exists yet, so nothing was updated.
        if (result == 0)
            Toast.makeText(context, "Error intenta de nuevo", Toast.LENGTH_SHORT).show()

    }

    /**
     * Removes every cart row of one store; an already empty cart also returns 0 and shows the
     * error Toast.
     */
    fun BorrarPedidoAliado(
        id_aliado: String,
    ) {
        var database = this.writableDatabase
        var result =
            database.delete("pedido", "id_aliado=?", arrayOf(id_aliado))
        if (result == 0)
            Toast.makeText(context, "Error intenta de nuevo", Toast.LENGTH_SHORT).show()

    }

    /**
     * Parameters come as id_aliado, id_producto, but the arguments are bound in the where-clause
     * order, id_producto first.
     */
    fun BorrarProductoEnCeroAliado(
        id_aliado: String,
        id_producto: String,
    ) {
        var database = this.writableDatabase
        var result =
            database.delete(
                "pedido",
                "id_producto=? and id_aliado=?",
                arrayOf(id_producto, id_aliado)
            )

        if (result == 0)
            Toast.makeText(context, "Error intenta de nuevo", Toast.LENGTH_SHORT).show()

    }

    // This store's cart rows for the checkout; the table keeps no currency, so it is passed in.
    fun leerPedidoAliado(id_aliado: String, simbolo_moneda: String): ArrayList<Productos_Aliado_Data> {
        val list = ArrayList<Productos_Aliado_Data>()
        val cursor = this.readableDatabase.rawQuery(
            "select id_producto,nombre_producto,descripcion,precio,cantidad,total_item from pedido where id_aliado=? order by id",
            arrayOf(id_aliado)
        )
        while (cursor.moveToNext())
            // Indexes follow the select list, with precio at 3 before cantidad at 4; the seventh
            // constructor argument is always an empty string.
            list.add(Productos_Aliado_Data(cursor.getString(0), id_aliado, cursor.getString(1), cursor.getString(2),
                cursor.getString(3), simbolo_moneda, "", cursor.getString(4), cursor.getString(5)))
        cursor.close()
        return list
    }

    /**
     * Left empty: the version never changes from 1, so the existing table is kept as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
