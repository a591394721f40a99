package ru.cytatix.ckey.sdk.v1.stub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A stand-in for Android's PDF renderer under Robolectric, kept in stubs/ (test sources only):
 * the real one does not run in this host. Page count and page sizes come from the PDF bytes
 * (page objects and their /MediaBox); rendering only fills the bitmap white.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
  private static final String NUM = "\\s*([-+]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+))";
  private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUM + NUM + NUM + NUM + "\\s*\\]");

  @RealObject private PdfRenderer realRenderer;
  private ParcelFileDescriptor input;
  private final List<int[]> sizes = new ArrayList<>();
  private boolean closed;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    FileInputStream in = new FileInputStream(input.getFileDescriptor()); // not closed: the renderer owns input
    in.getChannel().position(0);
    String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    Matcher first = MEDIA_BOX.matcher(text);
    int[] fallback = first.find() ? size(first) : new int[] {612, 792};
    Matcher page = PAGE.matcher(text);
    while (page.find()) {
      int start = Math.max(0, text.lastIndexOf("obj", page.start()));
      int end = text.indexOf("endobj", page.end());
      Matcher box = MEDIA_BOX.matcher(text).region(start, end < 0 ? text.length() : end);
      sizes.add(box.find() ? size(box) : fallback);
    }
    if (sizes.isEmpty()) throw new IOException("file not in PDF format or corrupted");
    this.input = input;
  }

  private static int[] size(Matcher m) {
    double[] v = new double[4];
    for (int i = 0; i < 4; i++) v[i] = Double.parseDouble(m.group(i + 1));
    return new int[] {(int) (v[2] - v[0]), (int) (v[3] - v[1])};
  }

  @Implementation
  protected int getPageCount() {
    if (closed) throw new IllegalStateException("Already closed");
    return sizes.size();
  }

  /**
   * Android's openPage throws IllegalStateException while another page of the same renderer is
   * still open; this stub has no such check, so several pages can be open at once.
   */
  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (closed) throw new IllegalStateException("Already closed");
    if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {
    if (closed) return;
    closed = true;
    try {
      input.close();
    } catch (IOException | RuntimeException ignored) {
      // quietly, as the real one; on Java 17 without --add-opens java.base/java.io=ALL-UNNAMED
      // Robolectric's ParcelFileDescriptor.close() throws InaccessibleObjectException
    }
  }

  @Implementation
  protected void finalize() {}

  /** PdfRenderer.Page: size of its page, rendering fills white. */
  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private int index;
    private int[] size;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.index = index;
      this.size = ((ShadowPdfRenderer) Shadow.extract(renderer)).sizes.get(index);
    }

    @Implementation protected int getIndex() { return index; }
    @Implementation protected int getWidth() { return size[0]; }
    @Implementation protected int getHeight() { return size[1]; }

    /**
     * Android's render draws only into destClip, mapped through transform, and throws
     * IllegalArgumentException for a bitmap that is not ARGB_8888 or an unknown renderMode; this
     * stub ignores destClip, transform and renderMode and makes neither check.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
      if (closed) throw new IllegalStateException("Already closed");
      destination.eraseColor(Color.WHITE);
    }

    @Implementation protected void close() { closed = true; }
    @Implementation protected void finalize() {}
  }
}
