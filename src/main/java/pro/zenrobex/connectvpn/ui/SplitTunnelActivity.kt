/*
 * Builds a screen listing the device's other installed apps with checkboxes, where a checked app's
 * package name is added to the excluded set that Session loads in onCreate and saves back in
 * onPause. On start it asks, one at a time, for whichever entry of INSTALLED_APPS_PERMISSIONS is
 * not yet granted, and loads the app list on a background thread both right away and again after
 * each permission answer. The list comes from four package-manager sources merged into one map.
 * The search box narrows what is shown without reloading, and the adapter's checkboxes edit the
 * shared excluded set directly.
 */
package pro.zenrobex.connectvpn.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.checkbox.MaterialCheckBox

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pro.zenrobex.connectvpn.R
import pro.zenrobex.connectvpn.data.Session
import pro.zenrobex.connectvpn.databinding.ActivitySplitTunnelBinding

class SplitTunnelActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplitTunnelBinding
    private lateinit var pm: PackageManager
    private lateinit var adapter: AppAdapter

    /**
     * Package names the user has checked. It is shared by reference with every Holder's checkbox
     * listener, so toggles change it in place and only onPause saves it.
     */
    private var excluded: MutableSet<String> = mutableSetOf()
    /**
     * Full sorted result of the last finished load. renderList filters this list and never changes
     * it.
     */
    private var installedApps: List<InstalledApp> = emptyList()
    /**
     * Search text, already trimmed and lowercased, so renderList can compare without normalising
     * it again.
     */
    private var currentQuery: String = ""

    /**
     * Must be registered as a field, before the activity is created; registering it later, from a
     * click or a coroutine, is not allowed by the result API.
     */
    private val requestInstalledApps = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        onInstalledAppsPermissionResult(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplitTunnelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        pm = packageManager
        excluded = Session.excludedApps().toMutableSet()

        binding.backBtn.setOnClickListener { finish() }

        adapter = AppAdapter()
        binding.installedList.layoutManager = LinearLayoutManager(this)
        binding.installedList.adapter = adapter

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // For example, "  Notes " becomes "notes". A null Editable becomes an empty
                // string, which shows every app.
                currentQuery = s?.toString()?.trim()?.lowercase(Locale.ROOT).orEmpty()
                renderList()
            }
        })

        requestAppVisibilityThenLoad()
    }

    override fun onPause() {
        super.onPause()
        // Saving on each pause, not only on finish, keeps the set when the user leaves the screen
        // or the process is later killed.
        Session.setExcludedApps(excluded)
    }

    private fun requestAppVisibilityThenLoad() {
        // The list loads at once with whatever is visible now, without waiting for the dialog. A
        // grant reloads it later through the callback.
        missingInstalledAppsPermission()?.let { requestInstalledApps.launch(it) }
        loadInstalledApps()
    }

    private fun onInstalledAppsPermissionResult(granted: Boolean) {
        // Reloads even on denial, since a granted earlier variant may already show more apps. A
        // denial stops the chain, so the user is not asked for the next name.
        loadInstalledApps()
        if (!granted) return
        // Ask for the next permission variant that is still missing.
        missingInstalledAppsPermission()?.let { requestInstalledApps.launch(it) }
    }

    /**
     * Returns the first listed permission that is not granted, or null when all are granted.
     * Example: if only the first is granted, this returns the second.
     */
    private fun missingInstalledAppsPermission(): String? =
        INSTALLED_APPS_PERMISSIONS.firstOrNull { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }

    private fun loadInstalledApps() {
        binding.loading.isVisible = true
        lifecycleScope.launch {
            // Queries to the package manager can be slow, so they run on IO. The assignment and
            // the UI updates after it run back on the main thread.
            val apps = withContext(Dispatchers.IO) { collectInstalledApps() }
            installedApps = apps
            binding.loading.isVisible = false
            renderList()
        }
    }

    /**
     * Merges four sources in a fixed order. Because each uses putIfAbsent, the first source to see
     * a package sets its title. Launcher labels therefore win over plain application labels.
     */
    internal fun collectInstalledApps(): List<InstalledApp> {
        val byPackage = linkedMapOf<String, InstalledApp>()

        // Each source is wrapped on its own, so a failing source is skipped and the others still
        // add their apps.
        runCatching { collectFromLauncherApps(byPackage) }
        runCatching { collectFromLauncherIntent(byPackage) }
        runCatching { collectFromInstalledApplications(byPackage) }
        runCatching { collectFromInstalledPackages(byPackage) }

        // Sorted by lowercased title, so "notes" and "Notes" sort together and not by case.
        return byPackage.values.sortedBy { it.title.lowercase(Locale.ROOT) }
    }

    private fun collectFromLauncherApps(seen: MutableMap<String, InstalledApp>) {
        val launcherApps = getSystemService(LauncherApps::class.java) ?: return
        val userManager = getSystemService(UserManager::class.java)
        // With no UserManager, only the current user's profile is searched.
        val users = userManager?.userProfiles ?: listOf(android.os.Process.myUserHandle())

        users.forEach { user ->
            val activities =
                runCatching { launcherApps.getActivityList(null, user) }.getOrNull() ?: return@forEach
            activities.forEach { activity ->
                val packageName = activity.applicationInfo?.packageName?.trim().orEmpty()
                // Blank package names and this app itself are always left out, so the VPN app
                // cannot exclude itself.
                if (packageName.isEmpty() || packageName == this.packageName) return@forEach
                val title = activity.label?.toString()?.takeIf { it.isNotBlank() } ?: packageName
                seen.putIfAbsent(packageName, InstalledApp(packageName, title))
            }
        }
    }

    private fun collectFromLauncherIntent(seen: MutableMap<String, InstalledApp>) {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launcherApps =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the flags must be wrapped in ResolveInfoFlags; older
                // versions take the plain int.
                pm.queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
            }

        launcherApps.forEach { entry ->
            val packageName = entry.activityInfo?.packageName?.trim().orEmpty()
            if (packageName.isEmpty() || packageName == this.packageName) return@forEach
            // If loading the label throws or gives a blank string, the package name is used as the
            // title.
            val title =
                runCatching { entry.loadLabel(pm).toString() }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: packageName
            seen.putIfAbsent(packageName, InstalledApp(packageName, title))
        }
    }

    private fun collectFromInstalledApplications(seen: MutableMap<String, InstalledApp>) {
        val apps =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Flags of zero return the basic ApplicationInfo only, which is all
                // addInstalledApp needs for the name and label.
                pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledApplications(0)
            }
        apps.forEach { info -> addInstalledApp(seen, info) }
    }

    private fun collectFromInstalledPackages(seen: MutableMap<String, InstalledApp>) {
        val packages =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledPackages(0)
            }
        packages.forEach { pkg ->
            val app = pkg.applicationInfo ?: return@forEach
            addInstalledApp(seen, app)
        }
    }

    private fun addInstalledApp(seen: MutableMap<String, InstalledApp>, info: ApplicationInfo) {
        val packageName = info.packageName?.trim().orEmpty()
        // Applies the same self and blank filter as the launcher sources, so all four sources
        // agree on what is left out.
        if (packageName.isEmpty() || packageName == this.packageName) return
        val title =
            runCatching { pm.getApplicationLabel(info).toString() }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: packageName
        seen.putIfAbsent(packageName, InstalledApp(packageName, title))
    }

    private fun renderList() {
        val items =
            installedApps.filter {
                // Matches on either title or package name. For example, the query "notes" matches
                // the title "My Notes" and also the package "org.sample.notes".
                currentQuery.isEmpty() ||
                    it.title.lowercase(Locale.ROOT).contains(currentQuery) ||
                    it.packageName.lowercase(Locale.ROOT).contains(currentQuery)
            }
        binding.installedLabel.apply {
            isVisible = true
            // The label is shown in both cases, but its text changes to the empty message when the
            // filter leaves no apps.
            setText(
                if (items.isEmpty()) {
                    R.string.split_tunnel_empty
                } else {
                    R.string.split_tunnel_installed_label
                },
            )
        }
        // Passes the filtered list. Checked state is read from excluded at bind time, so filtering
        // never loses a selection.
        adapter.submit(items)
    }

    internal data class InstalledApp(val packageName: String, val title: String)

    private inner class AppAdapter : RecyclerView.Adapter<AppAdapter.Holder>() {

        private var items: List<InstalledApp> = emptyList()

        fun submit(newItems: List<InstalledApp>) {
            // The whole list is replaced and every row is rebound, so the checkboxes are read
            // again from excluded.
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_split_tunnel_app, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            private val icon: ImageView = view.findViewById(R.id.app_icon)
            private val title: TextView = view.findViewById(R.id.app_title)
            private val checkbox: MaterialCheckBox = view.findViewById(R.id.app_checkbox)

            fun bind(app: InstalledApp) {
                title.text = app.title
                icon.setImageDrawable(
                    runCatching { pm.getApplicationIcon(app.packageName) }.getOrNull(),
                )
                // The old listener is removed first. Otherwise setting isChecked on a recycled row
                // would fire the previous app's listener and change that app's entry in excluded.
                checkbox.setOnCheckedChangeListener(null)
                checkbox.isChecked = excluded.contains(app.packageName)
                checkbox.setOnCheckedChangeListener { _, checked ->
                    if (checked) excluded.add(app.packageName) else excluded.remove(app.packageName)
                }
                // A tap anywhere on the row toggles the box. That goes through the checkbox
                // listener, so excluded is updated on the same path as a direct tap.
                itemView.setOnClickListener { checkbox.toggle() }
            }
        }
    }

    companion object {
        /**
         * Checked in this order. Each call to the launcher asks only for the first name that is
         * still missing.
         */
        private val INSTALLED_APPS_PERMISSIONS =
            listOf(
                "android.permission.GET_INSTALLED_APPS",
                "com.android.permission.GET_INSTALLED_APPS",
            )
    }
}
