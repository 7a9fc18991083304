/*
 * Exposes a UdpSocket to JavaScript callers by forwarding each ByJs method to the inherited method
 * of the same name. Asynchronous operations have their results converted with toDeferred, while
 * state queries and setters pass straight through. Listener methods wrap a UTSCallback in a typed
 * Kotlin function stored in the callback's fnJS field. Each on/off pair reuses that stored
 * function, so the base class receives one function object per callback for both registration and
 * removal.
 */
package uts.sdk.modules.uniUdpPlugin

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.toDeferred
import java.net.SocketException
import kotlinx.coroutines.Deferred

open class UdpSocketByJs @Throws(SocketException::class) constructor(options: UdpSocketOptions) : UdpSocket(options) {

    open suspend fun bindByJs(port: Number): Deferred<Unit> {
        // The result of bind is converted with toDeferred, and nothing here waits on it, so the
        // caller decides when to await completion.
        return bind(port).toDeferred()
    }

    open suspend fun sendByJs(options: SendOptions): Deferred<Unit> {
        return send(options).toDeferred()
    }

    open suspend fun sendToByJs(address: String, port: Number, data: UTSArray<Number>): Deferred<Unit> {
        return sendTo(address, port, data).toDeferred()
    }

    open suspend fun broadcastToByJs(port: Number, data: UTSArray<Number>): Deferred<Unit> {
        return broadcastTo(port, data).toDeferred()
    }

    open suspend fun broadcastByJs(options: BroadcastOptions): Deferred<Unit> {
        return broadcast(options).toDeferred()
    }

    open suspend fun closeByJs(): Deferred<Unit> {
        return close().toDeferred()
    }

    open fun getStateByJs(): String {
        return getState()
    }

    /**
     * These setters can throw SocketException, which propagates to the caller.
     */
    @Throws(SocketException::class)
    open fun setBroadcastByJs(flag: Boolean) {
        setBroadcast(flag)
    }

    @Throws(SocketException::class)
    open fun setReceiveBufferSizeByJs(size: Number) {
        setReceiveBufferSize(size)
    }

    @Throws(SocketException::class)
    open fun setSendBufferSizeByJs(size: Number) {
        setSendBufferSize(size)
    }

    // The wrapper is cached on the callback so the same listener instance can be passed to the off* methods.
    open fun onMessageByJs(callback: UTSCallback) {
        // Only the first call for a given callback builds a wrapper, and every later on or off
        // call reuses it. Registering the same callback twice therefore hands onMessage the same
        // function twice.
        if (callback.fnJS == null) {
            callback.fnJS = fun(event: UDPMessageEvent): Unit {
                callback.invoke(event)
            }
        }
        // fnJS is loosely typed, so the stored function is cast back to the message listener type
        // that onMessage expects.
        onMessage(callback.fnJS as (event: UDPMessageEvent) -> Unit)
    }

    open fun onErrorByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            callback.fnJS = fun(err: UDPError): Unit {
                callback.invoke(err)
            }
        }
        onError(callback.fnJS as (err: UDPError) -> Unit)
    }

    open fun onCloseByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            // The close wrapper takes no arguments, so invoke is called with none.
            callback.fnJS = fun(): Unit {
                callback.invoke()
            }
        }
        onClose(callback.fnJS as () -> Unit)
    }

    open fun offMessageByJs(callback: UTSCallback) {
        // If no wrapper exists yet, one is created and cached here, and a later onMessageByJs with
        // this callback reuses it.
        if (callback.fnJS == null) {
            callback.fnJS = fun(event: UDPMessageEvent): Unit {
                callback.invoke(event)
            }
        }
        offMessage(callback.fnJS as (event: UDPMessageEvent) -> Unit)
    }

    open fun offErrorByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            callback.fnJS = fun(err: UDPError): Unit {
                callback.invoke(err)
            }
        }
        offError(callback.fnJS as (err: UDPError) -> Unit)
    }

    open fun offCloseByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            callback.fnJS = fun(): Unit {
                callback.invoke()
            }
        }
        offClose(callback.fnJS as () -> Unit)
    }
}
