/*
 * Builds a settings screen that loads each stored preference from MainViewModel into checkboxes,
 * radio groups and text fields, then attaches listeners that write changes back and show a toast.
 * The view model is scoped to this activity and gets a PosterRepository assembled lazily from
 * three Retrofit services and local storage, so the first view-model call in setupUI builds all of
 * them. onCreate inflates the binding and runs setupUI, which sets every initial value before the
 * listener that would save it is attached. It then resizes and rotates the root so the layout
 * fills the display sideways. Several handlers call viewModel.initialize() after saving, and the
 * refresh button ends the process to relaunch the app.
 */
package com.ellenex.app.ui.settings

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.RadioButton
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.Gson
import com.ellenex.app.R
import com.ellenex.app.data.api.ConfigApiService
import com.ellenex.app.data.api.TmdbApiService
import com.ellenex.app.data.api.WeatherApiService
import com.ellenex.app.data.local.LocalStorageManager
import com.ellenex.app.data.repository.PosterRepository
import com.ellenex.app.databinding.ActivitySettingsBinding
import com.ellenex.app.ui.main.MainViewModel
import com.ellenex.app.ui.main.currentUserId
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import kotlin.system.exitProcess

class SettingsActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate before any other use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Built on first access, which happens when the view-model factory below runs; it wires the
     * three network services and a Gson-backed LocalStorageManager, once per activity instance.
     */
    private val repository: PosterRepository by lazy {
        PosterRepository(
            context = applicationContext,
            tmdbApiService = createTmdbApiService(),
            configApiService = createConfigApiService(),
            weatherApiService = createWeatherApiService(),
            localStorage = LocalStorageManager(applicationContext, Gson())
        )
    }
    /**
     * Scoped to this activity, so it is a separate MainViewModel instance with its own repository;
     * every getter and save in setupUI goes through it.
     */
    private val viewModel: MainViewModel by viewModels { MainViewModel.Factory(repository) }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize view binding
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Set up UI components
        setupUI()

        // Observe ViewModel state changes
        observeState()
        // Apply pre-rotation once the layout is ready; width and height are swapped for the rotated root
        val root = binding.root
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        // The first post runs after the initial layout pass; the root then gets swapped
        // dimensions, e.g. 1080 wide by 1920 tall on a 1920x1080 display.
        root.post {
            val params = root.layoutParams
            params.width = screenHeight
            params.height = screenWidth
            root.layoutParams = params
            root.requestLayout()
            // Nested post so the transform is set once the resized layout has been requested. With
            // pivot (540,540), 270 degrees maps the 1080x1920 root onto x 0..1920, y 0..1080; 90
            // degrees lands it on x -840..1080, which the 840 translation (1920 - 1080) shifts
            // back to 0..1920.
            root.post {
                val isFlipEnabled = viewModel.isFlipRotationEnabled()
                root.pivotX = screenHeight / 2f
                root.pivotY = screenHeight / 2f
                root.translationX = if (isFlipEnabled) (screenWidth - screenHeight).toFloat() else 0f
                root.rotation = if (isFlipEnabled) 90f else 270f
            }
        }

        
        Timber.i("Settings activity opened")
    }
    
    private fun setupUI() {
        // Device information
        val deviceUuid = viewModel.getDeviceUuid()
        // The UUID read here is also captured by the copy button below.
        binding.deviceUuidText.setText  (deviceUuid)
        binding.appUserIDText.setText  (currentUserId)

        val versionName = "1.2.6"
        val versionCode = 51
        // version_format receives the name first and the code second.
        binding.appVersionText.text  = getString(R.string.version_format, versionName, versionCode)
        
         // Flip Rotation Checkbox
        val isFlipRotationEnabled = viewModel.isFlipRotationEnabled()
        binding.flipRotationCheckbox.isChecked = isFlipRotationEnabled
        // Saves the choice first, then re-applies the same pivot, translation and rotation as
        // onCreate without resizing, because the root already has its swapped size.
        binding.flipRotationCheckbox.setOnCheckedChangeListener { _, isChecked ->
            viewModel.saveFlipRotationEnabled(isChecked)
            
            // Calculate screen dimensions using resources instead of binding
            val rootView = binding.root
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels
            
            // Apply translation and rotation
            rootView.pivotX = screenHeight / 2f
            rootView.pivotY = screenHeight / 2f
            rootView.translationX = if (isChecked) (screenWidth - screenHeight).toFloat() else 0f
            rootView.rotation = if (isChecked) 90f else 270f

            
            Toast.makeText(this, "Flip Rotation Checkbox State Changed: $isChecked", Toast.LENGTH_SHORT).show()
        }
        
        // Special Theme Checkbox
        // As with flip rotation, the state is assigned before the listener exists, so loading it
        // saves nothing and shows no toast.
        binding.specialThemeCheckbox.isChecked = viewModel.isSpecialThemeEnabled()
        binding.specialThemeCheckbox.setOnCheckedChangeListener { _, isChecked ->
            viewModel.saveSpecialThemeEnabled(isChecked)
            Toast.makeText(this, "Special Theme Checkbox State Changed: $isChecked", Toast.LENGTH_SHORT).show()
        }

        // Set initial selection based on saved theme
        val currentTheme = viewModel.getSelectedTheme()
        // Checks the button whose label equals the saved theme string; if none matches, no button
        // is checked.
        for (i in 0 until binding.specialThemeRadioGroup.childCount) {
            val radioButton = binding.specialThemeRadioGroup.getChildAt(i) as RadioButton
            if (radioButton.text.toString() == currentTheme) {
                radioButton.isChecked = true
                break
            }
        }

        // Listen for radio button changes
        binding.specialThemeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedRadioButton = findViewById<RadioButton>(checkedId)
            selectedRadioButton?.let {
                val selectedTheme = it.text.toString()
                viewModel.saveSelectedTheme(selectedTheme)
                Toast.makeText(this, "Selected Theme: $selectedTheme", Toast.LENGTH_SHORT).show()
                viewModel.initialize()

            }
        }

        // Set initial selection based on saved UI theme
        val currentUITheme = viewModel.getSelectedUITheme()
        // Same label matching as the theme group, against the saved UI theme string.
        for (i in 0 until binding.uiThemeRadioGroup.childCount) {
            val radioButton = binding.uiThemeRadioGroup.getChildAt(i) as RadioButton
            if (radioButton.text.toString() == currentUITheme) {
                radioButton.isChecked = true
                break
            }
        }

        // Listen for radio UI theme changes
        binding.uiThemeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedRadioButton = findViewById<RadioButton>(checkedId)
            selectedRadioButton?.let {
                val selectedUITheme = it.text.toString()
                viewModel.saveSelectedUITheme(selectedUITheme)
                Toast.makeText(this, "Selected UI Theme: $selectedUITheme", Toast.LENGTH_SHORT).show()
                viewModel.initialize()
            }
        }

        // Plex Integration Checkbox
             // As with the special theme checkbox, the state is assigned before the listener
             // exists, so loading it saves nothing and shows no toast.
             binding.plexIntegrationCheckbox.isChecked = viewModel.isPlexIntegrationEnabled()
        binding.plexIntegrationCheckbox.setOnCheckedChangeListener { _, isChecked ->
            viewModel.savePlexIntegrationEnabled(isChecked)
            Toast.makeText(this, "Plex Integration Checkbox State Changed: $isChecked", Toast.LENGTH_SHORT).show()
        }

        // Saves only when the field loses focus, upper-casing the text first, so typing alone
        // stores nothing.
        binding.plexUsername.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val inputText = binding.plexUsername.text.toString().uppercase()
                viewModel.savePlexUsername(inputText)
                Toast.makeText(this, "Plex Username updated.", Toast.LENGTH_SHORT).show()
            }
        }

                val patronGUID = viewModel.getPatronGUID()
        // setText does not change focus, so loading the saved value cannot trigger the save
        // listener below.
        binding.patronGUID.setText (patronGUID)


        binding.patronGUID.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val inputText = binding.patronGUID.text.toString().uppercase()
                viewModel.savePatronGUID(inputText)
                Toast.makeText(this, "Patron GUID updated.", Toast.LENGTH_SHORT).show()
            }
        }

        // Load Plex Username
       val plexUsername = viewModel.getPlexUsername()
        // Loaded after its focus listener is attached; setText leaves focus unchanged, so this
        // order causes no save.
        binding.plexUsername.setText (plexUsername)

        val currentDuration = viewModel.getDisplayDuration()
        // Every label in this group must parse as an integer, since toInt() throws on any other
        // text; the saved duration is compared as a number.
        for (i in 0 until binding.displayDurationRadioGroup.childCount) {
            val radioButton = binding.displayDurationRadioGroup.getChildAt(i) as RadioButton
            val durationValue = radioButton.text.toString().toInt()
            if (durationValue == currentDuration) {
                radioButton.isChecked = true
                break
            }
        }

        // Listen for radio button changes
        binding.displayDurationRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedRadioButton = findViewById<RadioButton>(checkedId)
            selectedRadioButton?.let {
                val selectedText = it.text.toString()
                // When a label does not parse, 300 is saved instead, e.g. a label "5 min" would
                // store 300 while the toast still shows "5 min".
                val selectedDuration = selectedText.toIntOrNull() ?: 300 // Default value if conversion fails
                viewModel.saveDisplayDuration(selectedDuration) // Save the new value
                viewModel.initialize()
                Toast.makeText(this, "Display Duration : $selectedText", Toast.LENGTH_SHORT).show()
            }
        }
        // Set initial selection based on saved sort value
        val sortBy = viewModel.getSortBy()
        // Maps the stored sort key to its button label; an unknown key such as "title.asc" selects
        // "Most Popular This Week" without saving anything.
        val initialSelection = when (sortBy) {
            "popularity.desc" -> "Most Popular This Week"
            "release_date.desc" -> "Most Recent Releases"
            "revenue.desc" -> "Highest Revenue"
            "vote_count.desc" -> "Highest User Votes of All Time"
            else -> "Most Popular This Week" // Default value
        }

        // Set the initial selection
        for (i in 0 until binding.posterSortByRadioGroup.childCount) {
            val radioButton = binding.posterSortByRadioGroup.getChildAt(i) as RadioButton
            if (radioButton.text.toString() == initialSelection) {
                radioButton.isChecked = true
                break
            }
        }

        // Listen for radio button changes
        binding.posterSortByRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedRadioButton = findViewById<RadioButton>(checkedId)
            selectedRadioButton?.let {
                val selectedSort = it.text.toString()
                // Save the new selection based on the text
                when (selectedSort) {
                    "Most Popular This Week" -> viewModel.saveSortBy("popularity.desc")
                    "Most Recent Releases" -> viewModel.saveSortBy("release_date.desc")
                    "Highest Revenue" -> viewModel.saveSortBy("revenue.desc")
                    "Highest User Votes of All Time" -> viewModel.saveSortBy("vote_count.desc")
                }
                Toast.makeText(this, "Poster Focus : $selectedSort", Toast.LENGTH_SHORT).show()

            }
        }

        // The rating is stored and matched as label text, not as a number.
        val currentRating = viewModel.getMaxRating()
        for (i in 0 until binding.maxRatingRadioGroup.childCount) {
            val radioButton = binding.maxRatingRadioGroup.getChildAt(i) as RadioButton
            if (radioButton.text.toString() == currentRating) {
                radioButton.isChecked = true
                break
            }
        }

        // Listen for radio button changes
        binding.maxRatingRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedRadioButton = findViewById<RadioButton>(checkedId)
            selectedRadioButton?.let {
                val selectedRating = it.text.toString()
                viewModel.saveMaxRating(selectedRating)
                Toast.makeText(this, "Max Rating : $selectedRating", Toast.LENGTH_SHORT).show()
                viewModel.initialize()
            }
        }

            val customTopText = viewModel.getCustomTopText()
            binding.customTopText.setText (customTopText)


            // Saves the text as typed, without upper-casing, when the field loses focus.
            binding.customTopText.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    binding.customTopText.let {
                        viewModel.saveCustomTopText(it.text.toString())
                        Toast.makeText(this, "Text lost focus", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        // Copy UUID button
        binding.copyUuidButton.setOnClickListener {
            // Copies the UUID read during setup, not whatever the field shows now.
            copyToClipboard("Device UUID", deviceUuid)
            Toast.makeText(this, R.string.uuid_copied, Toast.LENGTH_SHORT).show()
        }
        
        // Refresh configuration button
        binding.refreshConfigButton.setOnClickListener {
            // restartApp ends the process whenever a launch intent exists, so the disable, refresh
            // call and 3000 ms re-enable below run only when getLaunchIntentForPackage returns
            // null.
            restartApp(this)
            binding.refreshConfigButton.isEnabled = false
            viewModel.refreshConfiguration()
            Toast.makeText(this, R.string.refreshing_config, Toast.LENGTH_SHORT).show()
            
            // Re-enable button after a delay
            binding.refreshConfigButton.postDelayed({
                binding.refreshConfigButton.isEnabled = true
            }, 3000)
        }

        // Back button
        binding.backButton.setOnClickListener {
            finish()
        }

        // Focus the back button
        binding.backButton.requestFocus()
    }
    
    /**
     * Starts a coroutine whose block re-runs each time the activity reaches STARTED and is
     * cancelled when it drops below; the block is empty, so nothing is collected.
     */
    private fun observeState() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Nothing is observed yet
            }
        }
    }
        
    /**
     * Replaces the system clipboard's primary clip with a plain-text clip tagged with label.
     */
    private fun copyToClipboard(label: String, text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
    }
    
    /**
     * The back key is consumed and finishes the activity; every other key goes to the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                finish()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

/**
 * Starts the app's launch activity in a new task, clearing the current one, then finishes this
 * activity and ends the process with status 0 so the app starts in a fresh process. Returns
 * without doing anything when the package has no launch intent.
 */
fun restartApp(activity: Activity) {
        val packageManager = activity.packageManager
        val intent = packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
        exitProcess(0)
    }

    /**
     * Each create method builds its own Retrofit instance with a Gson converter; all three are
     * called only from the repository's lazy initializer.
     */
    private fun createTmdbApiService(): TmdbApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.themoviedb.org/3/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TmdbApiService::class.java)
    }
    
    private fun createConfigApiService(): ConfigApiService {
        return Retrofit.Builder()
            .baseUrl("https://your-config-server.com/") // Replace with actual config server URL
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ConfigApiService::class.java)
    }
    
    /**
     * Same construction as the other two services, with its own base URL; Retrofit requires a base
     * URL ending in a slash, which each of these has.
     */
    private fun createWeatherApiService(): WeatherApiService {
        return Retrofit.Builder()
            .baseUrl("https://api.openweathermap.org/data/2.5/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WeatherApiService::class.java)
    }
}
