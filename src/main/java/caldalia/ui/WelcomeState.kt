package caldalia.ui

import com.security.citadel.WelcomeActivity

typealias WelcomeState = WelcomeActivity.WelcomePage
