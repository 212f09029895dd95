package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
	@Override
	public final void a(f_2 builder)
	{
		// This asks Glide to decode images as ARGB_8888 for full-colour quality.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
