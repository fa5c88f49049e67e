package com.beltelin.stbd

/**
 * The app's settings: the base url of the H5 agreement pages and the WeChat app id.
 */
object Config {
    /**
     * ConsentTest expects the agreement links to open h5BaseUrl + "/descPage?group=sys&key=…".
     */
    var h5BaseUrl = "https://h5.example.com"
    var wxAppId = "wx0000000000000000"
}
