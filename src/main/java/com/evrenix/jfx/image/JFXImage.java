package com.evrenix.jfx.image;

import com.evrenix.jfx.value.TrivialChangeAdapter;

import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class JFXImage
{
    private JFXImage()
    {
        // Util
    }

    /**
     * Compare imgDim against fitDim and scale to match best fit within fitDim.
     */
    public static Rectangle2D calcBestFit(Image img, double W, double H)
    {
        // Returns the image's area inside a W x H box, centered on the free axis, with the scaled
        // side truncated to a whole number. Example: a 400x200 image in 100x100 has ratio 2, so
        // scaledH = 50 and the result is (0, 25, 100, 50).
        final double w = img.getWidth();
        final double h = img.getHeight();
        final double ratio = w / h;

        final Rectangle2D iBounds;
        if (W == H)
        {
            if (w == h)
            {
                // same dim, fill bounds:
                iBounds = new Rectangle2D(0, 0, W, H);
            }
            else if (w > h)
            {
                // Image at lower ratio - scale it down to fit bounds:
                final double scaledH = (int) (W / ratio);
                iBounds = new Rectangle2D(
                        0, 0 + (H - scaledH) / 2, // centered
                        W, scaledH);
            }
            else
            {
                // Image at higher ratio:
                final double scaledW = (int) (H * ratio);
                iBounds = new Rectangle2D(
                        0 + (W - scaledW) / 2, 0, // centered
                        scaledW, H);
            }
        }
        else if (W > H)
        {
            // wider than tall
            if (w == h)
            {
                // square image, fit to height:
                final double scaledW = H;
                iBounds = new Rectangle2D(
                        0 + (W - scaledW) / 2, 0, // centered
                        scaledW, H);
            }
            else if (ratio > W / H)
            {
                // Image at lower ratio - scale it down to fit bounds:
                final double scaledH = (int) (W / ratio);
                iBounds = new Rectangle2D(0, 0 + (H - scaledH) / 2, W, scaledH);
            }
            else
            {
                // Image at higher ratio:
                final int scaledW = (int) (H * ratio);
                iBounds = new Rectangle2D(0 + (W - scaledW) / 2, 0, scaledW, H);
            }
        }
        else
        {
            // taller than wide
            if (w == h)
            {
                // square image, fit to width:
                final double scaledH = W;
                iBounds = new Rectangle2D(
                        0, 0 + (H - scaledH) / 2, // centered
                        W, scaledH);
            }
            else if (ratio > W / H)
            {
                // Image at lower ratio - scale it down to fit bounds:
                final double scaledH = (int) (W / ratio);
                iBounds = new Rectangle2D(0, 0 + (H - scaledH) / 2, W, scaledH);
            }
            else
            {
                // Image at higher ratio
                final int scaledW = (int) (H * ratio);
                iBounds = new Rectangle2D(0 + (W - scaledW) / 2, 0, scaledW, H);
            }
        }

        return iBounds;
    }

    /**
     * Set img to preserve aspect ratio, fit in bounds, and limit the fitting
     * axis to restrict zooming.
     */
    public static void applyBestFitSimple(ImageView view, double w, double h)
    {
        // A fit size of 0 means the image's own size on that axis, so clearing both lets the image
        // grow back before one axis is limited.
        if (!view.isPreserveRatio()) { view.setPreserveRatio(true); }

        // To ensure we can zoom again:
        view.setFitWidth(0);
        view.setFitHeight(0);

        final Image image = view.getImage();
        if (null != image)
        {
            // A square image takes the height branch and is limited by h.
            if (image.getWidth() > image.getHeight())
            {
                // wider:
                view.setFitWidth(w);
            }
            else
            {
                // taller:
                view.setFitHeight(h);
            }
        }
    }

    public static void applyBestFit(ImageView view, double w, double h)
    {
        if (!view.isPreserveRatio()) { view.setPreserveRatio(true); }

        final Image img = view.getImage();
        if (null != img)
        {
            final double imgW = img.getWidth();
            final double imgH = img.getHeight();
            final double overX = imgW - w;
            final double overY = imgH - h;

            // An image that already fits is shown at its own size and is never scaled up.
            if (overX <= 0 && overY <= 0)
            {
                view.setFitWidth(imgW);
                view.setFitHeight(imgH);
            }
            else
            {
                // Each ratio is the share of that axis that overflows, and the larger share picks
                // the limiting axis. Example: an 800x400 image in a 400x400 box gives xRat 0.5 and
                // yRat 0, so the width is set to 400. Equal ratios take the width branch.
                final double xRat = overX / imgW;
                final double yRat = overY / imgH;
                if (xRat < yRat)
                {
                    // taller:
                    view.setFitWidth(-1);
                    view.setFitHeight(h);
                }
                else
                {
                    // wider:
                    view.setFitWidth(w);
                    view.setFitHeight(-1);
                }
            }
        }
    }

    public static void attachBestFit(ImageView view, double maxW, double maxH)
    {
        view.imageProperty().addListener(
                new TrivialChangeAdapter<Image>()
        {
            @Override
            protected void recognizeNewValue(Image value)
            {
                // The simple variant is used here, so only one axis is capped at maxW or maxH.
                applyBestFitSimple(view, maxW, maxH);
            }
        });
    }

    /**
     * Canvas based impl for creating icon type images.
     */
    public static WritableImage drawText(String text, Font font, double w, double h)
    {
        final Canvas canvas = new Canvas(w, h);
        final GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFont(font);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.setFill(Color.BLACK);
        // The center alignment and center baseline place the text's middle at the middle of the
        // canvas.
        gc.fillText(text, w/2, h/2);

        final SnapshotParameters params = new SnapshotParameters();
        // Transparent background for icons.
        params.setFill(Color.TRANSPARENT);
        // JavaFX only allows a snapshot on the FX application thread.
        return canvas.snapshot(params, null);
    }

    public static class Factory
    {
        public static WritableImage iconicText(String text, int dim, String style)
        {
            // style is currently unused.

            return drawText(text, new Font(dim*0.66), dim, dim);
        }
    }
}
