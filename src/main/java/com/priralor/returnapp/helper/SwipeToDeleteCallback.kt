/*
 * Draws a red rounded rectangle and a tinted delete icon behind a list row while it is swiped to
 * the right. Subclasses must supply onSwiped, and onMove always returns false, so rows can never
 * be dragged to reorder. onChildDraw paints the background first, then the icon, and finally lets
 * the base class move the row by dX.
 */
package com.priralor.returnapp.helper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.priralor.returnapp.R

/**
 * Drag flags are ACTION_STATE_IDLE, which is zero, so the only gesture enabled is a swipe to the
 * right.
 */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.RIGHT) {
    private val icon = ContextCompat.getDrawable(context, R.drawable.ic_delete_black_52dp)?.apply {
        // Mutating before tinting keeps the tint from spreading to other copies of this drawable
        // that share its state.
        mutate()
        setTint(ContextCompat.getColor(context, R.color.dnSwitchTextColor))
    }
    private val iconWidth = icon?.intrinsicWidth
    private val iconHeight = icon?.intrinsicHeight
    private val backgroundColor by lazy { ContextCompat.getColor(context, R.color.red700) }
    private val background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = 22f
        setColor(backgroundColor)
    }
    private val margin = 16
    /**
     * CLEAR mode erases pixels inside the drawn rectangle instead of painting a colour over them.
     */
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    fun drawBackground(c: Canvas?, left: Float, top: Float, right: Float, bottom: Float) {
        c?.drawRect(left, top, right, bottom, clearPaint)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return super.getMovementFlags(recyclerView, viewHolder)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top
        // When the row is at rest and untouched, only the clearing rectangle and the base drawing
        // happen, and no background or icon is painted.
        if (dX == 0f && !isCurrentlyActive) {
            drawBackground(c, itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            return
        }

        // Draw the delete background
        val rightVal = when (itemView.left + dX.toInt() > itemView.right) {
            true -> itemView.right
            false -> dX.toInt()
        }

        background.setBounds(itemView.left + margin, itemView.top + margin, itemView.left + rightVal - margin, itemView.bottom - margin)
        background.draw(c)

        // Calculate position of delete icon
        val iconTop = iconHeight?.let { itemView.top + (itemHeight - it) / 2 } ?: 0
        if (iconHeight == null) return
        // With those numbers iconMargin is 148, so the icon spans from left + 96 to left + 148.
        val iconMargin = itemHeight - iconHeight
        val iconLeft = iconWidth?.let { (itemView.left - it + iconMargin) } ?: return
        val iconRight = itemView.left + iconMargin
        val iconBottom = iconTop + iconHeight

        // Draw the delete icon
        icon?.setBounds(iconLeft, iconTop, iconRight, iconBottom)
        icon?.draw(c)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
