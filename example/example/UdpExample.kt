// Example host: does the part of the app's JavaScript bridge that loads the plug-in, driven by lines on standard input.
package example

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromiseRejection
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import uts.sdk.modules.uniUdpPlugin.UDPError
import uts.sdk.modules.uniUdpPlugin.UDPMessageEvent
import uts.sdk.modules.uniUdpPlugin.UdpSocketByJs
import uts.sdk.modules.uniUdpPlugin.UdpSocketOptions

/**
 * Wraps a Kotlin lambda as a UTSCallback for the plug-in's listener methods. The lambda receives
 * every invoke argument as one array.
 */
fun callback(handle: (Array<out Any?>) -> Unit) = object : UTSCallback() {
	override fun invoke(vararg args: Any?): Any? = handle(args)
}

/**
 * Each byte of the text's UTF-8 encoding becomes one number: "hi" gives [104, 105], and bytes of
 * non-ASCII characters come out negative.
 */
fun bytes(text: String): UTSArray<Number> = UTSArray<Number>().apply { text.toByteArray().forEach { push(it.toInt()) } }

/**
 * Awaits one plug-in call and prints success or the rejection's code and message. Only
 * UTSPromiseRejection is caught, and its reason is read as a UDPError.
 */
suspend fun report(name: String, call: suspend () -> Deferred<Unit>) {
	try {
		call().await()
		println("$name: ok")
	} catch (e: UTSPromiseRejection) {
		val error = e.reason as UDPError
		println("$name rejected: ${error.code} ${error.message}")
	}
}

/**
 * args[0] must be the port to bind, as a decimal integer.
 */
fun main(args: Array<String>) = runBlocking {
	val socket = UdpSocketByJs(UdpSocketOptions())
	socket.onMessageByJs(callback {
		val event = it[0] as UDPMessageEvent
		println("message from ${event.remoteAddress}:${event.remotePort} ${event.data}")
	})
	socket.onErrorByJs(callback {
		val error = it[0] as UDPError
		println("error: ${error.code} ${error.message}")
	})
	socket.onCloseByJs(callback { println("close event") })
	report("bind") { socket.bindByJs(args[0].toInt()) }
	println(socket.getStateByJs())
	while (true) {
		val words = readLine()?.split(" ", limit = 4) ?: break
		// Any other first word is ignored, and the next line is read.
		when (words[0]) {
			"send" -> report("send") { socket.sendToByJs(words[1], words[2].toInt(), bytes(words.drop(3).joinToString(" "))) }
			"broadcast" -> report("broadcast") { socket.broadcastToByJs(words[1].toInt(), bytes(words.drop(2).joinToString(" "))) }
			"close" -> break
		}
	}
	// Runs whether the loop ended on "close" or at the end of input.
	report("close") { socket.closeByJs() }
	println(socket.getStateByJs())
}
