/*
 * Reacts to the header connection switch: turning it on opens the connection dialog in Home, and
 * turning it off shows a short toast using Home as the context.
 */
package com.gardetec.kodiaddons

import android.widget.CompoundButton
import android.widget.Toast

internal class CheckedChangeListener(private val home: Home) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            home.dialog_no_conection()
        }else{
            Toast.makeText(home, home.getString(R.string.conection_desactivada), Toast.LENGTH_SHORT).show()
        }
    }

}
