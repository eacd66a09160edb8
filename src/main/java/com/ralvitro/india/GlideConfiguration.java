package com.ralvitro.india;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * PREFER_ARGB_8888 keeps full color and alpha, at four bytes per pixel.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder paramGlideBuilder) {
		paramGlideBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
