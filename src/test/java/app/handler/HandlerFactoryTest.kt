/*
 * Checks under Robolectric that HandlerFactory.createHandler marks sent messages asynchronous only
 * when asked to. It also checks that the main dispatcher wraps a handler on the main looper that
 * sends asynchronous messages.
 */
package app.handler

import android.os.Handler
import android.os.Looper
import android.os.Message
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandlerFactoryTest {

    /**
     * The flag is read after sendMessage, because an asynchronous handler sets it while enqueuing
     * the message.
     */
    private fun sentAsync(handler: Handler) = Message.obtain().also { handler.sendMessage(it) }.isAsynchronous

    @Test
    fun asyncHandlersMarkTheirMessagesAsynchronous() {
        val looper = Looper.getMainLooper()
        assertTrue(sentAsync(HandlerFactory.createHandler(looper, true)))
        assertFalse(sentAsync(HandlerFactory.createHandler(looper, false)))
        val main = (HandlerFactory.mainDispatcher as MainHandler).handler
        assertSame(looper, main.looper)
        assertTrue(sentAsync(main))
    }
}
