package com.dev.app.meryam.fariss;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(f_2 builder) {
		// Decoded images should prefer ARGB_8888, four bytes per pixel.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
