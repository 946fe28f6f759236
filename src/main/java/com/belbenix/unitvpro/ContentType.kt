package com.belbenix.unitvpro

enum class ContentType { LIVE, VOD, SERIES }
