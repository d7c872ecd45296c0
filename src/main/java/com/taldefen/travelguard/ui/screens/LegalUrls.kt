package com.taldefen.travelguard.ui.screens

/**
 * Public legal pages opened by URL, not bundled.
 */
const val USER_AGREEMENT_URL = "https://legal.example/public/agreement.html"
const val PRIVACY_POLICY_URL = "https://legal.example/public/privacy.html"
