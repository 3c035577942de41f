package com.sytatec.delipeerco

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

//PARAMETROS OBTENER LOS DATOS ARRAYLIST Y LA CLASE PARA EL EVENTO CLICK
//CONTINUA EN LA CLASE VIEWHOLDER
class Pedidos_Aliado_Custom_Adapter (val items: ArrayList<Pedidos_Aliado_Data>, var clickListner: OnDetalleItemClickListner)
    :RecyclerView.Adapter<Pedidos_Aliado_Custom_Adapter.ViewHolder>() {

    //CREAR EL LAYOUT Y ENLAZAR LA CLASE ViewHolder
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder
    {
        // Inflate with attachToRoot false, because the RecyclerView attaches the row itself and
        // passing true would add it twice and throw.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.card_pedido_aliado, parent,false)
        return ViewHolder(v)
    }

    //OBTENER EL TAMANO DE LOS ITEM
    override fun getItemCount(): Int {
        return items.size
    }

    //ASOCIAR LOS ELEMENTOS SEGUN LA POSICION CON LA CLASE ViewHolder
    override fun onBindViewHolder(holder: ViewHolder, position: Int){
        // Each bind gives the holder the current list item.
        holder.initialize(items.get(position), clickListner)
    }

    //CLASE CON LA VARIABLES PARA EL EVENTO CLICK EN LA CLASE INICIAL
    interface OnDetalleItemClickListner {
        //CLICK Y CANT ELEMENTOS
        fun onItemClick(item: Pedidos_Aliado_Data, position: Int)
    }

    //CLASE VIEWHOLDER EN LA QUE SE DEFINEN LAS VARIABLES
    class ViewHolder (view: View): RecyclerView.ViewHolder(view){

        /**
         * The lookups run once per holder, at creation, so rebinding a recycled row only swaps the
         * text.
         */
        var _txtId :TextView = view.findViewById(R.id._txtId)
        var _TxtEstado :TextView = view.findViewById(R.id._TxtEstado)
        var _txtFecha :TextView = view.findViewById(R.id._txtFecha)
        var _txtHora :TextView = view.findViewById(R.id._txtHora)
        var _TxtCosto :TextView = view.findViewById(R.id._TxtCosto)
        var _TxtDriver :TextView = view.findViewById(R.id._TxtDriver)

        //OBTENER LOS DATOS ASOCIADOS EN LA POSICION CORRESPONDIENTE
        //SE INDICA UN PARAMETROS DE LA CLASE Pedidos_Aliado_Data Y LA CLASE EVENTO CLICK
        fun initialize(item: Pedidos_Aliado_Data, action: OnDetalleItemClickListner){

            //ENVIAR LOS DATOS A CADA ELEMENTO DEFINIDO
            _txtId.text = item.id
            // Every field is a String shown as is, so cost arrives already formatted and no number
            // parsing happens here.
            _TxtEstado.text = item.estado
            _txtFecha.text = item.fecha
            _txtHora.text = item.hora
            _TxtCosto.text = item.costo
            _TxtDriver.text = item.driver

            //EVENTO CLICK GENERAL
            itemView.setOnClickListener{
                // adapterPosition is read at click time, not at bind time, so it reflects moves
                // since binding and can be NO_POSITION during a pending layout.
                action.onItemClick(item, adapterPosition)
            }
        }
    }

}
