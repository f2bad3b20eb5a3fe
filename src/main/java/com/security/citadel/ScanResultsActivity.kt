package com.security.citadel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.security.citadel.databinding.ActivityScanResultsBinding

/** Lists the findings of a scan, one card each, with the actions for each app. */
class ScanResultsActivity : AppCompatActivity() {

    companion object {
        @JvmField
        var classInitToken = 0
    }

    lateinit var binding: ActivityScanResultsBinding
    val results = mutableListOf<Finding>()
    var currentResult: Finding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScanResultsBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun openAppInfo(packageName: String) {
        startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName")))
    }

    fun showFindingDetails(finding: Finding) {
    }
}
