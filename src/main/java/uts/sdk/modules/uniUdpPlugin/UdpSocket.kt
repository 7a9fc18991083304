/*
 * Wraps a java.net DatagramSocket as a promise-based UDP endpoint whose state string moves between
 * "closed", "binding" and "bound". bind works on a worker thread: it retires any previous socket
 * and its receive thread, opens a new socket on all interfaces with a 3-second receive timeout,
 * and starts _receiveLoop on its own thread. That loop turns each datagram into a UDPMessageEvent
 * of 0–255 numbers for the message listeners. A failure while still running goes to the error
 * listeners and then the close listeners. send and broadcast check the socket on the caller's
 * thread, then check it again and transmit on a new thread. The socket, _running, _state and the
 * listener arrays are read and written by the caller, the bind worker and the receive thread.
 */
package uts.sdk.modules.uniUdpPlugin

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.resolveUTSKeyIterator
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * UDP Socket 类
 */
open class UdpSocket {

	// Java DatagramSocket 实例
	private var socket: DatagramSocket? = null

	// 当前状态
	private var _state: String = "closed"

	// 接收线程是否在运行
	private var _running: Boolean = false

	// 接收线程引用
	private var _receiveThread: Thread? = null

	// 消息事件回调
	private var _messageListeners = UTSArray<(UDPMessageEvent) -> Unit>()

	// 错误事件回调
	private var _errorListeners = UTSArray<(UDPError) -> Unit>()

	// 关闭事件回调
	private var _closeListeners = UTSArray<() -> Unit>()

	/**
	 * 构造函数
	 */
	constructor(options: UdpSocketOptions?) {
		// The socket is still null while the constructor runs, so setBroadcast changes nothing
		// here; bind enables broadcast on each socket it creates.
		if (options != null) {
			if (options.broadcast == true) {
				this.setBroadcast(true)
			}
		}
	}

	// ============ 绑定 ============

	/**
	 * 绑定到指定端口
	 * @param port 监听端口，0 为随机端口
	 * @returns Promise
	 */
	public fun bind(port: Number?): UTSPromise<Unit> {
		return UTSPromise<Unit> { resolve, reject ->
			thread {
				try {
					this._state = "binding"
					// A null port becomes 0, which asks the OS for any free port; a fractional
					// Number is cut by toInt, so 8080.9 binds 8080.
					val targetPort: Int = (port ?: 0).toInt()
					// A second bind first closes the previous socket and waits for its receive thread to end.
					this._running = false
					if (this.socket != null) {
						// With _running already false, the old loop treats the exception from this
						// close as shutdown, so a rebind fires no error or close listeners.
						this.socket!!.close()
					}
					if (this._receiveThread != null) {
						this._receiveThread!!.join()
					}

					// 创建 DatagramSocket 并绑定地址
					// 使用 null 先创建再 bind，这样可以设置 buffer 大小等选项
					this.socket = DatagramSocket(null)
					// Address reuse only takes effect before binding, which is why the socket was
					// created unbound.
					this.socket!!.setReuseAddress(true)
					this.socket!!.setReceiveBufferSize(512 * 1024)
					// receive blocks at most 3 s, so the loop wakes at least that often to recheck
					// _running.
					this.socket!!.soTimeout = 3000  // 3秒超时
					
					// 绑定到所有接口 (0.0.0.0)
					this.socket!!.bind(InetSocketAddress(targetPort))
					this.socket!!.broadcast = true
					this._state = "bound"
					// Must be true before the thread starts, or _receiveLoop would exit at once.
					this._running = true

					// 启动接收线程
					this._receiveThread = thread {
						this._receiveLoop()
					}
					// Resolves as soon as the receive thread is started, not after any traffic.
					resolve(Unit)
				}
				catch (e: Exception) {
					this._state = "closed"
					if (this.socket != null) {
						this.socket!!.close()
					}
					reject(UDPError().apply {
						this.code = -1
						this.message = e.message ?: "bind failed"
					})
				}
			}
		}
	}

	// ============ 接收循环 ============

	/**
	 * 内部接收循环
	 */
	private fun _receiveLoop() {
		// One buffer is reused for every datagram. A new DatagramPacket is built each pass because
		// receive shrinks a packet's length to the last datagram's size.
		val bufferSize = 65535
		val buffer = ByteArray(bufferSize)
		while (this._running) {
			if (this.socket == null || this.socket!!.isClosed) {
				break
			}
			try {
				val packet = DatagramPacket(buffer, buffer.size)
				this.socket!!.receive(packet)
				// 拷贝接收到的数据
				val dataLen = packet.getLength()
				// The copy is needed because the next receive overwrites the shared buffer.
				val dataBytes = ByteArray(dataLen)
				System.arraycopy(packet.getData(), packet.getOffset(), dataBytes, 0, dataLen)
				// 获取远程地址和端口
				val remoteAddr: InetAddress? = packet.getAddress()
				val remoteHost: String = if (remoteAddr != null) (remoteAddr.getHostAddress() ?: "") else ""
				val remotePort: Number = packet.getPort()
				// 字节转为 0~255 的数值数组
				val dataArray = UTSArray<Number>()
				for (i in 0 until dataLen) {
					// Masking maps signed bytes to 0–255: byte -1 (0xFF) becomes 255, while 0x7F
					// stays 127.
					dataArray.push(dataBytes[i].toInt() and 0xff)
				}
				// 构造消息事件
				val event = UDPMessageEvent().apply {
					this.data = dataArray
					this.remoteAddress = remoteHost
					this.remotePort = remotePort
				}
				// 回调所有消息监听器
				for (listener in resolveUTSKeyIterator(this._messageListeners)) {
					// A listener's own exception is not a receive error: it neither stops the loop nor reaches error listeners.
					try {
						listener(event)
					}
					catch (e: Exception) {
					}
				}
			}
			catch (e: Exception) {
				// SocketTimeoutException 是超时醒来检查 _running 的，不算错误
				if (e is SocketTimeoutException) {
					// Goes back to the while condition, so a cleared _running ends the loop within
					// one timeout.
					continue
				}
				// When close or bind cleared _running first, the exception came from their own
				// close and is not reported.
				if (this._running) {
					// 非主动关闭导致的异常，通知错误回调
					val error = UDPError().apply {
						this.code = -2
						this.message = e.message ?: "receive error"
					}
					for (listener in resolveUTSKeyIterator(this._errorListeners)) {
						listener(error)
					}
				}
				// Any other exception ends the loop for good.
				break
			}
		}
		// 接收线程结束，清理状态
		if (this._running) {
			// Reached only when the loop stopped by itself while still running, such as after a
			// receive error or an outside close. It is the only place that fires close listeners.
			this._running = false
			this._state = "closed"
			if (this.socket != null && !this.socket!!.isClosed) {
				try {
					this.socket!!.close()
				}
				catch (e: Exception) {
					// 忽略关闭异常
				}
			}
			for (listener in resolveUTSKeyIterator(this._closeListeners)) {
				listener()
			}
		}
	}

	// ============ 发送 ============

	/**
	 * 发送单播数据
	 * @param options 发送选项
	 * @returns Promise
	 */
	public fun send(options: SendOptions): UTSPromise<Unit> {
		// An unbound socket is rejected with -3 before any thread starts; the worker checks again
		// because the socket may close in between.
		return UTSPromise<Unit> { resolve, reject ->
			if (this.socket == null || this.socket!!.isClosed) {
				reject(UDPError().apply {
					this.code = -3
					this.message = "socket is not bound"
				})
				return@UTSPromise
			}
			thread {
				try {
					val sock = this.socket
					if (sock == null || sock.isClosed) {
						reject(UDPError().apply {
							this.code = -3
							this.message = "socket is not bound"
						})
						return@thread
					}
					val dataBytes = this._toByteArray(options.data)
					// getByName may do a DNS lookup, which runs on the worker thread; a failed
					// lookup rejects with -4.
					val targetAddr = InetAddress.getByName(options.address)
					sock.send(DatagramPacket(dataBytes, dataBytes.size, targetAddr, options.port.toInt()))
					resolve(Unit)
				}
				catch (e: Exception) {
					reject(UDPError().apply {
						this.code = -4
						this.message = e.message ?: "send failed"
					})
				}
			}
		}
	}

	/**
	 * 简单发送快捷方法
	 */
	public fun sendTo(address: String, port: Number, data: UTSArray<Number>): UTSPromise<Unit> {
		// 内部调用 send
		val options = SendOptions().apply {
			this.address = address
			this.port = port
			this.data = data
		}
		return this.send(options)
	}

	/**
	 * 广播快捷方法
	 */
	public fun broadcastTo(port: Number, data: UTSArray<Number>): UTSPromise<Unit> {
		val options = BroadcastOptions().apply {
			this.port = port
			this.data = data
		}
		return this.broadcast(options)
	}

	/**
	 * 广播数据到局域网
	 * @param options 广播选项
	 * @returns Promise
	 */
	public fun broadcast(options: BroadcastOptions): UTSPromise<Unit> {
		return UTSPromise<Unit> { resolve, reject ->
			if (this.socket == null || this.socket!!.isClosed) {
				reject(UDPError().apply {
					this.code = -3
					this.message = "socket is not bound"
				})
				return@UTSPromise
			}
			thread {
				try {
					val sock = this.socket
					if (sock == null || sock.isClosed) {
						reject(UDPError().apply {
							this.code = -3
							this.message = "socket is not bound"
						})
						return@thread
					}
					// Broadcast is turned on again on every call, even after setBroadcast(false).
					sock.setBroadcast(true)
					// 广播地址 255.255.255.255，发到所有网卡；系统属性 uniUdpPlugin.broadcastAddress 可改
					val dataBytes = this._toByteArray(options.data)
					// The property is read on every call, so a change applies to the next
					// broadcast.
					val broadcastAddress = System.getProperty("uniUdpPlugin.broadcastAddress", "255.255.255.255")
					sock.send(DatagramPacket(dataBytes, dataBytes.size, InetAddress.getByName(broadcastAddress), options.port.toInt()))
					resolve(Unit)
				}
				catch (e: Exception) {
					reject(UDPError().apply {
						this.code = -5
						this.message = e.message ?: "broadcast failed"
					})
				}
			}
		}
	}

	// ============ 关闭 ============

	/**
	 * 关闭 socket
	 * @returns Promise
	 */
	public fun close(): UTSPromise<Unit> {
		return UTSPromise<Unit> { resolve, reject ->
			this._running = false
			if (this.socket != null) {
				this.socket!!.close()
			}
			if (this._receiveThread != null) {
				this._receiveThread!!.interrupt()
			}
			this._state = "closed"
			// 清空所有监听器
			this._messageListeners = UTSArray()
			this._errorListeners = UTSArray()
			this._closeListeners = UTSArray()
			resolve(Unit)
		}
	}

	// ============ 状态查询 ============

	/**
	 * 获取当前状态
	 */
	public fun getState(): String {
		// Returns "closed", "binding" or "bound".
		return this._state
	}

	// ============ 事件监听 ============

	/**
	 * 监听消息事件
	 */
	public fun onMessage(callback: (UDPMessageEvent) -> Unit) {
		// Duplicates are kept, so a callback added twice runs twice per message.
		this._messageListeners.push(callback)
	}

	/**
	 * 监听错误事件
	 */
	public fun onError(callback: (UDPError) -> Unit) {
		this._errorListeners.push(callback)
	}

	/**
	 * 监听关闭事件
	 */
	public fun onClose(callback: () -> Unit) {
		this._closeListeners.push(callback)
	}

	/**
	 * 移除消息监听
	 */
	public fun offMessage(callback: (UDPMessageEvent) -> Unit) {
		// The lookup finds the same function object that was passed to onMessage, and only its
		// first occurrence is removed.
		val idx: Int = this._messageListeners.indexOf(callback)
		if (idx >= 0) {
			this._messageListeners.splice(idx, 1)
		}
	}

	/**
	 * 移除错误监听
	 */
	public fun offError(callback: (UDPError) -> Unit) {
		val idx: Int = this._errorListeners.indexOf(callback)
		if (idx >= 0) {
			this._errorListeners.splice(idx, 1)
		}
	}

	/**
	 * 移除关闭监听
	 */
	public fun offClose(callback: () -> Unit) {
		val idx: Int = this._closeListeners.indexOf(callback)
		if (idx >= 0) {
			this._closeListeners.splice(idx, 1)
		}
	}

	// ============ Socket 选项 ============

	/**
	 * 设置广播选项
	 */
	public fun setBroadcast(flag: Boolean) {
		// Does nothing when the socket is null or closed. bind replaces the socket, so options set
		// earlier do not survive a rebind.
		if (this.socket != null) {
			if (!this.socket!!.isClosed) {
				this.socket!!.setBroadcast(flag)
			}
		}
	}

	/**
	 * 设置接收缓冲区大小
	 */
	public fun setReceiveBufferSize(size: Number) {
		if (this.socket != null) {
			if (!this.socket!!.isClosed) {
				this.socket!!.setReceiveBufferSize(size.toInt())
			}
		}
	}

	/**
	 * 设置发送缓冲区大小
	 */
	public fun setSendBufferSize(size: Number) {
		if (this.socket != null) {
			if (!this.socket!!.isClosed) {
				this.socket!!.setSendBufferSize(size.toInt())
			}
		}
	}

	// ============ 内部工具 ============

	/**
	 * UTSArray<Number> → ByteArray
	 */
	private fun _toByteArray(data: UTSArray<Number>): ByteArray {
		// toByte keeps the low 8 bits: 255 and -1 both send 0xFF, and 256 sends 0.
		val bytes = ByteArray(data.length.toInt())
		for (i in 0 until data.length.toInt()) {
			bytes[i] = data[i].toByte()
		}
		return bytes
	}
}
