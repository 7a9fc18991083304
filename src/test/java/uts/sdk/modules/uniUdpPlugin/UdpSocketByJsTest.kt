/*
 * Tests UdpSocketByJs through its JavaScript-facing methods against real loopback datagram
 * sockets. Each test builds a fresh plug-in socket and a port found free by opening and closing a
 * throwaway DatagramSocket, and the After hook closes the plug-in socket again. Listener queues
 * what each callback receives, so the test thread can wait, with a timeout, for calls made on the
 * receive thread. Rejections are read by awaiting the deferred and catching UTSPromiseRejection,
 * whose reason is a UDPError; the codes checked are -1 for a bad port, -2 for a failed receive, -3
 * when not bound and -4 for an unknown host.
 */
package uts.sdk.modules.uniUdpPlugin

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromiseRejection
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UdpSocketByJsTest {
	/** A JavaScript listener as the bridge hands it in; it records the first argument of each call. */
	class Listener : UTSCallback() {
		/**
		 * A blocking queue, because invoke runs on the socket's receive thread while the test
		 * thread polls.
		 */
		val calls = LinkedBlockingQueue<Any>()

		override fun invoke(vararg args: Any?): Any? {
			// The queue rejects null, so a call with no arguments, such as a close event, is
			// stored as "called".
			calls.add(args.firstOrNull() ?: "called")
			return null
		}

		/**
		 * After five seconds with no call this returns null, and the caller's cast then fails the
		 * test.
		 */
		fun next(): Any? = calls.poll(5, TimeUnit.SECONDS)
		/**
		 * True when no call arrives within half a second; this is used to show that a listener was
		 * not reached.
		 */
		fun none(): Boolean = calls.poll(500, TimeUnit.MILLISECONDS) == null
	}

	private val socket = UdpSocketByJs(UdpSocketOptions())
	private val port = DatagramSocket(0).use { it.localPort }

	/**
	 * Some tests close the socket themselves, so this also closes a socket that is already closed
	 * or was never bound.
	 */
	@After
	fun closeSocket() = runBlocking { socket.closeByJs().await() }

	private fun numbers(vararg values: Int) = UTSArray<Number>().apply { values.forEach { push(it) } }

	private fun bind(vararg listeners: Listener) = runBlocking {
		listeners.forEach { socket.onMessageByJs(it) }
		socket.bindByJs(port).await()
	}

	/**
	 * The AssertionError is not a UTSPromiseRejection, so it escapes the catch and fails the test
	 * when the call resolves.
	 */
	private fun rejection(call: suspend () -> Deferred<Unit>): UDPError = runBlocking {
		try {
			call().await()
			throw AssertionError("not rejected")
		} catch (e: UTSPromiseRejection) {
			e.reason as UDPError
		}
	}

	/**
	 * Reads, by reflection, the DatagramSocket held in the private field "socket" declared on
	 * UdpSocket.
	 */
	private fun boundSocket() =
		UdpSocket::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(socket) as DatagramSocket

	private fun sendFromPeer(peer: DatagramSocket, vararg bytes: Byte) =
		peer.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), port))

	private fun assertOnlyDeliveredTo(listener: Listener, other: Listener) {
		// One byte, 5, is sent from a fresh peer. It must reach the listener, and the other
		// listener must stay silent.
		DatagramSocket(0).use { peer -> sendFromPeer(peer, 5) }
		assertEquals(listOf(5), (listener.next() as UDPMessageEvent).data)
		assertTrue(other.none())
	}

	@Test
	fun bindDeliversEachDatagramToEveryListener() {
		val first = Listener()
		val second = Listener()
		bind(first, second)
		DatagramSocket(0).use { peer ->
			sendFromPeer(peer, 1, 2, -1)
			val event = first.next() as UDPMessageEvent
			assertEquals(listOf(1, 2, 255), event.data)
			assertEquals("127.0.0.1", event.remoteAddress)
			assertEquals(peer.localPort, event.remotePort)
			assertEquals(listOf(1, 2, 255), (second.next() as UDPMessageEvent).data)
		}
	}

	@Test
	fun bindToAPortOutOfRangeRejectsAndStaysClosed() {
		// 70000 is above 65535, the largest UDP port. The call is rejected with -1, and the state
		// stays "closed".
		assertEquals(-1, rejection { socket.bindByJs(70000) }.code)
		assertEquals("closed", socket.getStateByJs())
	}

	@Test
	fun sendKeepsTheLowEightBitsOfEachNumber() {
		val listener = Listener()
		bind(listener)
		runBlocking {
			// Only the low eight bits survive: 256 becomes 0, -1 becomes 255 and 65 stays 65.
			socket.sendToByJs("127.0.0.1", port, numbers(256, -1, 65)).await()
			assertEquals(listOf(0, 255, 65), (listener.next() as UDPMessageEvent).data)
			// Inside apply, a bare port would mean the SendOptions property, so the test's port is
			// named through the outer class.
			socket.sendByJs(SendOptions().apply { address = "localhost"; port = this@UdpSocketByJsTest.port; data = numbers(7) }).await()
			assertEquals(listOf(7), (listener.next() as UDPMessageEvent).data)
		}
	}

	@Test
	fun sendAndBroadcastRejectWhenNotBoundAndSendRejectsAnUnknownHost() {
		val notBound = rejection { socket.sendToByJs("127.0.0.1", port, numbers(1)) }
		assertEquals(-3, notBound.code)
		assertEquals("socket is not bound", notBound.message)
		assertEquals(-3, rejection { socket.broadcastToByJs(port, numbers(1)) }.code)
		bind()
		// The ".invalid" domain never resolves. The socket is bound first, so -4 is not hidden by
		// the not-bound error -3.
		assertEquals(-4, rejection { socket.sendToByJs("no.such.host.invalid", port, numbers(1)) }.code)
	}

	@Test
	fun broadcastReachesTheBoundSocketThroughTheLoopbackBroadcastAddress() {
		val listener = Listener()
		bind(listener)
		runBlocking {
			socket.broadcastToByJs(port, numbers(9)).await()
			assertEquals(listOf(9), (listener.next() as UDPMessageEvent).data)
			socket.broadcastByJs(BroadcastOptions().apply { port = this@UdpSocketByJsTest.port; data = numbers(10) }).await()
			assertEquals(listOf(10), (listener.next() as UDPMessageEvent).data)
		}
	}

	@Test
	fun stateFollowsBindAndClose() = runBlocking {
		assertEquals("closed", socket.getStateByJs())
		socket.bindByJs(0).await()
		assertEquals("bound", socket.getStateByJs())
		socket.closeByJs().await()
		assertEquals("closed", socket.getStateByJs())
	}

	@Test
	fun closeDropsEveryListener() {
		val dropped = Listener()
		bind(dropped)
		runBlocking { socket.closeByJs().await() }
		val current = Listener()
		bind(current)
		assertOnlyDeliveredTo(current, dropped)
	}

	@Test
	fun offMessageRemovesTheSameCallbackOnly() {
		val removed = Listener()
		val kept = Listener()
		bind(removed, kept)
		// Removal matches this callback instance, so the other registered listener keeps getting
		// datagrams.
		socket.offMessageByJs(removed)
		assertOnlyDeliveredTo(kept, removed)
	}

	@Test
	fun aFailingReceiveLoopReportsAnErrorThenCloses() {
		val error = Listener()
		val close = Listener()
		val removedError = Listener()
		val removedClose = Listener()
		listOf(error, removedError).forEach { socket.onErrorByJs(it) }
		listOf(close, removedClose).forEach { socket.onCloseByJs(it) }
		socket.offErrorByJs(removedError)
		socket.offCloseByJs(removedClose)
		bind()
		// Lets the receive thread block in receive(), which then fails as the socket closes beneath it.
		Thread.sleep(300)
		// Closing the Java socket directly makes the blocked receive throw. The test expects this
		// to be reported with code -2 and the message "Socket closed", then a close event and the
		// state "closed".
		boundSocket().close()
		val reported = error.next() as UDPError
		assertEquals(-2, reported.code)
		assertEquals("Socket closed", reported.message)
		assertEquals("called", close.next())
		assertEquals("closed", socket.getStateByJs())
		assertTrue(removedError.none() && removedClose.none())
	}

	@Test
	fun socketOptionsApplyOnlyToABoundSocket() {
		socket.setBroadcastByJs(false)
		socket.setReceiveBufferSizeByJs(8192)
		socket.setSendBufferSizeByJs(8192)
		bind()
		val bound = boundSocket()
		assertTrue(bound.broadcast)
		val receiveSize = bound.receiveBufferSize
		val sendSize = bound.sendBufferSize
		socket.setBroadcastByJs(false)
		socket.setReceiveBufferSizeByJs(8192)
		socket.setSendBufferSizeByJs(8192)
		assertFalse(bound.broadcast)
		assertTrue(bound.receiveBufferSize < receiveSize)
		assertTrue(bound.sendBufferSize < sendSize)
	}
}
