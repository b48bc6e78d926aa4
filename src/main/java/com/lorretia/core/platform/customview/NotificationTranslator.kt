/*
 * Stores the notification height as the view's offsetY and sets translationY to its negative. For
 * example, a height of 120 shifts the view 120 pixels up.
 */
package com.lorretia.core.platform.customview

internal class NotificationTranslator(
    private val view: NotificationView
) : (Int, Int) -> Unit {

    override fun invoke(animationDuration: Int, notificationHeight: Int) {
        translateNotification(animationDuration, notificationHeight)
    }

    fun translateNotification(animationDuration: Int, notificationHeight: Int) {
        view.offsetY = notificationHeight.toFloat()
        view.translationY = -view.offsetY
    }
}
