/*
 * Removes dialog 3 of the owning Audio180359 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev531164.app555936;

import android.widget.Toast;

        final class Audio180359$19 implements Runnable {
            final Audio180359 this$0;

            Audio180359$19(Audio180359 audio) {
                this.this$0 = audio;
            }

            @Override
            public final void run() {
                this.this$0.removeDialog(3);
                Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
            }
        }
