/*
 * When run on the UI thread, sets a fixed message on a TextView. The standings loader posts it,
 * and a null TextView makes it do nothing.
 */
package com.belbenix.unitvpro;

import android.widget.TextView;

class GameMatchDetailsActivity$ApplyClassRunnable implements Runnable {
    final TextView tv;
    final String text;

    public GameMatchDetailsActivity$ApplyClassRunnable(TextView tv, String text) {
        this.tv = tv;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public void run() {
        TextView textView = this.tv;
        if (textView != null) {
            textView.setText(this.text);
        }
    }
}
