/*
 * Shows a form for an SMB server, share, path and credentials, then lets the user browse folders
 * on that share and returns a picked file to the caller as a result URI. Connect saves the share
 * entry and the last path, drops any held session and opens a new one on a worker thread. Later
 * folder moves reuse that session through activeSession. The busy flag, set and cleared on the UI
 * thread, lets only one network job run at a time. When the intent carries edit extras, the form
 * is filled from the matching saved share and a Delete button is added.
 */
package com.galnorix.player

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class LanActivity : Activity() {
    private lateinit var server: EditText
    private lateinit var share: EditText
    private lateinit var path: EditText
    private lateinit var user: EditText
    private lateinit var password: EditText
    private lateinit var guest: CheckBox
    private lateinit var list: ListView
    private lateinit var status: TextView
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Rows in the adapter match this list by index, and onEntry maps a tapped position back
     * through it, so refresh must keep the same order.
     */
    private var entries: List<SmbEntry> = emptyList()
    /**
     * Backslash-separated path relative to the share root; an empty string means the root.
     */
    private var currentPath = ""
    /**
     * True while a background connect or listing runs.
     */
    private var busy = false
    /**
     * Connection reused by reload; connect replaces it and onDestroy closes it.
     */
    private var session: SmbSession? = null
    private val prefs get() = getSharedPreferences("galnorix", MODE_PRIVATE)
    /**
     * True on small non-TV screens: a phone at 411dp gives true, but a TV at any width gives
     * false.
     */
    private val compact: Boolean by lazy {
        val config = resources.configuration
        // The infix and binds tighter than ==, so the mode type is masked before it is compared.
        val isTv = config.uiMode and Configuration.UI_MODE_TYPE_MASK ==
                Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        !isTv && config.smallestScreenWidthDp < 600
    }
    /**
     * Saved share being edited; each connect passes it to LanShares.upsert and then swaps in the
     * new entry.
     */
    private var editing: LanShare? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Padding is in raw pixels, not dp.
        val pad = if (compact) 16 else 32
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        // Edit mode: an existing share is named by the intent extras.
        val editServer = intent?.getStringExtra(EXTRA_SERVER)
        // Server and share must both match; a missing share extra is compared as an empty string.
        // No match leaves editing null, so the form starts blank and no Delete button is added.
        editing = editServer?.let {
            val editShare = intent.getStringExtra(EXTRA_SHARE) ?: ""
            LanShares.load(this).firstOrNull { saved -> saved.server == it && saved.share == editShare }
        }

        server = field("Server", editing?.server ?: "", "192.168.1.10[:445]")
        share = field("Share", editing?.share ?: "", "share")
        // Path always comes from the last saved lan_path, even in edit mode.
        path = field("Path", prefs.getString("lan_path", "") ?: "", "folder\\subfolder")
        guest = CheckBox(this).apply {
            text = "Guest"
            // New shares start as guest.
            isChecked = editing?.guest ?: true
        }
        user = field("User", editing?.user ?: "guest", "guest")
        // Password is never prefilled, and LanShare does not take one.
        password = field("Password", "", "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val authRow = LinearLayout(this).apply {
            orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            addView(guest)
            if (compact) {
                addView(user)
                addView(password)
            } else {
                addView(user, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(password, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        // The listener only fires on changes, so the next two lines set the starting enabled
        // state.
        guest.setOnCheckedChangeListener { _, checked ->
            user.isEnabled = !checked
            password.isEnabled = !checked
        }
        user.isEnabled = !guest.isChecked
        password.isEnabled = !guest.isChecked

        val buttons = LinearLayout(this).apply {
            orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        }
        fun addButton(button: Button) {
            if (compact) {
                buttons.addView(button, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * resources.displayMetrics.density).toInt() })
            } else {
                buttons.addView(button)
            }
        }
        addButton(Button(this).apply { text = "Connect"; setOnClickListener { connect() } })
        addButton(Button(this).apply { text = "Up"; setOnClickListener { goUp() } })
        if (editing != null) {
            addButton(Button(this).apply {
                text = "Delete"
                setOnClickListener {
                    // The button is only added when editing was non-null; RESULT_CANCELED tells
                    // the caller no file was picked.
                    LanShares.remove(this@LanActivity, editing!!)
                    editing = null
                    setResult(RESULT_CANCELED)
                    finish()
                }
            })
        }

        status = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(Color.LTGRAY)
            textSize = 13f
            setPadding(0, 16, 0, 16)
            text = "Enter a server and share, then Connect (guest by default)."
        }
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        list = ListView(this).apply {
            this.adapter = this@LanActivity.adapter
            onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ -> onEntry(pos) }
        }

        root.addView(server)
        root.addView(share)
        root.addView(path)
        root.addView(authRow)
        root.addView(buttons)
        root.addView(status)
        root.addView(list, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        setContentView(root)
        // Gives the list focus so D-pad navigation starts there.
        list.requestFocus()
    }

    override fun onBackPressed() {
        // Like taps, Back and Up wait for a running connect or listing, which shows currentPath.
        if (busy && currentPath.isNotEmpty()) return
        if (currentPath.isNotEmpty()) {
            // A path of "a\b" becomes "a", and "a" becomes "" (the root).
            currentPath = currentPath.substringBeforeLast('\\', "")
            path.setText(currentPath)
            reload()
        } else super.onBackPressed()
    }

    override fun onDestroy() {
        session?.close()
        session = null
        super.onDestroy()
    }

    private fun field(label: String, value: String, hint: String) = EditText(this).apply {
        setHint("$label: $hint")
        setText(value)
        setSingleLine(true)
    }

    /**
     * Reads the field values at call time, so edits made after Connect take effect on the next
     * reopen.
     */
    private fun openSession(): SmbSession = SmbSession.open(
        server.text.toString().trim(), share.text.toString().trim(),
        guest.isChecked, user.text.toString(), password.text.toString()
    )

    /** Reuse the held connection; reopen only if it died or none is held yet. */
    private fun activeSession(): SmbSession {
        // Called on worker threads. A dead session is closed before a new one is opened.
        session?.takeIf { it.alive() }?.let { return it }
        session?.close()
        // If the screen was destroyed while opening, onDestroy has already run, so the new session
        // is closed here.
        return openSession().also { session = it; runOnUiThread { if (isDestroyed) it.close() } }
    }

    // Connect/browse can block on the network, so run it off the UI thread.
    private fun connect() {
        val srv = server.text.toString().trim()
        val shr = share.text.toString().trim()
        // Fields are checked before the busy guard, so the message appears even during a running
        // job.
        if (srv.isEmpty() || shr.isEmpty()) { status.text = "Server and share are required"; return }
        if (busy) return
        val lanShare = LanShare(srv, shr, user.text.toString(), guest.isChecked)
        LanShares.upsert(this, lanShare, editing)
        editing = lanShare
        // The path is saved before the connection is tried, so it is kept even when connecting
        // fails.
        prefs.edit().putString("lan_path", SmbSession.normalize(path.text.toString())).apply()
        currentPath = SmbSession.normalize(path.text.toString())
        path.setText(currentPath)
        // A new endpoint replaces any previously held connection.
        session?.close()
        session = null
        busy = true
        status.text = "connecting to $srv/$shr..."
        Thread {
            val fresh = try {
                val opened = SmbSession.open(srv, shr, guest.isChecked, user.text.toString(), password.text.toString())
                // A failed first listing closes the just-opened session and rethrows, so a
                // half-working session is never stored.
                val listing = runCatching { opened.list(currentPath) }.onFailure { opened.close() }.getOrThrow()
                session = opened
                // A screen destroyed meanwhile has run its close already, so this one closes it.
                runOnUiThread { if (isDestroyed) opened.close() }
                // Session and first listing are carried as a pair to the UI-thread update below.
                opened to listing
            } catch (t: Throwable) {
                // Every failure ends here and clears busy, so the screen never stays locked.
                Log.w("galnorix", "LAN connect failed", t)
                runOnUiThread { status.text = "ERROR: ${friendly(t)}"; busy = false }
                return@Thread
            }
            runOnUiThread {
                entries = fresh.second
                refresh()
                // Example status: "media\movies (12)" for share media and path movies.
                status.text = "$shr\\$currentPath (${entries.size})"
                busy = false
                list.requestFocus()
            }
        }.start()
    }

    private fun reload() {
        // Repeated taps during a listing are dropped rather than queued.
        if (busy) return
        busy = true
        status.text = "listing $currentPath..."
        Thread {
            val got = try {
                // A closed or dead session is reopened here before listing.
                activeSession().list(currentPath)
            } catch (t: Throwable) {
                runOnUiThread { status.text = "ERROR: ${friendly(t)}"; busy = false }
                return@Thread
            }
            runOnUiThread {
                entries = got
                refresh()
                status.text = "$currentPath (${got.size})"
                busy = false
            }
        }.start()
    }

    private fun refresh() {
        adapter.clear()
        adapter.addAll(entries.map { entry ->
            val tag = if (entry.link) "  (link)" else ""
            // Directories get a trailing slash and links a tag, for example "docs/  (link)".
            if (entry.directory) "${entry.name}/$tag" else "${entry.name}$tag"
        })
        adapter.notifyDataSetChanged()
    }

    private fun onEntry(pos: Int) {
        // A position outside the list is ignored.
        val entry = entries.getOrNull(pos) ?: return
        if (entry.directory) {
            // Folder moves wait for a running job, but a file can still be picked while busy.
            if (busy) return
            currentPath = entry.path
            path.setText(currentPath)
            reload()
        } else {
            // Built from the current field values, which may differ from the values used to
            // connect if the user edited them afterwards.
            val lanShare = LanShare(server.text.toString().trim(), share.text.toString().trim(), user.text.toString(), guest.isChecked)
            val uri = RemoteFiles.uri(lanShare, entry.path, entry.size)
            // The caller receives the file URI as data and the display name in the "name" extra.
            setResult(RESULT_OK, Intent().setData(uri).putExtra("name", entry.name))
            finish()
        }
    }

    /**
     * Turns known server error texts into hints; any other message is shown as is, or the
     * exception class name when there is no message.
     */
    private fun friendly(t: Throwable): String {
        val message = t.message ?: t.javaClass.simpleName
        return when {
            // Matching ignores case, so any casing of the status name hits this branch.
            message.contains("STATUS_ACCESS_DENIED", ignoreCase = true) -> "Access denied. A Windows junction/symlink is listed but its target is outside what this share account may open; share the target folder directly."
            message.contains("signing is required", ignoreCase = true) -> "Server requires SMB signing; guest cannot sign. Uncheck Guest and enter credentials."
            message.contains("LOGON_FAILURE", ignoreCase = true) || message.contains("Authentication", ignoreCase = true) -> "Authentication failed; check guest/credentials."
            else -> message
        }
    }

    private fun goUp() {
        // Does nothing at the root or while busy.
        if (currentPath.isEmpty() || busy) return
        currentPath = currentPath.substringBeforeLast('\\', "")
        path.setText(currentPath)
        reload()
    }

    companion object {
        /**
         * Intent extras that open the screen in edit mode for a saved server and share.
         */
        const val EXTRA_SERVER = "edit_server"
        const val EXTRA_SHARE = "edit_share"
    }
}
