package androidx.databinding

/**
 * Written by hand for the Android build's data binding compiler, which generates it: the app
 * declares no binding adapters, so it has no members.
 */
interface DataBindingComponent
