// Stand-in for the Tencent ad SDK (an ad service that no registry serves): the error that a banner
// reports when it has no ad.
package com.qq.e.comm.util

/**
 * Message only here. The SDK's AdError also carries an error code.
 */
class AdError(val errorMsg: String)
