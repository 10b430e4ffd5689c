/*
 * Exercises the NotificationSideChannel binder in-process and across a simulated process boundary.
 * A Stub records each notify call as a joined string. A plain Binder forwards transactions to that
 * Stub after copying the parcel through marshall and unmarshall. This means the arguments must
 * survive real serialization, including a null tag and a null Notification.
 */
package app.notifications

import android.app.Application
import android.app.Notification
import android.os.Binder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationSideChannelTest {
    @Test
    fun notifyReachesTheStubLocallyAndThroughTheProxy() {
        val got = mutableListOf<String>()
        val stub = object : NotificationSideChannel.Stub() {
            override fun notify(packageName: String?, id: Int, tag: String?, n: Notification?) {
                got += "$packageName|$id|$tag|${n?.tickerText}"
            }
        }
        // A remote binder: no local interface, and the call's parcel crosses as bytes.
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                stub.transact(code, Parcel.obtain().apply { data.marshall().let { unmarshall(it, 0, it.size) } }, reply, flags)
        }
        // Given the stub itself, asInterface returns that same object with no proxy, because the
        // binder carries a local interface.
        assertSame(stub, NotificationSideChannel.Stub.asInterface(stub))
        NotificationSideChannel.Stub.asInterface(stub).notify("a", 1, "t", null)
        // The remote binder has no local interface, so asInterface wraps it in a proxy that
        // marshals every call.
        NotificationSideChannel.Stub.asInterface(remote).notify("b", 2, "u", Notification().apply { tickerText = "hi" })
        NotificationSideChannel.Stub.asInterface(remote).notify("c", 3, null, null)
        // Calls reach the stub in order; the ticker text survives the parcel, and the null tag and
        // null Notification arrive as null.
        assertEquals(listOf("a|1|t|null", "b|2|u|hi", "c|3|null|null"), got)
    }
}
