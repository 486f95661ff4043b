package com.prinerel.lagunarutolengkapmp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  /**
   * Makes Glide prefer ARGB_8888, four bytes per pixel with alpha.
   */
  @Override
  public final void a(GlideBuilder builder) {
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
