/*
 * Holds one grid entry's display name, sort order, image reference and package name, which are
 * exposed only through getters.
 */
package wellelor.com.launcher

class Apps {

    private var AppName: String? = null
    private var Order = 0
    private var ImageIdle: String? = null
    private var PackageName: String? = null

    fun getAppName(): String? {
        return AppName
    }

    fun getOrder(): Int {
        return Order
    }

    fun getImageIdle(): String? {
        return ImageIdle
    }

    fun getPackageName(): String? {
        return PackageName
    }


}
