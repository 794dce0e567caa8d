package com.welmelio.android.ipbike.data;

/**
 * Declares no fields or methods, so it holds no state.
 */
class IppActivity$1 {}
