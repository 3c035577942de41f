package com.sytatec.delipeerco

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.util.ArrayList

//PARAMETROS OBTENER LOS DATOS ARRAYLIST Y LA CLASE PARA EL EVENTO CLICK
//CONTINUA EN LA CLASE VIEWHOLDER
class Productos_Aliado_Custom_Adapter (val items: ArrayList<Productos_Aliado_Data>, var clickListner: OnDetalleItemClickListner)
    :RecyclerView.Adapter<Productos_Aliado_Custom_Adapter.ViewHolder>() {

    //CREAR EL LAYOUT Y ENLAZAR LA CLASE ViewHolder
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder
    {
        // attachToRoot stays false because the RecyclerView attaches the row; true would throw on
        // a second parent.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.card_producto_aliado, parent,false)
        return ViewHolder(v)
    }

    //OBTENER EL TAMANO DE LOS ITEM
    override fun getItemCount(): Int {
        return items.size
    }

    //ASOCIAR LOS ELEMENTOS SEGUN LA POSICION CON LA CLASE ViewHolder
    override fun onBindViewHolder(holder: ViewHolder, position: Int){
        // Position indexes the same list getItemCount reports, so the list must not change without
        // notifying the adapter.
        holder.initialize(items.get(position), clickListner)
    }

    //CLASE CON LA VARIABLES PARA EL EVENTO CLICK EN LA CLASE INICIAL
    interface OnDetalleItemClickListner {
        //CLICK Y CANT ELEMENTOS
        fun onItemClick(item: Productos_Aliado_Data, position: Int)
    }

    //CLASE VIEWHOLDER EN LA QUE SE DEFINEN LAS VARIABLES
    class ViewHolder (view: View): RecyclerView.ViewHolder(view){

        var _id :TextView = view.findViewById(R.id._id)
        var _Txt_Nombre :TextView = view.findViewById(R.id._Txt_Nombre)
        var _Txt_Descripcion :TextView = view.findViewById(R.id._Txt_Descripcion)
        var _Txt_Precio :TextView = view.findViewById(R.id._Txt_Precio)
        var _Txt_Moneda :TextView = view.findViewById(R.id._Txt_Moneda)
        var foto_card_producto :ImageView = view.findViewById(R.id.foto_card_producto)
        /**
         * Picasso.get() returns the shared instance, so every holder uses one cache rather than
         * building its own loader.
         */
        val picasso = Picasso.get()
        var _txtCantidadCarrito :TextView = view.findViewById(R.id._txtCantidadCarrito)

        //OBTENER LOS DATOS ASOCIADOS EN LA POSICION CORRESPONDIENTE
        //SE INDICA UN PARAMETROS DE LA CLASE Productos_Aliado_Data Y LA CLASE EVENTO CLICK
        fun initialize(item: Productos_Aliado_Data, action: OnDetalleItemClickListner){

            //ENVIAR LOS DATOS A CADA ELEMENTO DEFINIDO
            _id.text = item.id
            _Txt_Nombre.text = item.nombre
            _Txt_Descripcion.text = item.descripcion
            _Txt_Precio.text = item.precio
            _Txt_Moneda.text = item.simbolo_moneda
            // Quantity in cart is shown as the stored string; totalitem and id_aliado are never
            // displayed here.
            _txtCantidadCarrito.text = item.cantidadcarrito
            //FOTO CON PICASSO
            try{
                // try catch con el objetivo que sino puede cargar la foto no se genera el error y se crashee la app
                picasso.load(item.foto).resize(400, 400).into(foto_card_producto)
            } catch (e: Throwable){

            }

            //EVENTO CLICK GENERAL
            itemView.setOnClickListener{
                // The click reports the item captured at bind and the live adapterPosition, which
                // can be NO_POSITION while a change is pending.
                action.onItemClick(item, adapterPosition)
            }
        }
    }

}
