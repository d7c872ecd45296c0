package com.taldefen.travelguard.ui.screens

import com.taldefen.travelguard.BuildConfig

/**
 * Public legal pages opened by URL, not bundled; the backend at API_BASE_URL serves them.
 */
const val USER_AGREEMENT_URL = "${BuildConfig.API_BASE_URL}/public/agreement.html"
const val PRIVACY_POLICY_URL = "${BuildConfig.API_BASE_URL}/public/privacy.html"
