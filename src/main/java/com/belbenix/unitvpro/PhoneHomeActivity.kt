package com.belbenix.unitvpro

/**
 * The home DeviceModeHelper.openAdaptiveHome opens on phone-like devices: the classic home, whose
 * lists and tabs suit touch.
 */
class PhoneHomeActivity : ClassicThemeActivity()
