/*
 * Shows a PDF handout from raw bytes as a JavaFX node. buildNode wraps a PdfDecoderFX in a
 * pannable scroll pane that stays horizontally centred, decodes the bytes into that decoder, and
 * then puts an embedded browser panel in the centre. The panel loads a page from a local HTTP
 * server and gives its script a PdfLoader as window.PDFfromJava, which hands back the same bytes
 * as Base64. openPage renders one page at the chosen scale and updates the paging buttons.
 */
package com.calsatro.d20.common.handout;

import com.ralvavia.jfx.node.D20AbstractNodeWrap;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserFactory;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserLightweightBasicPanel;
import com.evrenix.jfx.layout.JFXLayout;
import com.evrenix.jfx.thread.JFXThread;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;

import org.apache.log4j.Logger;
import org.jpedal.PdfDecoderFX;

public class PDFHandoutWrap extends D20AbstractNodeWrap<Parent> {
    private static final Logger lg = Logger.getLogger(PDFHandoutWrap.class);
    private final byte[] _data;
    private final PdfDecoderFX _decoder;
    private Group _group;
    private BorderPane _pane;
    /**
     * Page counters start at zero; openPage keeps _pageNum as the 1-based number of the page
     * shown.
     */
    private int _pageNum;
    private int _numPages;
    private ChoiceBox<Double> _choiceScale;
    private ComboBox<Integer> _choicePage;
    private Button _buttonUp;
    private Button _buttonDown;
    private PDFRegion viewer;
    /**
     * Port of the local HTTP server that serves the viewer page.
     */
    private int _port;

    public PDFHandoutWrap(byte[] data, int port) {
        this._data = data;
        this._port = port;

        this._decoder = new PdfDecoderFX();

        this._numPages = 0;
        this._pageNum = 0;
    }

    public void stopBrowser() {
        // Only valid after buildNode has run, since viewer is created there.
        this.viewer.deactivate();
    }

    @Override
    protected Parent buildNode() {
        _group = new Group(_decoder);

        ScrollPane scrollPane = new ScrollPane(_group);
        scrollPane.setPannable(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        // Re-centres the page each time the viewport size changes.
        scrollPane.viewportBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> ov, Bounds ob, Bounds nb) {
                adjustPagePosition(nb);
            }
        });

        _pane = new BorderPane(scrollPane);

        // Runs after _pane exists because the failure path writes its error label into _pane.
        this.openPDF();

        this.viewer = new PDFRegion();
        // The browser view takes the centre slot of the pane, in place of the scroll pane built
        // above.
        this._pane.setCenter(viewer.getView());

        return _pane;
    }

    private class PDFRegion extends JxBrowserLightweightBasicPanel {


        PDFRegion() {
            getFactory();
            // Clears the shared engine's HTTP disk cache; the completion callback does nothing.
            JxBrowserFactory.getEngine().httpCache().clearDiskCache(() -> {

            });

            // Expose the PDF bytes to the page's script as "PDFfromJava"
            getBrowser().set(InjectJsCallback.class, (InjectJsCallback) params -> {
                // The callback runs as each frame's document is created, so the property exists
                // before the page's scripts look for it.
                JsObject window = (JsObject) params.frame().executeJavaScript("window");
                PdfLoader pdfLoader = new PdfLoader();
                pdfLoader.sendData(_data);
                window.putProperty("PDFfromJava", pdfLoader);
                return InjectJsCallback.Response.proceed();
            });
            // The page comes from the local server on _port.
            String url = "http://localhost:" + _port + "/pdf/web/app.html";
            loadURL(url);
        }

        protected void layoutChildren() {
            double width = getWidth();
            double height = getHeight();
            // Stretches the browser view to fill the whole panel.
            JFXLayout.layoutInArea(getView(), width, height);
        }
    }

    public static class PdfLoader {

        byte[] _data;

        public void sendData(byte[] data) {
            this._data = data;
        }

        public void logMsg(String msg) {
        }

        /**
         * Copies the stored bytes through a stream and returns them as Base64 text for the script;
         * for example, 3 bytes become 4 characters.
         */
        public String getData() {
            ByteArrayInputStream data = new ByteArrayInputStream(_data);
            int n = data.available();
            byte[] bytes = new byte[n];
            data.read(bytes, 0, n);
            String s = new String(bytes, StandardCharsets.UTF_8);
            String base64 = Base64.getEncoder().encodeToString(bytes);
            return base64;
        }
    }


    private float peekScale() {
        // A scale must be selected, or the null selection makes this throw.
        return this._choiceScale.getSelectionModel().getSelectedItem().floatValue();
    }


    private boolean openPDF() {
        try {
            lg.debug("Decoding...");
            // Returns true on success; any exception is logged, an error label is put in the pane,
            // and false is returned.
            this._decoder.openPdfArray(this._data);
            lg.debug("Decoded.");
            return true;
        } catch (Exception e) {
            lg.error("Failed to decode", e);

            this._pane.setCenter(new Label("Unable to open PDF"));
            return false;
        }
    }

    private void openPage(int pageNum) {
        float scale = peekScale();
        // Page parameters are set before decoding, again after the wait, and once more later on
        // the FX thread.
        this._decoder.setPageParameters(scale, pageNum);
        lg.debug("Page params set");

        long time = System.currentTimeMillis();

        this._decoder.decodePage(pageNum);
        lg.debug("Waiting for decoding...");
        this._decoder.waitForDecodingToFinish();
        lg.debug("Finished waiting (" + (System.currentTimeMillis() - time) + "ms).");
        this._decoder.setPageParameters(scale, pageNum);


        this._pageNum = pageNum;
        // Pages are 1-based: up is disabled on the first page and down on the last.
        this._buttonUp.setDisable(_pageNum == 1);
        this._buttonDown.setDisable(_pageNum == _decoder.getPageCount());

        JFXThread.runSafeLater(() ->
                this._decoder.setPageParameters(scale, pageNum));
    }

    private void adjustPagePosition(Bounds nb) {
        // Offset that centres the group, e.g. a 800-wide viewport and a 600-wide page give 400 -
        // 300 = 100; a page wider than the viewport gives a negative value, clamped to 0 so it
        // stays left-aligned.
        double adjustment = nb.getWidth() / 2 - this._group.getBoundsInLocal().getWidth() / 2;
        if (adjustment < 0)
            adjustment = 0;
        this._group.setTranslateX(adjustment);
    }
}
