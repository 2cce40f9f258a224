package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewTreeObserver

/**
 * Wall-clock milliseconds since the epoch; it can jump when the device clock is changed.
 */
object Clock {
    fun now(): Long = System.currentTimeMillis()
}

interface ExternalLinkHandler {
    // Opens [url] outside the app; false when nothing can open it.
    operator fun invoke(url: String): Boolean
}

internal class ExternalLinkHandlerImpl(private val context: Context) : ExternalLinkHandler {
    override fun invoke(url: String): Boolean = try {
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

class ViewVisibilityTracker {
    // Calls [onChange] with whether at least half of [view] is on screen, at once and on each change while it is attached to a window,
    // until the returned function is called.
    fun track(view: View, onChange: (Boolean) -> Unit): () -> Unit {
        // null until the first check, so the first result is always reported, even when it is
        // false.
        var visible: Boolean? = null
        val check = {
            val rect = Rect()
            val now = view.isShown && view.width > 0 && view.height > 0 && view.getGlobalVisibleRect(rect) &&
                2L * rect.width() * rect.height() >= view.width.toLong() * view.height
            if (now != visible) {
                visible = now
                onChange(now)
            }
        }
        // Returning true lets the draw go ahead.
        val preDraw = ViewTreeObserver.OnPreDrawListener { check(); true }
        val scroll = ViewTreeObserver.OnScrollChangedListener { check() }
        // The listeners go on the window's observer while the view is attached: a detached view has a throwaway one.
        val attach = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.addOnPreDrawListener(preDraw)
                v.viewTreeObserver.addOnScrollChangedListener(scroll)
            }

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnPreDrawListener(preDraw)
                v.viewTreeObserver.removeOnScrollChangedListener(scroll)
            }
        }
        // An already attached view never gets onViewAttachedToWindow, so its listeners are added
        // here.
        if (view.isAttachedToWindow) attach.onViewAttachedToWindow(view)
        view.addOnAttachStateChangeListener(attach)
        check()
        return {
            view.removeOnAttachStateChangeListener(attach)
            // A view that is still attached would keep the listeners on its observer unless they
            // are removed here.
            if (view.isAttachedToWindow) attach.onViewDetachedFromWindow(view)
        }
    }
}
