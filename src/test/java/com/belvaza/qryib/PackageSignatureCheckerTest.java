/*
 * Runs PackageSignatureChecker.checkSignature under Robolectric and inspects the main looper's
 * shadow for what it schedules. When the shadow package manager reports an unexpected signer, a
 * task must be posted two to six seconds ahead. When no signatures are set, nothing may be posted.
 */
package com.belvaza.qryib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageSignatureCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // The posted exit ends the JVM: the main looper is never run here.
    @Test
    public void postsAnExitTwoToSixSecondsAheadForAnotherSigner() {
        // Replaces the app's signatures in the shadow package info, so the checker sees a signer
        // it does not accept and takes its mismatch path.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};

        PackageSignatureChecker.checkSignature(context);

        // The delay is measured against uptime because main-looper tasks are timed by uptime. For
        // example, a task due at 3500 ms that is read at 100 ms gives a delay of 3400, which is
        // inside the range.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue("delay " + delay, delay >= 2000 && delay <= 6000);
    }

    @Test
    public void postsNothingWithoutSignatures() {
        PackageSignatureChecker.checkSignature(context);

        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // When the queue is empty, the next task time reads as zero. Together with isIdle, a zero
        // here means no task was posted at all.
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }
}
