/*
 * Declares a deprecated interface that extends com.google.android.gms.common.data.a_2 with itself
 * as the type argument, and groups nested deprecated interfaces, two of them inside b_2. Every
 * nested interface extends the same base type in raw form and declares no members of its own.
 */
package com.google.android.gms.plus.a.a;

@Deprecated
public interface a_2 extends com.google.android.gms.common.data.a_2<a_2> {
    @Deprecated
    interface f extends com.google.android.gms.common.data.a_2 {
    }

    @Deprecated
    interface g extends com.google.android.gms.common.data.a_2 {
    }

    @Deprecated
    interface a_3 extends com.google.android.gms.common.data.a_2 {
    }

    @Deprecated
    interface b_2 extends com.google.android.gms.common.data.a_2 {
        @Deprecated
        interface a_3 extends com.google.android.gms.common.data.a_2 {
        }

        @Deprecated
        interface b_3 extends com.google.android.gms.common.data.a_2 {
        }
    }

    @Deprecated
    interface c extends com.google.android.gms.common.data.a_2 {
    }

    @Deprecated
    interface d extends com.google.android.gms.common.data.a_2 {
    }

    @Deprecated
    interface e extends com.google.android.gms.common.data.a_2 {
    }
}
