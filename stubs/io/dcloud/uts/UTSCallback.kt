// Stand-in for the app runtime's UTSCallback (served by no registry): a JavaScript function, implemented by the host.
package io.dcloud.uts

abstract class UTSCallback {
	/** The Kotlin wrapper a plug-in caches for this function. */
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}
