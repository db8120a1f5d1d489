// Stand-in for Google Play services' task listener (not served to this build).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
