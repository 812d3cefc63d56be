/*
 * Shows a form in which the user picks a category from a spinner and fills in three text fields,
 * then sends them by email through an app chooser. onCreateView refills the spinner list, with a
 * prompt at position 0 followed by four entries, and attaches the three click listeners. The inner
 * listener classes read the fragment's current view and spinner, so they work only after
 * onCreateView has run and while the view exists. The send listener checks field lengths and the
 * spinner position before calling enviarContenido, which uses the chosen entry as the subject and
 * the field values as the body.
 */
package com.gardetec.kodiaddons.Fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.gardetec.kodiaddons.R

class frag_add_content : Fragment() {
    /**
     * Assigned in onCreateView; any listener that touches it before then throws.
     */
    lateinit var spinn: Spinner
    var lista = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_add_content, container, false)

        // lista is a field that outlives the view, so without clearing it would gain duplicate
        // entries each time the view is recreated.
        lista.clear()
        // Position 0 holds the prompt: the clean listener resets to it and the send listener
        // rejects it.
        lista.add(activity!!.getString(R.string.que_agregar))
        lista.add(activity!!.getString(R.string.addonEspanol))
        lista.add(activity!!.getString(R.string.addonIngles))
        lista.add(activity!!.getString(R.string.addon_music))
        lista.add(activity!!.getString(R.string.listasm2u))

        spinn = view.findViewById(R.id.spinner)

        // Entries come from lista, which onCreateView fills anew on every call.
        val dataAdapter = ArrayAdapter(activity!!.applicationContext, R.layout.my_spinner, lista)
        dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown)

        spinn.adapter = dataAdapter

        view.findViewById<Button>(R.id.bt_enviar).setOnClickListener(bt_enviar_click_listener())

        view.findViewById<ImageView>(R.id.img_clean).setOnClickListener(img_clean_click_listener())

        view.findViewById<TextView>(R.id.terminos).setOnClickListener(terminos_click_listener(Uri.parse("https://legal.example/terms")))

        return view
    }

    private fun enviarContenido(subject: String, texto: String) {
        val to = arrayOf("support@mail.example")
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/html"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to).putExtra(Intent.EXTRA_TITLE, "title")
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, texto)
        // The chooser lets the user pick the mail app; EXTRA_EMAIL takes an array of addresses,
        // which is why the address is wrapped in arrayOf.
        activity!!.startActivity(Intent.createChooser(emailIntent, activity!!.getString(R.string.title_chooser)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    }

    inner class terminos_click_listener(private val uri:Uri) : View.OnClickListener {
        override fun onClick(p0: View?) {
            // Opens the terms URI in whichever app handles ACTION_VIEW for it.
            startActivity(Intent(Intent.ACTION_VIEW).setData(uri))
        }

    }

    inner class img_clean_click_listener : View.OnClickListener {

        override fun onClick(p0: View?) {
            view!!.findViewById<TextInputEditText>(R.id.user).setText("")
            view!!.findViewById<TextInputEditText>(R.id.content).setText("")
            view!!.findViewById<TextInputEditText>(R.id.content_path).setText("")
            // Returns the spinner to the prompt at index 0, so the form is back in its starting
            // state.
            spinn.setSelection(0)
        }
    }

    inner class bt_enviar_click_listener : View.OnClickListener {

        override fun onClick(p0: View?) {

            // The selected entry's text becomes the email subject if validation passes.
            val spinnerRuta = spinn.selectedItem.toString()

            // All fields must be filled in and a real category (not the prompt at position 0) chosen
            if (view!!.findViewById<TextInputEditText>(R.id.user).length() > 3 &&
                    view!!.findViewById<TextInputEditText>(R.id.content).length() > 3 &&
                    view!!.findViewById<TextInputEditText>(R.id.content_path).length() > 5) {
                if (spinn.selectedItemPosition != 0) {
                    enviarContenido(spinnerRuta, "User: " + view!!.findViewById<TextInputEditText>(R.id.user).text
                            + " \n Content name: " + view!!.findViewById<TextInputEditText>(R.id.content).text
                            + " \n Content path: " + view!!.findViewById<TextInputEditText>(R.id.content_path).text)
                } else {
                    // Reached when all fields are long enough but the spinner is still on the
                    // prompt.
                    Toast.makeText(activity, activity!!.getString(R.string.deseas_agregar), Toast.LENGTH_LONG).show()
                }
            } else {
                // Reached when any field is too short: for example, a user value of "abc" has
                // length 3 and fails the > 3 test, and content_path needs at least six characters.
                Toast.makeText(activity, activity!!.getString(R.string.debes_completar), Toast.LENGTH_LONG).show()
            }
        }
    }
}
