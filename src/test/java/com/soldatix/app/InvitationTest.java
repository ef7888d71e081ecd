/*
 * Tests the share-image and save-image messages through MainActivity: sharing opens a chooser
 * whose stream reads back the sent bytes, and saving opens the document picker, answers busy to a
 * second save while it is open, writes the chosen file on OK, reports cancelled on cancel and
 * fails data that is not an image.
 */
package com.soldatix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.soldatix.stubs.PageStandIn;
import com.soldatix.stubs.ShadowWebViewCompat;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
  /**
   * Twelve bytes that begin with the signature InvitationSharer.image checks for PNG and are
   * longer than it, so they pass.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
  private static final String DATA = "data:image/png;base64," + Base64.getEncoder().encodeToString(PNG);
  private MainActivity activity;
  private ShadowActivity shadowActivity;
  private WebView web;

  @Before
  public void start() {
    // Each test gets new app folders; FileProvider keeps the roots it read first.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowActivity = shadowOf(activity);
    web = PageStandIn.web(activity);
    PageStandIn.load(web);
  }

  private String status(String type, String data) throws Exception {
    // Every request uses id i1 and must get exactly one reply.
    List<String> replies = PageStandIn.post(web, "{\"type\":\"" + type + "\",\"id\":\"i1\",\"data\":\"" + data + "\"}");
    assertEquals(1, replies.size());
    return new JSONObject(replies.get(0)).getString("status");
  }

  @Test
  public void shareSendsTheImageThroughTheFileProvider() throws Exception {
    assertEquals("ok", status("share-image", DATA));
    Intent chooser = shadowActivity.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The authority is the package name plus .updates.
    assertEquals("com.soldatix.app.updates", stream.getAuthority());
    // Reading the content URI back proves the cache file holds the exact bytes sent.
    try (InputStream input = activity.getContentResolver().openInputStream(stream)) {
      assertArrayEquals(PNG, input.readAllBytes());
    }
  }

  @Test
  public void saveWritesTheImageWhereTheUserChose() throws Exception {
    File target = new File(activity.getFilesDir(), "chosen.png");
    // No reply is expected yet; the save waits on the picker.
    PageStandIn.post(web, "{\"type\":\"save-image\",\"id\":\"i1\",\"data\":\"" + DATA + "\"}");
    ShadowActivity.IntentForResult create = shadowActivity.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
    assertEquals("image/png", create.intent.getType());
    assertEquals(43, create.requestCode);
    // A second save while the picker is open is answered busy at once, with its own reply.
    assertEquals("busy", status("save-image", DATA));
    // Counting replies first lets awaitReplies pick out only the answer to the picker result.
    int before = ShadowWebViewCompat.channel(web).replies.size();
    shadowActivity.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    assertEquals("{\"id\":\"i1\",\"status\":\"ok\"}", PageStandIn.awaitReplies(web, before).get(0));
    // The file behind the returned URI holds the original bytes, and the toast says the image was
    // saved.
    assertArrayEquals(PNG, Files.readAllBytes(target.toPath()));
    assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());

    PageStandIn.post(web, "{\"type\":\"save-image\",\"id\":\"i2\",\"data\":\"" + DATA + "\"}");
    before = ShadowWebViewCompat.channel(web).replies.size();
    // A cancelled picker with no data answers the second request cancelled.
    shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("{\"id\":\"i2\",\"status\":\"cancelled\"}", PageStandIn.awaitReplies(web, before).get(0));

    // A text data URL fails decoding, so no picker opens and the reply is failed.
    assertEquals("failed", status("save-image", "data:text/plain;base64,aGVsbG8="));
  }
}
