/*
 * Compares String.hashCode of the first signing certificate's character form with a fixed constant
 * and, on mismatch, posts System.exit to the main looper instead of exiting at once. A failed
 * package lookup, a null signature array or a null first entry skips the check, so the app keeps
 * running.
 */
package com.belvaza.qryib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class PackageSignatureChecker {

    // Exits the app after a random delay when the signing certificate does not match the expected hash.
    public static void checkSignature(Context context) {
        Signature[] signature = null;
        try {
            signature = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

        } catch (Exception ignored) {
        }

        if (signature != null && signature[0] != null) {
            String searchString = signature[0].toCharsString();
            if (searchString != null) {
                if (searchString.hashCode() != Integer.valueOf("1064545897").intValue()) {
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // nextInt(5) gives 0 to 4, so the delay is 2 to 6 seconds; for example 3
                    // becomes 5 and 5000 ms.
                    int random = new Random().nextInt(5) + 2;
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            System.exit(0);
                        }
                    }, random * 1000);
                }
            }
        }
    }
}
