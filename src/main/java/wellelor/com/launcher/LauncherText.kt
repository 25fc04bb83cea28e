/*
 * Holds a named text entry whose text is exposed through getters.
 */
package wellelor.com.launcher

class LauncherText {
    private var Name: String? = null
    private var Text: String? = null

    fun getName(): String? {
        return Name
    }

    fun getText(): String? {
        return Text
    }



}
