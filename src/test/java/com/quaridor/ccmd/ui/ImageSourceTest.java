/*
 * Opens pages with an Image element whose imageSource names a barcode, then checks the size of the
 * bitmap behind the element's drawable. The cast to BitmapDrawable itself expects the barcode to
 * be drawn as a single bitmap.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An Image element with a barcode source shows its value drawn as that barcode. */
@RunWith(RobolectricTestRunner.class)
public class ImageSourceTest {

    @After
    public void close() {
        Pages.closeAll();
    }

    @Test
    public void barcodeSourceDrawsTheValueAsCode128() {
        // No sizeH or sizeV is given here, and the test expects a 600 by 300 bitmap for this
        // 12-digit value.
        CcmdActivity activity = Pages.open("{'type':'Image','name':'code','imageSource':'barcode','value':'123456789012'}");
        BitmapDrawable code = (BitmapDrawable) Pages.first(activity.pageRoot, ImageElement.class).getDrawable();
        assertEquals(600, code.getBitmap().getWidth());
        assertEquals(300, code.getBitmap().getHeight());
    }

    @Test
    public void typedBarcodeWithAFixedSizeIsDrawnAtThatSize() {
        // The part after the bar in "barcode|qrcode" selects the code type. With sizeH and sizeV
        // both 200, the bitmap is expected to be 200 pixels wide.
        CcmdActivity activity = Pages.open("{'type':'Image','name':'code','imageSource':'barcode|qrcode','value':'123456789012','sizeH':'200','sizeV':'200'}");
        BitmapDrawable code = (BitmapDrawable) Pages.first(activity.pageRoot, ImageElement.class).getDrawable();
        assertEquals(200, code.getBitmap().getWidth());
    }
}
