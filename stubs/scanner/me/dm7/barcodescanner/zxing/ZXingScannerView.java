package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

/**
 * Stand-in for the camera barcode scanner view, which needs a camera device that can't be had
 * here. It keeps what the activity sets and shows nothing; decoded codes reach the activity
 * through {@link ResultHandler#handleResult(Result)}, as the real view delivers them.
 */
public class ZXingScannerView extends View {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public List<BarcodeFormat> formats;
    public ResultHandler resultHandler;
    public boolean cameraStarted;
    public boolean autoFocus;
    public boolean flash;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    /** Goes on delivering results to the handler after one was handled. */
    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }
}
