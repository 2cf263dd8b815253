// Stand-in for Google Play services' task listener (the real one comes with Firebase, not served as a plain jar).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
