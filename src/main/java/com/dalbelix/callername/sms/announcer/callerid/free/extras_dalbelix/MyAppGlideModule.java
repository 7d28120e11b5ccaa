package com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix;

import android.content.Context;

import b3.a_2;

import com.bumptech.glide.d_2;

import k2.b_2;

public final class MyAppGlideModule extends a_2 {
    @Override
    public void b(Context context, d_2 builder) {
        // Every image request defaults to preferring ARGB_8888 decoding.
        builder.c(new d3.f_2()
                .j(b_2.PREFER_ARGB_8888));
    }
}
