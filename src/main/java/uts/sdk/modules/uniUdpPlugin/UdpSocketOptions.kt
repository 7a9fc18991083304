/*
 * Optional UDP socket settings; each field stays null unless set.
 */
package uts.sdk.modules.uniUdpPlugin

open class UdpSocketOptions {
    var port: Number? = null
    var broadcast: Boolean? = null
    var receiveBufferSize: Number? = null
    var sendBufferSize: Number? = null
}
