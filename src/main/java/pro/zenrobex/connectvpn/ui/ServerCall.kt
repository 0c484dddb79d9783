package pro.zenrobex.connectvpn.ui

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pro.zenrobex.connectvpn.R

/** Runs one server call with the loading state on, showing its error message on failure. */
internal fun AppCompatActivity.serverCall(setLoading: (Boolean) -> Unit, block: suspend () -> Unit) {
    setLoading(true)
    lifecycleScope.launch {
        try {
            block()
        } catch (e: Exception) {
            Toast.makeText(this@serverCall, e.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
        } finally {
            setLoading(false)
        }
    }
}
