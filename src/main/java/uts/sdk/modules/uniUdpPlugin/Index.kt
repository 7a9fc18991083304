package uts.sdk.modules.uniUdpPlugin
