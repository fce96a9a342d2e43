/*
 * Checks under Robolectric that the app's manifest setup takes effect. Glide, built for the
 * application, decodes to ARGB_8888. Each listed service resolves from an explicit intent, and the
 * receiver is registered. The receiver, given an arbitrary action, starts no service and sends no
 * broadcast. All tests share the one Application that RuntimeEnvironment provides.
 */
package com.mivorio.dev230101.app279725;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideFromTheManifestDecodesArgb8888() throws Exception {
        // Glide keeps its decode format to itself; the default would be PREFER_RGB_565.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton on its first call, so this reads the format of the
        // configuration the application actually set up.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }

    @Test
    public void servicesAndTheReceiverResolveFromTheManifest() throws Exception {
        // resolveService returns null for any class the manifest does not declare as a service,
        // and the class name becomes the failure message.
        for (Class<?> service : new Class<?>[] {AudioCacheService.class, AudioCacheLoader.class, AudioCacheSaver.class,
                AudioCacheUpdater.class, FileDownloader.class, Audio30772_PlaylistManager.class})
            assertNotNull(service.getName(), app.getPackageManager().resolveService(new Intent(app, service), 0));
        // getReceiverInfo throws NameNotFoundException when the receiver is missing, so that case
        // fails before assertNotNull is reached.
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, AudioIntentReceiver.class), PackageManager.GET_META_DATA));
    }

    @Test
    public void intentReceiverTakesNoAction() {
        new AudioIntentReceiver().onReceive(app, new Intent("test.ANY"));
        // Both queries together show the receiver neither starts a service nor broadcasts for this
        // action.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
