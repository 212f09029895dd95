/*
 * A RecyclerView that clears its adapter whenever it is detached from its window. Its constructors
 * only pass their arguments on to the superclass.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
								 int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Runs after the superclass detach. Passing true makes swapAdapter remove and recycle the
		// current item views, and no adapter is set until one is supplied again.
		swapAdapter(null, true);
	}
}
