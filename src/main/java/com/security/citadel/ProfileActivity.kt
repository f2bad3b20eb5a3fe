package com.security.citadel

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Points, their history and the referral code. */
class ProfileActivity : AppCompatActivity() {

    companion object {
        @JvmField
        var state = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
