// Stand-in for com.android.internal.util.Predicate, an interface of the Android framework up to
// API 29, which the real ACRA 4.9.2 (org.acra.util.IOUtils, used by ACRA.init) still names; the
// SDK 35 host here no longer has it. A plain interface, as it was: apply tells whether a value
// passes the filter.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
