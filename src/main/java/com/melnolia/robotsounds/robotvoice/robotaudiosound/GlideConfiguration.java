/*
 * When Glide loads this module, it sets one global option: decoders should prefer 32-bit ARGB_8888
 * bitmaps. It registers no extra components.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}
