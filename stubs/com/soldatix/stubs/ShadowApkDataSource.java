// Stand-in for the device's memory-mapped APK reading (README, "Stand-ins").
package com.soldatix.stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's memory-mapped reading of an APK while the package manager checks its
 * signature (APK Signature Scheme v2/v3): Android maps the file through a buffer constructor that
 * the JDK keeps private. This reads the same bytes with a positional read of the file.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {
  @RealObject private Object source;

  @Implementation
  protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
      throws Exception {
    FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
    long start = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
    // Copies the region into a heap buffer, where Android hands the digester a direct buffer over
    // the mapped file; the bytes match, but the buffer is neither direct nor mapped.
    ByteBuffer buffer = ByteBuffer.allocate(size);
    // The stream is left open: closing it would close the package manager's descriptor.
    FileChannel file = new FileInputStream(fd).getChannel();
    while (buffer.hasRemaining() && file.read(buffer, start + buffer.position()) >= 0) {
      continue;
    }
    buffer.flip();
    ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
  }
}
