/*
 * Live screen that inherits all behaviour from ClassicThemeActivity unchanged.
 */
package com.belbenix.unitvpro

class NewOnePlusLiveActivity : ClassicThemeActivity()
